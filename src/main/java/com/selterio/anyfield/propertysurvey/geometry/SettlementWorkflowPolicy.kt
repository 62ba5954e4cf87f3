/*
 * Lists the ids of draft faces, in Topology.faces order, that no confirmed structure assignment
 * points to.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.StructureAssignment

object SettlementWorkflowPolicy {
    fun missingStructureFaceIds(draft: HouseDraft): List<String> {
        // Assignments that are unconfirmed or have no face id don't count.
        val annotated = draft.structures.asSequence().filter(StructureAssignment::confirmed).mapNotNull(StructureAssignment::faceId).toSet()
        return Topology.faces(draft).mapNotNull { face -> face.id.takeIf { it !in annotated } }
    }
}
