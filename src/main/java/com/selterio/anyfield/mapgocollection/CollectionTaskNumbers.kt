/*
 * Keeps one JSON file per task with a house number waiting to be registered for one account and
 * project, and marks each file acknowledged once the server confirms it. `queue` writes a record
 * with a fresh `requestId` and `acknowledged=false`. `pending` lists the unacknowledged records.
 * `send` posts one record and acknowledges it. `failed` stores a `lastError` for it. Every file
 * access runs under a lock shared by all instances, and `read` rejects any record whose stored
 * account or project differs from this instance's.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class CollectionTaskNumbers(
    private val root: File,
    private val accountId: String,
    private val projectId: String,
    private val guard: () -> Unit = {},
) {
    private val directory: File

    init {
        // The project id must be 64 lowercase hex characters, the same shape `projects` accepts as
        // a directory name.
        require(accountId.isNotBlank() && projectId.matches(Regex("[0-9a-f]{64}")))
        directory = File(root, "CollectionTaskNumbers/${CollectionRules.sha256(accountId.toByteArray())}/$projectId")
    }

    private fun file(taskId: String) =
        File(directory, "${CollectionRules.sha256(taskId.toByteArray())}.json")

    private fun read(file: File): JSONObject {
        guard()
        // Size is checked before parsing, so a record larger than 8192 bytes throws without being
        // read.
        check(file.length() <= 8_192)
        return JSONObject(file.readText()).also {
            // A record owned by another account or project fails with `IllegalStateException`,
            // while malformed fields fail with `IllegalArgumentException`.
            check(it.getString("accountId") == accountId &&
                it.getString("projectId") == projectId)
            require(it.getString("taskId").isNotBlank() &&
                it.getString("taskId").length <= 200)
            require(it.getString("number").matches(Regex("[A-Z0-9-]{1,20}")))
            // These parses only validate the format and throw on bad values; their results are
            // discarded.
            UUID.fromString(it.getString("requestId"))
            Instant.parse(it.getString("occurredAt"))
            it.getBoolean("acknowledged")
        }
    }

    // Repeating a call with the same number returns the stored record and keeps its original
    // `requestId`. A different number for an existing task throws instead.
    fun queue(taskId: String, number: String, at: Instant = Instant.now()): JSONObject {
        return synchronized(lock) {
            guard()
            require(taskId.isNotBlank() && taskId.length <= 200 &&
                taskId.none(Char::isISOControl))
            val normalized = number
            require(normalized.matches(Regex("[A-Z0-9-]{1,20}"))) { "请填写有效房屋编号。" }
            val target = file(taskId)
            if (target.isFile) {
                val existing = read(target)
                check(existing.getString("number") == normalized) {
                    "该任务已填写其他编号，请先核对原编号。"
                }
                return existing
            }
            JSONObject()
                .put("accountId", accountId)
                .put("projectId", projectId)
                .put("taskId", taskId)
                .put("number", normalized)
                .put("requestId", UUID.randomUUID().toString())
                .put("occurredAt", at.toString())
                .put("acknowledged", false)
                .also { atomicSurveyFile(target, it.toString(), guard) }
        }
    }

    // Returns null when no record exists for the task.
    fun number(taskId: String): String? = synchronized(lock) {
        file(taskId).takeIf(File::isFile)?.let { read(it).getString("number") }
    }

    fun errors(): List<String> = synchronized(lock) {
        // Example: three pending records, one with a non-blank `lastError`, give a one-element
        // list.
        pending().mapNotNull { it.optString("lastError").takeIf(String::isNotBlank) }
    }

    fun failed(row: JSONObject, error: Throwable) {
        synchronized(lock) {
            // Non-HTTP errors and temporary failures return without writing, so the record stays
            // pending without an error message.
            if (error !is AnyWebHttpException || temporaryCollectionFailure(error)) return
            val target = file(row.getString("taskId"))
            val current = read(target)
            // A record whose `requestId` no longer matches the row is left untouched.
            if (current.getString("requestId") != row.getString("requestId")) return
            current.put("lastError", "任务编号 ${row.getString("number")} 未能登记，请联系项目管理员核对任务；本机资料已保留。")
            atomicSurveyFile(target, current.toString(), guard)
        }
    }

    fun pending(): List<JSONObject> = synchronized(lock) {
        (directory.listFiles() ?: emptyArray())
            .filter { it.extension == "json" }
            .map(::read)
            .filterNot { it.getBoolean("acknowledged") }
    }

    // The network call runs outside the lock, so other reads and writes are not blocked while it
    // waits.
    fun send(row: JSONObject, transport: FieldTransport) {
        guard()
        val result = transport.send(
            "/api/v1/mapgo/projects/$projectId/field-tasks/${row.getString("taskId")}/number",
            "POST",
            JSONObject().put("number", row.getString("number")),
        )
        guard()
        // The response must echo the task id as `bookingId` and the same number, otherwise this
        // throws and the record stays pending.
        check(result.optBoolean("ok") &&
            result.optString("bookingId") == row.getString("taskId") &&
            result.optString("number") == row.getString("number")) {
            "任务编号尚未确认，将自动重试。"
        }
        synchronized(lock) {
            val target = file(row.getString("taskId"))
            val current = read(target)
            // Throws when the file now holds a different request than the row that was sent.
            check(current.getString("requestId") == row.getString("requestId"))
            current.put("acknowledged", true)
            current.remove("lastError")
            atomicSurveyFile(target, current.toString(), guard)
        }
    }

    companion object {
        /**
         * Lives in the companion, so one lock guards the files of every instance in the process.
         */
        private val lock = Any()
        /**
         * Lists the project directory names for an account, and returns an empty list when the
         * account directory is missing. Two fixed names are excluded, one of them only while
         * `Grid26Once.needs` returns true.
         */
        fun projects(root: File, accountId: String): List<String> =
            File(root, "CollectionTaskNumbers/${CollectionRules.sha256(accountId.toByteArray())}")
                .listFiles()
                .orEmpty()
                .filter {
                    it.isDirectory &&
                        it.name != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" &&
                        (it.name != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" ||
                            !Grid26Once.needs(root, accountId)) &&
                        it.name.matches(Regex("[0-9a-f]{64}"))
                }
                .map(File::getName)
    }
}
