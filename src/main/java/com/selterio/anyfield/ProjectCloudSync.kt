/*
 * Keeps one pending JSON file per edited house under the app's files directory and delivers these
 * files to a cloud project over authenticated requests. It also records what the server
 * acknowledged, so later calls can report a house as received, changed or failed. queueLatest
 * writes or replaces a pending file and wakes one daemon retry thread, which registers
 * collaboration projects and replays every pending file through sendPending. uploadNow runs the
 * same delivery in the caller's thread. A delivery registers the project, checks the delivery
 * policy, uploads changed assets and then puts a snapshot built on a baseline revision and digest.
 * Listeners are told the project id after each attempt.
 */
package com.selterio.anyfield

import android.content.Context
import android.net.Uri
import com.selterio.anyfield.project.HouseProgressSync
import com.selterio.anyfield.project.ProjectAccountBinding
import com.selterio.anyfield.project.ProjectDeliveryPermission
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.ProjectSession
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.application.HouseUploadStatus
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.application.TransferFailureMessage
import com.selterio.anyfield.propertysurvey.data.ArtifactStorage
import com.selterio.anyfield.propertysurvey.data.HouseDeletionStorage
import com.selterio.anyfield.propertysurvey.data.HouseSnapshotPayload
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.telemetry.TelemetryQueue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

/**
 * Holds only in-memory coordination state; durable state lives in files under filesDir and in
 * shared preferences.
 */
object ProjectCloudSync {
    /**
     * Serializes whole deliveries and registrations made through sendPending, registerProject,
     * uploadNow and withDeliveryLock. Code here that holds both locks takes this one first and the
     * object monitor second.
     */
    private val deliveryLock = Any()
    /**
     * True while the retry thread is alive; the compareAndSet in registerAndRetryAsync keeps at
     * most one such thread.
     */
    private val backgroundRunning = AtomicBoolean(false)
    /**
     * Set by every registerAndRetryAsync call and cleared at the start of each pass, so a request
     * that arrives during a pass forces another pass instead of being lost.
     */
    private val backgroundRescanRequested = AtomicBoolean(false)
    /**
     * The retry thread waits on this monitor between passes; registerAndRetryAsync notifies it so
     * a new request cuts a backoff wait short.
     */
    private val retryWake = Object()
    /**
     * Copy-on-write lets uploadChanged iterate while other threads add or remove listeners.
     */
    private val uploadListeners = CopyOnWriteArraySet<(String) -> Unit>()

    /**
     * Wraps changed in a listener that filters by project id and returns a function that
     * unregisters it; changed stays reachable until that function is called.
     */
    fun observeUploadChanges(projectId: String, changed: () -> Unit): () -> Unit {
        val listener: (String) -> Unit = { id -> if (id == projectId) changed() }
        uploadListeners.add(listener)
        return { uploadListeners.remove(listener) }
    }

    private fun uploadChanged(projectId: String) {
        // Each listener runs inside runCatching, so one throwing listener neither stops the others
        // nor reaches the delivery code.
        uploadListeners.forEach { listener -> runCatching { listener(projectId) } }
    }

    /**
     * Starts or wakes the background pass that registers projects and replays pending files. The
     * rescan flag and the notify come before the sign-in and running checks, so a thread that is
     * already running or waiting picks up the request even when this call starts nothing.
     */
    fun registerAndRetryAsync(context: Context) {
        val app = context.applicationContext
        backgroundRescanRequested.set(true)
        synchronized(retryWake) { retryWake.notifyAll() }
        if (!AnyWebClient(app).isSignedIn()) return
        // Only the caller that flips backgroundRunning from false to true starts a thread; every
        // other caller relies on the flag set above.
        if (!backgroundRunning.compareAndSet(false, true)) return
        Thread({
            try {
                var attempt = 0
                while (true) {
                    if (!AnyWebClient(app).isSignedIn()) break
                    // Cleared before the scan, so anything queued from here on sets the flag again
                    // and triggers another pass.
                    backgroundRescanRequested.set(false)
                    var retryable = false
                    runCatching {
                        val user = ProjectSession.capture(app)
                        // A blank account id ends the scan without marking it retryable, so the
                        // thread stops unless a new request arrived.
                        if (user.accountId.isBlank()) return@runCatching
                        val store = ProjectRepository(app)
                        store.list().forEach { local ->
                            if (!local.collaborationEnabled || !user.isSignedIn()) return@forEach
                            // Only collaboration projects that this account may send for are
                            // registered. A temporary failure marks the pass retryable, and any
                            // other failure is dropped for this pass.
                            if (!ProjectAccountBinding.canSend(local, user.accountId)) return@forEach
                            runCatching {
                                ensureRegistered(app, store, local, user)
                            }.onSuccess { uploadChanged(local.id) }.onFailure {
                                if (HouseUploadRetryPolicy.temporary(it)) retryable = true
                            }
                        }
                        pendingFiles(app).forEach { file ->
                            val ownerProjectId = runCatching {
                                JSONObject(file.readText(Charsets.UTF_8)).getString("localProjectId")
                            }.getOrNull()
                            // Each failure is stored per file for pendingStatus and uploadStatus
                            // to show. Only failures that HouseUploadRetryPolicy deems temporary
                            // schedule another pass.
                            runCatching { sendPending(app, file) }.onFailure { error ->
                                savePendingError(app, file, error.message.orEmpty())
                                if (HouseUploadRetryPolicy.temporary(error)) retryable = true
                            }
                            ownerProjectId?.let(::uploadChanged)
                        }
                    }.onFailure { if (HouseUploadRetryPolicy.temporary(it)) retryable = true }
                    // A request that arrived during the pass restarts the scan at once, with the
                    // backoff reset to attempt 0.
                    if (backgroundRescanRequested.get()) {
                        attempt = 0
                        continue
                    }
                    // A pass with only permanent failures ends the thread. Otherwise the policy
                    // gives the wait for this attempt number, and a null wait also ends the
                    // thread.
                    if (!retryable) break
                    val delay = HouseUploadRetryPolicy.delay(attempt) ?: break
                    synchronized(retryWake) {
                        // The flag is checked inside the monitor the notifier uses. A request made
                        // after this check blocks on the notify until the wait begins, so its
                        // wake-up cannot be missed.
                        if (!backgroundRescanRequested.get()) {
                            try {
                                // A notify or an interrupt just ends the wait early, and the loop
                                // runs another pass.
                                retryWake.wait(delay)
                            } catch (_: InterruptedException) {
                            }
                        }
                    }
                    attempt++
                }
            } finally {
                // The running flag is released before the final check, so a request that raced
                // with the thread's exit starts a fresh thread instead of being dropped.
                backgroundRunning.set(false)
                if (backgroundRescanRequested.get() && AnyWebClient(app).isSignedIn()) {
                    registerAndRetryAsync(app)
                }
            }
        }, "AnyField-cloud-retry").apply { isDaemon = true }.start()
    }

