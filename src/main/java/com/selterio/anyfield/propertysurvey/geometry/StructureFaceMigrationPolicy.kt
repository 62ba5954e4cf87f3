/*
 * After edges are added, moves each structure whose face id has disappeared onto a new face lying
 * inside its old face. A new face qualifies when its label point sits inside the old face and its
 * area is not larger. It changes the draft's structures in place and needs the face list from
 * before the edit. Structures with no clear target get a null face id and are returned as
 * unplaced.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import kotlin.math.abs

object StructureFaceMigrationPolicy {
  fun preserveAfterAddingEdges(
    draft: HouseDraft,
    previousFaces: List<TopologyFace>,
  ): List<String> {
    if (draft.structures.isEmpty()) return emptyList()
    val faces = Topology.faces(draft)
    val faceIds = faces.map(TopologyFace::id).toSet()
    val oldFaces = previousFaces.associateBy(TopologyFace::id)
    val unplaced = mutableListOf<String>()
    draft.structures.groupBy { it.faceId }.forEach { (faceId, structures) ->
      if (faceId == null || faceId in faceIds) return@forEach
      val oldFace = oldFaces[faceId] ?: return@forEach
      val containing = faces.filter { newFace ->
        val point = Topology.labelPoint(newFace)
        point != null &&
          Topology.contains(oldFace, point.x, point.y) &&
          abs(newFace.signedCanvasArea) <= abs(oldFace.signedCanvasArea) + 1e-3
      }
      val largest = containing.maxByOrNull { abs(it.signedCanvasArea) }
      val tied = containing.filter { face ->
        abs(abs(face.signedCanvasArea) - abs(largest?.signedCanvasArea ?: 0.0)) <= 1e-3
      }
      // Takes the largest qualifying face if it is unique; on an area tie within 1e-3, takes the
      // single tied face holding some structure's anchor; otherwise null.
      val target = largest?.takeIf { tied.size == 1 }
        ?: tied.singleOrNull { face -> structures.any { Topology.contains(face, it.anchorX, it.anchorY) } }
      structures.forEach { structure ->
        structure.faceId = target?.id
        if (target == null) {
          unplaced += structure.id
        } else if (
          !structure.manualAnchor &&
          !Topology.contains(target, structure.anchorX, structure.anchorY)
        ) {
          Topology.labelPoint(target)?.let { point ->
            structure.anchorX = point.x
            structure.anchorY = point.y
          }
        }
      }
    }
    return unplaced
  }
}
