/*
 * Turns an optional JSON settings object into the marker on/off switch and the allowed geometry
 * kinds. A null input gives the defaults: enabled, with point, line and polygon. Any other input
 * must use only known keys, carry every one of them and pass strict checks, or it throws.
 * allowManualAttachment, propertyPlan and locationDiagram are validated against fixed values but
 * are not kept in the result.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONObject

data class BusinessMarkerConfiguration(
    val enabled: Boolean = true,
    val geometryTypes: Set<String> = setOf("point", "line", "polygon"),
) {
    companion object {
        /**
         * Allowed top-level keys; every one is also required, because each is read below with a
         * getter that throws when the key is absent.
         */
        private val fields = setOf(
            "schema", "enabled", "geometryTypes", "allowManualAttachment", "propertyPlan", "locationDiagram",
        )
        private val geometries = setOf("point", "line", "polygon")

        fun parse(value: JSONObject?): BusinessMarkerConfiguration = when {
            value == null -> BusinessMarkerConfiguration()
            // The unknown-key test is a when condition, so an object with any extra key goes to
            // the else branch before its schema is checked.
            value.keys().asSequence().all(fields::contains) -> {
                require(value.getString("schema") == "anyfield.business-marker-config/v1") { "业务标记配置版本不支持" }
                // The is Boolean and == true tests need real JSON booleans; the string "true"
                // fails both.
                require(value.get("enabled") is Boolean && value.get("allowManualAttachment") == true) { "业务标记开关无效" }
                val propertyPlan = value.getJSONObject("propertyPlan")
                val locationDiagram = value.getJSONObject("locationDiagram")
                // length() == 1 means no other keys are allowed, so
                // {"includeBusinessMarkers":false,"x":1} is rejected.
                require(propertyPlan.length() == 1 && propertyPlan.get("includeBusinessMarkers") == false) {
                    "房产平面图不能包含业务标记"
                }
                require(locationDiagram.length() == 1 && locationDiagram.get("enabled") == false) {
                    "位置示意图尚未支持"
                }
                val array = value.getJSONArray("geometryTypes")
                val types = (0 until array.length()).map(array::getString)
                // For example, ["point","point"] fails the duplicate test and ["circle"] fails the
                // membership test. The size limit of 3 already follows from those two rules.
                require(types.isNotEmpty() && types.size <= 3 && types.distinct().size == types.size && types.all(geometries::contains)) {
                    "业务标记几何类型无效"
                }
                // getBoolean cannot coerce anything here, because the value was already confirmed
                // to be a Boolean.
                BusinessMarkerConfiguration(enabled = value.getBoolean("enabled"), geometryTypes = types.toSet())
            }
            else -> throw IllegalArgumentException("业务标记配置包含未知属性")
        }
    }
}
