package com.selterio.anyfield.mapgocollection

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to CollectionHomeActivity.feedback. */
internal class CollectionHomeActivityShowRecordPage2(
    receiver: CollectionHomeActivity,
) : FunctionReferenceImpl(
    2,
    receiver,
    CollectionHomeActivity::class.java,
    "feedback",
    "feedback(Ljava/lang/String;Z)V",
    0,
), Function2<String, Boolean, Unit> {
    /**
     * The message and flag pass straight through in the order given by the signature string above.
     */
    override fun invoke(p1: String, p2: Boolean) {
        (receiver as CollectionHomeActivity).`feedback`(p1,p2)
    }
}
