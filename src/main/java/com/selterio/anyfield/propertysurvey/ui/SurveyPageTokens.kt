/*
 * Colour values in packed ARGB int form, built with Color.rgb so each is fully opaque, shared by
 * the survey sheets for text, dividers, backgrounds and warning accents.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Color

internal object SurveyPageTokens {
    val ink: Int = Color.rgb(28, 28, 30)
    val ink2: Int = Color.rgb(92, 92, 97)
    val ink3: Int = Color.rgb(161, 161, 166)
    val line: Int = Color.rgb(236, 236, 238)
    val surface: Int = Color.rgb(244, 244, 245)
    val amber: Int = Color.rgb(178, 94, 9)
    val amberDot: Int = Color.rgb(232, 144, 42)
    val amberBg: Int = Color.rgb(255, 247, 236)
    val red: Int = Color.rgb(194, 54, 47)
    val redBg: Int = Color.rgb(255, 244, 243)
}
