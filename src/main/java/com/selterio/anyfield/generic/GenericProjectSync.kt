/*
 * Queues per-record sync work for collaborative survey projects as JSON files under app storage,
 * and drains them on one background daemon thread that sends record indexes, media assets and
 * record snapshots to the cloud service. queueLatest and forgetRecord write a pending file named
 * from the project id hash and the record key, then call retryAsync, which starts the worker only
 * when signed in and admitted. The worker lists every pending file, hands each to sendPending,
 * stores failures in an error preferences file and backs off between passes. sendPending keeps
 * revision and digest baselines plus acknowledged-content digests in two more preferences files,
 * and deletes a pending file only when its text is unchanged since it was read. pendingStatus
 * reads the same directory and error store to label waiting records, and a connectivity callback
 * registered once wakes this and two other sync services.
 */
package com.selterio.anyfield.generic

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ProjectCloudSync
import com.selterio.anyfield.ProjectMetadataSync
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.project.ProjectAccountBinding
import com.selterio.anyfield.project.ProjectDeliveryPermission
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.ProjectSession
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.telemetry.TelemetryQueue
import com.selterio.anyfield.template.TemplateParser
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All coordination state is in these atomics and monitors; the queued work itself lives in files,
 * not memory.
 */
object GenericProjectSync {
    /**
     * True while a worker thread exists; compareAndSet in retryAsync keeps it to one worker at a
     * time.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by every retryAsync call so a running worker learns that new work may exist; it skips or
     * ends backoff waits and triggers a restart in the worker's finally block.
     */
    private val rescan = AtomicBoolean(false)
    /**
     * Guards one-time network callback registration; reset when registration throws so a later
     * retryAsync tries again.
     */
    private val callbackRegistered = AtomicBoolean(false)
    /**
     * Serializes pending-file writes with the compare-and-delete in removeIfUnchanged, so an entry
     * rewritten during a send is not deleted.
     */
    private val pendingLock = Any()
    /**
     * Monitor the worker waits on during backoff; retryAsync notifies it.
     */
    private val wakeLock = Object()

    /**
     * Returns a failed Result instead of throwing when the project is missing or any step fails;
     * non-collaborative projects are a successful no-op.
     */
    fun queueLatest(
        context: Context,
        localProjectId: String,
        pageId: String,
        sectionId: String,
        recordId: String,
    ): Result<Unit> = runCatching {
        val repository = ProjectRepository(context)
        val project = checkNotNull(repository.find(localProjectId)) { "本地项目不存在" }
        require(project.id == localProjectId)
        if (!project.collaborationEnabled) return@runCatching
        // The "primary" record always counts as present; other ids must still be among the
        // section's repeat records, otherwise the call turns into a delete marker.
        val repeatable = recordId == "primary" ||
            recordId in repository.repeatRecordIds(project, pageId, sectionId)
        if (!repeatable) {
            forgetRecord(context, localProjectId, pageId, sectionId, recordId)
            return@runCatching
        }
        // The key decides the file name, so each page, section and record has at most one pending
        // entry and a newer call overwrites the older one.
        val key = GenericRecordSnapshot.recordKey(pageId, sectionId, recordId)
        synchronized(pendingLock) {
            // A fresh queueId makes each write's text differ, even for the same record, so an
            // in-flight send's removeIfUnchanged sees the change and leaves the newer entry for
            // the next pass.
            TelemetryQueue.atomicWrite(
                pendingFile(context, localProjectId, key),
                JSONObject()
                    .put("schema", "anyfield.pending-generic-record/v1")
                    .put("queueId", UUID.randomUUID().toString())
                    .put("localProjectId", localProjectId)
                    .put("pageId", pageId)
                    .put("sectionId", sectionId)
                    .put("recordId", recordId)
                    .toString(),
            )
        }
        retryAsync(context)
    }

