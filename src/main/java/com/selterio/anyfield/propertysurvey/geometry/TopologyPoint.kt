package com.selterio.anyfield.propertysurvey.geometry

/**
 * A point in the sketch's canvas coordinates, e.g. the label point of a topology face.
 */
data class TopologyPoint(val x: Float, val y: Float)
