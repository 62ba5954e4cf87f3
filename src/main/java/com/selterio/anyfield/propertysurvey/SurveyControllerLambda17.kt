/*
 * Captures nineteen values and, on each invoke, passes them to surveyLambda17. The Ref fields are
 * boxes shared by reference rather than copied values. Their contents can change between creation
 * and invocation, and the call can update them for other holders.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda17(
    val controller: PropertySurveyWorkspaceController,
    val resultRef: Ref.ObjectRef<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val flagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val stateRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val map: kotlin.collections.Map<*, *>,
    val map2: kotlin.collections.Map<*, *>,
    val transfer: HouseTransfer,
    val valueRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val items: kotlin.collections.List<*>,
    val map3: kotlin.collections.Map<*, *>,
    val secondFlagRef: Ref.BooleanRef,
    val keys: kotlin.collections.LinkedHashSet<*>
) : () -> kotlin.Unit {
    /**
     * Argument order mirrors field order. Same-typed maps and ObjectRefs make a reordering compile
     * while passing wrong values.
     */
    override fun invoke(): kotlin.Unit = surveyLambda17(controller, resultRef, pendingRef, flagRef, holderRef, stateRef, timeRef, map, map2, transfer, valueRef, layout, cache, countRef, indexRef, items, map3, secondFlagRef, keys)
}
