/*
 * Holds a text note placed at an anchor point, with mutable text, position and colour, and
 * converts it to and from a JSON object whose keys match the property names.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class TextAnnotation(
    val id: String = id("t"),
    var text: String,
    var anchorX: Float,
    var anchorY: Float,
    var color: Int = 0xFF385E75.toInt()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("text", text).put("anchorX", anchorX).put("anchorY", anchorY).put("color", color)

    companion object {
        // Missing text reads as empty, missing anchors become NaN through optDouble, a missing
        // colour gets the constructor's default, and a blank id is replaced with a new one.
        fun fromJson(o: JSONObject): TextAnnotation = TextAnnotation(
            id = o.optString("id").ifBlank { id("t") },
            text = o.optString("text"),
            anchorX = o.optDouble("anchorX").toFloat(),
            anchorY = o.optDouble("anchorY").toFloat(),
            color = o.optInt("color", 0xFF385E75.toInt())
        )
    }
}
