package com.selterio.anyfield.mapgocollection

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to CollectionHomeActivity.deliverDeferredNumberUpdate. */
internal class CollectionHomeActivityBindNumberPicker4(
    receiver: CollectionHomeActivity,
) : FunctionReferenceImpl(
    0,
    receiver,
    CollectionHomeActivity::class.java,
    "deliverDeferredNumberUpdate",
    "deliverDeferredNumberUpdate()V",
    0,
), Function0<Unit> {
    /**
     * The cast cannot fail because the constructor only accepts a CollectionHomeActivity receiver,
     * so every call reaches that activity.
     */
    override fun invoke() {
        (receiver as CollectionHomeActivity).`deliverDeferredNumberUpdate`()
    }
}
