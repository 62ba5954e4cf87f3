/*
 * Describes one map layer as strings plus geometry-type and tool lists.
 */
package com.selterio.anyfield.template

public data class MapLayerDefinition(
  val id: String,
  val title: String,
  val sourceRef: String,
  val mode: String,
  val geometryTypes: List<String>,
  val tools: List<String>,
)
