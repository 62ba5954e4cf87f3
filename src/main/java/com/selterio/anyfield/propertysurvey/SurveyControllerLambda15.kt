/*
 * Holds two layouts, four text views, two Ref boxes and lookup data, and calls surveyLambda15 with
 * them when invoked. The flag and result boxes are shared by reference, so values they carry
 * persist between calls.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda15(
    val layout: LinearLayout,
    val flagRef: Ref.BooleanRef,
    val view: TextView,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val resultRef: Ref.ObjectRef<*>,
    val view2: TextView,
    val controller: PropertySurveyWorkspaceController,
    val view3: TextView,
    val view4: TextView,
    val transfer: HouseTransfer,
    val layout2: LinearLayout,
    val items: kotlin.collections.List<*>,
    val map: kotlin.collections.Map<*, *>,
    val map2: kotlin.collections.Map<*, *>
) : () -> kotlin.Unit {
    /**
     * Arguments are passed in field order. The four TextViews and the two maps share types, so
     * swapping them still compiles.
     */
    override fun invoke(): kotlin.Unit = surveyLambda15(layout, flagRef, view, keys, resultRef, view2, controller, view3, view4, transfer, layout2, items, map, map2)
}
