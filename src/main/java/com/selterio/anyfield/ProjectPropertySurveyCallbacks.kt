/*
 * Connects the property survey workspace controller to ProjectActivity, forwarding each callback
 * to the activity or to its workspace extension functions. Most callbacks delegate directly, and
 * only houseTransfer and saved add their own logic. saved runs three steps in order: progress
 * recording, then telemetry, then a photo-page refresh. It stops at the first step that throws.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.HouseProgressSync
import com.selterio.anyfield.project.ProjectHouseTransfer
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusAnchor
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusTone
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceConfig
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceController
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.FormDefaultIdentity
import com.selterio.anyfield.workspace.deleteManagedHouse
import com.selterio.anyfield.workspace.onPropertySurveyObjectChanged
import com.selterio.anyfield.workspace.onPropertySurveyObjectListClosed
import com.selterio.anyfield.workspace.onWorkspaceModuleChanged
import com.selterio.anyfield.workspace.preparePropertySurveyRuntime
import com.selterio.anyfield.workspace.syncManagedProjectSnapshot

internal class ProjectPropertySurveyCallbacks(private val activity: ProjectActivity) :
    PropertySurveyWorkspaceController.Callbacks {
    /**
     * Returns null when no project is loaded or collaboration is off, so transfer is offered only
     * for collaborative projects. hasProject is checked before project is read.
     */
    override fun houseTransfer() = if (activity.hasProject() && activity.project.collaborationEnabled) ProjectHouseTransfer(activity, activity.project.id) else null
    override fun defaultIdentity() = FormDefaultIdentity.current(activity)
    override fun runtime(config: PropertySurveyWorkspaceConfig): ProjectRuntimeBundle = activity.preparePropertySurveyRuntime(config)
    override fun objectChanged(identifier: String) = activity.onPropertySurveyObjectChanged(identifier)
    override fun objectListClosed() = activity.onPropertySurveyObjectListClosed()
    override fun deleteHouse(houseId: String, deleteLocal: () -> String) = activity.deleteManagedHouse(houseId, deleteLocal)
    override fun sync(snapshot: HouseDraft) = activity.syncManagedProjectSnapshot(snapshot)
    override fun status(message: String?, tone: PropertySurveyStatusTone, anchor: PropertySurveyStatusAnchor, bottomInsetPx: Int) = activity.onPropertySurveyWorkspaceStatus(message, tone, anchor, bottomInsetPx)
    override fun operation(code: String) = activity.onPropertySurveyOperation(code)
    override fun moduleChanged(module: String) = activity.onWorkspaceModuleChanged(module)
    override fun saved(snapshot: HouseDraft, operatorWork: Boolean) {
        // Progress is recorded only when a prepared runtime exists and loads a configuration;
        // otherwise this step is skipped without notice. A failed Result is rethrown with its
        // cause, and the message tells the user the house itself was saved. When that happens,
        // telemetry and the refresh below do not run.
        activity.preparedRuntime?.loadConfigured()?.let {
            HouseProgressSync.saved(activity.applicationContext, activity.project, snapshot, it, operatorWork).exceptionOrNull()?.let { failure -> throw IllegalStateException("房屋已保存，进度记录未完成，请重试保存", failure) }
        }
        TelemetryRuntime.get(activity.applicationContext).recordSaved(activity.project, snapshot.surveyRecordId)
        // Re-renders on the UI thread, and only when the current page is the photo module; other
        // pages are left as they are.
        activity.runOnUiThread { activity.currentPage?.takeIf { page -> page.module == "photo" }?.let(activity::renderPage) }
    }
}
