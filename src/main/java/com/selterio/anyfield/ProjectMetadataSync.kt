/*
 * Keeps pending project metadata operations (upsert or delete) as one JSON file per local project
 * id under the no-backup directory, and delivers them on a background daemon thread. The queue
 * functions write that file under the shared lock, so a later call for the same project targets
 * the same file; some of them also start retryAsync. retryAsync runs at most one worker, which
 * keeps making passes while new requests arrive. For each file, send checks the delivery policy,
 * performs the request, validates the receipt and deletes the file only if its text is unchanged.
 * Upserts that the server reports as owner-linked bind the local project to its cloud id and start
 * further cloud and progress syncs.
 */
package com.selterio.anyfield

import android.content.Context
import com.selterio.anyfield.project.HouseProgressSync
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.ProjectSession
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.telemetry.TelemetryQueue
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

internal object ProjectMetadataSync {
    /**
     * send requires this exact value, so a file with any other schema fails there and stays on
     * disk.
     */
    private const val PENDING_SCHEMA = "anyfield.pending-project-metadata/v1"

    /**
     * True while a worker thread exists; compareAndSet lets only one start.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by every retryAsync call; the worker loops while it finds this set.
     */
    private val rescan = AtomicBoolean(false)
    /**
     * Serialises queue writes with send's compare-and-delete.
     */
    private val lock = Any()

    fun queueCreated(context: Context, project: SurveyProject): Result<Unit> =
        queue(context, pending(project, "upsert"), retry = true)

    /**
     * A blank account fails the require; a single write failure aborts the remaining projects and
     * fails the whole Result.
     */
    fun queueUnownedForAccount(context: Context, accountId: String): Result<Int> {
        return runCatching {
            require(accountId.isNotBlank()) { "账号身份无效" }
            val claimable = ProjectOwnershipClaimPolicy.claimable(ProjectRepository(context).list(), accountId)
            claimable.forEach { project ->
                queue(
                    context,
                    pending(project, "upsert").put("claimAccountId", accountId),
                    retry = false
                ).getOrThrow()
            }
            // Delivery starts once, after all files are written, not once per project.
            if (claimable.isNotEmpty()) retryAsync(context)
            claimable.size
        }
    }

    /**
     * Nothing starts delivery here; the deletion goes out on the next retryAsync pass.
     */
    fun queueDeletion(context: Context, project: SurveyProject): Result<Unit> =
        queue(context, pending(project, "delete"), retry = false)

    private fun queue(context: Context, pending: JSONObject, retry: Boolean): Result<Unit> {
        return runCatching {
            // pendingFile rejects a malformed id, which turns into a failed Result.
            val localId = pending.getString("clientProjectId")
            val file = pendingFile(context, localId)
            synchronized(lock) { TelemetryQueue.atomicWrite(file, pending.toString()) }
            if (retry) retryAsync(context)
        }
    }

    fun retryAsync(context: Context) {
        // The thread may outlive the caller, so only the application context is kept.
        val appContext = context.applicationContext
        rescan.set(true)
        // A single worker drains the queue; later calls only request another pass.
        if (!running.compareAndSet(false, true)) return
        Thread {
            try {
                // getAndSet clears the flag before the pass, so a call made mid-pass sets it again
                // and forces one more loop.
                while (rescan.getAndSet(false)) {
                    val runtime = TelemetryRuntime.get(appContext)
                    val state = runtime.state
                    // rescan is already cleared, so continue ends the loop unless another request
                    // arrived; the files stay queued.
                    if (!state.basicAccepted()) continue
                    // Without a token nothing is sent; flushAsync is requested instead and the
                    // pass ends the same way.
                    if (state.token().isBlank()) {
                        runtime.flushAsync()
                        continue
                    }
                    // One client snapshot serves the whole pass.
                    val client = ProjectSession.capture(appContext)
                    // Files go in name order; a failure is swallowed so it does not block the
                    // rest, and that file stays for a later pass.
                    pendingFiles(appContext).forEach { file ->
                        runCatching { send(appContext, client, state.token(), file) }
                    }
                }
            } finally {
                // Clearing running before re-reading rescan covers a call that set rescan after
                // the loop ended but returned because running was still true.
                running.set(false)
                if (rescan.get()) retryAsync(appContext)
            }
        }.apply {
            // A daemon thread does not keep the JVM alive.
            isDaemon = true
            name = "AnyField-project-metadata"
            start()
        }
    }

