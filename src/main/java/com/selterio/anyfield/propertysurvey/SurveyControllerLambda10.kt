/*
 * Wraps nineteen captured values as a no-argument function whose invoke runs surveyLambda10 and
 * returns its Unit result. The Ref fields are mutable boxes held by reference. Each invoke reads
 * whatever was last stored in them, and its own writes are visible to every other holder.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda10(
    val resultRef: Ref.ObjectRef<*>,
    val keys: kotlin.collections.LinkedHashSet<*>,
    val items: kotlin.collections.List<*>,
    val controller: PropertySurveyWorkspaceController,
    val map: kotlin.collections.Map<*, *>,
    val pendingRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val flagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val map2: kotlin.collections.Map<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val map3: kotlin.collections.Map<*, *>,
    val stateRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val valueRef: Ref.ObjectRef<*>
) : () -> kotlin.Unit {
    /**
     * The arguments follow field order exactly. Several parameters share a type, so any reordering
     * compiles yet silently swaps values.
     */
    override fun invoke(): kotlin.Unit = surveyLambda10(resultRef, keys, items, controller, map, pendingRef, layout, cache, flagRef, holderRef, transfer, countRef, indexRef, map2, secondFlagRef, map3, stateRef, timeRef, valueRef)
}
