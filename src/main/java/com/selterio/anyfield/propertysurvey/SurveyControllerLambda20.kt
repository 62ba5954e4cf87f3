/*
 * Holds nineteen captured values and calls surveyLambda20 with them whenever it is invoked,
 * returning Unit. The Ref fields are boxes shared by reference. Each call reads their current
 * contents and can update them for other holders of the same boxes.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda20(
    val resultRef: Ref.ObjectRef<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val flagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val controller: PropertySurveyWorkspaceController,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val items: kotlin.collections.List<*>,
    val map: kotlin.collections.Map<*, *>,
    val map2: kotlin.collections.Map<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val map3: kotlin.collections.Map<*, *>,
    val stateRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val valueRef: Ref.ObjectRef<*>
) : () -> kotlin.Unit {
    /**
     * Arguments follow field order. Several share a type, so a reordering would compile yet pass
     * the wrong value.
     */
    override fun invoke(): kotlin.Unit = surveyLambda20(resultRef, pendingRef, layout, cache, flagRef, holderRef, controller, transfer, countRef, indexRef, items, map, map2, secondFlagRef, keys, map3, stateRef, timeRef, valueRef)
}
