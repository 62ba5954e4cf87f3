/*
 * Keeps measurement-visit records as small JSON files, one per number and local work day, and
 * uploads them. The files sit under a directory named by the account's SHA-256 hash and the
 * project id. record creates a file, or restarts the number when its registration version changes,
 * and pending lists unacknowledged records whose number is not held by sync progress. send posts a
 * body through the transport and marks the file acknowledged only after the receipt matches it.
 * rename and restart copy old records into an archive subfolder before deleting them, and all
 * writes happen under one lock shared by every instance.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import org.json.JSONObject

class CollectionMeasurementVisits(
    private val root: File,
    private val accountId: String,
    private val projectId: String,
    private val guard: () -> Unit = {}
) {
    constructor(root: File, project: CollectionProject, guard: () -> Unit = {}) :
        this(root, project.accountId, project.id, guard)

    // The account id appears in the path only as its SHA-256 hash, while projectId is used
    // verbatim.
    private val directory = File(root, "CollectionMeasurementVisits/${CollectionRules.sha256(accountId.toByteArray(Charsets.UTF_8))}/$projectId")
    // The work day is the calendar date in Asia/Shanghai, eight hours ahead of UTC, so an instant
    // at 17:00 UTC falls on the next local day.
    private fun day(at: Instant) = at.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
    // The file name is the day plus the number's hash, so a second visit to the same number on the
    // same day maps to the same file.
    private fun file(number: String, at: Instant) =
        File(directory, "${day(at)}-${CollectionRules.sha256(number.toByteArray(Charsets.UTF_8))}.json")
    // Returns the occurredAt stored on disk, so a repeat call on the same day returns the first
    // call's instant rather than `at`.
    fun record(number: String, at: Instant = Instant.now(), registrationVersion: Int = 0): Instant {
      synchronized(lock) {
        guard()
        require(CollectionRules.validNumber(number))
        val target = file(number, at)
        // A record with no version counts as 0. So when any stored record for this number has a
        // different version, restart archives all of them and writes the target, and the write
        // below is skipped.
        if (registrationVersion > 0 && records(number).any { it.optInt("registrationVersion", 0) != registrationVersion }) {
            restart(number, registrationVersion, at)
        }
        // Writes only when the file is missing, which keeps the existing requestId and occurredAt.
        if (!target.isFile) atomicSurveyFile(target, JSONObject().put("accountId", accountId)
            .put("projectId", projectId).put("schema", "mapgo.measurement-visit/v1")
            .put("requestId", UUID.randomUUID().toString()).put("number", number)
            .put("occurredAt", at.toString()).put("acknowledged", false).apply {
                if (registrationVersion > 0) put("registrationVersion", registrationVersion)
            }.toString(), guard)
        return Instant.parse(JSONObject(target.readText()).getString("occurredAt"))
      }
    }
    // Returns validated records, all of them or only those whose name ends with the number's hash.
    // Invalid files go to onFailure and are dropped, while the default rethrows and aborts the
    // whole listing. The result is sorted by the occurredAt text.
    private fun records(number: String? = null, onFailure: (Throwable) -> Unit = { throw it }): List<JSONObject> {
        val suffix = number?.let { "-${CollectionRules.sha256(it.toByteArray(Charsets.UTF_8))}.json" }
        guard()
        return directory.listFiles().orEmpty().filter {
            it.extension == "json" && (suffix == null || it.name.endsWith(suffix))
        }.mapNotNull {
            guard()
            try {
                // Files over 8192 bytes fail before being parsed.
                val value = if (it.length() > 8_192) {
                    error("作业登记无法读取，请保留本机资料并联系管理员。")
                } else JSONObject(it.readText())
                // Each of these checks throws if a field is missing, malformed, or belongs to
                // another account or project.
                check(value.getString("accountId") == accountId &&
                    value.getString("projectId") == projectId)
                require(CollectionRules.validNumber(value.getString("number")))
                Instant.parse(value.getString("occurredAt"))
                UUID.fromString(value.getString("requestId"))
                value.getBoolean("acknowledged"); value
            } catch (error: Exception) {
                guard(); onFailure(error); null
            }
        }.sortedBy { it.getString("occurredAt") }
    }
    fun pending(onFailure: (Throwable) -> Unit = { throw it }): List<JSONObject> = synchronized(lock) {
        records(onFailure = onFailure).filter {
            !it.getBoolean("acknowledged") && !renameBlocked(it.getString("number"))
        }
    }
    // A number whose change is still being synced must not be uploaded yet.
    private fun renameBlocked(number: String): Boolean {
        // Looks for the sync progress file of this number. Any of the three rename keys blocks it,
        // and for one specific project id a true grid26Held flag does too.
        val identity = CollectionRules.sha256(accountId.toByteArray(Charsets.UTF_8))
        val file = File(root, "CollectionSync/$identity/$projectId/${CollectionRules.sha256(number.toByteArray(Charsets.UTF_8))}.json")
        // When no progress file exists, the number is not blocked.
        if (!file.isFile) return false
        val progress = JSONObject(file.readText())
        return progress.has("renamePending") || progress.has("renamedTo") ||
            progress.has("renamePreparing") || (projectId ==
            "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" &&
            progress.optBoolean("grid26Held"))
    }
    // Each record of the old number gets a copy under the new number with the same occurredAt, a
    // new requestId, version 0 and acknowledged false. The original is archived under the journal
    // and record requestIds and then deleted. A rerun after a failed delete skips both existing
    // files and only retries the delete.
    fun rename(journal: JSONObject) = synchronized(lock) {
        val old = journal.getString("old"); val replacement = journal.getString("next")
        records(old).forEach { record ->
            val at = Instant.parse(record.getString("occurredAt"))
            val target = file(replacement, at)
            if (!target.isFile) atomicSurveyFile(target, copyJson(record)
                .put("number", replacement).put("acknowledged", false)
                .put("registrationVersion", 0).apply {
                    put("requestId", UUID.randomUUID().toString())
                }.toString(), guard)
            val archive = File(directory, "archive/${journal.getString("requestId")}-" +
                "${record.getString("requestId")}.json")
            if (!archive.isFile) {
                atomicSurveyFile(archive, record.toString(), guard)
            }
            check(file(old, at).delete()) { "原作业记录尚未整理完成，请重新打开项目后重试。" }
        }
    }
    // Takes the earliest record that is not both grid26Migrated and acknowledged, then builds its
    // upload body.
    fun forUpload(number: String, installationId: String): JSONObject? = synchronized(lock) {
        records(number).firstOrNull {
            !(it.optBoolean("grid26Migrated") && it.optBoolean("acknowledged"))
        }?.let { body(it, installationId) }
    }
    // Matches every file in the directory by the number stored inside it rather than by file name.
    // Each match is archived under a random name and deleted before the new record is written with
    // the given version.
    fun restart(number: String, registrationVersion: Int, at: Instant = Instant.now()) {
      synchronized(lock) {
        guard()
        require(CollectionRules.validNumber(number))
        val target = file(number, at)
        directory.listFiles().orEmpty().filter { it.extension == "json" }.forEach {
            val raw = it.readText()
            if (JSONObject(raw).optString("number") == number) {
                atomicSurveyFile(File(directory, "archive/${UUID.randomUUID()}.json"),
                    raw, guard)
                check(it.delete()) { "旧作业记录未能保留，请重试。" }
            }
        }
        atomicSurveyFile(target, JSONObject().put("accountId", accountId)
            .put("projectId", projectId).put("schema", "mapgo.measurement-visit/v1")
            .put("requestId", UUID.randomUUID().toString()).put("number", number)
            .put("occurredAt", at.toString()).put("acknowledged", false)
            .put("registrationVersion", registrationVersion).toString(), guard)
      }
    }
    private fun body(row: JSONObject, installationId: String) = synchronized(lock) {
        val number = row.getString("number")
        val at = Instant.parse(row.getString("occurredAt"))
        guard()
        val target = file(number, at)
        val record = JSONObject(target.readText())
        // The row must still be the record on disk, so a row listed before a restart or rename
        // cannot be sent with a stale requestId.
        check(record.getString("requestId") == row.getString("requestId"))
        // The first installationId, which must parse as a UUID, is saved once, and later calls
        // keep it.
        if (!record.has("installationId")) {
            UUID.fromString(installationId)
            atomicSurveyFile(target, record.put("installationId", installationId).toString(), guard)
        }
        JSONObject().put("schema", record.getString("schema"))
            .put("requestId", record.getString("requestId"))
            .put("number", number).put("occurredAt", record.getString("occurredAt"))
            .put("installationId", record.getString("installationId")).apply {
                if (record.has("registrationVersion")) {
                    put("registrationVersion", record.getInt("registrationVersion"))
                }
            }
    }
    // Holds a per-number upload lock from CollectionDataLocks, taken interruptibly and released in
    // finally. Under that lock the rename block is checked again in case it appeared after pending
    // listed the row.
    fun send(row: JSONObject, installationId: String, transport: FieldTransport): Instant {
        val uploadLock = CollectionDataLocks.upload(root, accountId, projectId, row.getString("number"))
        uploadLock.lockInterruptibly()
        try {
            check(!renameBlocked(row.getString("number"))) {
                "该编号已修改，作业登记将按正确编号处理。"
            }
            return sendLocked(row, installationId, transport)
        } finally {
            uploadLock.unlock()
        }
    }

    private fun sendLocked(
        row: JSONObject,
        installationId: String,
        transport: FieldTransport
    ): Instant {
        val number = row.getString("number")
        val occurredAt = Instant.parse(row.getString("occurredAt"))
        val body = body(row, installationId)
        guard()
        // The request runs outside the shared file lock, so other records can be written while it
        // waits.
        val response = transport.send(
            "/api/v1/mapgo/projects/$projectId/measurement-visits", "POST", body
        )
        guard()
        // Any mismatch throws and leaves the record unacknowledged, so a later pending call offers
        // it again. The receipt's workDate must equal the local day of occurredAt.
        check(
            response.optBoolean("ok") &&
                response.optString("schema") == "mapgo.measurement-receipt/v1" &&
                response.optString("requestId") == body.getString("requestId") &&
                response.optString("number") == number &&
                response.optString("workDate") == day(occurredAt)
        ) { "作业登记尚未确认，将自动重试。" }
        // A receivedAt that does not parse throws before the record is acknowledged.
        Instant.parse(response.getString("receivedAt"))
        synchronized(lock) {
            guard()
            val target = file(number, occurredAt)
            val current = JSONObject(target.readText())
            // Checks the record is still the one that was sent, so a record replaced during the
            // request is not marked acknowledged.
            check(current.getString("requestId") == body.getString("requestId"))
            atomicSurveyFile(target, current.put("acknowledged", true).toString(), guard)
        }
        return occurredAt
    }

    // This single lock is shared by all instances in the process. Because synchronized is
    // reentrant, record can call restart and forUpload can call body while holding it.
    companion object { private val lock = Any() }
}
