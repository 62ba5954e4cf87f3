/*
 * Keeps a persistent queue of house progress updates and delivers them to the server one item at a
 * time on a single background thread. saved and scanAsync put entries into the queue under
 * ProjectStorageLifecycle.lock, and both then call retryAsync. retryAsync runs the delivery loop,
 * and send uploads each entry. The sending and rescan flags make sure only one loop runs at a
 * time, while still letting a request that arrives during a pass trigger another pass. When a pass
 * ends, the earliest future retry time decides when the main thread calls retryAsync again.
 */
package com.selterio.anyfield.project

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.ProjectMetadataSync
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.propertysurvey.data.HouseDeletionStorage
import com.selterio.anyfield.propertysurvey.data.ProjectStorageLifecycle
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.propertysurvey.domain.HouseWorkEvidence
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.telemetry.TelemetryRuntime
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object HouseProgressSync {
    /**
     * A single daemon thread, so scans and delivery passes never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AnyField-house-progress").apply { isDaemon = true }
    }
    /**
     * True while a delivery loop owns the worker; compareAndSet in retryAsync keeps a second loop
     * from starting.
     */
    private val sending = AtomicBoolean(false)
    /**
     * Set by every retryAsync call and by send when acknowledge returns false, so that a running
     * loop makes one more pass.
     */
    private val rescan = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Each call builds a new queue object over the same no-backup directory.
     */
    private fun queue(context: Context) = HouseProgressQueue(File(context.noBackupFilesDir, "house-progress-v1"))

    fun saved(
        context: Context,
        project: SurveyProject,
        draft: HouseDraft,
        template: ProjectTemplate,
        operatorWork: Boolean = false,
    ): Result<Unit> = runCatching {
        ProjectRepository(context).find(project.id)?.let { current ->
            synchronized(ProjectStorageLifecycle.lock) {
                // Because synchronized is inline, return@let also skips retryAsync, so delivery is
                // only triggered after something has been recorded. A house that was deleted or
                // replaced is not queued.
                if (!currentHouse(context, current.id, draft.houseId, draft.surveyRecordId)) return@let
                val model = JSONObject(
                    File(HouseDeletionStorage.houseDirectory(context.filesDir, current.id, draft.houseId), "model.json")
                        .readText(Charsets.UTF_8),
                )
                // Houses already synced from the server are only queued for operator work.
                if (model.optJSONObject("serverBasis") != null && !operatorWork) return@let
                queue(context).record(
                    current.id,
                    current.localAccountBinding,
                    draft.surveyRecordId,
                    draft.houseId,
                    draft.revision,
                    HouseWorkEvidence.recorded(draft, template, operatorWork),
                )
            }
            // Runs outside the lock. The network work is handed to the worker.
            retryAsync(context)
        }
    }

    fun scanAsync(context: Context, project: SurveyProject) {
        val app = context.applicationContext
        worker.execute {
            runCatching {
                val current = ProjectRepository(app).find(project.id) ?: return@runCatching
                val template = TemplateLoader.parse(current.runtimeSnapshot)
                // A missing houses directory makes listFiles return null, which turns into an
                // empty list.
                app.filesDir.resolve("projects/${current.id}/houses").listFiles()?.filter(File::isDirectory).orEmpty()
                    .forEach { directory ->
                        synchronized(ProjectStorageLifecycle.lock) {
                            val model = File(directory, "model.json")
                            // The deletion check runs inside the lock for each house, so a project
                            // deleted partway through the scan stops adding entries.
                            if (!model.isFile || ProjectStorageLifecycle.isDeleted(app.filesDir, current.id)) return@forEach
                            val saved = JSONObject(model.readText(Charsets.UTF_8))
                            if (saved.optJSONObject("serverBasis") != null) return@forEach
                            val draft = HouseDraft.fromJson(saved)
                            // A mismatch throws, and runCatching catches it. That ends the whole
                            // scan, not just this house, but retryAsync still runs afterwards.
                            require(draft.projectId == current.id && draft.houseId == directory.name) {
                                "Failed requirement."
                            }
                            queue(app).record(
                                current.id,
                                current.localAccountBinding,
                                draft.surveyRecordId,
                                draft.houseId,
                                draft.revision,
                                HouseWorkEvidence.recorded(draft, template),
                            )
                        }
                    }
            }.onFailure { Log.w("AnyFieldProgress", "progress_scan_failed: ${it.javaClass.simpleName}") }
            retryAsync(app)
        }
    }

    /**
     * resetRetry clears only transient retry state before a new pass. Failures inside that reset
     * are ignored.
     */
    fun retryAsync(context: Context, resetRetry: Boolean = false) {
        val app = context.applicationContext
        if (resetRetry) runCatching { queue(app).resetTransientRetry() }
        // This is set before the sending check, so a call made while a loop is busy is picked up
        // by that loop's while condition instead of being lost.
        rescan.set(true)
        if (!canSend(app) || !sending.compareAndSet(false, true)) return
        worker.execute {
            try {
                do {
                    rescan.set(false)
                    val session = ProjectSession.capture(app)
                    val captured = session.captureSession()
                    // The for loop stops at the first entry where sending is no longer allowed or
                    // the live session differs from the one captured for this pass.
                    for (pending in queue(app).pending()) {
                        // Stop delivering when sending is no longer allowed or the signed-in account changed.
                        if (!canSend(app) || AnyWebClient(app).captureSession() != captured) break
                        // optLong gives 0 when retryAt is missing, so entries without a retry time
                        // are sent at once.
                        if (pending.value.optLong("retryAt") <= System.currentTimeMillis()) {
                            runCatching { send(app, session, pending) }.onFailure { failure ->
                                val status = (failure as? AnyWebHttpException)?.status
                                // Non-HTTP failures record a null status.
                                queue(app).failed(pending, status, System.currentTimeMillis())
                                // A 404 for a project that has no cloudProjectId queues its
                                // metadata creation, so later attempts have a server project to
                                // target.
                                if (status == 404 && pending.value.optString("clientProjectId").isNotBlank()) {
                                    ProjectRepository(app).find(pending.value.getString("clientProjectId"))?.takeIf { it.cloudProjectId.isNullOrBlank() }
                                        ?.let { ProjectMetadataSync.queueCreated(app, it) }
                                }
                                Log.w("AnyFieldProgress", "progress_delivery_failed: ${status ?: failure.javaClass.simpleName}")
                            }
                        }
                    }
                } while (rescan.get() && canSend(app))
            } finally {
                sending.set(false)
                // This covers a retryAsync call that set rescan after the while check but before
                // sending was cleared.
                if (rescan.get() && canSend(app)) retryAsync(app)
                // Takes the earliest retryAt among the eligible entries, ignoring 0 and
                // Long.MAX_VALUE, and schedules a retry with a delay of at least one second. For
                // example, an entry due 250 ms from now is retried after 1000 ms. Errors while
                // reading the queue skip the scheduling.
                runCatching {
                    queue(app).pending()
                        .filter { eligible(app, it.value, AnyWebClient(app)) }
                        .mapNotNull { it.value.optLong("retryAt").takeIf { at -> at > 0L && at != Long.MAX_VALUE } }
                        .minOrNull()
                }.getOrNull()?.let { at ->
                    main.postDelayed({ if (canSend(app)) retryAsync(app) }, (at - System.currentTimeMillis()).coerceAtLeast(1_000L))
                }
            }
        }
    }

    private fun canSend(context: Context): Boolean = TelemetryRuntime.get(context).installationReady() &&
        ClientAccessCoordinator.get(context).allowed()

    /**
     * A missing project counts as eligible, so send can run and then forget its entries.
     */
    private fun eligible(context: Context, value: JSONObject, client: AnyWebClient): Boolean {
        val current = ProjectRepository(context).find(value.getString("clientProjectId")) ?: return true
        // The entry's own account binding is used first, and the project's local binding is the
        // fallback. With a binding, the same signed-in account is required.
        val binding = value.optString("accountBinding").ifBlank { null } ?: current.localAccountBinding
        if (binding != null && (!client.isSignedIn() || client.accountId != binding)) return false
        if (current.localAccountBinding != null &&
            !(client.isSignedIn() && ProjectAccountBinding.canSend(current, client.accountId))
        ) return false
        if (!current.cloudProjectId.isNullOrBlank() &&
            !(client.isSignedIn() && ProjectAccountBinding.canSend(current, client.accountId))
        ) return false
        return true
    }

    /**
     * Returns without acknowledging or recording a failure when the entry isn't eligible. The
     * entry stays queued for a later pass.
     */
    private fun send(context: Context, client: AnyWebClient, item: HouseProgressQueue.Pending) {
        val value = item.value
        val projectId = value.getString("clientProjectId")
        val current = ProjectRepository(context).find(projectId) ?: run {
            queue(context).forgetProject(projectId)
            return
        }
        if (!eligible(context, value, client)) return
        val payload = value.getJSONObject("payload")
        val objectId = value.getString("objectId")
        synchronized(ProjectStorageLifecycle.lock) {
            // The payload's surveyNumber locates the house directory, and objectId must still
            // match its surveyRecordId. Otherwise the entry is dropped.
            if (!currentHouse(context, current.id, payload.getString("surveyNumber"), objectId)) {
                queue(context).forgetIfCurrent(item)
                return
            }
        }
        // Projects linked to the cloud use the signed-in client route. Local-only projects are
        // sent with the installation token.
        val response = if (!current.cloudProjectId.isNullOrBlank()) {
            if (!(client.isSignedIn() && ProjectAccountBinding.canSend(current, client.accountId))) return
            client.request(
                "/api/v1/projects/${current.cloudProjectId}/houses/$objectId/index",
                "PUT",
                payload,
                true,
            )
        } else client.requestWithInstallation(
            "/api/v1/anyfield/projects/${current.id}/houses/$objectId/index",
            "PUT",
            payload,
            TelemetryRuntime.get(context).state.token(),
        )
        // The entry is acknowledged only if the session did not change during the request and the
        // project still exists. Otherwise it stays in the queue.
        if (AnyWebClient(context).captureSession() == client.captureSession() &&
            ProjectRepository(context).find(projectId) != null &&
            !queue(context).acknowledge(item, response)
        ) rescan.set(true)
    }

    /**
     * Returns false when the project is marked deleted, model.json is missing, or the stored
     * surveyRecordId differs. Malformed JSON throws.
     */
    private fun currentHouse(context: Context, projectId: String, number: String, objectId: String): Boolean =
        !ProjectStorageLifecycle.isDeleted(context.filesDir, projectId) &&
            File(HouseDeletionStorage.houseDirectory(context.filesDir, projectId, number), "model.json")
                .takeIf(File::isFile)?.let { path ->
                    JSONObject(path.readText(Charsets.UTF_8)).optString("surveyRecordId") == objectId
                } == true

    fun forgetHouse(context: Context, projectId: String, objectId: String) = queue(context).forgetHouse(projectId, objectId)

    fun forgetProject(context: Context, projectId: String) = queue(context).forgetProject(projectId)
}
