/*
 * Finds numbers marked for local deletion in per-project JSON work files under the account's
 * hashed directory, sends each to the server as a recycle or a local-deletion report, and records
 * the server's receipt back in the same file. pending() builds the work list, and resolve()
 * handles one entry. resolve() holds the per-number upload lock throughout and writes the file
 * twice through change(), with the network call between the two writes and no state lock held
 * during it. Each write advances a process-wide revision counter. guard runs around each I/O step,
 * and any exception it throws propagates.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CollectionDeletionDelivery(
    private val root: File,
    private val accountId: String,
    private val transport: FieldTransport,
    private val guard: () -> Unit = {},
    private val failed: (Throwable) -> Unit = {},
) {
    // operation is either "recycle" or "local-deletion"; resolve() rejects any other value before
    // taking locks.
    data class Entry(val projectId: String, val number: String, val operation: String)

    companion object {
        /**
         * Shared by every instance in the process, whatever the account, so revision() only tells
         * callers that some work file changed.
         */
        private val sequence = AtomicLong()

        fun changed() { sequence.incrementAndGet() }

        fun revision(): Long = sequence.get()
    }

    // project is used as given; pending() and resolve() only accept 64-character lowercase hex
    // names.
    private fun directory(project: String): File =
        File(root, "CollectionSync/${CollectionRules.sha256(accountId.toByteArray())}/$project")

    // The file name is a hash of the number, so the number itself is read from the JSON content.
    private fun file(project: String, number: String): File =
        File(directory(project), "${CollectionRules.sha256(number.toByteArray())}.json")

    // A row with a stored "legacyDeletionReport" still counts as legacy, so a retry reuses that
    // report; setting "legacyDeletionReported" removes the row from the list.
    private fun legacy(row: JSONObject): Boolean =
        row.optBoolean("deleteLocal") &&
            !(row.has("renamedTo") || row.has("recreation") || row.has("serverRecycleRequest") ||
                row.has("serverRecycleReceipt") || row.optBoolean("legacyDeletionReported"))

    // The final sort is stable, so recycle entries come first and project-name order is kept
    // within each operation.
    fun pending(): List<Entry> {
        guard()
        val base = File(root, "CollectionSync/${CollectionRules.sha256(accountId.toByteArray())}")
        // listFiles() gives null when the account directory is missing, which yields an empty
        // list.
        return (base.listFiles().orEmpty())
            // Two reserved project directories are skipped; the second only while Grid26Once still needs to run.
            .filter { project ->
                project.isDirectory && project.name != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc"
            }
            .filter { project ->
                project.name != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" ||
                    !Grid26Once.needs(root, accountId)
            }
            .filter { it.name.matches(Regex("[0-9a-f]{64}")) }
            .sortedBy { it.name }
            .flatMap { project ->
                synchronized(CollectionDataLocks.state(root, accountId, project.name)) {
                    // The project's state lock is held while its files are read, so a read cannot
                    // interleave with a change() write for that project.
                    project.listFiles().orEmpty().filter { it.extension == "json" }.mapNotNull { file ->
                        try {
                            val row = JSONObject(file.readText())
                            // A mismatch throws IllegalStateException, and the catch below skips
                            // that file.
                            check(row.optString("schema") == "anyfield.number-work/v2" &&
                                row.getString("accountId") == accountId && row.getString("projectId") == project.name)
                            val number = row.getString("number")
                            require(CollectionRules.validNumber(number))
                            when {
                                // Rows without deleteLocal, or already reported or receipted, map
                                // to null and are dropped.
                                row.optBoolean("deleteLocal") && row.has("serverRecycleRequest") ->
                                    Entry(project.name, number, "recycle")
                                legacy(row) -> Entry(project.name, number, "local-deletion")
                                else -> null
                            }
                        } catch (error: Exception) {
                            // guard runs before failed, so a guard exception ends the whole scan
                            // instead of skipping just this file.
                            if (error is CancellationException) throw error
                            guard()
                            failed(error)
                            null
                        }
                    }
                }
            }
            .sortedBy { if (it.operation == "recycle") 0 else 1 }
    }

    // If action returns early the row is still rewritten; if action throws, nothing is written and
    // the revision is unchanged.
    private fun change(project: String, number: String, action: (JSONObject, File) -> Unit): JSONObject =
        synchronized(CollectionDataLocks.state(root, accountId, project)) {
            guard()
            val first = file(project, number)
            val row = JSONObject(first.readText())
            check(row.optString("schema") == "anyfield.number-work/v2" &&
                row.getString("accountId") == accountId && row.getString("projectId") == project &&
                row.getString("number") == number)
            action(row, first)
            first.atomicSurveyFile(row.toString(), guard)
            changed()
            row
        }

    fun resolve(entry: Entry) {
        require(entry.projectId.matches(Regex("[0-9a-f]{64}")) && CollectionRules.validNumber(entry.number) &&
            entry.operation in setOf("recycle", "local-deletion"))
        // Serialises resolve calls for the same number; the wait can be interrupted, and unlock
        // runs only once the lock is held.
        val mutation = CollectionDataLocks.upload(root, accountId, entry.projectId, entry.number)
        mutation.lockInterruptibly()
        try {
            val key = if (entry.operation == "recycle") "serverRecycleRequest" else "legacyDeletionReport"
            var captured: JSONObject? = null
            // The first write captures the request body; a local-deletion request is created only
            // once, so a retry after a failed send reuses the same requestId.
            change(entry.projectId, entry.number) { row, first ->
                if (!row.optBoolean("deleteLocal")) return@change
                if (entry.operation == "recycle") {
                    // A recycle entry only copies the stored request; if the request is gone,
                    // captured stays null.
                    captured = row.optJSONObject(key)?.copyJson()
                } else if (legacy(row)) {
                    if (!row.has(key)) {
                        row.put(key, JSONObject()
                            .put("schema", "mapgo.local-deletion/v1")
                            .put("requestId", UUID.randomUUID().toString())
                            .put("number", entry.number)
                            .put("expectedVersion", row.optInt("baseVersion"))
                            .put("registrationVersion",
                                row.optJSONObject("baselineSnapshot")?.optJSONObject("registration")?.optInt("startVersion") ?: 0)
                            .put("source", "legacy-local-only")
                            .put("observedFileModifiedAt", Instant.ofEpochMilli(first.lastModified()).toString())
                            .put("firstSeenAt", Instant.now().toString()))
                    }
                    captured = row.getJSONObject(key).copyJson()
                }
            }
            val body = captured ?: return
            guard()
            // The send happens outside the state lock, so pending() and other writes for the
            // project can proceed during the network call.
            val response = transport.send(
                "/api/v1/mapgo/projects/${entry.projectId}/numbers/${CollectionDataRules.recordId(entry.projectId, entry.number)}/${entry.operation}",
                "POST",
                body,
            )
            guard()
            // The server must echo both the number and the requestId that was sent, or the receipt
            // is rejected.
            check(response.optBoolean("ok") && response.optString("number") == entry.number &&
                response.optString("requestId") == body.getString("requestId")) { "回收结果未能核对，请重试。" }
            if (entry.operation == "recycle") {
                check(response.optString("schema") == "mapgo.number-recycle-receipt/v1" &&
                    response.optString("outcome") in setOf("recycled", "absent")) { "回收结果未能核对，请重试。" }
            } else {
                check(response.optString("schema") == "mapgo.local-deletion-receipt/v1" &&
                    response.optBoolean("reported")) { "删除记录未能核对，请重试。" }
            }
            // The second write checks that the stored request still has the requestId that was
            // sent; otherwise it throws into the catch below.
            change(entry.projectId, entry.number) { row, _ ->
                check(row.optJSONObject(key)?.optString("requestId") == body.getString("requestId")) {
                    "删除记录已变化，请重试。"
                }
                if (entry.operation == "recycle") {
                    // Removing the request drops the row from pending(), and lastError is cleared.
                    row.remove(key)
                    row.put("serverRecycleReceipt", response).put("lastError", "")
                } else {
                    row.put("legacyDeletionReported", true)
                }
            }
        } catch (error: Exception) {
            // Only recycle failures are recorded; runCatching keeps an error in this write from
            // replacing the original one.
            if (entry.operation == "recycle" && error !is CancellationException) {
                runCatching {
                    change(entry.projectId, entry.number) { row, _ ->
                        if (row.has("serverRecycleRequest")) {
                            // The first matching case wins: a 403 whose code starts with
                            // "RECYCLE_" gets NumberErrors.message, not the 403 text.
                            row.put("lastError", when {
                                error is IOException -> "回收结果待确认，联网后会自动重试。"
                                error is AnyWebHttpException && error.status == 401 -> "服务器回收尚未完成，请重新登录后重试。"
                                error is AnyWebHttpException && error.code.startsWith("RECYCLE_") -> NumberErrors.message(error)
                                error is AnyWebHttpException && error.status == 403 -> "已无权限回收服务器资料，请联系平台管理员处理。"
                                else -> "回收结果未能确认，请重试；仍未完成时联系平台管理员。"
                            })
                        }
                    }
                }
            }
            // The original error is rethrown after lastError is recorded.
            throw error
        } finally {
            mutation.unlock()
        }
    }
}
