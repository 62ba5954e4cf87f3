/*
 * Adapts a one-argument String callback so that each message it receives goes to the controller's
 * notify.
 */
package com.selterio.anyfield.propertysurvey

internal class ControllerNotifyCallback(
    private val controller: PropertySurveyWorkspaceController
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        controller.notify(message)
    }

}
