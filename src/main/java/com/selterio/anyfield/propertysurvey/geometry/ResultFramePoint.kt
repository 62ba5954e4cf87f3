package com.selterio.anyfield.propertysurvey.geometry

/**
 * A point in result-frame coordinates (metres, or drawing units once laid out on a sheet).
 */
data class ResultFramePoint(val x: Double, val y: Double)
