/*
 * Carries the photo, template, repository, target, field key, overwrite flag and uri as a dialog
 * click listener, so that a dialog button press forwards them to the controller.
 */
package com.selterio.anyfield.propertysurvey

import android.content.DialogInterface
import android.net.Uri
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto

class PropertySurveyWorkspaceControllerExternalSyntheticLambda32(
    val photo: SurveyPhoto,
    val controller: PropertySurveyWorkspaceController,
    val template: ProjectTemplate,
    val repository: DraftRepository,
    val targetId: String,
    val fieldKey: String,
    val overwrite: Boolean,
    val uri: Uri,
) : DialogInterface.OnClickListener {
    /**
     * The clicked dialog, which may be null, and the button code in which are passed after the
     * captured values, so confirmPhotoReplace$lambda$10 can act differently for each button.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        PropertySurveyWorkspaceController.`confirmPhotoReplace$lambda$10`(photo, controller, template, repository, targetId, fieldKey, overwrite, uri, dialog, which)
    }
}
