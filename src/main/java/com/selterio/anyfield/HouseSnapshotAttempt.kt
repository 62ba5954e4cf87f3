/*
 * Keeps a snapshot request in an .attempt file beside its queue file so it can be resent until
 * accept succeeds. deliver writes that file only when it is absent and create is given, then
 * checks its account and survey record before sending.
 */
package com.selterio.anyfield

import com.selterio.anyfield.telemetry.TelemetryQueue
import java.io.File
import org.json.JSONObject

/** 持久保存未确认的房屋快照请求，确认接收后删除。 */
object HouseSnapshotAttempt {
    fun file(queue: File): File = File(queue.parentFile, "${queue.nameWithoutExtension}.attempt")

    fun deliver(
        file: File,
        accountId: String,
        objectId: String,
        create: (() -> JSONObject)? = null,
        send: (JSONObject) -> JSONObject,
        accept: (JSONObject, JSONObject) -> Unit,
    ) {
        if (!file.isFile) {
            create ?: return
            TelemetryQueue.atomicWrite(file, create().toString())
        }
        val attempt = JSONObject(file.readText())
        require(attempt.getString("accountId") == accountId && attempt.getString("surveyRecordId") == objectId) { "请使用原账号处理此房屋尚未确认的上传" }
        val response = try {
            send(attempt.getJSONObject("request"))
        } catch (error: AnyWebHttpException) {
            // A 422 means the stored request itself was rejected, so the attempt is dropped before
            // rethrowing. Other errors keep it for a later retry.
            if (error.status == 422 && !file.delete()) error("未通过校验的上传状态清理失败，请重试")
            throw error
        }
        accept(attempt, response)
        if (!file.delete()) error("资料已接收，请重试完成上传确认")
    }
}
