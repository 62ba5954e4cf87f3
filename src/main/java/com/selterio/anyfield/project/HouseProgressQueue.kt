/*
 * Stores house survey progress that still has to be sent, as one JSON file per object under a
 * subdirectory per project. record writes a file when a newer source revision or changed content
 * arrives, and pending lists the files still flagged pending. A sender then passes each Pending to
 * acknowledge with the server receipt, to failed to schedule a retry, or to forgetIfCurrent to
 * drop it. acknowledge, failed and forgetIfCurrent act only while the file text still equals the
 * snapshot in Pending, so a record made in between is kept. Every public method synchronizes on
 * one lock in the companion object, which all instances share.
 */
package com.selterio.anyfield.project

import com.selterio.anyfield.telemetry.TelemetryEvent
import com.selterio.anyfield.telemetry.TelemetryQueue
import java.io.File
import org.json.JSONObject

class HouseProgressQueue(private val directory: File) {
    /**
     * The raw source text is kept so later calls can tell whether the file was rewritten after it
     * was read.
     */
    data class Pending(val file: File, val source: String, val value: JSONObject)

    fun record(
        projectId: String,
        binding: String?,
        objectId: String,
        number: String,
        revision: Long,
        measured: Boolean
    ) {
        /**
         * Throws IllegalArgumentException for non-UUID ids, a blank number or one over 120
         * characters, or a negative revision.
         */
        synchronized(lock) {
            require(
                TelemetryEvent.isUuid(projectId) &&
                    TelemetryEvent.isUuid(objectId) &&
                    number.isNotBlank() &&
                    number.length <= 120 &&
                    revision >= 0
            )
            val target = file(projectId, objectId)
            val current = if (target.isFile) {
                JSONObject(target.readText(Charsets.UTF_8))
            } else null
            val currentPayload = current?.getJSONObject("payload")
            // A recorded measurement is carried forward, so a later call with measured false does
            // not clear it.
            val completed = measured || currentPayload?.optBoolean("measurementRecorded") == true
            val sameKnownRevision = current?.getLong("sourceRevision") == revision
            // Write only for a newer source revision, or the same one with different content.
            val changed = current == null ||
                revision > current.getLong("sourceRevision") ||
                (
                    sameKnownRevision &&
                        (
                            currentPayload?.getString("surveyNumber") != number ||
                                currentPayload!!.getBoolean("measurementRecorded") != completed
                            )
                    )
            // An older source revision is ignored: with 5 stored and 4 passed in, nothing is
            // written.
            if (!changed) return
            // The pending revision never falls back. With source revision 3 and a stored payload
            // revision 7 it becomes max(3, 8) = 8. addExact throws ArithmeticException on
            // overflow.
            val pendingRevision = when {
                currentPayload == null -> revision
                else -> maxOf(revision, Math.addExact(currentPayload.getLong("revision"), 1))
            }
            // A new object is built, so retryAt, attempt and failureStatus from earlier failures
            // are dropped and pending is set again.
            val value = JSONObject()
                .put("schema", "anyfield.pending-house-progress/v1")
                .put("clientProjectId", projectId)
                .put("objectId", objectId)
                .put("accountBinding", binding)
                .put("sourceRevision", revision)
                .put("pending", true)
                .put("payload", JSONObject().put("surveyNumber", number).put("revision", pendingRevision).put("measurementRecorded", completed))
            TelemetryQueue.atomicWrite(target, value.toString())
        }
    }

    fun pending(): List<Pending> = synchronized(lock) {
        // A missing directory gives an empty list. Unparsable JSON or a foreign schema throws and
        // aborts the whole listing.
        directory.listFiles()?.filter { it.isDirectory }.orEmpty().flatMap { projectDir ->
            projectDir.listFiles { file -> file.isFile && file.extension == "json" }
                .orEmpty()
                .mapNotNull { file ->
                    val source = file.readText(Charsets.UTF_8)
                    val value = JSONObject(source)
                    require(value.getString("schema") == "anyfield.pending-house-progress/v1")
                    if (!value.getBoolean("pending")) null else Pending(file, source, value)
                }
        }
    }

