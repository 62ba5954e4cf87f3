/*
 * Adapts a no-argument callback so that invoking it calls the controller's startProjectSyncWorker.
 */
package com.selterio.anyfield.propertysurvey

internal class StartProjectSyncWorkerCallback(
    private val controller: PropertySurveyWorkspaceController
) : Function0<Unit> {
    override fun invoke() {
        controller.startProjectSyncWorker()
    }

}
