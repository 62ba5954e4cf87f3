/*
 * Names the two anchor values, TOP and BOTTOM, that callers choose between.
 */
package com.selterio.anyfield.propertysurvey

internal enum class PropertySurveyStatusAnchor {
    TOP,
    BOTTOM,
}
