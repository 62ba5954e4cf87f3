/*
 * Projects 3D points for drawing: it rotates by yaw about the z axis, then tilts by pitch. It
 * returns screen x, negated screen y, and a depth. The sines and cosines are computed once per
 * instance.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.cos
import kotlin.math.sin

class ThreeDProjectionPolicy(yawDegrees: Double, pitchDegrees: Double) {
  private val yaw = Math.toRadians(yawDegrees)
  private val pitch = Math.toRadians(pitchDegrees)
  private val cosYaw = cos(yaw)
  private val sinYaw = sin(yaw)
  private val cosPitch = cos(pitch)
  private val sinPitch = sin(pitch)

  data class Projected(val x: Double, val y: Double, val depth: Double)

  fun project(x: Double, y: Double, z: Double): Projected {
    val xYaw = x * cosYaw - y * sinYaw
    val yYaw = x * sinYaw + y * cosYaw
    val yPitch = yYaw * sinPitch + z * cosPitch
    val depth = -yYaw * cosPitch + z * sinPitch
    return Projected(xYaw, -yPitch, depth)
  }
}
