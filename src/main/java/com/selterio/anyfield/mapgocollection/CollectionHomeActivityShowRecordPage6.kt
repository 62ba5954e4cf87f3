package com.selterio.anyfield.mapgocollection

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to CollectionHomeActivity.openRecordSurvey. */
internal class CollectionHomeActivityShowRecordPage6(
    receiver: CollectionHomeActivity,
) : FunctionReferenceImpl(
    2,
    receiver,
    CollectionHomeActivity::class.java,
    "openRecordSurvey",
    "openRecordSurvey(Lcom/selterio/anyfield/mapgocollection/SurveyForm;Lcom/selterio/anyfield/mapgocollection/SurveyRecord;)V",
    0,
), Function2<SurveyForm, SurveyRecord, Unit> {
    /**
     * Form and record pass through in order; changing this signature means updating the arity and
     * descriptor above.
     */
    override fun invoke(p1: SurveyForm, p2: SurveyRecord) {
        (receiver as CollectionHomeActivity).`openRecordSurvey`(p1,p2)
    }
}
