/*
 * Describes one workspace page; validate requires a nonblank pageId and title, a known module and
 * a known access value.
 */
package com.selterio.anyfield.propertysurvey

internal data class PropertySurveyWorkspacePage(
    val pageId: String,
    val title: String,
    val module: String,
    val access: String,
    val enabled: Boolean,
)
