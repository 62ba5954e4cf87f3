/*
 * Holds one face of a draft's topology: its id, bounding nodes and edges, and signed canvas area.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode

data class TopologyFace(
    val id: String,
    val nodes: List<DraftNode>,
    val edges: List<DraftEdge>,
    val signedCanvasArea: Double,
)
