/*
 * Handles a long click by calling surveyLongClickLambda22 with twenty-two captured values and the
 * pressed view, and returns that call's Boolean. Android treats true as consuming the long press.
 * The Ref fields are shared mutable boxes, so changes made during the call are seen by every
 * holder.
 */
package com.selterio.anyfield.propertysurvey

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.jvm.internal.Ref

/**
 * Stores its constructor arguments unchanged. The Boolean handed back to Android comes entirely
 * from the forwarded call.
 */
class SurveyControllerLongClickLambda22(
    val draft: HouseDraft,
    val controller: PropertySurveyWorkspaceController,
    val view: TextView,
    val flagRef: Ref.BooleanRef,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val text: String,
    val resultRef: Ref.ObjectRef<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val items: kotlin.collections.List<*>,
    val map: kotlin.collections.Map<*, *>,
    val map2: kotlin.collections.Map<*, *>,
    val map3: kotlin.collections.Map<*, *>,
    val stateRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val valueRef: Ref.ObjectRef<*>
) : View.OnLongClickListener {
    /**
     * Arguments are passed in field order with the view last. Many share a type, so a swap
     * compiles silently.
     */
    override fun onLongClick(v: View): kotlin.Boolean = surveyLongClickLambda22(draft, controller, view, flagRef, keys, text, resultRef, pendingRef, layout, cache, secondFlagRef, holderRef, transfer, countRef, indexRef, items, map, map2, map3, stateRef, timeRef, valueRef, v)
}
