/*
 * Connects survey houses on one device to a collaboration project in the cloud: listing, looking
 * up, uploading, reporting upload status and downloading continuation packages. Most operations go
 * through run, which checks sign-in, captures the account session and moves the work to a
 * background thread. It then checks that the project is a collaboration project bound to the
 * signed-in account and calls back on the UI thread. requireCurrent re-reads the stored project
 * before and after sensitive steps, so a change of account, cloud project or runtime snapshot
 * during the work fails the call instead of mixing data.
 */
package com.selterio.anyfield.project

import android.app.Activity
import android.content.Intent
import com.selterio.anyfield.AccountActivity
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ProjectCloudSync
import com.selterio.anyfield.propertysurvey.application.HouseBatchUpload
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.HouseUploadStatus
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.application.RemoteHousePage
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.data.HouseDeletionStorage
import com.selterio.anyfield.propertysurvey.data.HouseSnapshotPayload
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.template.TemplateDigest
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 仅在所选项目和登录账号都匹配时，把项目云API适配到通用HouseTransfer契约。
 */
class ProjectHouseTransfer(
    private val activity: Activity,
    private val localProjectId: String,
) : HouseTransfer {

    /**
     * Used for all clients, repositories and file lookups.
     */
    private val app = activity.applicationContext

    /**
     * Callers receive complete on the UI thread at most once. It is skipped entirely if the
     * activity is finishing or destroyed when the result arrives.
     */
    private fun <T> run(
        complete: (Result<T>) -> Unit,
        work: (SurveyProject, AnyWebClient) -> T,
    ) {
        // When signed out, the account screen opens with a return flag and the call fails at once,
        // without starting a thread.
        if (!AnyWebClient(app).isSignedIn()) {
            activity.startActivity(Intent(activity, AccountActivity::class.java)
                .putExtra("return_on_login", true))
            complete(Result.failure(IllegalStateException("请登录项目关联的账号后重试")))
            return
        }
        // The session is captured on the calling thread and compared twice: in the worker before
        // any work, and on the UI thread before delivery.
        val session = AnyWebClient(app).captureSession()
        Thread {
            val result = runCatching {
                val client = ProjectSession.capture(app)
                if (client.captureSession() != session) throw IllegalArgumentException("账号已变化，请重新操作")
                // var because registration below replaces the project with the copy that carries
                // the new cloud id.
                var project = ProjectRepository(app).find(localProjectId) ?: throw IllegalArgumentException("项目已不存在")
                if (!project.collaborationEnabled) throw IllegalArgumentException("请使用协作项目上传和下载资料")
                ProjectAccountBinding.requireAccount(project, client.accountId)
                // Every URL built from cloudProjectId depends on this registration having happened
                // first.
                if (project.cloudProjectId == null) project = ProjectCloudSync.registerProject(app, localProjectId)
                // Checked after work as well, so a result produced while the account or project
                // changed becomes a failure.
                work(project, client).also { requireCurrent(project, client) }
            }
            activity.runOnUiThread {
                if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                // A session that changed after the work finished turns even a success into a
                // failure.
                complete(if (AnyWebClient(app).captureSession() == session) result else Result.failure(
                    IllegalStateException("账号已变化，原资料已保留")
                ))
            }
        }.apply { name = "AnyField-house-transfer"; isDaemon = true }.start()
    }

    /**
     * Reloads the project from storage and compares the live session, cloud id, account binding
     * and runtime snapshot with those the work started from; any mismatch throws.
     */
    private fun requireCurrent(local: SurveyProject, client: AnyWebClient) {
        val current = ProjectRepository(app).find(localProjectId)
            ?: throw IllegalArgumentException("项目已不存在，原资料已保留")
        if (AnyWebClient(app).captureSession() != client.captureSession() ||
            current.cloudProjectId != local.cloudProjectId ||
            current.localAccountBinding != client.accountId ||
            current.runtimeSnapshot != local.runtimeSnapshot
        ) throw IllegalArgumentException("账号或项目已变化，原资料已保留")
    }

    /**
     * Fixed page size of 25; the query is percent-encoded by url.
     */
    override fun list(query: String, page: Int, complete: (Result<RemoteHousePage>) -> Unit) =
        run(complete) { local, client ->
            HouseContinuationPackage.page(
                client.request(
                    "/api/v1/projects/${local.cloudProjectId}/houses?q=${url(query)}&page=$page&pageSize=25",
                    "GET", null, true,
                ),
                page,
            )
        }

    override fun lookup(number: String, complete: (Result<RemoteHouse>) -> Unit) = run(complete) { local, client ->
        val normalized = Normalizer.normalize(number.trim(), Normalizer.Form.NFC)
        HouseContinuationPackage.lookup(
            client.request(
                "/api/v1/projects/${local.cloudProjectId}/houses/lookup?surveyNumber=${url(normalized)}",
                "GET", null, true,
            ),
            normalized,
        ) ?: throw NoSuchElementException("云端没有编号 $normalized 的房屋")
    }

    /**
     * The passed draft only identifies the house; what gets uploaded is the copy re-read from
     * model.json.
     */
    override fun upload(draft: HouseDraft, complete: (Result<Unit>) -> Unit) = run(complete) { local, client ->
        requireCurrent(local, client)
        val file = File(
            HouseDeletionStorage.houseDirectory(app.filesDir, localProjectId, draft.houseId),
            "model.json",
        )
        val stored = HouseDraft.fromJson(JSONObject(file.readText(Charsets.UTF_8)))
        // Only surveyRecordId is compared, so other edits saved since selection are uploaded as
        // stored.
        if (stored.surveyRecordId != draft.surveyRecordId) throw IllegalArgumentException("调查对象已变化，请重新选择后上传")
        ProjectCloudSync.uploadNow(app, localProjectId, stored)
    }

    /**
     * Does not go through run: no sign-in check, no project checks, and any failure yields a
     * default HouseUploadStatus rather than an error.
     */
    override fun status(draft: HouseDraft, complete: (HouseUploadStatus) -> Unit) {
        val session = AnyWebClient(app).captureSession()
        receiptChecks.execute {
            // If the activity is gone, complete is never called.
            if (activity.isDestroyed || activity.isFinishing) return@execute
            val result = runCatching {
                ProjectCloudSync.uploadStatus(app, localProjectId, draft)
            }.getOrDefault(HouseUploadStatus())
            activity.runOnUiThread {
                if (!activity.isDestroyed && !activity.isFinishing) {
                    complete(
                        if (AnyWebClient(app).captureSession() == session) result else HouseUploadStatus(),
                    )
                }
            }
        }
    }

    override fun observeStatus(changed: () -> Unit): () -> Unit {
        // Cleared by the returned disposer so callbacks already posted to the UI thread do nothing
        // afterwards.
        val active = AtomicBoolean(true)
        val unregister = ProjectCloudSync.observeUploadChanges(localProjectId) {
            activity.runOnUiThread {
                if (active.get() && !activity.isDestroyed && !activity.isFinishing) changed()
            }
        }
        return {
            active.set(false)
            unregister()
        }
    }

    override fun uploadBatch(
        drafts: List<HouseDraft>,
        changed: (String, HouseUploadStatus) -> Unit,
        complete: (Result<Map<String, HouseUploadStatus>>) -> Unit,
    ) = run(complete) { local, client ->
        fun latest(draft: HouseDraft): HouseDraft {
            requireCurrent(local, client)
            val file = File(
                HouseDeletionStorage.houseDirectory(app.filesDir, localProjectId, draft.houseId),
                "model.json",
            )
            val stored = HouseDraft.fromJson(JSONObject(file.readText(Charsets.UTF_8)))
            if (stored.surveyRecordId != draft.surveyRecordId) {
                throw IllegalArgumentException("房屋已变化，请重新选择后上传")
            }
            // A write still queued means model.json may not hold the latest edits, so the house is
            // refused rather than uploaded stale.
            if (ProjectWriteQueue.pending(localProjectId, stored.houseId) != null) {
                throw IllegalStateException("房屋资料尚未保存成功，请重试保存后再上传")
            }
            return stored
        }
        // The first function queues the latest stored draft and rethrows a queue failure; the
        // second uploads it and returns the status read right after as that house's result.
        HouseBatchUpload.run(
            drafts,
            { draft -> ProjectCloudSync.queueLatest(app, localProjectId, latest(draft), true).getOrThrow() },
            { draft ->
                val current = latest(draft)
                ProjectCloudSync.uploadNow(app, localProjectId, current)
                ProjectCloudSync.uploadStatus(app, localProjectId, current)
            },
            { key, status ->
                activity.runOnUiThread {
                    // Progress from a session that has since changed is dropped, not shown.
                    if (!activity.isDestroyed && !activity.isFinishing &&
                        AnyWebClient(app).captureSession() == client.captureSession()) {
                        changed(key, status)
                    }
                }
            },
        )
    }

    override fun download(
        house: RemoteHouse,
        repository: DraftRepository,
        template: ProjectTemplate,
        complete: (Result<HouseDraft>) -> Unit,
    ) = run(complete) { local, client ->
        ProjectCloudSync.withDeliveryLock {
            // run registers the project first, so the id is expected to be present here.
            val cloudId = requireNotNull(local.cloudProjectId)
            val localState = repository.localContinuationState(house.number)
            val checkpoint = ProjectCloudSync.captureDownloadCheckpoint(app, localProjectId, house.number)
            val baseline = ProjectCloudSync.currentBaseline(app, cloudId, house.number)
            // A local copy may be replaced only if it belongs to the same survey record and both
            // its model and file digests match the last uploaded baseline; a missing baseline
            // counts as unuploaded changes.
            if (localState != null) {
                if (localState.getString("surveyRecordId") != house.objectId) {
                    throw IllegalArgumentException("本机相同编号属于另一条调查记录，请保留资料并处理冲突")
                }
                if (baseline == null || localState.getString("localModelDigest") != baseline.optString("localModelDigest")) {
                    throw IllegalArgumentException("本机有尚未上传的修改，请上传后再更新")
                }
                if (localState.getString("localFilesDigest") != baseline.optString("localFilesDigest")) {
                    throw IllegalArgumentException("本机照片或成果尚未确认上传，请上传后再更新")
                }
            }
            val continuationPath =
                "/api/v1/projects/$cloudId/houses/${url(house.objectId)}/continuation"
            val manifest = client.request(continuationPath, "GET", null, true)
            HouseContinuationPackage.validateManifest(manifest,
                cloudId, house)
            // The configuration revision and template digest must both match what this project has
            // open.
            if (manifest.getJSONObject("configuration").getInt("revision") != template.dictionaryRevision) {
                throw IllegalArgumentException("项目配置已更新，请返回后重新打开项目再下载")
            }
            if (manifest.getJSONObject("template").getString("digest") != local.templateSha256) {
                throw IllegalArgumentException("房屋资料的锁定模板与当前项目不一致")
            }
            // 256 shl 20 is 268,435,456 bytes, a 256 MiB cap on the package.
            val packageBytes = client.download(
                manifest.getString("packageUrl") + "&consumer=anyfield", false, 256 shl 20,
            )
            val verified = HouseContinuationPackage.verify(
                packageBytes,
                manifest, cloudId, house, localProjectId, template,
            )
            val remoteTemplate = JSONObject(TemplateDigest.decodeUtf8(
                verified.entries.getValue("template/template.json"),
            ))
            // The template and runtime data inside the verified package are hashed again and must
            // equal the project's locked digests.
            if (TemplateDigest.serverDigest(remoteTemplate) != local.templateSha256 ||
                HouseSnapshotPayload.digest(verified.entries.getValue("template/runtime.json")) != local.runtimeDigest
            ) throw IllegalArgumentException("锁定模板或运行资料校验失败")
            // A second manifest read after the download; a different version means the house
            // changed mid-download and the bytes are discarded.
            val confirmed = client.request(continuationPath, "GET", null, true)
            HouseContinuationPackage.validateManifest(confirmed,
                cloudId, house)
            if (confirmed.getString("version") != manifest.getString("version")) {
                throw IllegalArgumentException("下载期间房屋资料已更新，请重新下载")
            }
            // Last project and session check before anything is written locally.
            requireCurrent(local, client)
            val snapshot = manifest.getJSONObject("snapshot")
            // org.json put returns the same object, so the captured checkpoint itself is extended
            // with account, record and category names.
            val updatedCheckpoint = checkpoint.put("accountId", client.accountId)
                .put("surveyRecordId", house.objectId).put(
                    "receivedCategories",
                    JSONArray(snapshot.getJSONObject("categories").keys().asSequence().toList()),
                )
            // The local digests are null for a house with no local copy. The commit step runs
            // inside the client's active business session for this continuation path.
            repository.adoptContinuation(
                verified.draft,
                verified.artifactFiles,
                verified.photoFiles,
                packageBytes,
                cloudId,
                snapshot.getLong("revision"),
                snapshot.getString("digest"),
                verified.artifactOrigins,
                localState?.getString("localModelDigest"),
                localState?.getString("localFilesDigest"),
                updatedCheckpoint,
            ) { commit -> client.withActiveBusinessSession(continuationPath) { commit() } }.also {
                // Reached only when adoption returned without throwing, so a failed adoption
                // leaves the checkpoint open.
                ProjectCloudSync.completeDownloadCheckpoint(app, localProjectId, house.number)
            }
        }
    }

    /**
     * URLEncoder form-encodes spaces as +; replacing them gives path-style encoding, e.g. "A 1"
     * becomes "A%201", while a literal + is already %2B.
     */
    private fun url(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        // Shared by all instances: at most two status checks run at once, on daemon threads.
        private val receiptChecks = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "AnyField-house-receipt").apply { isDaemon = true }
        }
    }
}