    /**
     * Writes the latest draft of a house as its pending upload, replacing any earlier one, and
     * returns failures as a Result. Nothing is queued for an unknown or non-collaboration project,
     * or when the draft's survey record is not the one saved on disk.
     */
    @Synchronized
    fun queueLatest(
        context: Context,
        localProjectId: String,
        draft: HouseDraft,
        requireComplete: Boolean = false
    ): Result<Unit> = runCatching {
        val app = context.applicationContext
        val local = ProjectRepository(app).find(localProjectId) ?: return@runCatching
        if (!local.collaborationEnabled) return@runCatching
        if (!isCurrentHouse(app, localProjectId, draft)) return@runCatching
        // Directory and file names are SHA-256 hex of the project and house ids, so any id maps to
        // a fixed-length name and each house has exactly one pending file.
        val root = File(app.filesDir, "anyfield-cloud-pending/${sha256(localProjectId)}")
        root.mkdirs()
        val file = File(root, "${sha256(draft.houseId)}.json")
        val previous = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
        val previousSurvey = previous?.optJSONObject("draft")?.optString("surveyRecordId")
        // A demand for a complete upload survives requeues of the same survey record. Example: if
        // the old file has record "A" with requireComplete true, a plain requeue of record "A"
        // keeps it true, while a draft for a new record drops it.
        val mustComplete = requireComplete ||
            (previousSurvey == draft.surveyRecordId && previous?.optBoolean("requireComplete") == true)
        val value = JSONObject()
            .put("schema", "anyfield.pending-house-upload/v1")
            .put("queueId", UUID.randomUUID().toString())
            .put("localProjectId", localProjectId)
            .put("requireComplete", mustComplete)
            .put("draft", draft.toJson())
        TelemetryQueue.atomicWrite(file, value.toString())
        // A complete upload is sent by uploadNow in the caller's thread, so only ordinary queueing
        // wakes the background thread.
        if (!requireComplete) registerAndRetryAsync(app)
    }

    /**
     * Runs deleteLocal and, if the house's model.json is gone afterwards, erases the house's sync
     * traces: progress record, pending-deletion mark, stored pending error, uploaded-asset hashes
     * and snapshot baseline. The surveyRecordId is read first because the model file is the source
     * used for it. Cleanup sits in finally, so it also runs when deleteLocal throws after removing
     * the file, and the caller still gets the original result or exception.
     */
    @Synchronized
    fun deleteLocalHouse(
        context: Context,
        localProjectId: String,
        houseId: String,
        deleteLocal: () -> String
    ): String {
        val surveyRecordId: String? = runCatching {
            val dir = HouseDeletionStorage.houseDirectory(context.filesDir, localProjectId, houseId)
            JSONObject(File(dir, "model.json").readText(Charsets.UTF_8)).getString("surveyRecordId")
        }.getOrNull()
        try {
            return deleteLocal()
        } finally {
            val dir = HouseDeletionStorage.houseDirectory(context.filesDir, localProjectId, houseId)
            // Whether the house counts as deleted is decided by model.json being absent, not by
            // deleteLocal's return value.
            if (!File(dir, "model.json").exists()) {
                surveyRecordId?.let { HouseProgressSync.forgetHouse(context, localProjectId, it) }
                HousePendingDeletion.clear(context.filesDir, localProjectId, houseId)
                val pending = File(
                    context.filesDir,
                    "anyfield-cloud-pending/${sha256(localProjectId)}/${sha256(houseId)}.json"
                )
                clearPendingError(context, pending)
                val project = ProjectRepository(context).find(localProjectId)
                val projectId = project?.cloudProjectId
                if (projectId != null) {
                    val prefs = context.getSharedPreferences("anyfield-uploaded-assets-v1", Context.MODE_PRIVATE)
                    // Asset keys have the form cloudId|houseId|category|assetKey, so this prefix
                    // removes every recorded hash for the house, and a later upload sends all of
                    // its files again.
                    val prefix = "$projectId|$houseId|"
                    val editor = prefs.edit()
                    prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
                    editor.apply()
                    context.getSharedPreferences("anyfield-snapshot-baselines-v1", Context.MODE_PRIVATE)
                        .edit().remove("$projectId|$houseId").apply()
                }
            }
        }
    }