    /**
     * Returns true only when the entry is marked done. It returns false when the file changed
     * meanwhile or when a dropped measurement forces another send.
     */
    fun acknowledge(item: Pending, receipt: JSONObject) = synchronized(lock) {
        val payload = item.value.getJSONObject("payload")
        val record = receipt.getJSONObject("surveyObject")
        val revision = record.get("revision")
        // The revision must be a non-negative integer exactly representable as a JSON number.
        require(
            revision is Number &&
                revision.toDouble().isFinite() &&
                revision.toDouble() == revision.toLong().toDouble() &&
                revision.toLong() in 0L..<(1L shl 53)
        )
        // The receipt must report ok, a boolean stored flag, the same object key and survey
        // number, and a revision at least the pending one. Otherwise this throws.
        val complete = receipt.opt("ok") == true &&
            receipt.get("stored") is Boolean &&
            record.get("objectKey") is String &&
            record.get("surveyNumber") is String &&
            record.getString("objectKey") == item.value.getString("objectId") &&
            record.getString("surveyNumber") == payload.getString("surveyNumber") &&
            record.getLong("revision") >= payload.getLong("revision")
        require(complete) { "房屋进度尚未确认" }
        require(
            !record.has("measurementRecorded") ||
                record.get("measurementRecorded") is Boolean
        )
        // A receipt without measurementRecorded counts as not measured.
        val acknowledgedMeasurement = record.optBoolean("measurementRecorded", false)
        val acknowledgedRevision = record.getLong("revision")
        // The server kept a newer revision without the local measurement. The entry stays pending
        // with its revision set one past the server's (server 9 gives 10), and its retry
        // bookkeeping is removed.
        if (payload.getBoolean("measurementRecorded") && !acknowledgedMeasurement) {
            require(
                receipt.optString("reason") == "superseded" &&
                    !receipt.optBoolean("stored") &&
                    acknowledgedRevision > payload.getLong("revision")
            ) { "房屋作业状态尚未确认" }
            // If record rewrote the file after pending read it, the newer content is left alone.
            if (!item.file.isFile || item.file.readText(Charsets.UTF_8) != item.source) return@synchronized false
            val next = JSONObject(item.source)
            next.getJSONObject("payload").put(
                "revision",
                Math.addExact(acknowledgedRevision, 1)
            )
            next.remove("retryAt")
            next.remove("attempt")
            next.remove("failureStatus")
            TelemetryQueue.atomicWrite(item.file, next.toString())
            return@synchronized false
        }
        if (!item.file.isFile || item.file.readText(Charsets.UTF_8) != item.source) return@synchronized false
        // The file is kept, now not pending, with the server's revision and measurement flag, so
        // record can still compare later source revisions against it.
        val next = JSONObject(item.source).put("pending", false)
        next.getJSONObject("payload")
            .put("revision", acknowledgedRevision)
            .put("measurementRecorded", acknowledgedMeasurement)
        next.remove("retryAt")
        next.remove("attempt")
        next.remove("failureStatus")
        TelemetryQueue.atomicWrite(item.file, next.toString())
        true
    }

    /**
     * Returns without writing if the file changed since it was read.
     */
    fun failed(item: Pending, status: Int?, now: Long) = synchronized(lock) {
        if (!item.file.isFile || item.file.readText(Charsets.UTF_8) != item.source) return@synchronized
        val next = JSONObject(item.source)
        // The attempt count is capped at 10. The delay uses the previous count, so a first failure
        // stores attempt 1 and retryAt now + retryDelay(0). A null status removes failureStatus.
        val attempt = next.optInt("attempt")
        // A 409 conflict is never retried automatically.
        next.put("attempt", (attempt + 1).coerceAtMost(10))
            .put("failureStatus", status)
            .put(
                "retryAt",
                if (status == 409) Long.MAX_VALUE else now + TelemetryQueue.retryDelay(attempt)
            )
        TelemetryQueue.atomicWrite(item.file, next.toString())
    }

    fun resetTransientRetry() = synchronized(lock) {
        // The nested call to pending takes the same lock again, which the reentrant monitor
        // allows. Only entries whose last failure was not 409 are made due at once.
        pending().filterNot { it.value.optInt("failureStatus") == 409 }.forEach {
            TelemetryQueue.atomicWrite(
                it.file,
                JSONObject(it.source).put("retryAt", 0L).toString()
            )
        }
    }

    fun forgetHouse(projectId: String, objectId: String) = synchronized(lock) {
        val target = file(projectId, objectId)
        // check throws IllegalStateException if the file exists but cannot be deleted.
        if (target.exists()) check(target.delete())
    }

    fun forgetIfCurrent(item: Pending) = synchronized(lock) {
        if (item.file.isFile && item.file.readText(Charsets.UTF_8) == item.source) check(item.file.delete())
    }

    fun forgetProject(projectId: String) = synchronized(lock) {
        require(TelemetryEvent.isUuid(projectId))
        // Only the project's JSON files are deleted. The subdirectory stays, and a missing one
        // deletes nothing.
        File(directory, projectId).listFiles()
            ?.filter { it.isFile && it.extension == "json" }
            .orEmpty()
            .forEach { check(it.delete()) }
    }

    private fun file(projectId: String, objectId: String): File {
        // Both ids must be UUIDs, so each entry resolves to directory/projectId/objectId.json.
        require(TelemetryEvent.isUuid(projectId) && TelemetryEvent.isUuid(objectId))
        return File(File(directory, projectId), "$objectId.json")
    }

    companion object {
        /**
         * The lock lives in the companion object, so instances with different directories still
         * serialize against each other.
         */
        private val lock = Any()
    }
}
