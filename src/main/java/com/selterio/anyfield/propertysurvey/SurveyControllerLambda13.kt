/*
 * Packages nineteen captured values as a no-argument function that hands them all to
 * surveyLambda13 each time it is invoked. Because the Ref fields are shared boxes rather than
 * copies, repeated invocations, and other objects holding the same boxes, see and change one
 * common state.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import kotlin.jvm.internal.Ref

class SurveyControllerLambda13(
    val keys: kotlin.collections.LinkedHashSet<*>,
    val map: kotlin.collections.Map<*, *>,
    val controller: PropertySurveyWorkspaceController,
    val map2: kotlin.collections.Map<*, *>,
    val resultRef: Ref.ObjectRef<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val timeRef: Ref.LongRef,
    val flagRef: Ref.BooleanRef,
    val holderRef: Ref.ObjectRef<*>,
    val stateRef: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val cache: kotlin.collections.LinkedHashMap<*, *>,
    val valueRef: Ref.ObjectRef<*>,
    val transfer: HouseTransfer,
    val countRef: Ref.IntRef,
    val indexRef: Ref.IntRef,
    val items: kotlin.collections.List<*>,
    val map3: kotlin.collections.Map<*, *>,
    val secondFlagRef: Ref.BooleanRef
) : () -> kotlin.Unit {
    /**
     * Positional order must match surveyLambda13. The compiler cannot catch a swap of two
     * same-typed maps or ObjectRefs.
     */
    override fun invoke(): kotlin.Unit = surveyLambda13(keys, map, controller, map2, resultRef, pendingRef, timeRef, flagRef, holderRef, stateRef, layout, cache, valueRef, transfer, countRef, indexRef, items, map3, secondFlagRef)
}