    /**
     * True only when the house's model.json exists and holds the draft's surveyRecordId. Any read
     * or parse failure gives false, so a deleted or replaced house is treated as stale.
     */
    private fun isCurrentHouse(context: Context, projectId: String, draft: HouseDraft): Boolean {
        return runCatching {
            val dir = HouseDeletionStorage.houseDirectory(context.filesDir, projectId, draft.houseId)
            val file = File(dir, "model.json")
            file.isFile && JSONObject(file.readText(Charsets.UTF_8)).optString("surveyRecordId") == draft.surveyRecordId
        }.getOrDefault(false)
    }

    /**
     * Returns a (houseId, message) pair for each readable pending file of the project, skipping
     * unreadable files. A file with no stored error gets the default waiting-for-network text
     * through TransferFailureMessage.fromStored.
     */
    fun pendingStatus(context: Context, projectId: String): List<Pair<String, String>> {
        val directory = File(context.filesDir, "anyfield-cloud-pending/${sha256(projectId)}")
        val prefs = context.getSharedPreferences("anyfield-sync-errors-v1", Context.MODE_PRIVATE)
        return directory.listFiles()?.filter { it.extension == "json" }.orEmpty().mapNotNull { file ->
            runCatching {
                val value = JSONObject(file.readText(Charsets.UTF_8))
                value.getJSONObject("draft").getString("houseId") to TransferFailureMessage.fromStored(
                    prefs.getString(errorKey(file), null),
                    "等待联网后同步"
                )
            }.getOrNull()
        }
    }

    @Synchronized
    private fun savePendingError(context: Context, file: File, raw: String, explicit: Boolean = false) {
        // A file that a successful send already removed gets no error.
        if (!file.isFile) return
        val safe = TransferFailureMessage.fromStored(raw, "等待网络恢复或稍后重试")
        val message = when {
            raw.contains("请联系项目管理员") -> raw
            explicit && raw.isNotBlank() -> safe
            raw.contains("冲突") || raw.contains("其他位置") || raw.contains("已有此房屋") ->
                "云端数据已变化，需要处理冲突"
            raw.contains("收讫") || raw.contains("文件") -> "文件尚未完整收讫，稍后重试"
            raw.contains("登录") || raw.contains("账号") -> "请登录关联项目的账号"
            else -> "等待网络恢复或稍后重试"
        }
        context.getSharedPreferences("anyfield-sync-errors-v1", Context.MODE_PRIVATE)
            .edit().putString(errorKey(file), message).apply()
    }

    private fun clearPendingError(context: Context, file: File) {
        context.getSharedPreferences("anyfield-sync-errors-v1", Context.MODE_PRIVATE)
            .edit().remove(errorKey(file)).apply()
    }

    /**
     * The key pairs the hashed project directory with the hashed house file name, following
     * queueLatest's layout, so the same house id in two projects gives two keys.
     */
    private fun errorKey(file: File): String = "${file.parentFile?.name}|${file.name}"

    private fun pendingFile(context: Context, projectId: String, houseId: String): File = File(
        context.filesDir,
        "anyfield-cloud-pending/${sha256(projectId)}/${sha256(houseId)}.json"
    )

    /**
     * Runs under the object monitor, so the capture never overlaps a queueLatest rewrite of the
     * same file.
     */
    @Synchronized
    fun captureDownloadCheckpoint(context: Context, projectId: String, houseId: String): JSONObject {
        return HouseUploadCheckpoint.capture(pendingFile(context, projectId, houseId))
    }

