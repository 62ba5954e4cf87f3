/*
 * Captures the arguments for a photo save and, when invoked with no arguments, forwards them
 * unchanged to the controller's static savePhoto$lambda$9, returning its result.
 */
package com.selterio.anyfield.propertysurvey

import android.net.Uri
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto

class PropertySurveyWorkspaceControllerExternalSyntheticLambda31(
    val photo: SurveyPhoto,
    val controller: PropertySurveyWorkspaceController,
    val template: ProjectTemplate,
    val repository: DraftRepository,
    val targetId: String,
    val fieldKey: String,
    val overwrite: Boolean,
    val uri: Uri,
) : Function0<Any?> {
    /**
     * All captured values are read-only, so each call passes the same arguments again.
     */
    override fun invoke(): Any? {
        return PropertySurveyWorkspaceController.`savePhoto$lambda$9`(photo, controller, template, repository, targetId, fieldKey, overwrite, uri)
    }
}
