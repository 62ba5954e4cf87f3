/*
 * Carries media count limits, a capture flag, categories and a relation target.
 */
package com.selterio.anyfield.template

public data class MediaConfiguration(
  val minCount: Int,
  val maxCount: Int,
  val requiredCapture: Boolean,
  val categories: List<String>,
  val relationTarget: RelationTarget,
)
