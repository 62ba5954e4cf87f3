/*
 * Binds the option container, the option list, a shared selection holder, the current value, the
 * selection callback and the dialog, so that one chosen String can be handed to
 * showOptionDialog$lambda$18$lambda$17.
 */
package com.selterio.anyfield.propertysurvey

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PropertySurveyWorkspaceControllerExternalSyntheticLambda84(
    val container: LinearLayout,
    val options: List<*>,
    val controller: PropertySurveyWorkspaceController,
    val selectedRef: Ref.ObjectRef<*>,
    val currentValue: String,
    val onSelected: Function1<*, *>,
    val dialog: AlertDialog,
) : Function1<String, Any?> {
    /**
     * Changes made through selectedRef are visible to any other code that holds the same Ref
     * object.
     */
    override fun invoke(value: String): Any? {
        return PropertySurveyWorkspaceController.`showOptionDialog$lambda$18$lambda$17`(container, options, controller, selectedRef, currentValue, onSelected, dialog, value)
    }
}
