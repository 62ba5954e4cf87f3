/*
 * Holds a snapshot of the survey workspace view (record, panel, selected attachment, scroll
 * positions, 2D pan and zoom, 3D camera angles) and round-trips it through a schema-tagged JSON
 * string. toJson writes every field plus the tag. parse reads it back, filling absent numbers with
 * defaults and clamping scrolls at zero. It returns null for the whole snapshot if the tag
 * differs, a required string is missing, a number is non-finite, or a zoom is not positive.
 */
package com.selterio.anyfield.propertysurvey.application

import org.json.JSONObject

data class WorkspaceUiState(
    val recordId: String,
    val panel: String,
    val selectedAttachmentId: String?,
    val objectScroll: Map<String, Float>,
    val panelScroll: Float,
    val listScroll: Float,
    val worldScale: Float,
    val centerWorldX: Float,
    val centerWorldY: Float,
    val resultZoom: Float,
    val resultOffsetX: Float,
    val resultOffsetY: Float,
    val threeDimensional: Boolean,
    val threeDYaw: Float,
    val threeDPitch: Float,
    val threeDZoom: Float,
) {
    /**
     * The objectScroll floats are widened to doubles before the map is wrapped; parse narrows them
     * back to Float.
     */
    fun toJson(): String {
        return JSONObject()
            .put("schema", SCHEMA)
            .put("recordId", recordId)
            .put("panel", panel)
            .put("selectedAttachmentId", selectedAttachmentId)
            .put("objectScroll", JSONObject(objectScroll.mapValues { it.value.toDouble() }))
            .put("panelScroll", panelScroll)
            .put("listScroll", listScroll)
            .put("worldScale", worldScale)
            .put("centerWorldX", centerWorldX)
            .put("centerWorldY", centerWorldY)
            .put("resultZoom", resultZoom)
            .put("resultOffsetX", resultOffsetX)
            .put("resultOffsetY", resultOffsetY)
            .put("threeDimensional", threeDimensional)
            .put("threeDYaw", threeDYaw)
            .put("threeDPitch", threeDPitch)
            .put("threeDZoom", threeDZoom)
            .toString()
    }

    companion object {
        /**
         * parse accepts only this exact tag, so changing it makes every previously stored state
         * parse to null.
         */
        private const val SCHEMA = "anyfield.workspace-ui-state/v2"

        /**
         * runCatching turns any failure (bad JSON text, missing recordId or panel, a failed
         * require) into null, so callers get a full state or nothing.
         */
        fun parse(text: String): WorkspaceUiState? {
            return runCatching {
                val json = JSONObject(text)
                require(json.getString("schema") == SCHEMA)
                // A missing key reads as an empty string, so an absent, blank or literal "null" id
                // all become null.
                val selected = json.optString("selectedAttachmentId").takeIf {
                    it.isNotBlank() && it != "null"
                }
                val objectJson = json.optJSONObject("objectScroll") ?: JSONObject()
                val objectScroll = buildMap {
                    objectJson.keys().forEach { key ->
                        val value = objectJson.getDouble(key).toFloat()
                        // One non-finite entry discards the whole state, while a negative entry is
                        // kept as 0, e.g. -5 becomes 0.
                        require(!value.isInfinite() && !value.isNaN())
                        put(key, value.coerceAtLeast(0f))
                    }
                }
                val panelScroll = json.readFloat("panelScroll").coerceAtLeast(0f)
                val listScroll = json.readFloat("listScroll").coerceAtLeast(0f)
                // A missing scale defaults to 1, but an explicit 0 or negative value fails the
                // require instead of being clamped.
                val worldScale = json.readFloat("worldScale", 1f)
                require(worldScale > 0f)
                val resultZoom = json.readFloat("resultZoom", 1f)
                require(resultZoom > 0f)
                WorkspaceUiState(
                    recordId = json.getString("recordId"),
                    panel = json.getString("panel"),
                    selectedAttachmentId = selected,
                    objectScroll = objectScroll,
                    panelScroll = panelScroll,
                    listScroll = listScroll,
                    worldScale = worldScale,
                    centerWorldX = json.readFloat("centerWorldX"),
                    centerWorldY = json.readFloat("centerWorldY"),
                    resultZoom = resultZoom,
                    resultOffsetX = json.readFloat("resultOffsetX"),
                    resultOffsetY = json.readFloat("resultOffsetY"),
                    threeDimensional = json.optBoolean("threeDimensional", false),
                    threeDYaw = json.readFloat("threeDYaw", -38f),
                    threeDPitch = json.readFloat("threeDPitch", 28f),
                    threeDZoom = json.readFloat("threeDZoom", 1f).also { require(it > 0f) },
                )
            }.getOrNull()
        }

        /**
         * Absent or non-numeric keys yield the default. A finite double too large for Float, such
         * as 1e39, becomes infinity here and is rejected.
         */
        private fun JSONObject.readFloat(name: String, default: Float = 0f): Float {
            val value = optDouble(name, default.toDouble()).toFloat()
            require(!value.isInfinite() && !value.isNaN())
            return value
        }
    }
}
