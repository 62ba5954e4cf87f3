package com.selterio.anyfield.mapgocollection

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to CollectionHomeActivity.switchCollectionPage. */
internal class CollectionHomeActivityShowWork5(
    receiver: CollectionHomeActivity,
) : FunctionReferenceImpl(
    0,
    receiver,
    CollectionHomeActivity::class.java,
    "switchCollectionPage",
    "switchCollectionPage()V",
    0,
), Function0<Unit> {
    /**
     * The receiver is fixed at construction, so every call switches the page on that same
     * activity.
     */
    override fun invoke() {
        (receiver as CollectionHomeActivity).`switchCollectionPage`()
    }
}