    @Synchronized
    fun completeDownloadCheckpoint(context: Context, projectId: String, houseId: String) {
        val dir = HouseDeletionStorage.houseDirectory(context.filesDir, projectId, houseId)
        val model = File(dir, "model.json").takeIf(File::isFile) ?: return
        val text = model.readText(Charsets.UTF_8)
        val serverBasis = JSONObject(text)
        val receipt = serverBasis.optJSONObject("serverBasis")?.optJSONObject("downloadReceipt") ?: return
        if (receipt.optString("surveyRecordId") != serverBasis.optString("surveyRecordId") ||
            receipt.optString("accountId") != AnyWebClient(context).accountId) return
        val file = pendingFile(context, projectId, houseId)
        HouseUploadCheckpoint.clearSuperseded(file, receipt)
        if (!file.exists()) clearPendingError(context, file)
    }

    /**
     * Delivers one pending file. First it reconciles with a download checkpoint and drops files
     * whose house or project is gone. Then it registers the project and loads the delivery policy,
     * finishes any recorded snapshot attempt, and checks the baseline. Last it sends the index,
     * the changed assets and the snapshot. The file is deleted only through
     * removePendingIfUnchanged, so edits queued meanwhile survive. It returns without error and
     * leaves the file in place when the user is signed out or the account may not send for the
     * project.
     */
    private fun sendPending(context: Context, file: File, requireComplete: Boolean = false): Unit = synchronized(deliveryLock) {
        val user = ProjectSession.capture(context)
        if (!file.isFile || !user.isSignedIn()) return
        // The file is read under the object monitor so it cannot race a queueLatest rewrite. It is
        // read again below because completeDownloadCheckpoint may delete or supersede it.
        synchronized(this) {
            if (!file.isFile) return
            JSONObject(file.readText(Charsets.UTF_8))
        }.let { source ->
            completeDownloadCheckpoint(
                context,
                source.getString("localProjectId"),
                source.getJSONObject("draft").getString("houseId")
            )
        }
        val text = synchronized(this) {
            if (!file.isFile) return
            file.readText(Charsets.UTF_8)
        }
        val pending = JSONObject(text)
        val localProjectId = pending.getString("localProjectId")
        val draft = HouseDraft.fromJson(pending.getJSONObject("draft"))
        // A draft that no longer matches model.json is stale; its file is dropped unless a newer
        // draft has replaced it meanwhile.
        if (!isCurrentHouse(context, localProjectId, draft)) {
            removePendingIfUnchanged(context, file, text)
            return
        }
        val store = ProjectRepository(context)
        val local = store.find(localProjectId) ?: run {
            removePendingIfUnchanged(context, file, text)
            return
        }
        if (!local.collaborationEnabled || !ProjectAccountBinding.canSend(local, user.accountId)) return
        val remote = ensureRegistered(context, store, local, user)
        val policyPath = "/api/v1/projects/${remote.getString("id")}/delivery-policy"
        val delivery = ProjectDeliveryPermission.parse(
            user.request(policyPath, authenticated = true),
            remote.getString("id")
        )
        // Without index permission nothing is sent, and the file stays pending with this error.
        require(delivery.indexAllowed) { "当前项目角色无调查数据提交权限" }

        val surveyRecordId = draft.surveyRecordId
        val endpoint = "/api/v1/projects/${remote.getString("id")}/houses/${surveyRecordId}/snapshot"
        val prefs = context.getSharedPreferences("anyfield-snapshot-baselines-v1", Context.MODE_PRIVATE)
        // Uses the cloudId|houseId form that currentBaseline and deleteLocalHouse also use.
        val key = "${remote.getString("id")}|${draft.houseId}"
        val ledgerFile = HouseSnapshotAttempt.file(file)

        // Every category in the request must still be allowed by the policy loaded for this
        // delivery. A category disabled since the request was built fails the PUT before anything
        // is sent.
        fun send(obj: JSONObject): JSONObject {
            val categories = obj.getJSONObject("categories")
            categories.keys().forEach { category ->
                require(delivery.allows(category)) { "项目上传设置已变化，请联系项目管理员核对后重试" }
            }
            return user.request(endpoint, "PUT", obj, authenticated = true)
        }

        // Accepts a response only if the session is unchanged and the server reports ok, a
        // revision of at least 0 and a 64-character lowercase hex digest. The receipt must also
        // say received, with the request's asset count. The request's basis, plus the returned
        // revision and digest, then becomes the stored baseline. commit is used so that a failed
        // preference write surfaces as an error.
        fun confirm(obj: JSONObject, response: JSONObject) {
            require(AnyWebClient(context).captureSession() == user.captureSession()) { "账号已变化，原资料仍保留在本机" }
            val digest = response.optString("digest")
            require(
                response.optBoolean("ok") &&
                    response.optLong("revision", -1) >= 0 &&
                    Regex("[a-f0-9]{64}").matches(digest)
            ) { "上传结果不完整，请重试" }
            val receipt = response.optJSONObject("receipt") ?: error("文件接收结果尚未确认，请重试")
            require(
                receipt.optString("status") == "received" &&
                    receipt.optInt("assetCount", -1) == obj.getInt("assetCount")
            ) { "部分文件尚未确认接收，请重试" }
            // The basis is copied through its JSON text, so adding revision and digest leaves the
            // passed-in object untouched.
            val json = JSONObject(obj.getJSONObject("basis").toString())
                .put("revision", response.getLong("revision"))
                .put("digest", digest)
            check(prefs.edit().putString(key, json.toString()).commit()) {
                "上传记录保存失败，请重试"
            }
        }

        // First deliver with no create step, for an attempt already recorded in the ledger file.
        HouseSnapshotAttempt.deliver(
            ledgerFile,
            user.accountId,
            draft.surveyRecordId,
            send = ::send,
            accept = ::confirm
        )

        // With no baseline the server must not already hold a snapshot. Otherwise the PUT would
        // overwrite a house this device never saw. An empty start is revision 0 with a blank
        // digest, sent as null (a JSON null would read back through optString as "null").
        val baselineBeforeAttempt = currentBaseline(context, remote.getString("id"), draft.houseId) ?: run {
            val existing = user.request(endpoint, authenticated = true)
            check(!existing.optBoolean("exists")) { "云端已有此房屋快照，需要处理冲突后再同步" }
            JSONObject().put("revision", 0).put("digest", "")
        }
        // A completeness demand from uploadNow or from the file requires every category the draft
        // has content for to be enabled. The error names each missing category.
        if (requireComplete || pending.optBoolean("requireComplete")) {
            val required = requiredCategories(draft)
            val missing = required.filter { !delivery.allows(it) }.map {
                when (it) {
                    "survey" -> "调查信息"
                    "sketchPackage" -> "草图"
                    "photos" -> "照片"
                    else -> "成果图"
                }
            }
            require(missing.isEmpty()) {
                "项目未启用${missing.joinToString("、")}上传，请联系项目管理员启用后重试"
            }
        }
        // Without survey permission only the index record, with house number and revision, is
        // sent, and the pending file counts as done.
        if (!delivery.allows("survey")) {
            user.request(
                "/api/v1/projects/${remote.getString("id")}/houses/${surveyRecordId}/index",
                "PUT",
                JSONObject().put("surveyNumber", draft.houseId).put("revision", draft.revision),
                authenticated = true
            )
            removePendingIfUnchanged(context, file, text)
            return
        }
        // Falls back to internal storage when external storage is unavailable; ArtifactStorage
        // resolves artifact names under this directory.
        val exportDirectory = context.getExternalFilesDir("exports") ?: File(context.filesDir, "exports")
        // A missing result file or an unreadable photo throws here, before the index or any asset
        // is sent for this house.
        val payload = HouseSnapshotPayload.build(
            draft,
            delivery.categories,
            { name -> ArtifactStorage.resolve(exportDirectory, localProjectId, name).let {
                require(it.isFile) { "成果文件缺失：${it.name}" }
                it.readBytes()
            } },
            { photo -> context.contentResolver.openInputStream(Uri.parse(photo.uri))?.use { it.readBytes() }
                ?: error("照片文件不可读取") }
        )
        // A baseline written by a download keeps its account, record and categories under
        // downloadReceipt. One written by confirm has them at the top level, so either shape is
        // read.
        val downloadReceipt = baselineBeforeAttempt.optJSONObject("downloadReceipt") ?: baselineBeforeAttempt
        val received = downloadReceipt.optJSONArray("receivedCategories")
        // The upload is skipped when the baseline came from this account for this record, the
        // draft JSON and original files hash the same, and the server received every payload
        // category. Example: a baseline listing survey and photos, with unchanged hashes, skips a
        // survey-and-photos payload. A payload that also has resultDrawing is sent.
        val sameBasis = downloadReceipt.optString("accountId") == user.accountId &&
            downloadReceipt.optString("surveyRecordId") == draft.surveyRecordId &&
            baselineBeforeAttempt.optString("localModelDigest") == sha256(draft.toJson().toString()) &&
            baselineBeforeAttempt.optString("localFilesDigest") == HouseSnapshotPayload.originalFingerprint(payload.assets) &&
            received != null && payload.categories.keys().asSequence().all { category ->
                (0 until received.length()).any { received.getString(it) == category }
            }
        if (sameBasis) {
            removePendingIfUnchanged(context, file, text)
            return
        }
        user.request(
            "/api/v1/projects/${remote.getString("id")}/houses/$surveyRecordId/index",
            "PUT",
            JSONObject().put("surveyNumber", draft.houseId).put("revision", draft.revision),
            authenticated = true
        )
        val assetPrefs = context.getSharedPreferences("anyfield-uploaded-assets-v1", Context.MODE_PRIVATE)
        payload.assets.forEach { asset ->
            val assetKey = "${remote.getString("id")}|${draft.houseId}|${asset.category}|${asset.assetKey}"
            // An asset whose hash equals the one recorded after its last confirmed upload is not
            // sent again, so a retry after a partial failure uploads only the rest.
            if (assetPrefs.getString(assetKey, null) != asset.sha256) {
                // Text values are URL-encoded; the hash is hex and goes as is.
                val query = "houseId=${url(draft.houseId)}&fileName=${url(asset.fileName)}&category=${url(asset.category)}&sha256=${asset.sha256}"
                val assetResponse = user.upload(
                    "/api/v1/projects/${remote.getString("id")}/houses/${surveyRecordId}/assets/${asset.assetKey}?$query",
                    asset.bytes,
                    when (asset.role) {
                        "photo" -> "image/jpeg"
                        "generationRecord", "artifactModel" -> "application/json"
                        "planDrawing", "correctedWorkingDrawing", "handDraft", "planPage" ->
                            "application/dxf"
                        else -> "application/octet-stream"
                    }
                ).optJSONObject("asset") ?: error("文件上传未返回收讫信息")
                // The server's echo must match the asset key, hash and byte size before the hash
                // is recorded. commit makes a failed record an error instead of a silent loss.
                require(
                    assetResponse.optString("assetKey") == asset.assetKey &&
                        assetResponse.optString("sha256") == asset.sha256 &&
                        assetResponse.optLong("sizeBytes", -1) == asset.bytes.size.toLong()
                ) { "文件收讫摘要或大小不一致" }
                check(assetPrefs.edit().putString(assetKey, asset.sha256).commit()) {
                    "文件收讫状态保存失败"
                }
            }
        }
        val snapshot = JSONObject()
            .put("houseId", draft.houseId)
            .put("revision", java.lang.Math.addExact(baselineBeforeAttempt.getLong("revision"), 1L).coerceAtLeast(draft.revision))
            .put("baseRevision", baselineBeforeAttempt.optInt("revision", 0))
            .put("baseDigest", baselineBeforeAttempt.optString("digest").ifBlank { null } ?: JSONObject.NULL)
            .put("categories", payload.categories)

        try {
            // create builds the attempt record: the exact snapshot request, its asset count, and
            // the basis that confirm later stores as the baseline, including both file
            // fingerprints that uploadStatus compares.
            HouseSnapshotAttempt.deliver(
                ledgerFile,
                user.accountId,
                surveyRecordId,
                create = {
                    JSONObject()
                        .put("accountId", user.accountId)
                        .put("surveyRecordId", surveyRecordId)
                        .put("request", snapshot)
                        .put("assetCount", payload.assets.size)
                        .put("basis", JSONObject()
                            .put("localModelDigest", sha256(draft.toJson().toString()))
                            .put("accountId", user.accountId)
                            .put("surveyRecordId", surveyRecordId)
                            .put("localFilesDigest", HouseSnapshotPayload.originalFingerprint(payload.assets))
                            .put("receivedCategories", JSONArray(payload.categories.keys().asSequence().toList()))
                            .put("receivedAssets", assetFingerprint(payload.assets)))
                },
                send = ::send,
                accept = ::confirm
            )
            // Only the delivered snapshot is cleared; newer local edits stay pending.
            removePendingIfUnchanged(context, file, text)
        } catch (error: Exception) {
            // When the failure mentions files or receipt, every recorded asset hash for this house
            // is forgotten, so the next attempt uploads all assets again. The error is rethrown
            // either way.
            if (error.message?.contains("文件") == true || error.message?.contains("收讫") == true) {
                val uploadPrefs = context.getSharedPreferences("anyfield-uploaded-assets-v1", Context.MODE_PRIVATE)
                val prefix = "${remote.getString("id")}|${draft.houseId}|"
                uploadPrefs.edit().also { editor ->
                    uploadPrefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
                }.apply()
            }
            throw error
        }
    }

