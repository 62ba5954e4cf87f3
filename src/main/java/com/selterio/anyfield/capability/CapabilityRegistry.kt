/*
 * Holds the fixed table of capabilities this client knows and decides whether a template page or
 * an operation may run on a given client version. Both validatePage and validateOperation go
 * through requireExecutable. It looks up the entry, checks its state, usage, minimum version and
 * schema, and then walks the dependency chain recursively. Every failed check throws from require
 * or error, so a call that returns normally means the check passed.
 */
package com.selterio.anyfield.capability

import com.selterio.anyfield.template.FieldType
import com.selterio.anyfield.template.FormSection
import com.selterio.anyfield.template.PageType
import com.selterio.anyfield.template.TemplatePage
import org.json.JSONObject

object CapabilityRegistry {
    /**
     * Keyed by id through associateBy; if two entries shared an id, the later one would replace
     * the earlier one.
     */
    private val capabilities: Map<String, LocalCapability> = listOf(
        LocalCapability(
            id = "survey.form.v1",
            title = "信息采集",
            renderer = RendererKind.SURVEY,
            state = CapabilityState.AVAILABLE,
            note = "按模板填写并保存调查信息，支持默认填写、自动字段只读及按尺寸计算体积规格",
            implementationVersion = 2,
            outputDataCategories = listOf("survey.records")
        ),
        LocalCapability(
            id = "map.gis.v1",
            title = "地图采集",
            renderer = RendererKind.MAP,
            state = CapabilityState.AVAILABLE,
            note = "WGS84 本地矢量工作面支持定位后的点线面采集与调查记录关联；无底图和 GIS 分析",
            implementationVersion = 2,
            outputDataCategories = listOf("spatial.features"),
            minClientVersionCode = 12
        ),
        LocalCapability(
            id = "capture.photo.v1",
            title = "照片采集",
            renderer = RendererKind.PAGE,
            state = CapabilityState.AVAILABLE,
            note = "照片均可拍摄或从图片库添加，支持设备提供的广角镜头",
            implementationVersion = 4,
            outputDataCategories = listOf("media.photos"),
            minClientVersionCode = 12,
            usages = setOf(CapabilityUsage.PAGE, CapabilityUsage.FIELD),
            usageMinClientVersionCode = mapOf(CapabilityUsage.FIELD to 12, CapabilityUsage.PAGE to 41)
        ),
        LocalCapability(
            id = "capture.attachment.v1",
            title = "现场附件",
            renderer = RendererKind.PAGE,
            state = CapabilityState.AVAILABLE,
            note = "附件字段和独立附件页面支持文件导入、关联和应用私有正式件",
            implementationVersion = 3,
            outputDataCategories = listOf("media.attachments"),
            minClientVersionCode = 12,
            usages = setOf(CapabilityUsage.PAGE, CapabilityUsage.FIELD),
            usageMinClientVersionCode = mapOf(CapabilityUsage.FIELD to 12, CapabilityUsage.PAGE to 41)
        ),
        LocalCapability(
            id = "capture.location.v1",
            title = "位置采集",
            renderer = RendererKind.PAGE,
            state = CapabilityState.FRAMEWORK_ONLY,
            note = "定位页面配置契约已建立，坐标记录尚未接入",
            outputDataCategories = listOf("spatial.locations"),
            minClientVersionCode = 3
        ),
        LocalCapability(
            id = "property-survey.sketch.v1",
            title = "手绘草图",
            renderer = RendererKind.PROPERTY_SURVEY_PAGE,
            state = CapabilityState.AVAILABLE,
            note = "房产测绘草图与实测能力",
            workspaceModule = "sketch",
            outputDataCategories = listOf("property.geometry"),
            allowedParameters = emptyList()
        ),
        LocalCapability(
            id = "property-survey.survey.v1",
            title = "房产调查（已停用）",
            renderer = RendererKind.PROPERTY_SURVEY_PAGE,
            state = CapabilityState.RETIRED,
            note = "房产调查及附属物关联能力",
            workspaceModule = "survey",
            outputDataCategories = listOf("survey.records", "media.photos"),
            allowedParameters = emptyList()
        ),
        LocalCapability(
            id = "property-survey.business-markers.v1",
            title = "业务标记",
            renderer = RendererKind.PROPERTY_SURVEY_PAGE,
            state = CapabilityState.AVAILABLE,
            note = "单一标记模式按轻点或手绘闭合状态生成点线面，同号几何分组并关联附属物调查；不进入房产平面图",
            workspaceModule = "sketch",
            configurationSchema = "anyfield.business-marker-config/v1",
            outputDataCategories = listOf("property.business_markers"),
            dependencies = listOf("property-survey.sketch.v1", "survey.form.v1"),
            minClientVersionCode = 10,
            usages = setOf(CapabilityUsage.OPERATION)
        ),
        LocalCapability(
            id = "property-survey.result-drawing.v1",
            title = "房产平面图",
            renderer = RendererKind.PROPERTY_SURVEY_PAGE,
            state = CapabilityState.AVAILABLE,
            note = "房产平面图生成能力",
            workspaceModule = "result",
            outputDataCategories = listOf("property.result_dxf"),
            dependencies = listOf("property-survey.sketch.v1"),
            allowedParameters = emptyList()
        ),
        LocalCapability(
            id = "property-survey.result-report.v1",
            title = "成果报告（已停用）",
            renderer = RendererKind.PROPERTY_SURVEY_PAGE,
            state = CapabilityState.RETIRED,
            note = "历史模板页面已退役",
            workspaceModule = "report",
            outputDataCategories = listOf("property.result_report"),
            allowedParameters = emptyList()
        )
    ).associateBy(LocalCapability::id)

