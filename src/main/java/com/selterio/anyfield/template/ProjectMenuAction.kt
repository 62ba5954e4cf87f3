/*
 * Lists project menu actions, each pairing a wire value with a display label.
 */
package com.selterio.anyfield.template

public enum class ProjectMenuAction(val wireValue: String, val label: String) {
  DRAWING_SETTINGS("drawing.settings", "绘图设置"),
  PROJECT_CHECK("project.check", "检查与完成"),
  DATA_PACKAGE("data.package", "数据包"),
  PROJECT_FILES("project.files", "项目文件"),
  PROJECT_SETTINGS("project.settings", "项目设置");

  public companion object {
    /**
     * Matches wire values exactly and case-sensitively by scanning entries in order; unknown
     * values throw IllegalStateException.
     */
    public fun fromWire(value: String): ProjectMenuAction =
      entries.firstOrNull { it.wireValue == value } ?: error("项目菜单动作不受支持：$value")
  }
}