    /**
     * Replaces any pending entry for the record with a delete marker; a missing or
     * non-collaborative project makes it do nothing.
     */
    fun forgetRecord(
        context: Context,
        localProjectId: String,
        pageId: String,
        sectionId: String,
        recordId: String,
    ) {
        val project = ProjectRepository(context).find(localProjectId) ?: return
        if (!project.collaborationEnabled) return
        val key = GenericRecordSnapshot.recordKey(pageId, sectionId, recordId)
        synchronized(pendingLock) {
            TelemetryQueue.atomicWrite(
                pendingFile(context, localProjectId, key),
                JSONObject()
                    .put("schema", "anyfield.pending-generic-record/v1")
                    .put("localProjectId", localProjectId)
                    .put("pageId", pageId)
                    .put("sectionId", sectionId)
                    .put("recordId", recordId)
                    .put("deleted", true)
                    .toString(),
            )
            // Drops an earlier stored error so pendingStatus shows the waiting-to-delete text for
            // this marker.
            clearError(context, pendingFile(context, localProjectId, key))
        }
        retryAsync(context)
    }

    /**
     * Returns one (label, status) pair per pending file of the project; files that fail to read or
     * parse are skipped, and a template that fails to parse only loses section titles and numbers.
     */
    fun pendingStatus(context: Context, localProjectId: String): List<Pair<String, String>> {
        // Same directory layout as pendingFile: the hex SHA-256 of the project id.
        val dir = File(context.filesDir, "anyfield-generic-pending/${sha256(localProjectId)}")
        val prefs = context.getSharedPreferences(ERROR_PREFS, Context.MODE_PRIVATE)
        val project = ProjectRepository(context).find(localProjectId)
        val definition = project?.let { runCatching { TemplateParser.parse(it.runtimeSnapshot).definition }.getOrNull() }
        return dir.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .mapNotNull { file ->
                runCatching {
                    val raw = file.readText(StandardCharsets.UTF_8)
                    val json = JSONObject(raw)
                    val pageId = json.getString("pageId")
                    val sectionId = json.getString("sectionId")
                    val recordId = json.getString("recordId")
                    val section = definition?.pages?.firstOrNull { it.id == pageId }
                        ?.sections?.firstOrNull { it.id == sectionId }
                    // The record's answer to the section's number field, or empty when the
                    // section, field id, project or answer is missing.
                    val number = section?.numberFieldId?.let { id ->
                        project?.answer(pageId, sectionId, recordId, id)
                    }.orEmpty()
                    val title = section?.title ?: "调查记录"
                    // Title "Tree" with number "12" gives "Tree · 12"; a blank number leaves only
                    // the title.
                    val label = listOfNotNull(title, number.takeIf(String::isNotBlank)).joinToString(" · ")
                    // A stored error from saveError wins; otherwise the default text depends on
                    // whether the entry is a delete marker.
                    label to (prefs.getString(errorKey(file), null)
                        ?: if (json.optBoolean("deleted")) "等待联网后删除云端记录" else "等待联网后同步")
                }.getOrNull()
            }
    }

    /**
     * Can be called repeatedly from any thread; it either starts the single worker or signals an
     * existing one.
     */
    fun retryAsync(context: Context) {
        val app = context.applicationContext
        // Registered before the early return so that, while offline now, a later validated network
        // still triggers a retry.
        registerConnectivityWake(app)
        // Setting rescan and notifying before the running check lets a worker sleeping in backoff
        // wake and rescan at once.
        rescan.set(true)
        synchronized(wakeLock) { wakeLock.notifyAll() }
        // When sending is not allowed or a worker already runs, nothing more happens here; the
        // running worker sees rescan.
        if (!canSend(app) || !running.compareAndSet(false, true)) return
        Thread {
            // Backoff index passed to TelemetryQueue.retryDelay; it grows over consecutive failing
            // passes and resets after a pass with no waiting.
            var attempt = 0
            try {
                while (canSend(app)) {
                    // Cleared at the start of each pass so only calls made during this pass can
                    // cut the next wait short.
                    rescan.set(false)
                    var transientFailure = false
                    val batch = pendingFiles(app)
                    if (batch.isEmpty()) return@Thread
                    for (file in batch) {
                        if (!canSend(app)) break
                        try {
                            sendPending(app, file)
                        } catch (error: Throwable) {
                            saveError(app, file, error.message.orEmpty())
                            transientFailure = true
                        }
                    }
                    // The worker stops once no files remain or sending is no longer allowed.
                    if (pendingFiles(app).isEmpty() || !canSend(app)) return@Thread
                    // Waits only after a failure in this pass and when no new work was signalled
                    // during it.
                    if (transientFailure && !rescan.get()) {
                        val delay = TelemetryQueue.retryDelay(attempt++)
                        synchronized(wakeLock) {
                            // Rechecked under the monitor that retryAsync notifies on, so a signal
                            // arriving between the outer check and wait is not lost.
                            if (!rescan.get()) {
                                try {
                                    wakeLock.wait(delay)
                                } catch (_: InterruptedException) {
                                }
                            }
                        }
                    } else {
                        // Backoff restarts once a pass needs no waiting.
                        attempt = 0
                    }
                }
            } finally {
                // running is cleared before rescan is read, so a retryAsync that failed its
                // compareAndSet while this worker was exiting gets its work restarted here.
                running.set(false)
                if (rescan.get() && canSend(app)) retryAsync(app)
            }
        }.apply {
            name = "AnyField-generic-sync"
            isDaemon = true
            start()
        }
    }

