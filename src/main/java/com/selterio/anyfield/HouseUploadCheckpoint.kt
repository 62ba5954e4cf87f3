/*
 * capture stores digests of a queue file and its attempt file, skipping absent ones. Later,
 * clearSuperseded deletes each file only while its digest still matches, so files rewritten in
 * between are kept.
 */
package com.selterio.anyfield

import com.selterio.anyfield.propertysurvey.data.HouseSnapshotPayload
import java.io.File
import org.json.JSONObject

/** 记录待上传文件的摘要，只清理内容未变的文件，避免误删后续新建草稿。 */
object HouseUploadCheckpoint {
    fun capture(queue: File): JSONObject = JSONObject().apply {
        listOf("queue" to queue, "attempt" to HouseSnapshotAttempt.file(queue)).forEach { (key, file) ->
            if (file.isFile) put(key, HouseSnapshotPayload.digest(file.readBytes()))
        }
    }

    /**
     * The caller must add surveyRecordId and accountId to the checkpoint first, because capture
     * does not write them and getString throws without them.
     */
    fun clearSuperseded(queue: File, checkpoint: JSONObject) {
        listOf("attempt" to HouseSnapshotAttempt.file(queue), "queue" to queue).forEach { (key, file) ->
            if (file.isFile && checkpoint.optString(key) == HouseSnapshotPayload.digest(file.readBytes())) {
                val json = JSONObject(file.readText())
                // An attempt keeps surveyRecordId at top level, while a queue file nests it under
                // draft.
                val recordId = if (key == "attempt") json.optString("surveyRecordId") else
                    json.getJSONObject("draft").optString("surveyRecordId")
                require(recordId == checkpoint.getString("surveyRecordId") &&
                    (key != "attempt" || json.optString("accountId") == checkpoint.getString("accountId"))) {
                    "上传记录属于其他账号或调查对象，请保留资料并处理冲突"
                }
                if (!file.delete()) error("下载资料已保存，请重新打开房屋完成同步确认")
            }
        }
    }
}