    /**
     * Runs an action under the same lock as deliveries, so it cannot interleave with an upload or
     * registration guarded by deliveryLock.
     */
    fun <T> withDeliveryLock(action: () -> T): T = synchronized(deliveryLock) { action() }

    /**
     * Returns the newer of two baselines: the one stored by confirm or a download, and the
     * serverBasis of model.json in the local project bound to cloudId. The local one is used only
     * if its projectId equals cloudId. The larger revision wins, and the result is null when
     * neither exists. Example: stored revision 3 and serverBasis revision 5 give the serverBasis.
     */
    fun currentBaseline(context: Context, cloudId: String, houseId: String): JSONObject? {
        val prefs = context.getSharedPreferences("anyfield-snapshot-baselines-v1", Context.MODE_PRIVATE)
        val sent = prefs.getString("$cloudId|$houseId", null)?.let(::JSONObject)
        val local = ProjectRepository(context).list()
            .firstOrNull { it.cloudProjectId == cloudId }?.id
            ?.let { HouseDeletionStorage.houseDirectory(context.filesDir, it, houseId) }
            ?.let { File(it, "model.json") }
            ?.takeIf(File::isFile)?.let { JSONObject(it.readText(Charsets.UTF_8)).optJSONObject("serverBasis") }
            ?.takeIf { it.optString("projectId") == cloudId }
        return listOfNotNull(local, sent).maxByOrNull { it.getLong("revision") }
    }

