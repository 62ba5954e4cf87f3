package com.selterio.anyfield.propertysurvey.geometry

data class StructureFloorRange(val startFloor: Int, val endFloor: Int) {
  /**
   * Inclusive count, so floors 2 to 4 give 3.
   */
  val floorCount: Int get() = endFloor - startFloor + 1

  /** Zero-based level of the start floor. */
  val bottomLevel: Int get() = startFloor - 1
}
