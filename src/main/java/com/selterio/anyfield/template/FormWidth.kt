/*
 * Maps each form width to its wire string; fromWire throws on any unknown string.
 */
package com.selterio.anyfield.template

enum class FormWidth(val wireValue: String) {
    AUTO("auto"),
    HALF("half"),
    FULL("full");

    companion object {
        fun fromWire(value: String): FormWidth =
            entries.firstOrNull { it.wireValue == value }
                ?: error("不支持的表单宽度：$value")
    }
}
