/*
 * Maps each template file role to its wire string and file extension; fromWire throws
 * IllegalStateException for an unknown string.
 */
package com.selterio.anyfield.template

enum class TemplateFileRole(val wireValue: String, val extension: String) {
    CONFIGURATION("configuration", ".xlsx"),
    DRAWING_FRAME("drawing_frame", ".dxf");

    companion object {
        fun fromWire(value: String): TemplateFileRole =
            entries.firstOrNull { it.wireValue == value }
                ?: error("不支持的模板文件角色：$value")
    }
}
