package com.selterio.anyfield.template

/**
 * 解析后的问卷模板定义。
 */
data class SurveyTemplate(
    val schema: String,
    val id: String,
    val version: String,
    val name: String,
    val description: String,
    val templateType: String,
    val minClientVersionCode: Int,
    val access: com.selterio.anyfield.template.AccessPolicy,
    val templateCategory: String,
    val objectDefinition: com.selterio.anyfield.template.ObjectDefinition,
    val modules: Map<String, Boolean>,
    val roles: com.selterio.anyfield.template.ObjectRoles,
    val workspace: com.selterio.anyfield.template.WorkspaceConfiguration,
    val pages: List<TemplatePage>,
    val templateFiles: com.selterio.anyfield.template.TemplateFileSlots,
    val businessMarkerConfigurationJson: String? = null,
) {
    /** 模板启用了 "sketch" 模块时使用对象工作区。 */
    val usesObjectWorkspace: Boolean
        get() = modules["sketch"] == true

}
