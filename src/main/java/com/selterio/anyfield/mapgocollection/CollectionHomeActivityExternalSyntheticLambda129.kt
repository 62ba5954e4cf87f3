package com.selterio.anyfield.mapgocollection

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener that passes its ten captured values and the clicked view to
 * CollectionHomeActivity.handleDeferredClick, in constructor order.
 */
class CollectionHomeActivityExternalSyntheticLambda129(
    val `f$0`: Ref.ObjectRef<*>,
    val `f$1`: Pair<*, *>,
    val `f$2`: CollectionHomeActivity,
    val `f$3`: Ref.IntRef,
    val `f$4`: Ref.BooleanRef,
    val `f$5`: EditText,
    val `f$6`: TextView,
    val `f$7`: TextView,
    val `f$8`: TextView,
    val `f$9`: TextView,
) : View.OnClickListener {
    override fun onClick(v: View?) =
        CollectionHomeActivity.handleDeferredClick(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, v,
        )
}
