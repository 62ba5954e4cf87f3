package com.selterio.anyfield.mapgocollection

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to CollectionHomeActivity.changeRecordNumber. */
internal class CollectionHomeActivityShowRecordPage3(
    receiver: CollectionHomeActivity,
) : FunctionReferenceImpl(
    4,
    receiver,
    CollectionHomeActivity::class.java,
    "changeRecordNumber",
    "changeRecordNumber(Lcom/selterio/anyfield/mapgocollection/SurveyField;Ljava/lang/String;ZLkotlin/jvm/functions/Function0;)V",
    0,
), Function4<SurveyField, String, Boolean, () -> Unit, Unit> {
    /**
     * The arity of 4 above matches these parameters; the callback p4 is handed on and is not
     * invoked here.
     */
    override fun invoke(p1: SurveyField, p2: String, p3: Boolean, p4: () -> Unit) {
        (receiver as CollectionHomeActivity).`changeRecordNumber`(p1,p2,p3,p4)
    }
}
