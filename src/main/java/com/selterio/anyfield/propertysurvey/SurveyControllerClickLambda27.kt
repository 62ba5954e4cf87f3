/*
 * Forwards a click to surveyClickLambda27 with the captured edit field, controller, list, transfer
 * and two Ref boxes. The boxes are shared by reference, so writes made during the call reach
 * whoever created them.
 */
package com.selterio.anyfield.propertysurvey

import android.view.View
import android.widget.EditText
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerClickLambda27(
    val editText: EditText,
    val controller: PropertySurveyWorkspaceController,
    val items: kotlin.collections.List<*>,
    val transfer: HouseTransfer,
    val timeRef: Ref.LongRef,
    val resultRef: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(v: View) = surveyClickLambda27(editText, controller, items, transfer, timeRef, resultRef, v)
}
