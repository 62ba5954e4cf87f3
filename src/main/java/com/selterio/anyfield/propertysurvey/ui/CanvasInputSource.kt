/*
 * Lists the canvas input sources with their wire strings. Decoding a null or unknown string falls
 * back to the numeric pad.
 */
package com.selterio.anyfield.propertysurvey.ui

enum class CanvasInputSource(val wireValue: String) {
    NUMERIC_PAD("numeric"),
    SYSTEM_KEYBOARD("system-keyboard"),
    DISTANCE_METER("distance-meter");

    companion object {
        fun fromWire(value: String?): CanvasInputSource =
            entries.firstOrNull { it.wireValue == value } ?: NUMERIC_PAD
    }
}
