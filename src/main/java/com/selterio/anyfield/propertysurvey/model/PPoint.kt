/*
 * Holds a point with pressure and time, and converts it to and from a positional JSON array
 * ordered [x, y, pressure, time].
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray

data class PPoint(var x: Float, var y: Float, var pressure: Float = 1f, var time: Long = 0L) {
    fun toJson(): JSONArray = JSONArray().put(x).put(y).put(pressure).put(time)
    /**
     * Only x and y are required; a missing pressure reads back as 1 and a missing time as 0.
     */
    companion object { fun fromJson(a: JSONArray) = PPoint(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.optDouble(2, 1.0).toFloat(), a.optLong(3)) }
}
