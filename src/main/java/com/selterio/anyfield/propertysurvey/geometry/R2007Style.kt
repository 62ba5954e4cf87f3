/*
 * Immutable text style record where every field except name has a default, so a style can be built
 * from its name alone.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Style(
    val name: String,
    val font: String = "txt.shx",
    val bigFont: String = "gbcbig.shx",
    val width: Double = 1.0,
    val fixedHeight: Double = 0.0,
    val oblique: Double = 0.0,
    val generationFlags: Int = 0,
    val lastHeight: Double = 0.2,
    val typeface: String = "",
    val typefaceFlags: Int = 0
)
