/*
 * Immutable vertex path on a named layer, left open unless closed is set.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Polyline(
    override val layer: String,
    val vertices: List<R2007Vertex>,
    val closed: Boolean = false,
    val constantWidth: Double = 0.0,
    val xdata: Map<String, List<String>> = emptyMap()
) : R2007Entity
