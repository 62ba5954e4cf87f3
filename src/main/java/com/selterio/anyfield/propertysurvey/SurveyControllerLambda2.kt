/*
 * A one-argument function that receives a map and calls surveyLambda2 with nineteen captured
 * values followed by that map. The Ref fields are shared mutable boxes, so whatever the call
 * stores there stays visible to every other holder after invoke returns.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda2(
    val controller: PropertySurveyWorkspaceController,
    val resultRef: Ref.ObjectRef<*>,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val flagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val map: kotlin.collections.Map<*, *>,
    val stateRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val valueRef: Ref.ObjectRef<*>,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val items: kotlin.collections.List<*>,
    val map2: kotlin.collections.Map<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val map3: kotlin.collections.Map<*, *>
) : (kotlin.collections.Map<*, *>) -> kotlin.Unit {
    /**
     * The incoming map goes last, after the captured values in field order. It is easy to confuse
     * with the three captured maps of the same type.
     */
    override fun invoke(it: kotlin.collections.Map<*, *>) = surveyLambda2(controller, resultRef, keys, pendingRef, timeRef, flagRef, holderRef, map, stateRef, layout, cache, valueRef, transfer, countRef, indexRef, items, map2, secondFlagRef, map3, it)
}
