/*
 * Runs two passes over the drafts. The first prepares every house and marks it queued or failed.
 * The second delivers only the queued houses, one at a time. Each status change is written into an
 * insertion-ordered map and passed on to the changed callback.
 */
package com.selterio.anyfield.propertysurvey.application

import com.selterio.anyfield.propertysurvey.model.HouseDraft

/** 将一组户的准备与上传编排在一处，并逐户报告状态。 */
object HouseBatchUpload {
    fun run(
        houses: List<HouseDraft>,
        prepare: (HouseDraft) -> Unit,
        deliver: (HouseDraft) -> HouseUploadStatus,
        changed: (String, HouseUploadStatus) -> Unit,
    ): Map<String, HouseUploadStatus> {
        // Record ids key the result map, so a duplicate would overwrite an earlier entry. The
        // require throws before any callback fires.
        require(houses.map { it.surveyRecordId }.distinct().size == houses.size)
        val output = linkedMapOf<String, HouseUploadStatus>()

        fun report(house: HouseDraft, status: HouseUploadStatus) {
            output[house.surveyRecordId] = status
            changed(house.surveyRecordId, status)
        }

        for (house in houses) {
            runCatching { prepare(house) }.fold(
                onSuccess = { report(house, HouseUploadStatus(HouseUploadStatus.QUEUED)) },
                onFailure = {
                    report(
                        house,
                        HouseUploadStatus(
                            HouseUploadStatus.FAILED,
                            TransferFailureMessage.from(it, "资料尚未保存，请重试"),
                        ),
                    )
                },
            )
        }
        // Preparation finishes for every house before the first delivery starts, so a house that
        // failed preparation is never delivered.
        for (house in houses.filter { output[it.surveyRecordId]?.stage == HouseUploadStatus.QUEUED }) {
            report(house, HouseUploadStatus(HouseUploadStatus.UPLOADING))
            val returned = runCatching { deliver(house) }.getOrElse { error ->
                HouseUploadStatus(
                    HouseUploadStatus.FAILED,
                    TransferFailureMessage.from(error, "上传失败，请检查网络后重试"),
                )
            }
            // Only terminal stages from deliver are kept. For example, if deliver returns PENDING
            // or QUEUED, the house is reported as FAILED with an incomplete-data reason.
            val completed = when (returned.stage) {
                HouseUploadStatus.FAILED,
                HouseUploadStatus.RECEIVED,
                HouseUploadStatus.CHANGED,
                -> returned
                else -> HouseUploadStatus(HouseUploadStatus.FAILED, "尚未收到完整资料，请重试")
            }
            report(house, completed)
        }
        return output.toMap()
    }
}
