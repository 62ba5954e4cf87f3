/*
 * Immutable snapshot of a tool name, point count and finish flag; canFinish is never derived from
 * pointCount.
 */
package com.selterio.anyfield.ui

data class MapCaptureState(
    val tool: String,
    val pointCount: Int,
    val canFinish: Boolean
)