    /**
     * Returns null for an id that is not in the table; it does not look at the entry's state.
     */
    fun find(id: String): LocalCapability? = capabilities[id]

    /**
     * Returns a new list of every entry, including retired and framework-only ones, with no
     * filtering.
     */
    fun all(): List<LocalCapability> = capabilities.values.toList()

    /**
     * Throws when the capability cannot run as an operation on this version; returns nothing on
     * success.
     */
    fun validateOperation(id: String, currentVersionCode: Int) {
        requireExecutable(id, currentVersionCode, CapabilityUsage.OPERATION)
    }

    /**
     * Checks in this order: the page's capability for PAGE use, the page type against the
     * renderer, the parameter keys, media fields for FIELD use, and, for standalone media pages,
     * the presence of a matching field.
     */
    fun validatePage(page: TemplatePage, currentVersionCode: Int) {
        val capability = requireExecutable(page.capabilityId, currentVersionCode, CapabilityUsage.PAGE)
        // This when has no else branch, so a new RendererKind needs a branch here before the code
        // compiles.
        val expectedType = when (capability.renderer) {
            RendererKind.SURVEY -> PageType.FORM
            RendererKind.MAP -> PageType.MAP
            RendererKind.PAGE,
            RendererKind.PROPERTY_SURVEY_PAGE -> PageType.CAPABILITY
        }
        require(page.type == expectedType) {
            "页面 ${page.id} 类型与能力 ${capability.id} 不一致"
        }
        // Malformed JSON makes the JSONObject constructor throw; an empty object has no keys and
        // passes the loop below.
        val parameters = JSONObject(page.parametersJson)
        // Only key names are checked, not values; for an entry whose allowedParameters is empty,
        // any key fails.
        parameters.keys().asSequence().forEach { key ->
            require(key in capability.allowedParameters) {
                "页面 ${page.id} 包含能力未允许的参数"
            }
        }
        // Photo and attachment fields need FIELD usage on their own capability, whatever the
        // page's capability is; other field types need no capability.
        page.sections.flatMap(FormSection::fields).forEach { field ->
            val fieldCapability = when (field.type) {
                FieldType.PHOTO -> "capture.photo.v1"
                FieldType.ATTACHMENT -> "capture.attachment.v1"
                else -> null
            }
            fieldCapability?.let { requireExecutable(it, currentVersionCode, CapabilityUsage.FIELD) }
        }
        // capture.location.v1 also renders as PAGE but is FRAMEWORK_ONLY, so requireExecutable
        // throws before this branch is reached; among the registered entries, only photo and
        // attachment get here.
        if (capability.renderer == RendererKind.PAGE) {
            val requiredFieldType = when (capability.id) {
                "capture.photo.v1" -> FieldType.PHOTO
                "capture.attachment.v1" -> FieldType.ATTACHMENT
                else -> error("能力 ${capability.id} 没有独立页面执行器")
            }
            // A standalone photo or attachment page must contain at least one field of the
            // matching type in some section.
            require(page.sections.flatMap(FormSection::fields).any { it.type == requiredFieldType }) {
                "页面 ${page.id} 必须配置对应的媒体字段"
            }
        }
    }

    /**
     * visited holds the ids on the current dependency chain. Each recursive call gets a new set,
     * so a dependency reached along two separate paths is checked twice but is not treated as a
     * loop.
     */
    private fun requireExecutable(
        id: String,
        requiredVersionCode: Int,
        usage: CapabilityUsage,
        visited: Set<String> = emptySet()
    ): LocalCapability {
        val capability = find(id) ?: error("本机未登记能力：$id")
        // FRAMEWORK_ONLY and RETIRED entries are rejected here, whatever usage is asked for.
        require(capability.state == CapabilityState.AVAILABLE) { "能力 $id 尚未实现" }
        require(usage in capability.usages) { "能力 $id 不支持 ${usage.name.lowercase()} 用途" }
        // The required number comes from the entry's minimumVersionFor, so it can differ from one
        // usage to another.
        require(requiredVersionCode >= capability.minimumVersionFor(usage)) {
            "能力 $id 的 ${usage.name.lowercase()} 用途要求客户端版本 ${capability.minimumVersionFor(usage)}"
        }
        require(capability.implementationVersion > 0 && capability.configurationSchema.isNotBlank()) {
            "能力 $id 的版本或配置 Schema 无效"
        }
        // Runs after the entry's own checks, so a loop is reported when an id reappears on the
        // chain: A needing B needing A fails on the second visit to A.
        require(id !in visited) { "能力依赖出现循环：$id" }
        capability.dependencies.forEach { dependencyId ->
            val dependency = find(dependencyId) ?: error("能力 $id 缺少依赖 $dependencyId")
            // Each dependency is checked against the same client version, but with the first usage
            // its own set yields rather than the caller's usage. For
            // property-survey.business-markers.v1, this checks property-survey.sketch.v1 and then
            // survey.form.v1.
            requireExecutable(dependencyId, requiredVersionCode, dependency.usages.first(), visited + id)
        }
        return capability
    }
}