    /**
     * Registers one default-network callback for the process; it uses the application context
     * passed by retryAsync.
     */
    private fun registerConnectivityWake(context: Context) {
        if (!callbackRegistered.compareAndSet(false, true)) return
        try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Network that last caused a wake, so repeated capability updates for the same
                // validated network do not wake the queues again.
                private var validatedNetwork: Network? = null
                override fun onAvailable(network: Network) = wake()
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // Wakes only when a network first becomes validated; losing validation clears
                    // the marker so revalidation wakes again.
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        if (validatedNetwork != network) {
                            validatedNetwork = network
                            wake()
                        }
                    } else if (validatedNetwork == network) {
                        validatedNetwork = null
                    }
                }

                override fun onLost(network: Network) {
                    if (validatedNetwork == network) validatedNetwork = null
                }

                // Wakes this queue and the project and metadata sync queues together.
                private fun wake() {
                    retryAsync(context)
                    ProjectCloudSync.registerAndRetryAsync(context)
                    ProjectMetadataSync.retryAsync(context)
                }
            }
            manager.registerDefaultNetworkCallback(callback)
        } catch (_: Exception) {
            // Any failure, for example a missing permission, lets the next retryAsync retry
            // registration.
            callbackRegistered.set(false)
        }
    }

    /**
     * Handles one pending file: returning normally means the entry was finished or is left for
     * later, and throwing means saveError records a status and the worker backs off.
     */
    private fun sendPending(context: Context, file: File) {
        // Admission is checked before reading anything, and again below once a session is
        // captured.
        requireAdmission(context)
        // The file may have been removed since pendingFiles listed it.
        if (!file.isFile) return
        val raw = file.readText(StandardCharsets.UTF_8)
        val pending = JSONObject(raw)
        require(pending.getString("schema") == "anyfield.pending-generic-record/v1")
        val localProjectId = pending.getString("localProjectId")
        val pageId = pending.getString("pageId")
        val sectionId = pending.getString("sectionId")
        val recordId = pending.getString("recordId")
        val key = GenericRecordSnapshot.recordKey(pageId, sectionId, recordId)
        val repository = ProjectRepository(context)
        // A local project that no longer exists leaves nothing to sync, so its entry is dropped.
        val localProject = repository.find(localProjectId) ?: run {
            removeIfUnchanged(context, file, raw)
            return
        }
        if (!localProject.collaborationEnabled) return
        // Delete markers skip this test; for others it is repeated because the record may have
        // been removed after queueing.
        val stillRepeatable = pending.optBoolean("deleted") || recordId == "primary" ||
            recordId in repository.repeatRecordIds(localProject, pageId, sectionId)
        if (!stillRepeatable) {
            // Rewrites this entry as a delete marker; the changed text keeps removeIfUnchanged
            // from deleting it, and a later pass sends the delete.
            forgetRecord(context, localProjectId, pageId, sectionId, recordId)
            return
        }
        // Later calls compare against this captured session, so a sign-in change mid-send aborts
        // instead of sending under another account.
        val client = ProjectSession.capture(context)
        if (!client.isSignedIn()) return
        requireAdmission(context, client)
        // A delete for a project never bound to the cloud has nothing remote to remove.
        if (pending.optBoolean("deleted") && localProject.cloudProjectId == null) {
            removeIfUnchanged(context, file, raw)
            return
        }
        // Checked before ensureCloudProject so no cloud project is fetched or created under an
        // account requireAccount rejects.
        ProjectAccountBinding.requireAccount(localProject, client.accountId)
        val cloud = ensureCloudProject(context, repository, localProject, client)
        val cloudProjectId = cloud.getString("id")
        val base = "/api/v1/projects/$cloudProjectId/records/$key/snapshot"
        val baselinePrefs = context.getSharedPreferences(BASELINE_PREFS, Context.MODE_PRIVATE)
        // Baselines are kept per cloud project and record; contentKey and contentAckKey share a
        // string but live in different preference files, and the snapshot ack uses the "|content"
        // suffix.
        val baselineKey = "$cloudProjectId|$key"
        val contentKey = "$baselineKey|index"
        val ackPrefs = context.getSharedPreferences(ACK_PREFS, Context.MODE_PRIVATE)
        val contentAckKey = "$baselineKey|index"
        val requestContentAckKey = "$baselineKey|content"

        if (pending.optBoolean("deleted")) {
            val baseline = baselinePrefs.getString(baselineKey, null)
                ?.let(::JSONObject)
            val indexBaseline = baselinePrefs.getString(contentKey, null)?.let(::JSONObject)
            // With no stored baseline the record was never confirmed as sent, so it is deleted
            // locally only if the server reports neither a snapshot nor an index.
            if (baseline == null && indexBaseline == null) {
                val remote = requestAdmitted(context, client, base, authenticated = true)
                if (remote.optBoolean("exists") || remote.optBoolean("indexExists")) {
                    throw IllegalStateException("云端已有此调查记录，需要处理冲突后再删除")
                }
                removeIfUnchanged(context, file, raw)
                return
            }
            // The snapshot baseline is preferred; if only the index was ever sent, for example
            // without survey delivery permission, the index baseline is the base.
            val reference = baseline ?: indexBaseline!!
            val body = JSONObject()
                .put("baseRevision", reference.getLong("revision"))
                .put("baseDigest", reference.getString("digest"))
            // The separate index base is added only when both baselines exist.
            if (baseline != null && indexBaseline != null) {
                body.put("baseIndexRevision", indexBaseline.getLong("revision"))
                    .put("baseIndexDigest", indexBaseline.getString("digest"))
            }
            val response = requestAdmitted(context, client, base, "DELETE", body, true)
            require(
                response.optBoolean("ok") &&
                    response.optBoolean("deleted"),
            ) { "云端记录删除未确认" }
            // commit is synchronous and its result checked, so a failed save throws and keeps the
            // entry for a retry.
            check(
                baselinePrefs.edit().remove(baselineKey).remove(contentKey).commit(),
            ) { "本地删除基准保存失败" }
            // Clears the ack digests so a later record under the same key is not treated as
            // already sent.
            ackPrefs.edit().remove(contentAckKey).remove(requestContentAckKey).apply()
            removeIfUnchanged(context, file, raw)
            return
        }

        // Delivery policy is fetched on every send, so permission changes apply to the next pass.
        val policy = requestAdmitted(
            context,
            client,
            "/api/v1/projects/$cloudProjectId/delivery-policy",
            authenticated = true,
        )
        val delivery = ProjectDeliveryPermission.parse(policy, cloudProjectId)
        // Without index permission the send throws and the entry stays queued with an error
        // status.
        require(delivery.indexAllowed) { "当前项目角色无调查数据提交权限" }
        val canDeliverContent = delivery.allows("survey")
        // A null baseline means only the index is sent and the snapshot step is skipped.
        val baseline = if (canDeliverContent) {
            // With no stored baseline this is a first upload, so a remote record or a remote
            // deletion under the same key stops it as a conflict.
            baselinePrefs.getString(baselineKey, null)?.let(::JSONObject) ?: run {
                val remote = requestAdmitted(context, client, base, authenticated = true)
                if (remote.optBoolean("deleted")) {
                    throw IllegalStateException("调查记录已在云端删除，不能使用旧 ID 重新上传")
                }
                if (remote.optBoolean("exists")) {
                    throw IllegalStateException("云端已有此调查记录，需要处理冲突后再同步")
                }
                // Revision 0 with a blank digest (sent as null) is the base used to create a record
                // the cloud has never seen. A JSON null would read back through optString as "null".
                JSONObject().put("revision", 0).put("digest", "")
            }
        } else {
            null
        }

        // indexPayload may give null, in which case no index is sent.
        GenericRecordSnapshot.indexPayload(localProject, pageId, sectionId, recordId)?.let { index ->
            val indexDigest = GenericRecordSnapshot.contentDigest(index)
            // The digest is taken before base fields are added, so the ack compares content only
            // and an unchanged index is not resent.
            if (ackPrefs.getString(contentAckKey, null) != indexDigest) {
                val indexBaseline = baselinePrefs.getString(contentKey, null)?.let(::JSONObject)
                // With no index baseline the base is revision 0 and a null digest.
                index.put("baseRevision", indexBaseline?.optLong("revision", 0) ?: 0)
                    .put("baseDigest", indexBaseline?.optString("digest")?.ifBlank { null } ?: JSONObject.NULL)
                val indexReceipt = requestAdmitted(
                    context,
                    client,
                    "/api/v1/projects/$cloudProjectId/records/$key/index",
                    "PUT",
                    index,
                    true,
                )
                val remoteIndex = indexReceipt.optJSONObject("surveyRecordIndex")
                    ?: throw IllegalStateException("编号同步未完成，请重新同步")
                val indexDigestResponse = remoteIndex.optString("digest")
                // The server must echo the record identity and number, and return a 64-character
                // lowercase hex digest.
                require(
                    indexReceipt.optBoolean("ok") &&
                        remoteIndex.optString("recordId") == key &&
                        remoteIndex.optString("surveyNumber") == index.getString("surveyNumber") &&
                        remoteIndex.optString("pageId") == pageId &&
                        remoteIndex.optString("sectionId") == sectionId &&
                        remoteIndex.optString("localRecordId") == recordId &&
                        indexDigestResponse.matches(Regex("[a-f0-9]{64}")),
                ) { "编号同步结果不一致，请重新同步" }
                // The index baseline is saved before the ack; if the ack save fails the next pass
                // resends using the new baseline.
                check(
                    baselinePrefs.edit().putString(
                        contentKey,
                        JSONObject().put("revision", remoteIndex.getLong("revision"))
                            .put("digest", remoteIndex.getString("digest")).toString(),
                    ).commit(),
                ) { "编号同步记录未保存，请重试" }
                check(
                    ackPrefs.edit().putString(contentAckKey, indexDigest).commit(),
                ) { "编号同步记录未保存，请重试" }
            }
        }
        // Without survey permission only the index is delivered, and the entry is finished.
        if (!canDeliverContent) {
            removeIfUnchanged(context, file, raw)
            return
        }

        val mediaStore = MediaStore(context.filesDir)
        // Only this record's media are sent, and none at all without photo permission; the
        // snapshot receipt must then report zero assets.
        val media = if (delivery.allows("photos")) {
            mediaStore.list(localProjectId).filter { record ->
                record.owner.pageId == pageId &&
                    record.owner.sectionId == sectionId &&
                    record.owner.recordId == recordId
            }
        } else {
            emptyList()
        }
        val payload = GenericRecordSnapshot.build(
            localProject,
            pageId,
            sectionId,
            recordId,
            media,
        )
        // A record the cloud has never stored and that has no fields, geometry or media is not
        // sent; one with a non-blank baseline digest is sent even when empty, so the server sees
        // it emptied.
        val hasContent = baseline?.optString("digest")?.isNotBlank() == true ||
            payload.getJSONObject("fields").length() != 0 ||
            payload.getJSONArray("geometryRefs").length() != 0 ||
            payload.getJSONArray("mediaRefs").length() != 0
        if (hasContent) {
            val payloadDigest = GenericRecordSnapshot.contentDigest(payload)
            // Payload already acknowledged: instead of re-uploading, check that the server still
            // holds the baseline revision and digest, and the stored index baseline if any.
            if (ackPrefs.getString(requestContentAckKey, null) == payloadDigest && baseline != null) {
                val remote = requestAdmitted(context, client, base, authenticated = true)
                // Defaults of -1 and -2 keep a revision missing from both sides from comparing
                // equal.
                check(
                    remote.optBoolean("exists") &&
                        remote.optString("digest") == baseline.optString("digest") &&
                        remote.optLong("revision", -1) == baseline.optLong("revision", -2),
                ) { "云端调查记录已变化，需要处理冲突" }
                baselinePrefs.getString(contentKey, null)?.let(::JSONObject)?.let { indexRef ->
                    check(
                        remote.optLong("indexRevision", -1) == indexRef.optLong("revision", -2) &&
                            remote.optString("indexDigest") == indexRef.optString("digest"),
                    ) { "云端编号已变化，请处理冲突后同步" }
                }
                removeIfUnchanged(context, file, raw)
                return
            }
            val assets = "/api/v1/projects/$cloudProjectId/records/$key/assets"
            // Assets go up before the snapshot PUT, and each receipt must match the record's
            // SHA-256 and byte size.
            for (record in media) {
                val asset = uploadFile(
                    context,
                    "$assets/${record.mediaId}?fileName=${url(record.storedName)}&sha256=${record.sha256}",
                    mediaStore.verifiedFile(record),
                    record.mimeType,
                    client,
                ).optJSONObject("asset") ?: throw IllegalStateException("文件上传未返回收讫信息")
                require(
                    asset.optString("sha256") == record.sha256 &&
                        asset.optLong("sizeBytes", -1) == record.sizeBytes,
                ) { "文件收讫摘要或大小不一致" }
            }
            // Base fields are added after payloadDigest is taken, as with the index, so they don't
            // change the ack digest.
            payload.put("baseRevision", baseline?.optLong("revision", 0) ?: 0)
                .put("baseDigest", baseline?.optString("digest")?.ifBlank { null } ?: JSONObject.NULL)
            val receipt = requestAdmitted(context, client, base, "PUT", payload, true)
            val digest = receipt.optString("digest")
            val verified = receipt.optJSONObject("receipt")
                ?: throw IllegalStateException("调查记录未返回收讫信息")
            // Accepted only as a received receipt with a hex digest, a non-negative revision, a
            // verification time and an asset count equal to the media sent.
            require(
                receipt.optBoolean("ok") &&
                    digest.matches(Regex("[a-fA-F0-9]{64}")) &&
                    receipt.optLong("revision", -1) >= 0 &&
                    verified.optString("status") == "received" &&
                    verified.optInt("assetCount", -1) == media.size &&
                    verified.optString("verifiedAt").isNotBlank(),
            ) { "调查记录或文件尚未完整收讫" }
            // The new baseline is saved before the ack digest; either save failing throws and
            // keeps the entry.
            check(
                baselinePrefs.edit()
                    .putString(
                        baselineKey,
                        JSONObject()
                            .put("revision", receipt.getLong("revision"))
                            .put("digest", digest)
                            .toString(),
                    )
                    .commit(),
            ) { "调查记录同步基准保存失败" }
            check(
                ackPrefs.edit().putString(requestContentAckKey, payloadDigest).commit(),
            ) { "调查记录收讫缓存保存失败" }
        }
        // If queueLatest rewrote the entry during this send, the text differs and the file stays
        // for the next pass.
        removeIfUnchanged(context, file, raw)
    }

    /**
     * Returns the cloud project JSON and rebinds it locally; a bound id is fetched and its blank
     * owner stored as null, while an unbound project is created with the local id as
     * clientProjectId and a blank owner falls back to the current account.
     */
    private fun ensureCloudProject(
        context: Context,
        repository: ProjectRepository,
        local: SurveyProject,
        client: AnyWebClient,
    ): JSONObject {
        val existing = local.cloudProjectId
        return if (existing != null) {
            val project = requestAdmitted(
                context,
                client,
                "/api/projects/$existing",
                authenticated = true,
            ).getJSONObject("project")
            repository.bindCloudProject(
                local.id,
                existing,
                project.optString("ownerAccountId").ifBlank { null },
                client.accountId,
            )
            project
        } else {
            val project = requestAdmitted(
                context,
                client,
                "/api/projects",
                "POST",
                JSONObject()
                .put("name", local.name)
                .put("templateId", local.templateId)
                .put("templateVersion", local.templateVersion)
                .put("clientProjectId", local.id),
                true,
            ).getJSONObject("project")
            repository.bindCloudProject(
                local.id,
                project.getString("id"),
                project.optString("ownerAccountId").ifBlank { client.accountId },
                client.accountId,
            )
            project
        }
    }

    /**
     * Streams the file as a PUT body; admission is checked before connecting and before each 64
     * KiB chunk, so a sign-in change or lost access aborts mid-upload.
     */
    private fun uploadFile(
        context: Context,
        path: String,
        file: File,
        mimeType: String,
        client: AnyWebClient,
    ): JSONObject {
        requireAdmission(context, client)
        val connection = URL("https://www.field-service.example".trimEnd('/') + path)
            .openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.doOutput = true
        // Fixed-length streaming sends the body without buffering it whole; the bytes written must
        // add up to file.length().
        connection.setFixedLengthStreamingMode(file.length())
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", mimeType)
        connection.setRequestProperty("Authorization", "Bearer ${client.accessToken}")
        try {
            connection.outputStream.use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        requireAdmission(context, client)
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            val status = connection.responseCode
            // errorStream can be null, which gives an empty body and an empty JSON object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            if (status !in 200..299) {
                // A 401 response rejects the client's credential before the error is thrown.
                if (status == 401) client.rejectCredential()
                // The server's error text is used when present, else a fallback message with the
                // status code.
                throw IllegalStateException(json.optString("error", "文件上传失败（$status）"))
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A new client is built on each call, so the check reflects the current sign-in state.
     */
    private fun canSend(context: Context): Boolean {
        return AnyWebClient(context).isSignedIn() &&
            ClientAccessCoordinator.get(context).allowed()
    }

    /**
     * Throws when access is not allowed, or when a captured session no longer equals a fresh
     * capture; both messages contain keywords that saveError maps.
     */
    private fun requireAdmission(context: Context, captured: AnyWebClient? = null) {
        if (!ClientAccessCoordinator.get(context).allowed()) {
            throw IllegalStateException("等待使用验证通过后继续")
        }
        if (captured != null &&
            captured.captureSession() != AnyWebClient(context).captureSession()
        ) {
            throw IllegalStateException("登录账号已变化，等待原账号验证后继续")
        }
    }

    /**
     * Every cloud call in this object goes through here, so each one rechecks admission and the
     * captured session first.
     */
    private fun requestAdmitted(
        context: Context,
        client: AnyWebClient,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = false,
    ): JSONObject {
        requireAdmission(context, client)
        return client.request(path, method, body, authenticated)
    }

    /**
     * Hashing the project id gives a fixed 64-character hex directory name whatever characters the
     * id has.
     */
    private fun pendingFile(context: Context, projectId: String, key: String): File {
        return File(
            context.filesDir,
            "anyfield-generic-pending/${sha256(projectId)}/$key.json",
        )
    }

    /**
     * Lists pending files of all projects; a missing root directory yields no files because the
     * filter requires isFile.
     */
    private fun pendingFiles(context: Context): List<File> {
        return File(context.filesDir, "anyfield-generic-pending")
            .walkTopDown()
            .filter { it.isFile && it.extension == "json" }
            .toList()
    }

    /**
     * Compare-and-delete under pendingLock: the entry is removed, with its error, only if its text
     * equals what the sender read.
     */
    private fun removeIfUnchanged(context: Context, file: File, raw: String) {
        synchronized(pendingLock) {
            if (file.isFile && file.readText(StandardCharsets.UTF_8) == raw) {
                file.delete()
                clearError(context, file)
            }
        }
    }

    /**
     * Keyword groups are tested in order and the first match wins; an empty or unmatched message
     * gets the last, generic status.
     */
    private fun saveError(context: Context, file: File, raw: String) {
        val message = when {
            "验证" in raw -> "等待使用验证通过后继续"
            "冲突" in raw || "其他位置" in raw || "云端已有" in raw -> "云端调查记录已变化，需要处理冲突"
            "收讫" in raw || "文件" in raw -> "附件尚未完整收讫，稍后重试"
            "账号" in raw || "登录" in raw -> "请登录关联项目的账号"
            else -> "等待网络恢复或稍后重试"
        }
        context.getSharedPreferences(ERROR_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(errorKey(file), message)
            .apply()
    }

    private fun clearError(context: Context, file: File) {
        context.getSharedPreferences(ERROR_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(errorKey(file))
            .apply()
    }

    /**
     * Project hash directory plus file name, the same key pendingStatus uses to find a file's
     * error.
     */
    private fun errorKey(file: File): String = "${file.parentFile?.name}|${file.name}"

    /**
     * Lowercase hex, two characters per byte, 64 characters in all.
     */
    private fun sha256(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Form-encodes values for query parameters, so spaces become "+".
     */
    private fun url(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Preference files holding per-file error statuses, per-record baselines and acknowledged
     * digests.
     */
    private const val ERROR_PREFS = "anyfield-generic-sync-errors-v1"
    private const val BASELINE_PREFS = "anyfield-generic-baselines-v1"
    private const val ACK_PREFS = "anyfield-generic-ack-v1"
}