    @Throws(AnyWebHttpException::class, IOException::class, JSONException::class)
    private fun send(
        context: Context,
        client: AnyWebClient,
        installationToken: String,
        file: File
    ) {
        // The raw text is kept for the compare-before-delete at the end.
        val text = file.readText(Charsets.UTF_8)
        val pending = JSONObject(text)
        require(pending.getString("schema") == PENDING_SCHEMA)
        val localId = pending.getString("clientProjectId")
        // An absent or blank value counts as no binding or claim.
        val localBinding = pending.optString("localAccountBinding").takeIf { it.isNotBlank() }
        val claimAccountId = pending.optString("claimAccountId").takeIf { it.isNotBlank() }
        // Returning here keeps the file, e.g. until the user signs in as the claimed account.
        if (!ProjectMetadataDeliveryPolicy.canSend(
                localBinding,
                claimAccountId,
                client.accountId,
                client.isSignedIn()
            )
        ) return
        when (pending.getString("operation")) {
            "upsert" -> {
                val response = client.requestWithInstallation(
                    "/api/v1/anyfield/projects/$localId/metadata",
                    method = "PUT",
                    payload = pending.getJSONObject("payload"),
                    installationToken = installationToken
                )
                // A receipt with the wrong schema, id or status throws, so the file is kept and
                // retried.
                require(
                    response.optString("schema") == "anyfield.project-metadata-receipt/v1" &&
                        response.optString("clientProjectId") == localId &&
                        response.optString("status") == "active"
                )
                val cloudId = response.optString("projectId")
                if (
                    response.optBoolean("ownerLinked") && client.accountId.isNotBlank() &&
                    cloudId.isNotBlank()
                ) {
                    // If the local project is gone, binding is skipped but cloud sync is still
                    // started.
                    val project = ProjectRepository(context).find(localId)
                    if (project != null) {
                        val linked = ProjectRepository(context).bindCloudProject(
                            localId,
                            cloudId,
                            client.accountId,
                            client.accountId
                        )
                        TelemetryRuntime.get(context).projectOwnershipLinked(linked)
                    }
                    ProjectCloudSync.registerAndRetryAsync(context)
                }
                // Runs after every accepted upsert, linked or not.
                HouseProgressSync.retryAsync(context, true)
            }
            "delete" -> {
                // If the project exists locally, this returns without sending and the pending file
                // is not deleted.
                if (ProjectRepository(context).find(localId) != null) return
                sendDelete(client, installationToken, pending)
            }
            else -> error("不支持的项目登记待办")
        }
        // If queue rewrote the file after it was read, the newer entry survives for the next pass.
        synchronized(lock) {
            if (file.isFile && file.readText(Charsets.UTF_8) == text) file.delete()
        }
    }

    @Throws(AnyWebHttpException::class, IOException::class, JSONException::class)
    private fun sendDelete(
        client: AnyWebClient,
        installationToken: String,
        pending: JSONObject
    ) {
        val localId = pending.getString("clientProjectId")
        val route = ProjectDeletionRoute.route(
            pending.optString("cloudProjectId"),
            pending.optString("cloudOwnerAccountId"),
            client.accountId,
            client.isSignedIn()
        )
        // On the account-authenticated route no receipt is checked; success only means the request
        // did not throw.
        if (!route.installationAuthenticated) {
            client.request(route.path, method = "DELETE", authenticated = true)
            return
        }
        val response = client.requestWithInstallation(
            route.path.ifBlank { "/api/v1/anyfield/projects/$localId/metadata" },
            method = "DELETE",
            payload = null,
            installationToken = installationToken
        )
        require(
            response.optString("schema") == "anyfield.project-metadata-receipt/v1" &&
            response.optString("clientProjectId") == localId &&
            response.optString("status") == "deleted"
        )
    }

    /**
     * The metadata payload is included even for delete operations.
     */
    private fun pending(project: SurveyProject, operation: String): JSONObject {
        return JSONObject()
            .put("schema", PENDING_SCHEMA)
            .put("operation", operation)
            .put("clientProjectId", project.id)
            .put("cloudProjectId", project.cloudProjectId)
            .put("cloudOwnerAccountId", project.cloudOwnerAccountId)
            .put("localAccountBinding", project.localAccountBinding)
            .put("payload", ProjectMetadataContract.payload(project))
    }

    private fun pendingFile(context: Context, projectId: String): File {
        // Exactly 36 hex digits or dashes, which also keeps path separators out of the file name.
        require(projectId.matches(Regex("[0-9a-fA-F-]{36}"))) { "本机项目标识无效" }
        return File(context.noBackupFilesDir, "project-metadata-v1/$projectId.json")
    }

    private fun pendingFiles(context: Context): List<File> {
        val directory = File(context.noBackupFilesDir, "project-metadata-v1")
        // A missing directory makes listFiles return null, which becomes an empty list.
        return directory.listFiles { file -> file.isFile && file.extension == "json" }
            ?.sortedBy { it.name }
            .orEmpty()
    }
}