    /**
     * Registers or refreshes the cloud binding under deliveryLock and returns the project as
     * re-read after binding; throws if the project no longer exists.
     */
    fun registerProject(context: Context, projectId: String): SurveyProject = synchronized(deliveryLock) {
        val user = ProjectSession.capture(context)
        val store = ProjectRepository(context)
        val local = requireNotNull(store.find(projectId)) { "项目已不存在" }
        ensureRegistered(context, store, local, user)
        requireNotNull(store.find(projectId))
    }

    /**
     * Synchronous complete upload of one house. It validates the request, queues with
     * requireComplete and sends the file at once. Success means the pending file is gone; a file
     * still present afterwards is reported as changed data. Every failure is stored as an explicit
     * message, a temporary one also wakes the retry thread, and listeners are notified in all
     * cases.
     */
    fun uploadNow(context: Context, projectId: String, draft: HouseDraft) = synchronized(deliveryLock) {
        val local = ProjectRepository(context).find(projectId)
        require(local?.collaborationEnabled == true) { "请使用协作项目上传资料" }
        require(AnyWebClient(context).isSignedIn()) { "请先登录账号" }
        require(isCurrentHouse(context, projectId, draft)) { "本机资料已变化，请再次上传最新资料" }
        queueLatest(context, projectId, draft, requireComplete = true).getOrThrow()
        val file = File(
            context.filesDir,
            "anyfield-cloud-pending/${sha256(projectId)}/${sha256(draft.houseId)}.json"
        )
        try {
            sendPending(context, file, requireComplete = true)
            require(!file.isFile) { "本机资料已变化，请再次上传最新资料" }
        } catch (error: Exception) {
            savePendingError(context, file, error.message.orEmpty(), explicit = true)
            if (HouseUploadRetryPolicy.temporary(error)) registerAndRetryAsync(context)
            throw error
        } finally {
            uploadChanged(projectId)
        }
    }

