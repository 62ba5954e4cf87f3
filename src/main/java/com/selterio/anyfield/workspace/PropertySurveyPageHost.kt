/*
 * Extension functions on ProjectActivity that connect it to the property-survey workspace. Most of
 * them pass their call straight to propertyWorkspace. The others queue or delete house data
 * through ProjectCloudSync, build the project runtime from template files plus overlay content,
 * and create the workspace view once and cache it. The view can only be built when
 * buildPropertySurveyConfig found at least one survey page.
 */
package com.selterio.anyfield.workspace

import android.view.View
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.ProjectCloudSync
import com.selterio.anyfield.capability.CapabilityRegistry
import com.selterio.anyfield.capability.RendererKind
import com.selterio.anyfield.project.ProjectRuntimeOverlayStore
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceConfig
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceContract
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspacePage
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.template.TemplatePage
import com.selterio.anyfield.template.TemplateRepository
import java.util.Locale
import org.json.JSONObject

internal fun ProjectActivity.currentPropertySurveyObjectIdentifier(): String = propertyWorkspace.currentPropertySurveyObjectIdentifier()

internal fun ProjectActivity.openPropertySurveyPage(pageId: String): Boolean = propertyWorkspace.openPropertySurveyPage(pageId)

internal fun ProjectActivity.updatePropertySurveyPageAccess(allowed: Map<String, Boolean>) = propertyWorkspace.updatePropertySurveyPageAccess(allowed)

internal fun ProjectActivity.performPropertySurveyProjectAction(actionId: String): Boolean = propertyWorkspace.performPropertySurveyProjectAction(actionId)

internal fun ProjectActivity.openPropertySurveyObjectList(): Boolean = propertyWorkspace.openPropertySurveyObjectList()

internal fun ProjectActivity.restorePropertySurveyUiState(raw: String?) = propertyWorkspace.restorePropertySurveyUiState(raw)

internal fun ProjectActivity.createOrContinueHouse(
    identifier: String,
    isRequestCurrent: () -> Boolean,
    complete: (Boolean) -> Unit
) = propertyWorkspace.createOrContinueHouse(identifier, isRequestCurrent, complete)

internal fun ProjectActivity.syncManagedProjectSnapshot(draft: HouseDraft): Any? {
    // Queues the draft under the current project id and returns whatever queueLatest returns.
    return ProjectCloudSync.queueLatest(applicationContext, project.id, draft)
}

internal fun ProjectActivity.deleteManagedHouse(
    houseId: String,
    deleteLocal: () -> String
): String {
    // The block passed here runs deleteLocal, then removes the stored answers for that house and
    // refreshes the project, and returns deleteLocal's string.
    return ProjectCloudSync.deleteLocalHouse(applicationContext, project.id, houseId) {
        val result = deleteLocal()
        projectRepository.removeHouseAnswers(project.id, houseId)
        refreshProject()
        result
    }
}

internal fun ProjectActivity.preparePropertySurveyRuntime(
    config: PropertySurveyWorkspaceConfig
): ProjectRuntimeBundle {
    // The config argument is not read; a null preparedRuntime throws IllegalArgumentException with
    // the given message.
    return requireNotNull(preparedRuntime) { "项目配置尚未就绪" }
}

internal fun ProjectActivity.loadProjectRuntime(): ProjectRuntimeBundle {
    val migratedRuntime = ProjectRuntimeOverlayStore(this).read(project, template)
    // Assets are keyed by file name; if two files share a name, associate keeps the later one.
    val templateAssets = TemplateRepository(this).filesFor(template).associate { it.reference.fileName to it.bytes }
    // Overlay frame assets replace template files with the same name.
    val discoverableFrames = templateAssets + migratedRuntime?.frameAssets.orEmpty()
    val runtime = TemplateLoader.createTrustedRuntime(
        runtimeText = project.runtimeSnapshot,
        assets = discoverableFrames,
        sourceDigest = JSONObject(project.runtimeSnapshot).getString("sourceDigest"),
        dictionary = migratedRuntime?.content
    )
    return runtime
}

internal fun ProjectActivity.ensurePropertySurveySurface(): View? {
    // The surface is built once; later calls return the cached view.
    propertySurveySurface?.let { return it }
    // Without a config the user gets a feedback message and no surface.
    val configuration = propertySurveyConfig ?: run {
        PaperUi.feedback(this, "当前模板没有房产测量专业页面")
        return null
    }
    val result = runCatching {
        propertyWorkspace.initializePropertySurveyWorkspace(configuration, restoredWorkspaceState).also {
            // The restored state is cleared only after initialization succeeds, so a failed
            // attempt keeps it for the next call.
            restoredWorkspaceState = null
        }
    }
    result.onSuccess { propertySurveySurface = it }
    result.exceptionOrNull()?.let {
        // On failure the surface stays unset, so the next call retries initialization.
        showMessagePage("专业页面", "房产测量工作区无法初始化：${it.message}")
    }
    return result.getOrNull()
}

internal fun ProjectActivity.buildPropertySurveyConfig(
    pages: List<TemplatePage>
): PropertySurveyWorkspaceConfig? {
    val pageDescriptions = pages.mapNotNull { page ->
        val capability = CapabilityRegistry.find(page.capabilityId) ?: return@mapNotNull null
        // && binds tighter than ||, so a page qualifies if its renderer is PROPERTY_SURVEY_PAGE,
        // or if the template uses the object workspace and the page module is "survey".
        val showsSurveyWorkflow = capability.renderer == RendererKind.PROPERTY_SURVEY_PAGE ||
            template.usesObjectWorkspace && page.module == "survey"
        if (!showsSurveyWorkflow) return@mapNotNull null
        PropertySurveyWorkspacePage(
            pageId = page.id,
            title = page.title,
            module = if (page.module == "propertyPlan") "result" else page.module,
            access = page.access.name.lowercase(Locale.ROOT),
            enabled = canUsePage(page)
        )
    }
    // Templates with no qualifying pages produce no config, which ensurePropertySurveySurface
    // reports to the user.
    if (pageDescriptions.isEmpty()) return null
    return PropertySurveyWorkspaceContract.validate(
        PropertySurveyWorkspaceConfig(project.id, project.name, "configured", pageDescriptions)
    )
}
