/*
 * Turns a click into a call of surveyClickLambda11, passing the twenty-two values captured when
 * the listener was built and then the clicked view. The Ref fields are mutable boxes held by
 * reference. A value the called function stores in one of them is seen by the code that created
 * the box and by any other object holding the same box.
 */
package com.selterio.anyfield.propertysurvey

import android.view.View
import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.jvm.internal.Ref

/**
 * Stores its constructor arguments unchanged and does no checking of its own.
 */
class SurveyControllerClickLambda11(
    val flagRef: Ref.BooleanRef,
    val draft: HouseDraft,
    val controller: PropertySurveyWorkspaceController,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val text: String,
    val resultRef: Ref.ObjectRef<*>,
    val items: kotlin.collections.List<*>,
    val house: RemoteHouse,
    val pendingRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val map: kotlin.collections.Map<*, *>,
    val map2: kotlin.collections.Map<*, *>,
    val map3: kotlin.collections.Map<*, *>,
    val stateRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val valueRef: Ref.ObjectRef<*>
) : View.OnClickListener {
    /**
     * Arguments follow field order. Many share a type, so a reordering would still compile but
     * pass the wrong value.
     */
    override fun onClick(v: View) = surveyClickLambda11(flagRef, draft, controller, keys, text, resultRef, items, house, pendingRef, layout, cache, secondFlagRef, holderRef, transfer, countRef, indexRef, map, map2, map3, stateRef, timeRef, valueRef, v)
}
