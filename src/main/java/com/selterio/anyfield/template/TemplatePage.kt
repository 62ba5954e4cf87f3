/*
 * Immutable template page whose raw JSON parameters are parsed on demand by name.
 */
package com.selterio.anyfield.template

import org.json.JSONObject

/**
 * 调查模板定义的不可变页面。
 *
 * @property parametersJson 页面原始参数对象（JSON 字符串）。
 */
data class TemplatePage(
    val id: String,
    val title: String,
    val type: PageType,
    val capabilityId: String,
    val access: AccessPolicy,
    val visible: Boolean,
    val sections: List<FormSection>,
    val map: MapConfiguration?,
    val parametersJson: String,
    val module: String = "survey",
) {
    /**
     * Reparses the JSON on each call; a missing key yields the fallback, and either result is
     * trimmed.
     */
    fun parameter(name: String, fallback: String = ""): String = JSONObject(parametersJson)
        .optString(name, fallback)
        .trim()
}
