/*
 * Parses floor text: "3" gives floors 1..3 and "2-5" gives 2..5. Blank or bad numbers fall back to
 * 1, and the end is never below the start.
 */
package com.selterio.anyfield.propertysurvey.geometry

object StructureFloorRanges {
  fun parse(floorText: String): StructureFloorRange {
    val text = floorText.trim().ifBlank { "1" }
    if (!text.contains('-')) {
      val floor = text.toIntOrNull()?.coerceAtLeast(1) ?: 1
      return StructureFloorRange(1, floor)
    }
    val start = text.substringBefore('-').toIntOrNull()?.coerceAtLeast(1) ?: 1
    val end = text.substringAfter('-').toIntOrNull()?.coerceAtLeast(start) ?: start
    return StructureFloorRange(start, end)
  }
}
