/*
 * Keeps one JSON work-state row per collection number on disk and moves that number through local
 * observation, registration, submission, renaming, recreation and deletion against a remote
 * service. `read` creates or normalizes a row, and `change` wraps `read`, a mutation and an atomic
 * rewrite inside the shared state lock; most operations are built on these two. Network operations
 * (`register`, `recreate`, `submit`, `deleteWithRecycle`) also hold a per-number upload lock. They
 * call `guard` around remote calls and check the receipt before writing results back. A submission
 * is first saved as a `pending` body so a failed attempt can be resent with the same request id,
 * and `adopt` then installs the server version as the new baseline.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * `guard` is called at the start of reads, passed into every `atomicSurveyFile` write and called
 * again after transport responses, so anything it throws stops the operation at those points.
 */
internal class CollectionSync(
    private val root: File,
    val project: CollectionProject,
    private val transport: FieldTransport,
    private val guard: () -> Unit = {}
) {
    // Obtained from `CollectionDataLocks` for this root and project. Every `read` and `change`
    // synchronizes on it, so a read-modify-write of one row cannot interleave with another holder
    // of the same lock object. Because JVM monitors are reentrant, `change` may call `read`, and
    // `adopt` may call `change`, while the lock is already held.
    private val stateLock = CollectionDataLocks.state(root, project)
    // Rows live under a SHA-256 hash of the account id followed by the project id, so the account
    // id itself does not appear in the path.
    private val directory = File(root, "CollectionSync/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}")

    // Rejects invalid numbers with `IllegalArgumentException` before any file access. The file
    // name is a hash of the number, so code that walks the directory has to take the number from
    // inside the JSON.
    private fun path(number: String): File {
        require(CollectionRules.validNumber(number))
        return File(directory, "${CollectionRules.sha256(number.toByteArray())}.json")
    }

    // Server paths address a number through the record id derived from project id and number,
    // never through the raw number.
    private fun base(number: String) = "/api/v1/mapgo/projects/${project.id}/numbers/${CollectionDataRules.recordId(project.id, number)}"

    private fun empty(number: String) = NumberSnapshot.empty(number, CollectionDataRules.recordId(project.id, number))

    // For an existing file, the row must carry this account, project and number, and it must use
    // the v2 schema; otherwise an exception is thrown. The three snapshots are then reshaped to
    // the current project. A missing file is seeded from the survey repository and written at
    // once, so after any successful call a row file exists for the number.
    fun read(number: String): JSONObject = synchronized(stateLock) {
        guard()
        val file = path(number)
        if (file.isFile) {
            val json = JSONObject(file.readText())
            check(
                json.getString("accountId") == project.accountId &&
                json.getString("projectId") == project.id &&
                json.getString("number") == number
            )
            // The schema check comes after the identity check, so a file belonging to another
            // account or project fails on the `check` above instead of on this error.
            if (json.optString("schema") != "anyfield.number-work/v2") {
                error("本机资料格式无法识别，请保留资料并联系管理员。")
            }
            // The untouched copy is compared at the end, so that a read which changes nothing does
            // not rewrite the file.
            val original = copyJson(json)
            // Snapshots that are absent or JSON null are skipped by `optJSONObject` and stay as
            // they are.
            listOf("localSnapshot", "baselineSnapshot", "latest").forEach { key ->
                json.optJSONObject(key)?.let { json.put(key, NumberSnapshot.currentFields(project, it, true)) }
            }
            json.optJSONObject("pending")?.let { pending ->
                val body = pending.getJSONObject("body")
                // A pending submission built against another template version cannot be resent.
                // Example: the body was built at template version 3 and the project is now at 4.
                // The pending body is dropped and `explicitDraft` is set, so `dirty` stays true
                // whenever `hasData` holds, and the work reappears as unsubmitted.
                if (body.optInt("templateVersion") != project.version) {
                    json.remove("pending")
                    json.put("explicitDraft", true)
                }
            }
            // These transient keys never outlive the next read: confirmation is reset, and
            // `choices` and `restoreDeleted` are removed.
            json.put("needsConfirmation", false)
            json.remove("choices")
            json.remove("restoreDeleted")
            if (!NumberSnapshot.same(original, json)) atomicSurveyFile(file, json.toString(), guard)
            json
        } else {
            // No row yet. If the survey repository already has a document for this number, that
            // document becomes the local snapshot and is embedded in the row.
            val repository = SurveyRepository(root, project)
            val document = if (repository.path(number).isFile) repository.load(number) else null
            // `hasData` is true only when a document exists and `hasSurvey` accepts it.
            val hasData = document != null && CollectionDataRules.hasSurvey(project, document)
            JSONObject()
                .put("schema", "anyfield.number-work/v2")
                .put("accountId", project.accountId)
                .put("projectId", project.id)
                .put("number", number)
                .put("recordId", CollectionDataRules.recordId(project.id, number))
                .put("baseVersion", 0)
                .put("baselineSnapshot", if (hasData) JSONObject.NULL else empty(number))
                .put("localSnapshot", document?.let { NumberSnapshot.fromDocument(project, it, emptyList(), false) } ?: empty(number))
                .put("times", JSONObject())
                .put("registered", false)
                .put("registrationRequired", false)
                .put("hasData", hasData)
                .put("updatedAt", java.time.Instant.now().toString())
                .put("lastError", "")
                .put("needsConfirmation", false)
                .put("seenLocalPhotos", JSONArray())
                .also { created ->
                    if (document != null) created.put("document", document.json())
                    // Persisted immediately, so a following `change` reads this same row instead
                    // of rebuilding it.
                    atomicSurveyFile(file, created.toString(), guard)
                }
        }
    }

    // Read, mutate and write happen in one synchronized block, and the mutated row is returned. An
    // action that leaves early with `return@change` still causes the row, as normalized by `read`,
    // to be written back.
    private fun change(number: String, action: (JSONObject) -> Unit) = synchronized(stateLock) {
        val json = read(number)
        action(json)
        atomicSurveyFile(path(number), json.toString(), guard)
        json
    }

    // Returns null both when the key is missing and when it holds JSON null, which is how a fresh
    // row with data marks that it has no baseline.
    private fun baseline(row: JSONObject) = row.optJSONObject("baselineSnapshot")

    // A row without data is never dirty. With data, it is dirty when there is no baseline, when
    // the local content differs from the baseline, or when a draft was explicitly staged.
    private fun dirty(row: JSONObject): Boolean {
        if (!row.getBoolean("hasData")) return false
        val base = baseline(row)
        return base == null || !NumberSnapshot.sameContent(row.getJSONObject("localSnapshot"), base) || row.optBoolean("explicitDraft")
    }

    // Digest of the local snapshot content plus every non-empty record array of the stored
    // document's `Forms`. Forms with an empty array are left out, so an empty form and a missing
    // form give the same signature. Submission compares this value to tell whether anything worth
    // sending has changed.
    private fun submissionSignature(row: JSONObject): String {
        val fingerprint = JSONObject()
            .put("content", NumberSnapshot.content(row.getJSONObject("localSnapshot")))
        val recordState = JSONObject()
        val forms = row.optJSONObject("document")?.optJSONObject("Forms") ?: JSONObject()
        forms.keys().forEach { formId ->
            val records = forms.getJSONArray(formId)
            if (records.length() > 0) recordState.put(formId, records)
        }
        return CollectionDataRules.digest(fingerprint.put("recordState", recordState))
    }

    // Merges what the device reports (a survey document, a photo list, or both) into the local
    // snapshot and the per-item change times. Rows deleted locally are left alone. When
    // `onChanged` is given, it receives true if the submission signature differs before and after
    // the merge.
    fun observe(
        number: String,
        document: SurveyDocument?,
        photos: List<JSONObject>?,
        onChanged: ((Boolean) -> Unit)? = null
    ) = change(number) { row ->
        if (row.optBoolean("deleteLocal")) return@change
        // The signature is computed only when a callback will consume it.
        val previousSubmissionSignature = onChanged?.let { submissionSignature(row) }
        val oldLocal = row.getJSONObject("localSnapshot")
        var newLocal = copyJson(oldLocal)
        val oldTimes = copyJson(row.getJSONObject("times"))
        val newTimes = row.getJSONObject("times")
        // True only for a row that has no baseline, no stored document and no recorded device
        // photos, such as a row `read` just created from nothing. For such a row, changes found
        // below get no "now" timestamp.
        val generatedInitialSnapshot = baseline(row) == null &&
            !row.has("document") &&
            row.getJSONArray("seenLocalPhotos").length() == 0
        if (document != null) {
            check(document.accountId == project.accountId && document.projectId == project.id && document.objectNumber == number)
            // Documents with a registration version below the baseline's start version predate the
            // latest recreation and are ignored. Example: baseline `startVersion` is 5 and the
            // document carries 4, so the row is rewritten unchanged.
            val protectedStartVersion = baseline(row)
                ?.optJSONObject("registration")
                ?.optInt("startVersion") ?: 0
            if (document.registrationVersion < protectedStartVersion) return@change
            // The previous local photos are kept while the survey part is rebuilt from the new
            // document.
            newLocal = NumberSnapshot.fromDocument(project, document, jsonRows(oldLocal.optJSONArray("photos")), false)
            row.put("document", document.json())
            // Per-field modification times from the document are copied into `times`, under keys
            // built from form, record and field ids.
            document.forms.forEach { (formId, records) ->
                records.forEach { record ->
                    record.modifiedAt.forEach { (fieldId, time) ->
                        newTimes.put(NumberComparison.key("field", formId, record.id, fieldId), time)
                    }
                }
            }
            // Data is only ever switched on here; a document without survey content does not clear
            // an earlier `hasData`.
            if (CollectionDataRules.hasSurvey(project, document)) row.put("hasData", true)
        }
        photos?.let {
            // In fill-only protection mode, every reported photo that is new or whose photo value
            // differs from the previous local entry is added to `targetPhotos`. The set removes
            // duplicate ids.
            row.optJSONObject("grid26FillOnly")?.let { protected ->
                val targets = (protected.optJSONArray("targetPhotos") ?: JSONArray())
                val targetIds = jsonStrings(targets).toMutableSet()
                it.forEach { photo ->
                    val previous = jsonRows(oldLocal.optJSONArray("photos"))
                        .firstOrNull { row -> row.getString("photoId") == photo.getString("photoId") }
                    if (
                        previous == null ||
                        !NumberSnapshot.same(
                            NumberSnapshot.photoValue(previous),
                            NumberSnapshot.photoValue(photo)
                        )
                    ) targetIds.add(photo.getString("photoId"))
                }
                protected.put("targetPhotos", JSONArray(targetIds.toList()))
            }
            // Photos are sorted into three groups. Retired ids, left over from a recreation, are
            // filtered out of the device report. Old local photos that the device has never
            // reported and does not report now are carried over. Photos that were reported before
            // and are missing now are dropped.
            val seenIds = jsonStrings(row.getJSONArray("seenLocalPhotos")).toSet()
            val retiredIds = row.optJSONArray("retiredPhotoIds")
                ?.let { jsonStrings(it).toSet() } ?: emptySet()
            val digests = it.filter { row -> row.getString("photoId") !in retiredIds }
            val digestIds = digests.map { row -> row.getString("photoId") }.toSet()
            val unseen = jsonRows(oldLocal.optJSONArray("photos"))
                .filter { row -> row.getString("photoId") !in seenIds && row.getString("photoId") !in digestIds }
            // The photo list is rebuilt from the stored document, or from the repository copy when
            // the row holds none, together with the current device photos.
            val photos = NumberSnapshot.fromDocument(
                project,
                row.optJSONObject("document")?.let(SurveyDocument::read) ?: SurveyRepository(root, project).load(number),
                digests
            ).getJSONArray("photos")
            unseen.forEach(photos::put)
            newLocal.put("photos", photos)
            // The set of device-reported photo ids only grows; it is the union of the earlier ids
            // and this report.
            row.put("seenLocalPhotos", JSONArray((seenIds + digestIds).toList()))
            // Any device photo makes the number count as having data and needing registration.
            if (digests.isNotEmpty()) row.put("hasData", true).put("registrationRequired", true)
        }
        if (!NumberSnapshot.sameContent(oldLocal, newLocal)) {
            val now = java.time.Instant.now().toString()
            // Every changed item gets a time. A confirmed modification time from the document wins
            // when it is non-blank and differs from the stored one.
            NumberComparison.compare(oldLocal, newLocal, oldLocal, JSONObject()).items.forEach { item ->
                val confirmed = if (document != null) {
                    document.forms[item.target.optString("formId")]
                        ?.firstOrNull { it.id == item.target.optString("rowId") }
                        ?.modifiedAt
                        ?.get(item.target.optString("fieldId"))
                } else null
                val useConfirmedTime = !confirmed.isNullOrBlank() && confirmed != oldTimes.optString(item.key)
                when {
                    useConfirmedTime -> newTimes.put(item.key, confirmed)
                    // Otherwise the item is stamped with the current time, but only for rows that
                    // were not generated from nothing and that already have a baseline or a
                    // tracked key. Example: a new row with a null baseline and no entry for the
                    // key records no time.
                    !generatedInitialSnapshot && (baseline(row) != null || newTimes.has(item.key)) -> newTimes.put(item.key, now)
                }
            }
            row.put("localSnapshot", newLocal).put("updatedAt", now)
        }
        // Invoked inside the lock, after the mutation and before the row is written.
        onChanged?.invoke(previousSubmissionSignature != submissionSignature(row))
    }

    // Forces the number to be treated as unsent local work that still needs registration, even if
    // its content matches the baseline.
    fun stage(number: String) = change(number) {
        it.put("hasData", true).put("explicitDraft", true).put("registrationRequired", true)
    }

    // While `renamePreparing` is set, `adopt`, `projectDocument` and `refresh` leave the row
    // untouched, and `register` and `submit` refuse to proceed.
    internal fun prepareRename(number: String, requestId: String) = change(number) {
        it.put("renamePreparing", requestId)
    }

    // The marker is cleared only by the same request id, so a stale cancellation cannot undo a
    // newer preparation.
    internal fun cancelRenamePreparation(number: String, requestId: String) = change(number) {
        if (it.optString("renamePreparing") == requestId) it.remove("renamePreparing")
    }

    // Completes a local rename described by the journal (old and next number, the old row's
    // `before` state, the document and the request id). It creates the row for the new number,
    // copies the document into the survey repository if missing, and turns the old row into a
    // deleted-local tombstone. Calling it again with the same request id reuses the target row, so
    // it can be retried.
    internal fun installRenamed(journal: JSONObject, photos: List<JSONObject>) = synchronized(stateLock) {
        val oldNumber = journal.getString("old")
        val newNumber = journal.getString("next")
        val before = journal.getJSONObject("before")
        val document = CollectionNumberRenames.document(project, journal.getJSONObject("document"), newNumber)
        val existing = if (path(newNumber).isFile) JSONObject(path(newNumber).readText()) else null
        // A target row created by a different rename, or not created by a rename at all, blocks
        // the install. The old row is not touched in that case.
        if (existing != null && existing.optString("renameOperation") != journal.getString("requestId")) {
            error("目标编号已有其他资料，请保留资料并联系管理员。")
        }
        // The new row starts with an empty baseline and an explicit draft, so everything is sent
        // as new work. `renamePending` keeps the old number and version that `resolveRename` must
        // later report to the server.
        if (existing == null) {
            JSONObject()
                .put("schema", "anyfield.number-work/v2")
                .put("accountId", project.accountId)
                .put("projectId", project.id)
                .put("number", newNumber)
                .put("recordId", CollectionDataRules.recordId(project.id, newNumber))
                .put("baseVersion", 0)
                .put("baselineSnapshot", empty(newNumber))
                .put("localSnapshot", NumberSnapshot.fromDocument(project, document, photos, false))
                .put("document", document.json())
                .put("times", before.getJSONObject("times"))
                .put("registered", false)
                .put("registrationRequired", true)
                .put("hasData", true)
                .put("explicitDraft", true)
                .put("updatedAt", document.updatedAt)
                .put("lastError", "")
                .put("seenLocalPhotos", JSONArray(photos.map { it.getString("photoId") }))
                .put("renameOperation", journal.getString("requestId"))
                .put("renamePending", JSONObject()
                    .put("requestId", journal.getString("requestId"))
                    .put("number", oldNumber)
                    .put("newNumber", newNumber)
                    .put("expectedVersion", before.getInt("baseVersion"))
                    .put(
                        "registrationVersion",
                        before.optJSONObject("baselineSnapshot")
                            ?.optJSONObject("registration")
                            ?.optInt("startVersion") ?: 0
                    ))
                .also { atomicSurveyFile(path(newNumber), it.toString(), guard) }
        }
        // The repository file is written only when absent, so a retried install does not overwrite
        // edits made after the first one.
        val repository = SurveyRepository(root, project)
        if (!repository.path(newNumber).isFile) {
            atomicSurveyFile(
                repository.path(newNumber),
                document.json().toString(),
                guard
            )
        }
        // The old number keeps its file as a tombstone pointing at the new number. Its pending,
        // requested and registration state is dropped so no upload starts for it.
        change(oldNumber) {
            it.put("deleteLocal", true)
                .put("hasData", false)
                .put("renamedTo", newNumber)
                .put("cancellationDone", true)
                .put("localSnapshot", empty(oldNumber))
            it.remove("document")
            it.remove("pending")
            it.remove("requested")
            it.remove("registrationRequired")
            it.remove("renamePreparing")
        }
    }

    // Reports a finished local rename to the server through the old number's record, reusing the
    // stored request id. It accepts only a receipt that echoes the request, both numbers, and one
    // of three outcomes. Rows without `renamePending` return at once. `register` and `submit` call
    // this first, so renumbering reaches the server before other requests for the new number.
    fun resolveRename(number: String) {
        val pending = read(number).optJSONObject("renamePending") ?: return
        val response = transport.send(
            "/api/v1/mapgo/projects/${project.id}/numbers/${CollectionDataRules.recordId(project.id, pending.getString("number"))}/renumber",
            "POST",
            copyJson(pending)
        )
        guard()
        if (
            !response.optBoolean("ok") ||
            response.optString("schema") != "mapgo.number-renumber-receipt/v1" ||
            response.optString("requestId") != pending.getString("requestId") ||
            response.optString("number") != pending.getString("number") ||
            response.optString("newNumber") != number ||
            response.optString("outcome") !in listOf("moved", "retained", "absent")
        ) {
            error("改号同步尚未确认，请稍后重试。")
        }
        // The marker is cleared only if the same rename is still pending, because the row was read
        // before the network call and could have changed since.
        change(number) {
            if (
                it.optJSONObject("renamePending")
                    ?.optString("requestId") == pending.getString("requestId")
            ) {
                it.remove("renamePending")
                it.put("renameServerOutcome", response.getString("outcome"))
                    .put("lastError", "")
                    .put("renameServerReason", response.optString("reason"))
            }
        }
    }

    // Already registered numbers are left as they are; otherwise the number is queued for
    // `registerLocked`.
    fun requireRegistration(number: String) = change(number) {
        if (!it.optBoolean("registered")) it.put("registrationRequired", true)
    }

    // Returns an empty list when the directory does not exist yet.
    private fun jsonFiles() = directory.listFiles()?.filter { it.extension == "json" }.orEmpty()

    // Reads the raw files without `read` normalization. A file from another account or project
    // throws instead of being skipped.
    fun registrationCandidates(): List<String> = synchronized(stateLock) {
        guard()
        jsonFiles().map { JSONObject(it.readText()) }.filter { row ->
            check(row.getString("accountId") == project.accountId && row.getString("projectId") == project.id)
            row.optBoolean("registrationRequired") &&
                !row.optBoolean("registered") &&
                !row.optBoolean("deleteLocal") &&
                !row.optBoolean("grid26Held")
        }.map {
            // The number stored inside the row must still be valid, because it will be used to
            // build paths.
            it.getString("number").also { number -> require(CollectionRules.validNumber(number)) }
        }
    }

    // Acts only on a number deleted locally, resetting it to an empty, unregistered row so it can
    // be collected again. Reuse is refused while a server recycle request for it is still queued.
    // Rows that are not deleted are left unchanged.
    fun beginNumber(number: String) {
        val row = read(number)
        if (row.optBoolean("deleteLocal")) {
            check(!row.has("serverRecycleRequest")) {
                "该编号正在移入回收站，请联网完成后再新建。"
            }
            change(number) { current ->
                current
                    .put("deleteLocal", false)
                    .put("hasData", false)
                    .put("registered", false)
                    .put("baseVersion", 0)
                    .put("baselineSnapshot", empty(number))
                    .put("localSnapshot", empty(number))
                    .put("needsConfirmation", false)
                    .put("seenLocalPhotos", JSONArray())
                    .put("times", JSONObject())
                    .put("baselineHistory", JSONObject())
                    .put("explicitDraft", false)
                    .put("requested", false)
                current.remove("cancelRequestId")
                current.remove("cancellationDone")
                current.remove("latest")
                current.remove("renamedTo")
            }
        }
    }

    // Checks the number and the file before calling `read`, so asking about an unknown number
    // neither throws nor creates a row. Returns the expected version only for a recreation that is
    // planned and not yet prepared locally.
    fun pendingRecreationVersion(number: String): Int? = synchronized(stateLock) {
        guard()
        if (!CollectionRules.validNumber(number) || !path(number).isFile) return@synchronized null
        read(number).optJSONObject("recreation")
            ?.takeUnless { it.optBoolean("localPrepared") }
            ?.getInt("expectedVersion")
    }

    fun localRecreationPending(number: String) =
        read(number).optJSONObject("recreation")?.optBoolean("localPrepared") == true

    // Every known number that is not deleted and has a locally prepared recreation waiting for the
    // server.
    fun pendingRecreations() = knownNumbers().filter(::localRecreationPending)

    // Prepares a recreation without the network: it archives the old row, resets the number to an
    // empty registration at `expectedVersion + 1` and records a measurement visit. `tryLock` makes
    // the call fail at once while an upload holds the number. The plan is stored before any other
    // step, so a retry reuses the same archive id and timestamp.
    fun prepareRecreation(number: String, expectedVersion: Int, archivePhotos: (File) -> Unit = {}) {
        val numberLock = CollectionDataLocks.upload(root, project, number)
        check(numberLock.tryLock()) { "该编号正在提交，请完成后再重新新建。" }
        try {
            guard()
            val old = read(number)
            // The `also` belongs to the new-object branch of the elvis expression, so a plan is
            // persisted only when none existed. An existing plan is reused as it is.
            val plan = old.optJSONObject("recreation") ?: JSONObject()
                .put("expectedVersion", expectedVersion)
                .put("archiveId", UUID.randomUUID().toString())
                .put("occurredAt", java.time.Instant.now().toString())
                .also { value -> change(number) { it.put("recreation", value) } }
            // A plan left over for a different expected version must be finished first; mixing two
            // recreations is refused.
            check(plan.getInt("expectedVersion") == expectedVersion) {
                "上次新建尚未完成，请重试原编号。"
            }
            // Preparation already done; the early return still releases the lock in `finally`.
            if (plan.optBoolean("localPrepared")) return
            val archive = File(
                root,
                "CollectionRecycle/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}/${plan.getString("archiveId")}"
            )
            // The old row is archived only once, even when this step is retried.
            if (!File(archive, "number.json").isFile) {
                atomicSurveyFile(File(archive, "number.json"), old.toString(), guard)
            }
            archivePhotos(archive)
            // Example: `expectedVersion` 7 gives `startVersion` 8. The empty snapshot carries this
            // value, so `observe` ignores any older document and `submitLocked` sends 8 as the
            // registration version.
            val startVersion = expectedVersion + 1
            val snapshot = empty(number).put(
                "registration",
                JSONObject().put("startVersion", startVersion)
            )
            val document = SurveyDocument(
                project.accountId,
                project.id,
                number,
                project.templateId,
                project.version.toString(),
                project.configuration.digest
            ).also { it.registrationVersion = startVersion }
            // Old photo ids are retired, so `observe` will not bring back photos that belonged to
            // the previous number.
            val retiredPhotoIds = jsonRows(
                old.getJSONObject("localSnapshot").optJSONArray("photos")
            ).map { it.getString("photoId") }
            change(number) {
                // Everything except the identity keys is wiped before the fresh state is written.
                it.keys().asSequence()
                    .filter { key -> key !in listOf("schema", "accountId", "projectId", "number", "recordId") }
                    .toList().forEach(it::remove)
                it.put("baseVersion", 0)
                    .put("baselineSnapshot", snapshot)
                    .put("localSnapshot", snapshot)
                    .put("document", document.json())
                    .put("hasData", false)
                    .put("registered", false)
                    .put("registrationRequired", true)
                    .put("times", JSONObject())
                    .put("seenLocalPhotos", JSONArray())
                    .put("lastError", "")
                    .put("updatedAt", java.time.Instant.now().toString())
                    .put("needsConfirmation", false)
                    .put("retiredPhotoIds", JSONArray(retiredPhotoIds))
                    .put("recreation", plan.put("localPrepared", true))
            }
            projectDocument(number)
            CollectionMeasurementVisits(root, project, guard).record(
                number,
                plan.optString("occurredAt")
                    .takeIf(String::isNotBlank)
                    ?.let(Instant::parse)
                    ?: Instant.now(),
                startVersion
            )
        } finally {
            numberLock.unlock()
        }
    }

    // Asks the server to recreate the number at `expectedVersion` and accepts the result only if
    // the new registration starts at `expectedVersion + 1` and is not deleted. If the number was
    // prepared offline, only the baseline and registration flags are updated, so local work
    // collected since then is kept. Otherwise the row is reset to the server snapshot. Blocks
    // until the upload lock is free.
    fun recreate(number: String, expectedVersion: Int, archivePhotos: (File) -> Unit = {}) {
        val numberLock = CollectionDataLocks.upload(root, project, number)
        numberLock.lockInterruptibly()
        try {
            guard()
            val old = read(number)
            // The same reuse-or-create rule for the plan as in `prepareRecreation`, but without an
            // `occurredAt` timestamp.
            val plan = old.optJSONObject("recreation") ?: JSONObject()
                .put("expectedVersion", expectedVersion)
                .put("archiveId", UUID.randomUUID().toString())
                .also { value -> change(number) { it.put("recreation", value) } }
            check(plan.getInt("expectedVersion") == expectedVersion) {
                "上次新建尚未完成，请重试原编号。"
            }
            // For a locally prepared number, the measurement visit is recorded again with its
            // original time and the new start version.
            if (plan.optBoolean("localPrepared")) {
                val occurredAt = Instant.parse(plan.getString("occurredAt"))
                CollectionMeasurementVisits(root, project, guard)
                    .record(number, occurredAt, expectedVersion + 1)
            }
            val archive = File(
                root,
                "CollectionRecycle/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}/${plan.getString("archiveId")}"
            )
            if (!File(archive, "number.json").isFile) {
                atomicSurveyFile(File(archive, "number.json"), old.toString(), guard)
            }
            val json = transport.send(
                "/api/v1/mapgo/projects/${project.id}/numbers",
                "POST",
                JSONObject().put("number", number).put("recreate", true).put("expectedVersion", expectedVersion)
            )
            guard()
            val snapshot = json.getJSONObject("latest")
                .also { value -> validate(number, value) }
            check(
                json.getString("recordId") == CollectionDataRules.recordId(project.id, number) &&
                    json.getString("number") == number &&
                    snapshot.getJSONObject("registration").getInt("startVersion") == expectedVersion + 1 &&
                    !snapshot.getBoolean("deleted")
            ) { "编号新建未能确认，请重新查询后重试。" }
            if (plan.optBoolean("localPrepared")) {
                // The archive id must still match, so a different plan stored in the meantime
                // makes this update fail rather than clearing it.
                change(number) {
                    check(
                        it.getJSONObject("recreation")
                            .getString("archiveId") == plan.getString("archiveId")
                    )
                    it.put("baseVersion", snapshot.getInt("version"))
                        .put("baselineSnapshot", snapshot)
                        .put("registered", true)
                        .put("registrationRequired", false)
                        .remove("recreation")
                }
                return
            }
            archivePhotos(archive)
            val retiredPhotoIds = jsonRows(
                old.getJSONObject("localSnapshot").optJSONArray("photos")
            ).map { it.getString("photoId") }
            // Online-only recreation: all row state except identity is replaced by the server
            // snapshot, which becomes both baseline and local snapshot.
            change(number) {
                it.keys().asSequence()
                    .filter { key -> key !in listOf("schema", "accountId", "projectId", "number", "recordId") }
                    .toList()
                    .forEach(it::remove)
                it.put("baseVersion", snapshot.getInt("version"))
                    .put("baselineSnapshot", snapshot)
                    .put("localSnapshot", snapshot)
                    .put("hasData", true)
                    .put("registered", true)
                    .put("registrationRequired", false)
                    .put("times", JSONObject())
                    .put("seenLocalPhotos", JSONArray())
                    .put("lastError", "")
                    .put("retiredPhotoIds", JSONArray(retiredPhotoIds))
                    .put("updatedAt", java.time.Instant.now().toString())
            }
            // `adopt` with overlay off turns the server snapshot into the document and writes it
            // to the survey repository.
            adopt(number, snapshot, snapshot, false)
        } finally {
            numberLock.unlock()
        }
    }

    // Returns a copy of the row with display fields added: `unsubmitted` when dirty or a
    // submission is pending, otherwise `submitted`, and `recycling` whenever a server recycle
    // request exists. Both pending flags mirror `dirty`. `surveyHasValues` is true if any record
    // in any form has at least one field.
    fun status(row: JSONObject): JSONObject {
        val dirty = dirty(row)
        val photos = row.getJSONObject("localSnapshot").getJSONArray("photos")
        return copyJson(row).put("state", if (dirty || row.has("pending")) "unsubmitted" else "submitted")
            .put("surveyPending", dirty)
            .put("photosPending", dirty)
            .put("photoCount", photos.length())
            .put(
                "surveyHasValues",
                NumberSnapshot.forms(row.getJSONObject("localSnapshot")).keys().asSequence().any { formId ->
                    NumberSnapshot.rows(row.getJSONObject("localSnapshot"), formId).any { record ->
                        record.getJSONObject("fields").length() > 0
                    }
                }
            )
            .also { if (row.has("serverRecycleRequest")) it.put("state", "recycling") }
    }

    // Each row goes through `read`, so listing may rewrite normalized files. Shown are rows
    // waiting for server recycling and rows with data that are not deleted locally, ordered by
    // their `updatedAt` strings, newest first.
    fun list(): List<JSONObject> = guard().run {
        jsonFiles().map { status(read(JSONObject(it.readText()).getString("number"))) }
            .filter { row -> row.has("serverRecycleRequest") || (row.optBoolean("hasData") && !row.optBoolean("deleteLocal")) }
            .sortedByDescending { it.getString("updatedAt") }
    }

    // Numbers of all rows that are not deleted locally, including rows without data.
    fun knownNumbers(): List<String> = guard()
        .run {
            jsonFiles().map { read(JSONObject(it.readText()).getString("number")) }
                .filterNot { it.optBoolean("deleteLocal") }
                .map { it.getString("number") }
        }

    // File names of the local snapshot's photos in one category.
    fun remoteNames(number: String, category: String) = jsonRows(read(number).getJSONObject("localSnapshot").getJSONArray("photos"))
        .filter { it.getString("category") == category }
        .map { it.getString("fileName") }

    fun remotePhotos(number: String): List<JSONObject> =
        jsonRows(read(number).getJSONObject("localSnapshot").getJSONArray("photos"))

    fun managedPhotoIds(number: String) =
        jsonStrings(read(number).getJSONArray("seenLocalPhotos")).toSet()

    // Records photos that exist on the device as device-reported. If `expected` is given and the
    // local snapshot differs from it, nothing is changed. Every id must belong to a photo marked
    // as the user's own (`owner.mine`), otherwise the call fails.
    fun photosMaterialized(
        number: String,
        ids: Set<String>,
        expected: JSONObject? = null
    ) = change(number) {
        if (
            expected != null &&
            !NumberSnapshot.same(it.getJSONObject("localSnapshot"), expected)
        ) return@change
        val materialized = jsonRows(it.getJSONObject("localSnapshot").getJSONArray("photos"))
            .filter { row -> row.optJSONObject("owner")?.optBoolean("mine") == true }
            .map { row -> row.getString("photoId") }
            .toSet()
        check(materialized.containsAll(ids)) { "照片资料已变化，请重新打开编号后重试。" }
        // `managedPhotoIds` reads the row again inside the lock; it sees the state stored at the
        // start of this `change`.
        it.put("seenLocalPhotos", JSONArray(managedPhotoIds(number).plus(ids).toList()))
    }

    // Removes one of the user's own photos from the local snapshot and stamps the resulting
    // changes with the current time. In protected fill-only mode the id is also recorded under
    // `deletedPhotos`, even for a number deleted locally.
    fun photoDeleted(number: String, photoId: String) = change(number) {
        it.optJSONObject("grid26FillOnly")?.let { protected ->
            val deleted = protected.optJSONArray("deletedPhotos") ?: JSONArray()
            if (jsonStrings(deleted).none { id -> id == photoId }) deleted.put(photoId)
            protected.put("deletedPhotos", deleted)
        }
        if (it.optBoolean("deleteLocal")) return@change
        val local = it.getJSONObject("localSnapshot")
        val deletedPhoto = jsonRows(local.getJSONArray("photos")).firstOrNull { row -> row.getString("photoId") == photoId }
        if (deletedPhoto != null) {
            val owner = deletedPhoto.optJSONObject("owner")
            // Deleting a photo that exists but is not the user's own is refused, before any state
            // changes.
            check(owner != null && owner.optBoolean("mine")) { "只能删除本人采集的照片。" }
        }
        // The id is marked as device-reported even when the photo is absent, so `observe` treats
        // it as seen and will not carry it over again.
        it.put("seenLocalPhotos", JSONArray(managedPhotoIds(number).plus(photoId).toList()))
        if (deletedPhoto == null) return@change
        val photos = jsonRows(local.getJSONArray("photos")).filter { row -> row.getString("photoId") != photoId }
        val newLocal = copyJson(local).put("photos", JSONArray(photos))
        val now = java.time.Instant.now().toString()
        NumberComparison.compare(local, newLocal, local, JSONObject())
            .items
            .forEach { item -> it.getJSONObject("times").put(item.key, now) }
        it.put("localSnapshot", newLocal).put("updatedAt", now)
    }

    // Holds the number's upload lock, waiting interruptibly, for the whole registration.
    fun register(number: String, installationId: String = ""): JSONObject {
        val numberLock = CollectionDataLocks.upload(root, project, number)
        numberLock.lockInterruptibly()
        try {
            return registerLocked(number, installationId)
        } finally {
            numberLock.unlock()
        }
    }

    // Order matters here: a held number is refused, a pending rename is reported, a prepared
    // recreation is completed, and then the row is read again. A row that does not need
    // registration, is already registered or is deleted locally is returned unchanged.
    private fun registerLocked(number: String, installationId: String): JSONObject {
        check(!read(number).optBoolean("grid26Held")) {
            "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"
        }
        resolveRename(number)
        read(number).optJSONObject("recreation")?.let { plan ->
            if (plan.optBoolean("localPrepared")) {
                recreate(number, plan.getInt("expectedVersion"))
            }
        }
        val row = read(number)
        check(!row.has("renamePreparing")) { "该编号正在整理，请重新打开项目后继续。" }
        if (!row.optBoolean("registrationRequired") || row.optBoolean("registered") || row.optBoolean("deleteLocal")) {
            return row
        }
        guard()
        val body = JSONObject().put("number", number)
        // A measurement visit is attached only when an installation id is given and a visit is
        // available for upload.
        installationId.takeIf(String::isNotBlank)?.let { id ->
            CollectionMeasurementVisits(root, project, guard)
                .forUpload(number, id)
                ?.let { visit -> body.put("measurementVisit", visit) }
        }
        val json = transport.send("/api/v1/mapgo/projects/${project.id}/numbers", "POST", body)
        guard()
        // The server must echo this number and the row's record id before the row is marked
        // registered.
        if (json.getString("recordId") != row.getString("recordId") || json.getString("number") != number) error("编号登记未完成，请重试。")
        return change(number) { it.put("registered", true).put("registrationRequired", false) }
    }

    // Fetches the server's latest version, reshaped to the current project fields. A 404 with
    // `NUMBER_NOT_FOUND` counts as an empty number; any other HTTP error is rethrown. A template
    // mismatch is recorded as `configurationRequired` before the exception is rethrown.
    private fun fetchLatest(number: String): JSONObject {
        guard()
        val snapshot = try {
            transport.send("${base(number)}/latest", "GET")
        } catch (error: AnyWebHttpException) {
            if (error.status != 404 || error.code != "NUMBER_NOT_FOUND") throw error
            empty(number)
        }.let { NumberSnapshot.currentFields(project, it) }
        guard()
        validate(number, snapshot)
        try {
            NumberSnapshot.checkTemplate(project, snapshot)
        } catch (error: ConfigurationUpdateRequired) {
            change(number) { it.put("configurationRequired", true) }
            throw error
        }
        // A successful fetch clears the configuration flag and records whether the server reports
        // the number as deleted.
        change(number) {
            it.put("configurationRequired", false)
                .put("deletedOnServer", snapshot.optBoolean("deleted"))
        }
        return snapshot
    }

    // The network fetch happens outside the state lock, and the decision is made under it on a
    // fresh read. The branch order protects local work: deleted or renaming rows, pending
    // submissions and dirty rows are never overwritten. Only a clean row whose base version
    // differs from the server version adopts the server state.
    fun refresh(number: String): String {
        val latest = fetchLatest(number)
        return synchronized(stateLock) {
            val row = read(number)
            when {
                row.optBoolean("deleteLocal") || row.has("renamePreparing") -> "unchanged"
                row.has("pending") -> "pending"
                latest.optBoolean("deleted") -> "deleted"
                dirty(row) -> "unchanged"
                latest.getInt("version") == row.getInt("baseVersion") -> "unchanged"
                else -> {
                    adopt(number, latest, latest, false)
                    "updated"
                }
            }
        }
    }

    // Installs `latest` as the new baseline and builds a new document from `current`. With
    // `overlayConfirmed`, unconfirmed device records keep their values and flags on top of the
    // server rows, and device-only unconfirmed records are appended. Without it, all records come
    // out confirmed.
    private fun adopt(number: String, latest: JSONObject, current: JSONObject, overlayConfirmed: Boolean) {
        synchronized(stateLock) {
            val previousRow = read(number)
            if (previousRow.optBoolean("deleteLocal") || previousRow.has("renamePreparing")) return
            change(number) { row ->
                val deviceDocument = row.optJSONObject("document")?.let(SurveyDocument::read)
                // The device document is saved under its collaboration version before being
                // replaced. Only the 8 highest versions are kept; example: keys 1 to 10 sort to 10
                // down to 1, and 2 and 1 are removed.
                deviceDocument?.collaborationVersion?.let { currentCollaboration ->
                    val baselines = row.optJSONObject("editorBaselines") ?: JSONObject()
                    baselines.put(currentCollaboration.toString(), deviceDocument.json())
                    baselines.keys().asSequence().sortedByDescending(String::toInt).drop(8)
                        .toList().forEach(baselines::remove)
                    row.put("editorBaselines", baselines)
                }
                val document = SurveyDocument(
                    project.accountId,
                    project.id,
                    number,
                    project.templateId,
                    project.version.toString(),
                    project.configuration.digest
                )
                document.collaborationVersion = latest.getInt("version")
                document.registrationVersion = latest.optJSONObject("registration")
                    ?.optInt("startVersion") ?: 0
                project.configuration.forms.forEach { form ->
                    val records = NumberSnapshot.rows(current, form.id).map { value ->
                        val fields = value.getJSONObject("fields")
                        val recordId = value.getString("rowId")
                        val deviceRecord = deviceDocument?.forms?.get(form.id)
                            ?.firstOrNull { it.id == recordId }
                        val values = linkedMapOf<String, String>()
                        fields.keys().forEach { values[it] = fields.getString(it) }
                        // Unconfirmed device values replace the server values field by field.
                        // Server fields the device did not set keep the server value.
                        if (overlayConfirmed && deviceRecord?.confirmed == false) {
                            values.putAll(deviceRecord.values)
                        }
                        SurveyRecord(
                            recordId,
                            values,
                            if (overlayConfirmed) deviceRecord?.confirmed ?: true else true,
                            if (overlayConfirmed) deviceRecord?.autoFilled ?: mutableListOf()
                            else mutableListOf(),
                            deviceRecord?.modifiedAt ?: mutableMapOf()
                        )
                    }
                    document.forms[form.id] = records.toMutableList()
                }
                // Unconfirmed device records that the server does not have are kept, so local work
                // in progress survives the refresh.
                if (overlayConfirmed && deviceDocument != null) {
                    deviceDocument.forms.forEach { (formId, oldRows) ->
                        val next = document.forms.getOrPut(formId) { mutableListOf() }
                        next += oldRows.filter { old ->
                            !old.confirmed && next.none { it.id == old.id }
                        }
                    }
                }
                // The outgoing baseline is stored under its version, with the same keep-8 pruning
                // as the editor baselines.
                val history = row.optJSONObject("baselineHistory") ?: JSONObject()
                baseline(row)?.let { history.put(it.getInt("version").toString(), it) }
                history.keys().asSequence().sortedByDescending(String::toInt).drop(8)
                    .toList().forEach(history::remove)
                row.put("baselineHistory", history)
                    .put("baseVersion", latest.getInt("version"))
                    .put("baselineSnapshot", latest)
                    .put(
                        "localSnapshot",
                        if (overlayConfirmed) {
                            // With overlay, the local snapshot is rebuilt from the merged document
                            // so that it contains the unconfirmed device values, together with the
                            // photos of `current`.
                            NumberSnapshot.fromDocument(
                                project,
                                document,
                                jsonRows(current.optJSONArray("photos")),
                                false
                            )
                        } else copyJson(current)
                    )
                    .put("document", document.json())
                    .put("needsConfirmation", false)
                    .put("hasData", true)
                    .put("explicitDraft", false)
                    .put("lastError", "")
                // A fresh adoption clears any pending submission and any server-deletion or choice
                // state left in the row.
                row.remove("latest")
                row.remove("deletedOnServer")
                row.remove("pending")
                row.remove("choices")
                row.remove("restoreDeleted")
            }
            projectDocument(number)
        }
    }

    // Copies the row's stored document into the survey repository file for the number. Nothing is
    // written for rows that are deleted or being renamed, or that have no document.
    fun projectDocument(number: String) {
        synchronized(stateLock) {
            val row = read(number)
            if (row.optBoolean("deleteLocal") || row.has("renamePreparing")) return
            row.optJSONObject("document")?.let {
                atomicSurveyFile(SurveyRepository(root, project).path(number), it.toString(), guard)
            }
        }
    }

    // Numbers are checked and marked one at a time. A held number stops the loop, and the numbers
    // before it stay marked.
    fun requestUpload(numbers: List<String>) = numbers.distinct().forEach {
        check(!read(it).optBoolean("grid26Held")) {
            "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"
        }
        change(it) { row -> row.put("requested", true) }
    }

    // A held number never counts as requested, even if the flag is still set.
    fun requested(number: String) = read(number).let {
        it.optBoolean("requested") && !it.optBoolean("grid26Held")
    }

    fun recordFailure(number: String, error: Throwable) = change(number) {
        it.put("lastError", NumberErrors.message(error, project))
    }

    // Candidates for automatic upload: unsubmitted rows that are not held and that either have a
    // pending body to resend or content whose signature differs from the last accepted submission.
    fun autoCandidates() = list().filter {
        !it.optBoolean("grid26Held") &&
            it.getString("state") == "unsubmitted" &&
            (it.has("pending") || submissionSignature(it) != it.optString("lastSubmittedSignature"))
    }.map { it.getString("number") }

    // Under the upload lock, any pending rename and any prepared recreation are completed first.
    // Then `submitLocked` runs up to three times, retrying only after `VERSION_OUTDATED`. Since
    // that error drops the pending body, each retry builds a fresh request against the newly
    // fetched version; the error from the third attempt is rethrown.
    fun submit(
        number: String,
        client: JSONObject,
        bytes: (String) -> ByteArray,
        current: () -> Unit = {},
        progress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ) {
        val numberLock = CollectionDataLocks.upload(root, project, number)
        numberLock.lockInterruptibly()
        try {
            resolveRename(number)
            read(number).optJSONObject("recreation")?.let { plan ->
                if (plan.optBoolean("localPrepared")) {
                    recreate(number, plan.getInt("expectedVersion"))
                }
            }
            repeat(3) { attempt ->
                try {
                    submitLocked(number, client, bytes, current, progress)
                    return
                } catch (error: AnyWebHttpException) {
                    if (error.code != "VERSION_OUTDATED" || attempt == 2) throw error
                }
            }
        } finally {
            numberLock.unlock()
        }
    }

    // Sends one submission: it checks the row, builds and stores a pending request when none is
    // kept, uploads missing photo files, posts the version, and adopts the receipt. `current` and
    // `guard` are called at each checkpoint. Any failure other than cancellation is recorded in
    // the row before it is rethrown.
    private fun submitLocked(
        number: String,
        client: JSONObject,
        bytes: (String) -> ByteArray,
        current: () -> Unit,
        progress: (done: Int, total: Int) -> Unit
    ) {
        try {
            current()
            guard()
            var row = read(number)
            check(!row.optBoolean("grid26Held")) {
                "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"
            }
            check(!row.has("renamePreparing")) { "该编号正在整理，请重新打开项目后继续。" }
            check(!row.optBoolean("deleteLocal")) { "该编号已从本机删除。" }
            // A pending body that was never sent and no longer matches the local signature is
            // discarded and rebuilt. A body already marked as attempted is kept and resent
            // unchanged, with the same request id. A body missing the key is treated as attempted.
            row.optJSONObject("pending")?.let { pending ->
                if (!pending.optBoolean("attempted", true) && pending.optString("signature") != submissionSignature(row)) {
                    row = change(number) { it.remove("pending") }
                }
            }
            // A new request is built only when there is no pending body; it is based on a fresh
            // server version.
            if (!row.has("pending")) {
                val latest = fetchLatest(number)
                // The fill-only protection rules apply only to this one project id, and only while
                // the row has `grid26FillOnly`.
                val grid26Project =
                    project.id == "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea"
                if (grid26Project && row.has("grid26FillOnly")) {
                    val remoteRemovals = Grid26Once.remoteRemovals(
                        project,
                        baseline(row),
                        latest
                    )
                    // When the server removed content since the baseline, a copy of the draft is
                    // saved, the number is held and unrequested, and submission stops. If saving
                    // the copy fails with an I/O error, the number is not held.
                    if (remoteRemovals.isNotEmpty()) {
                        try {
                            Grid26Once.preserveHeldDraft(
                                root,
                                project,
                                number,
                                read(number),
                                remoteRemovals,
                                guard
                            )
                        } catch (error: IOException) {
                            throw IllegalStateException(
                                "核对资料未能完整保留，请检查手机剩余空间和照片权限后重试。",
                                error
                            )
                        }
                        change(number) {
                            it.put("grid26Held", true)
                                .put("requested", false)
                                .put(
                                    "lastError",
                                    "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"
                                )
                        }
                        error(
                            "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"
                        )
                    }
                }
                if (latest.optBoolean("deleted")) {
                    throw AnyWebHttpException(409, "Number deleted", "NUMBER_DELETED")
                }
                var local = read(number)
                val registered = baseline(local)
                    ?.optJSONObject("registration")
                    ?.optInt("startVersion") ?: 0
                val latestRegistration = latest.optJSONObject("registration")
                    ?.optInt("startVersion") ?: 0
                // Example: local baseline registration starts at 3 and the server's at 4, so the
                // number was recreated elsewhere and the submission is refused with
                // `NUMBER_RECREATED`.
                if (latestRegistration > registered) {
                    throw AnyWebHttpException(409, "Number recreated", "NUMBER_RECREATED")
                }
                val localSnapshot = local.getJSONObject("localSnapshot")
                NumberSnapshot.checkTemplate(project, localSnapshot)
                var submitted = copyJson(localSnapshot)

                // Rows are chosen per form. Confirmed rows, and rows without a document record,
                // are sent as they are. Unconfirmed rows that have a photo are sent after their
                // object-number fields are checked against the number and set to it. Other
                // unconfirmed rows fall back to their baseline row, or are left out if the
                // baseline has none.
                local.optJSONObject("document")?.let { rawDocument ->
                    val document = SurveyDocument.read(rawDocument)
                    project.configuration.forms.forEach { form ->
                        val localRows = NumberSnapshot.rows(submitted, form.id)
                        val baseRows = baseline(local)
                            ?.let { NumberSnapshot.rows(it, form.id) }
                            ?.associateBy { it.getString("rowId") }
                            .orEmpty()
                        val submittedRows = localRows.mapNotNull { row ->
                            val rowId = row.getString("rowId")
                            val record = document.forms[form.id].orEmpty()
                                .firstOrNull { it.id == rowId }
                            val photoRow = form.photoCategory?.let { category ->
                                jsonRows(submitted.optJSONArray("photos")).any {
                                    it.getString("category") == category &&
                                        it.optString("rowId") == rowId
                                }
                            } == true
                            when {
                                record == null || record.confirmed -> row
                                photoRow -> row.also { current ->
                                    form.fields
                                        .filter { it.defaultSource == "objectNumber" }
                                        .forEach { field ->
                                            check(record.values[field.id] == number) {
                                                "${form.name}的${field.label}与当前编号不符，请返回该记录核对。"
                                            }
                                            current.getJSONObject("fields")
                                                .put(field.id, number)
                                        }
                                }
                                else -> baseRows[rowId]?.let(::copyJson)
                            }
                        }
                        NumberSnapshot.forms(submitted).put(form.id, JSONArray(submittedRows))
                    }
                }
                // `protectSubmission` reconciles the submission with the server's latest state.
                // When the result differs, a non-held copy of the draft is saved first. The
                // reconciled snapshot then replaces the local snapshot and document values, and
                // the latest photos are remembered as retained originals.
                local.optJSONObject("grid26FillOnly")?.let { protected ->
                    val accounted = Grid26Once.protectSubmission(
                        project,
                        submitted,
                        latest,
                        protected
                    )
                    if (!NumberSnapshot.sameContent(submitted, accounted)) {
                        try {
                            Grid26Once.preserveHeldDraft(
                                root,
                                project,
                                number,
                                read(number),
                                listOf("主项目在接续后已有更新"),
                                guard,
                                false
                            )
                        } catch (error: IOException) {
                            throw IllegalStateException(
                                "核对资料未能完整保留，请检查手机剩余空间和照片权限后重试。",
                                error
                            )
                        }
                    }
                    Grid26Once.recordProtectedValues(
                        root,
                        project,
                        number,
                        submitted,
                        accounted,
                        protected
                    )
                    submitted = accounted
                    local = change(number) {
                        it.put("localSnapshot", submitted)
                        it.put(
                            "grid26RetainedPhotos",
                            JSONArray(
                                jsonRows(
                                    latest.getJSONArray("photos")
                                ).map(NumberSnapshot::photoValue)
                            )
                        )
                        it.optJSONObject("document")?.let { rawAfterProtection ->
                            val document = SurveyDocument.read(rawAfterProtection)
                            project.configuration.forms.forEach { form ->
                                val records = document.forms
                                    .getOrPut(form.id) { mutableListOf() }
                                NumberSnapshot.rows(submitted, form.id)
                                    .forEach { row ->
                                        val recordId = row.getString("rowId")
                                        // In a form with cardinality `one`, the first existing
                                        // record is reused whatever its id; otherwise an unmatched
                                        // row becomes a new confirmed record.
                                        val record = records.firstOrNull {
                                            it.id == recordId || form.cardinality == "one"
                                        } ?: SurveyRecord(
                                            recordId,
                                            confirmed = true
                                        ).also(records::add)
                                        val fields = row.getJSONObject("fields")
                                        fields.keys()
                                            .forEach { fieldId ->
                                                record.values[fieldId] =
                                                    fields.getString(fieldId)
                                            }
                                    }
                            }
                            it.put("document", document.json())
                        }
                    }
                    projectDocument(number)
                }
                // Photo checks before sending. In the protected project, photos identical to the
                // server's latest copy are skipped. For a form that owns the photo's category, the
                // linked row must carry a record number, and a new or changed photo's file name
                // must be linked to the expected prefix.
                jsonRows(submitted.getJSONArray("photos")).forEach { photo ->
                    val retainedOriginal = jsonRows(
                        local.optJSONArray("grid26RetainedPhotos")
                    ).any {
                        NumberSnapshot.same(
                            it,
                            NumberSnapshot.photoValue(photo)
                        )
                    }
                    if (grid26Project && (local.has("grid26FillOnly") || retainedOriginal)) {
                        val latestPhoto = jsonRows(
                            latest.optJSONArray("photos")
                        ).any {
                            it.getString("photoId") == photo.getString("photoId") &&
                                NumberSnapshot.same(
                                    NumberSnapshot.photoValue(it),
                                    NumberSnapshot.photoValue(photo)
                                )
                        }
                        if (latestPhoto) return@forEach
                    }

                    // The check runs only when exactly one form uses the category; zero or several
                    // matching forms skip it.
                    val photoForm = project.configuration.forms.singleOrNull {
                        it.photoCategory == photo.getString("category")
                    }
                    if (photoForm != null) {
                        val record = NumberSnapshot.rows(submitted, photoForm.id)
                            .singleOrNull {
                                it.getString("rowId") == photo.optString("rowId")
                            }
                            ?.getJSONObject("fields")
                        val recordNumber = record
                            ?.optString(photoForm.numberField)
                            .orEmpty()
                        check(recordNumber.isNotBlank()) {
                            "${photoForm.name}照片${photo.getString("fileName")}缺少对应记录或编号，请返回${photoForm.name}核对后重试。"
                        }
                        val baselinePhoto = jsonRows(
                            baseline(local)?.optJSONArray("photos")
                        ).firstOrNull {
                            it.getString("photoId") == photo.getString("photoId")
                        }
                        val changed = baselinePhoto == null ||
                            !NumberSnapshot.same(
                                NumberSnapshot.photoValue(baselinePhoto),
                                NumberSnapshot.photoValue(photo)
                            )
                        val expectedPrefix = AttachmentPhotoRules.number(
                            photoForm,
                            SurveyRecord(
                                values = mutableMapOf(photoForm.numberField to recordNumber)
                            )
                        )
                        check(
                            !changed || CollectionPhotoNames.linkedTo(
                                photo.getString("fileName"),
                                expectedPrefix
                            )
                        ) {
                            "${photoForm.name}的${photo.getString("fileName")}与记录编号不符，请先保存记录或修改照片名称。"
                        }
                    }
                }
                // `registrationVersion` is the local baseline's start and `baseVersion` the
                // version just fetched. Photo entries are cut down to the listed keys, and a
                // missing key is sent as JSON null.
                val requestBody = JSONObject()
                    .put("schema", "mapgo.number-submit/v2")
                    .put("requestId", UUID.randomUUID().toString())
                    .put("number", number)
                    .put("registrationVersion", registered)
                    .put("baseVersion", latest.getInt("version"))
                    .put("templateVersion", project.version)
                    .put("client", client)
                    .put("survey", submitted.getJSONObject("survey"))
                    .put("photos", JSONArray(jsonRows(submitted.getJSONArray("photos")).map { photo ->
                        JSONObject().also { copy ->
                            listOf("photoId", "category", "fileName", "rowId", "sha256", "sizeBytes", "capturedAt")
                                .forEach { key -> copy.put(key, photo.opt(key) ?: JSONObject.NULL) }
                        }
                    }))
                    .put("choices", JSONArray())
                if (grid26Project && local.has("grid26FillOnly")) {
                    requestBody.put("requireCurrentVersion", true)
                }
                client.optString("installationId").takeIf(String::isNotBlank)?.let { id ->
                    CollectionMeasurementVisits(root, project, guard)
                        .forUpload(number, id)
                        ?.let { visit -> requestBody.put("measurementVisit", visit) }
                }

                // The pending body is persisted before any upload. `localAtSend`, the reconciled
                // snapshot in fill-only mode, is later compared with the local state to tell
                // whether edits were made during the send. `attempted` stays false until the final
                // post.
                val pendingBody = JSONObject()
                    .put("body", requestBody)
                    .put("localAtSend", copyJson(localSnapshot))
                    .put("signature", submissionSignature(local))
                    .put("attempted", false)
                // The document's `UpdatedAt` is kept, so that after the receipt the field tasks
                // can be marked uploaded up to that time.
                val surveySavedAt = local.optJSONObject("document")
                    ?.optString("UpdatedAt")
                pendingBody.put("surveySavedThrough", surveySavedAt.orEmpty())
                if (local.has("grid26FillOnly")) {
                    pendingBody.put("grid26FillOnly", true).put("localAtSend", copyJson(submitted))
                }
                row = change(number) { it.put("pending", pendingBody) }
            }

            val pending = row.getJSONObject("pending")
            val requestBody = pending.getJSONObject("body")
            val sentPhotos = jsonRows(requestBody.getJSONArray("photos"))
            // Only photos owned by the user are uploaded, in batches of 200. The server reports
            // which hashes are missing, and each missing file is loaded by photo id and checked
            // for size and hash before the upload. Example: 3 missing files give progress 0/3,
            // 1/3, 2/3 and 3/3.
            val ownPhotoIds = jsonRows(pending.getJSONObject("localAtSend").getJSONArray("photos"))
                .filter { it.optJSONObject("owner")?.optBoolean("mine") == true }
                .map { it.getString("photoId") }
                .toSet()
            sentPhotos.filter { it.getString("photoId") in ownPhotoIds }.chunked(200).forEach { batch ->
                current()
                guard()
                val uniqueHashes = batch.map { it.getString("sha256") }.toSet()
                val check = JSONObject().put("sha256", JSONArray(batch.map { it.getString("sha256") }.distinct()))
                val response = transport.send("${base(number)}/photo-files/check", "POST", check)
                val missing = jsonStrings(response.getJSONArray("missing")).distinct()
                progress(0, missing.size)
                var completed = 0
                missing.forEach { digest ->
                    check(digest in uniqueHashes) { "照片收讫信息有误，请重试。" }
                    // Photos with the same hash have the same content, so one upload covers all of
                    // them.
                    val photo = batch.first { it.getString("sha256") == digest }
                    val content = bytes(photo.getString("photoId"))
                    check(content.size == photo.getInt("sizeBytes") && CollectionRules.sha256(content) == digest) {
                        "${photo.getString("fileName")}已变化，请核对本机照片。"
                    }
                    current()
                    guard()
                    // When a file is missing, the transport must also be a `NumberFileTransport`;
                    // otherwise the cast throws `ClassCastException`.
                    val receipt = (transport as NumberFileTransport)
                        .putFile("${base(number)}/photo-files/$digest", content)
                    check(
                        receipt.getBoolean("ok") &&
                            receipt.getString("sha256") == digest &&
                            receipt.getInt("sizeBytes") == content.size
                    ) { "照片尚未确认收讫，请重试。" }
                    completed += 1
                    progress(completed, missing.size)
                }
            }

            current()
            guard()
            // The stored pending body must still have this request id, and it is marked as
            // attempted before posting. Any later retry then resends the same request instead of
            // building a new one.
            change(number) {
                check(it.getJSONObject("pending").getJSONObject("body").getString("requestId") == requestBody.getString("requestId")) {
                    "本机资料已变化，请重新提交。"
                }
                it.getJSONObject("pending").put("attempted", true)
            }
            val json = transport.send("${base(number)}/versions", "POST", requestBody)
            current()
            guard()
            // The receipt must echo the schema, the request id and the record id before anything
            // is changed locally.
            check(
                json.getBoolean("ok") &&
                    json.getString("schema") == "mapgo.number-submit-receipt/v2" &&
                    json.getString("requestId") == requestBody.getString("requestId") &&
                    json.getString("recordId") == row.getString("recordId")
            ) { "服务器尚未确认资料收讫，请重试。" }
            val snapshot = NumberSnapshot.currentFields(project, json.getJSONObject("latest"))
                .also {
                    validate(number, it)
                    NumberSnapshot.checkTemplate(project, it)
            }
            check(snapshot.getInt("version") == json.getInt("version")) {
                "资料版本未能核对，请重试。"
            }
            // Survey edits saved up to the stored time are reported to the field tasks as
            // uploaded.
            val staleSurveyTime = pending.optString("surveySavedThrough")
                .takeIf(String::isNotBlank)
            staleSurveyTime?.let { savedAt ->
                CollectionFieldTasks(root, project.accountId, project.id, guard = guard)
                    .markSurveyUploaded(number, Instant.parse(savedAt))
            }
            // If the local snapshot is still what was sent, the server snapshot becomes the local
            // state. Otherwise the newer local edits are laid over the new baseline. `adopt` also
            // removes the pending body.
            synchronized(stateLock) {
                val afterRefresh = read(number)
                val refreshedLocal = afterRefresh.getJSONObject("localSnapshot")
                val sentLocal = pending.getJSONObject("localAtSend")
                val newLocal = if (NumberSnapshot.sameContent(refreshedLocal, sentLocal)) {
                    snapshot
                } else {
                    copyJson(afterRefresh.getJSONObject("localSnapshot"))
                }
                adopt(number, snapshot, newLocal, true)
                // The stored signature lets `autoCandidates` skip this content until it changes
                // again.
                change(number) {
                    it.put("registered", true).put("registrationRequired", false)
                        .put("requested", false)
                        .put("lastSubmittedSignature", pending.optString("signature"))
                }
                if (pending.optBoolean("grid26FillOnly")) {
                    change(number) { it.remove("grid26FillOnly") }
                }
            }
        } catch (error: Throwable) {
            // The error message is stored for display. For the listed server rejections the
            // pending body is dropped, so the next try rebuilds it. For other failures, such as
            // network errors, it is kept and resent with the same request id.
            if (error !is CancellationException) {
                change(number) { row ->
                    row.put("lastError", NumberErrors.message(error, project))
                    if (error is AnyWebHttpException) {
                        when (error.code) {
                            "REQUEST_CONFLICT", "PHOTO_NAME_DUPLICATE",
                            "INVALID_CHANGE", "NUMBER_DELETED",
                            "RECORD_NUMBER_DUPLICATE", "PHOTO_NAME_INVALID",
                            "BASE_VERSION_INVALID", "PHOTO_FILE_MISSING",
                            "PHOTO_NOT_EDITABLE",
                            "VERSION_OUTDATED" -> row.remove("pending")
                        }
                    }
                }
            }
            throw error
        }
    }

    // Turns the row into a deleted-local tombstone. The file stays, so that other methods see
    // `deleteLocal`.
    fun deleteLocal(number: String) = change(number) {
        it.put("deleteLocal", true)
            .put("cancellationDone", true)
            .put("hasData", false)
            .put("localSnapshot", empty(number))
        it.remove("cancelRequestId")
        it.remove("pending")
        it.remove("document")
    }

    // Refuses while a rename or recreation is still unsynchronized, or if the number is already
    // deleted locally. Otherwise it queues a server recycle request carrying the current base and
    // registration versions, tombstones the row, and then notifies the deletion delivery.
    fun deleteWithRecycle(number: String) {
        val numberLock = CollectionDataLocks.upload(root, project, number)
        numberLock.lockInterruptibly()
        try {
            change(number) { row ->
                check(
                    !row.has("renamePending") &&
                        !row.has("renamePreparing") &&
                        !row.has("recreation")
                ) { "该编号还有待同步操作，请联网完成后再删除。" }
                check(!row.optBoolean("deleteLocal")) { "该编号已从本机删除，请在采集列表查看回收状态。" }
                val request = JSONObject()
                    .put("schema", "mapgo.number-recycle/v1")
                    .put("requestId", UUID.randomUUID().toString())
                    .put("number", number)
                    .put("expectedVersion", row.getInt("baseVersion"))
                    .put(
                        "registrationVersion",
                        baseline(row)?.optJSONObject("registration")
                            ?.optInt("startVersion") ?: 0
                    )
                row.put("serverRecycleRequest", request)
                    .put("updatedAt", java.time.Instant.now().toString())
                    .put("lastError", "")
                    .put("deleteLocal", true)
                    .put("cancellationDone", true)
                    .put("hasData", false)
                    .put("localSnapshot", empty(number))
                row.remove("cancelRequestId")
                row.remove("pending")
                row.remove("document")
            }
            CollectionDeletionDelivery.changed()
        } finally {
            numberLock.unlock()
        }
    }

    // Delivers the queued recycle request through `CollectionDeletionDelivery` for this project
    // and number.
    fun resolveRecycle(number: String) {
        CollectionDeletionDelivery(root, project.accountId, transport, guard)
            .resolve(CollectionDeletionDelivery.Entry(project.id, number, "recycle"))
    }

    // Only a locally deleted row is marked as finished; other rows are rewritten unchanged.
    fun cancelRegistration(number: String) = change(number) {
        if (it.optBoolean("deleteLocal")) it.put("cancellationDone", true).remove("cancelRequestId")
    }

    // Reads the raw files without `read` normalization. Returns numbers that are deleted locally
    // but not yet marked as cancellation done.
    fun pendingCancellations() = jsonFiles()
        .map { JSONObject(it.readText()) }
        .filter { it.optBoolean("deleteLocal") && !it.optBoolean("cancellationDone") }
        .map { it.getString("number") }

    // Accepts only a v2 snapshot for this number and record id with a non-negative version. A
    // deleted snapshot gets an empty survey and photo list when they are missing, so that later
    // reads of those keys do not fail.
    private fun validate(number: String, snapshot: JSONObject) {
        check(
            snapshot.getString("schema") == "mapgo.number-version/v2" &&
                snapshot.getString("recordId") == CollectionDataRules.recordId(project.id, number) &&
                snapshot.getString("number") == number &&
                snapshot.getInt("version") >= 0
        ) { "编号资料无法核对，请重试。" }
        if (snapshot.optBoolean("deleted")) {
            if (!snapshot.has("survey")) snapshot.put("survey", JSONObject().put("forms", JSONObject()))
            if (!snapshot.has("photos")) snapshot.put("photos", JSONArray())
        }
    }

    // Reads every element as a string, in array order.
    private fun jsonStrings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    companion object {
        fun objects(array: JSONArray) = jsonRows(array)
    }
}