    /**
     * Survey is always required. Sketch content of any kind adds sketchPackage, a result artifact
     * or version adds resultDrawing, and photos add photos. An empty draft needs only survey.
     */
    private fun requiredCategories(draft: HouseDraft): Set<String> = buildSet {
        add("survey")
        if (
            draft.nodes.isNotEmpty() || draft.edges.isNotEmpty() || draft.inks.isNotEmpty() ||
            draft.solveRecord != null || draft.businessMarkers.isNotEmpty() ||
            draft.measurements.isNotEmpty() || draft.structures.isNotEmpty() ||
            draft.annotations.isNotEmpty()
        ) {
            add("sketchPackage")
        }
        if (draft.resultArtifact != null || draft.resultVersions.isNotEmpty()) add("resultDrawing")
        if (draft.photos.isNotEmpty()) add("photos")
    }

    /**
     * Sorting by asset key makes the hash independent of asset order. Each line holds category,
     * key, hash and size.
     */
    private fun assetFingerprint(assets: List<HouseSnapshotPayload.Asset>): String =
        assets.sortedBy { it.assetKey }
            .joinToString("\n") { "${it.category}|${it.assetKey}|${it.sha256}|${it.bytes.size}" }
            .let { sha256(it) }

    /**
     * Derives the house's cloud status from local state, without network calls. It returns the
     * default status when the account, project binding, survey record or baseline cannot be
     * matched. It returns failed with the stored message when this record's pending file has an
     * error. It returns changed when the draft, categories or files differ from the baseline, and
     * received only when all of them match.
     */
    fun uploadStatus(context: Context, projectId: String, draft: HouseDraft): HouseUploadStatus {
        val unknown = HouseUploadStatus()
        val account = AnyWebClient(context)
        val local = ProjectRepository(context).find(projectId) ?: return unknown
        if (!account.isSignedIn() || local.localAccountBinding != account.accountId) return unknown
        if (!isCurrentHouse(context, projectId, draft)) return unknown
        val projectCloudId = local.cloudProjectId ?: return unknown
        // A draft pending in ProjectWriteQueue is compared first; the saved model.json is the
        // fallback.
        val current = ProjectWriteQueue.pending(projectId, draft.houseId)
            ?: runCatching {
                val directory = HouseDeletionStorage.houseDirectory(
                    context.filesDir,
                    projectId,
                    draft.houseId
                )
                HouseDraft.fromJson(JSONObject(File(directory, "model.json").readText(Charsets.UTF_8)))
            }.getOrNull() ?: return unknown
        if (current.surveyRecordId != draft.surveyRecordId) return unknown
        // Any difference between the passed draft and the latest one means the caller's view is
        // out of date.
        if (sha256(current.toJson().toString()) != sha256(draft.toJson().toString())) {
            return HouseUploadStatus("changed")
        }
        val pending = File(
            context.filesDir,
            "anyfield-cloud-pending/${sha256(projectId)}/${sha256(draft.houseId)}.json"
        )
        if (pending.isFile) {
            val pendingDraft = runCatching {
                JSONObject(pending.readText(Charsets.UTF_8)).getJSONObject("draft")
            }.getOrNull()
            val error = context.getSharedPreferences("anyfield-sync-errors-v1", Context.MODE_PRIVATE)
                .getString(errorKey(pending), null)
            // A stored error counts only when the pending file is for the same survey record.
            if (pendingDraft?.optString("surveyRecordId") == draft.surveyRecordId && error != null) {
                return HouseUploadStatus("failed", error)
            }
        }
        val sent = currentBaseline(context, projectCloudId, draft.houseId) ?: return unknown
        val downloadReceipt = sent.optJSONObject("downloadReceipt") ?: sent
        if (downloadReceipt.optString("accountId") != account.accountId ||
            downloadReceipt.optString("surveyRecordId") != draft.surveyRecordId) {
            return unknown
        }
        val mismatch = HouseUploadStatus("changed")
        val required = requiredCategories(draft)
        val received = downloadReceipt.optJSONArray("receivedCategories") ?: return unknown
        if (sent.optString("localModelDigest") != sha256(draft.toJson().toString())) return mismatch
        if (required.any { category ->
            (0 until received.length()).none { received.getString(it) == category }
        }) {
            return mismatch
        }
        val files = context.getExternalFilesDir("exports") ?: File(context.filesDir, "exports")
        // Building the payload reads every required file; a missing or unreadable one makes the
        // status changed.
        val assets = runCatching {
            HouseSnapshotPayload.build(
                draft, required,
                { name -> ArtifactStorage.resolve(files, projectId, name).readBytes() },
                { photo -> context.contentResolver.openInputStream(Uri.parse(photo.uri))!!.use { it.readBytes() } }
            ).assets
        }.getOrNull() ?: return mismatch
        // The latest draft is read again after the file reads, so an edit made while the payload
        // was being built is reported as changed.
        val latest = ProjectWriteQueue.pending(projectId, draft.houseId)
            ?: runCatching {
                val directory = HouseDeletionStorage.houseDirectory(
                    context.filesDir,
                    projectId,
                    draft.houseId
                )
                HouseDraft.fromJson(JSONObject(File(directory, "model.json").readText(Charsets.UTF_8)))
            }.getOrNull() ?: return unknown
        if (latest.surveyRecordId != draft.surveyRecordId) return unknown
        if (sha256(latest.toJson().toString()) != sha256(draft.toJson().toString())) return mismatch
        // A baseline from a download is checked against the original-files fingerprint. One
        // written by confirm has no downloadReceipt and is checked against the per-asset
        // fingerprint.
        val filesMatch = if (sent.has("downloadReceipt")) {
            sent.optString("localFilesDigest") == HouseSnapshotPayload.originalFingerprint(assets)
        } else {
            sent.optString("receivedAssets") == assetFingerprint(assets)
        }
        return if (filesMatch) HouseUploadStatus("received") else mismatch
    }

