/*
 * Names four tones from INFO to ERROR; their declaration order fixes each ordinal and how they
 * compare.
 */
package com.selterio.anyfield.propertysurvey

internal enum class PropertySurveyStatusTone {
    INFO,
    SUCCESS,
    WARNING,
    ERROR,
}
