/*
 * Groups map tool names, layer definitions and spatial record links.
 */
package com.selterio.anyfield.template

public data class MapConfiguration(
  val tools: List<String>,
  val layers: List<MapLayerDefinition>,
  val links: List<SpatialRecordLink>,
)
