/*
 * Tests whether a projected point is hidden behind any face. The point must lie inside the face
 * polygon by even-odd ray casting. The face's interpolated depth there must also exceed the
 * point's depth by more than epsilon, so a larger depth counts as nearer.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.abs

object ThreeDVisibilityPolicy {
  data class Vertex(val x: Double, val y: Double, val depth: Double)

  data class Face(val vertices: List<Vertex>)

  fun isOccluded(
    x: Double,
    y: Double,
    depth: Double,
    faces: List<Face>,
    epsilon: Double = 1e-6,
  ): Boolean = faces.any { face ->
    contains(face.vertices, x, y) &&
      depthAt(face.vertices, x, y)?.let { it > depth + epsilon } == true
  }

  private fun contains(vertices: List<Vertex>, x: Double, y: Double): Boolean {
    if (vertices.size < 3) return false
    var inside = false
    var previous = vertices.last()
    vertices.forEach { current ->
      val crosses = current.y > y != previous.y > y
      if (
        crosses &&
        x < (previous.x - current.x) * (y - current.y) /
        (previous.y - current.y) + current.x
      ) {
        inside = !inside
      }
      previous = current
    }
    return inside
  }

  private fun depthAt(vertices: List<Vertex>, x: Double, y: Double): Double? {
    if (vertices.size < 3) return null
    val a = vertices.first()
    // Uses the first non-degenerate fan triangle and extends its plane over the whole polygon, so
    // the depth is exact only for planar faces.
    for (index in 1 until vertices.lastIndex) {
      val b = vertices[index]
      val c = vertices[index + 1]
      val denominator = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y)
      if (abs(denominator) <= 1e-10) continue
      val left = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / denominator
      val right = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / denominator
      val center = 1.0 - left - right
      return left * a.depth + right * b.depth + center * c.depth
    }
    return null
  }
}
