/*
 * Starts an upload of selected house drafts from the workspace controller. Records are
 * deduplicated by surveyRecordId, and any record that is already queued or uploading is skipped.
 * Editor state is then flushed, each remaining house is marked queued, and the work is submitted
 * to ProjectWriteQueue for this project. The queued work switches to the UI thread to run
 * transfer.uploadBatch, whose progress callback updates houseUploads. The final callback merges
 * the results, clears houseBatchActive, shows a count message and calls complete. The
 * houseBatchActive flag keeps a second batch from starting while one runs.
 */
package com.selterio.anyfield.propertysurvey

import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.HouseUploadStatus
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.application.TransferFailureMessage
import com.selterio.anyfield.propertysurvey.model.HouseDraft

internal fun PropertySurveyWorkspaceController.uploadHouses(
    selected: List<HouseDraft>,
    complete: (Map<String, HouseUploadStatus>) -> Unit
) {
    // None of the early returns here or below call complete.
    if (houseBatchActive || selected.isEmpty()) return
    val transfer: HouseTransfer = callbacks.houseTransfer() ?: return notify("请使用协作项目上传资料")
    // distinctBy keeps the first draft for each surveyRecordId.
    val unique = selected.distinctBy { it.surveyRecordId }
        .filter { houseUploads[it.surveyRecordId]?.stage !in setOf("uploading", "queued") }
    if (unique.isEmpty()) return notify("所选房屋正在上传")
    closeSurveyEditor()
    clearCanvasInput()
    // hasPaperView guards access to paperView before its pending save is flushed.
    if (hasPaperView()) paperView.flushSave()
    // The flag is set before queueing, so repeated requests return at the guard above.
    houseBatchActive = true
    unique.forEach { houseUploads[it.surveyRecordId] = HouseUploadStatus("queued") }
    houseUploadChanged?.invoke()
    ProjectWriteQueue.execute(workspaceConfig.projectId) {
        runOnUiThread {
            // The upload is skipped when the host is destroyed or finishing.
            if (isDestroyed || isFinishing) return@runOnUiThread
            transfer.uploadBatch(
                unique,
                { surveyRecordId, status ->
                    houseUploads[surveyRecordId] = status
                    houseUploadChanged?.invoke()
                },
                { result ->
                    // On failure, houses already received keep their status; the rest are marked failed.
                    val results = result.getOrElse { error -> unique.associate { house ->
                        val current = houseUploads[house.surveyRecordId]
                        // For example, if 1 of 3 houses reached received before the error, results
                        // hold 1 received and 2 failed, and the message reads 1 uploaded, 2
                        // unfinished.
                        val failure = if (current != null && current.stage == "received") current else HouseUploadStatus(
                            "failed",
                            TransferFailureMessage.from(error, "上传未完成，请重试")
                        )
                        house.surveyRecordId to failure
                    } }
                    // The flag is cleared before listeners and complete run, so they can start a
                    // new batch.
                    houseBatchActive = false
                    houseUploads.putAll(results)
                    houseUploadChanged?.invoke()
                    val succeeded = results.values.count { it.stage == "received" }
                    // Every stage other than received counts as unfinished, not only failed.
                    val failed = results.size - succeeded
                    notify(if (failed == 0) "已上传 $succeeded 栋" else "已上传 $succeeded 栋，未完成 $failed 栋")
                    complete(results)
                }
            )
        }
    }
}
