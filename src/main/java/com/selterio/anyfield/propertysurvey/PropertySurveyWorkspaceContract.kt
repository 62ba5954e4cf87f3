/*
 * Checks a workspace config against fixed rules and returns the same instance when every rule
 * passes. Each rule uses require, so the first broken rule in order throws
 * IllegalArgumentException and its message is the one reported.
 */
package com.selterio.anyfield.propertysurvey

internal object PropertySurveyWorkspaceContract {
    private val modules = setOf("sketch", "survey", "result")

    fun validate(config: PropertySurveyWorkspaceConfig): PropertySurveyWorkspaceConfig {
        require(config.projectId.isNotBlank()) { "房产测绘项目 ID 不能为空" }
        require(config.projectName.isNotBlank()) { "房产测绘项目名称不能为空" }
        // Only the exact literal configured passes; any other reference is rejected.
        require(config.templateReference == "configured") { "房产测绘运行模板引用无效" }
        require(config.pages.isNotEmpty()) { "房产测绘工作区至少需要一个页面" }
        // Comparing the distinct count with the list size catches duplicates: IDs a, b, a give 2
        // distinct against a size of 3 and fail.
        require(
            config.pages.map { page: PropertySurveyWorkspacePage -> page.pageId }.toSet().size == config.pages.size,
        ) {
            "房产测绘页面 ID 不能重复"
        }
        // With three allowed modules and no repeats, at most three pages can pass.
        require(
            config.pages.map { page: PropertySurveyWorkspacePage -> page.module }.toSet().size == config.pages.size,
        ) {
            "房产测绘模块不能重复"
        }
        // Per-page rules run after the duplicate checks, so two blank IDs fail as duplicates
        // first.
        config.pages.forEach { page ->
            require(page.pageId.isNotBlank() && page.title.isNotBlank()) { "房产测绘页面缺少 ID 或标题" }
            require(page.module in modules) { "房产测绘模块不受支持：${page.module}" }
            require(page.access in setOf("free", "member", "mixed")) {
                "房产测绘页面权益无效：${page.access}"
            }
        }
        return config
    }
}