    /**
     * Collects .json files at any depth under the pending root, across all projects.
     */
    private fun pendingFiles(context: Context): List<File> = File(
        context.filesDir,
        "anyfield-cloud-pending"
    ).walkTopDown().filter(File::isFile).filter { it.extension == "json" }.toList()

    /**
     * Returns the server's project object, creating it when the local project has no cloud id yet.
     * Both paths recheck that the signed-in session did not change during the request before
     * binding. A project is therefore not bound to an account that was swapped mid-call.
     */
    private fun ensureRegistered(
        context: Context,
        store: ProjectRepository,
        local: SurveyProject,
        user: AnyWebClient
    ): JSONObject {
        require(local.collaborationEnabled) { "请使用协作项目上传和下载资料" }
        ProjectAccountBinding.requireAccount(local, user.accountId)
        val accountId = user.accountId.takeIf(String::isNotBlank) ?: error("账号身份尚未就绪")
        local.cloudProjectId?.let { id ->
            val remote = user.request(
                "/api/projects/$id",
                authenticated = true
            ).getJSONObject("project")
            require(AnyWebClient(context).captureSession() == user.captureSession()) { "账号已变化" }
            store.bindCloudProject(
                local.id,
                id,
                remote.optString("ownerAccountId").ifBlank { null },
                user.accountId
            )
            return remote
        }
        val remote = user.request(
            "/api/projects",
            "POST",
            JSONObject()
                .put("name", local.name)
                .put("templateId", local.templateId)
                .put("templateVersion", local.templateVersion)
                .put("clientProjectId", local.id),
            authenticated = true
        ).getJSONObject("project")
        require(AnyWebClient(context).captureSession() == user.captureSession()) { "账号已变化" }
        store.bindCloudProject(
            local.id,
            remote.getString("id"),
            remote.optString("ownerAccountId").ifBlank { null } ?: accountId,
            user.accountId
        )
        return remote
    }

    /**
     * Deletes the pending file only if its text still equals what the sender read. It runs under
     * the monitor that queueLatest writes under, so a requeue in between changes the text and
     * keeps the file. A failed delete throws.
     */
    private fun removePendingIfUnchanged(context: Context, file: File, source: String) {
        synchronized(this) {
            if (file.isFile && file.readText(Charsets.UTF_8) == source) {
                check(file.delete()) { "待同步快照清理失败" }
                clearPendingError(context, file)
            }
        }
    }

    /**
     * Lowercase hex of the SHA-256 of the string's UTF-8 bytes, always 64 characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString("") { "%02x".format(it) }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun url(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name())
}
