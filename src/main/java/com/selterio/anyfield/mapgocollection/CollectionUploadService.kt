/*
 * Runs collection upload batches inside a foreground data-sync service. enqueue records a batch in
 * the shared submission state, parks a Task in the static tasks map under the batch id, and starts
 * the service with that id. onStartCommand takes the Task out, marks it owned and runs it on one
 * background thread. There runBatch submits each number in turn, while current re-checks the
 * account, access, location permission and, for automatic runs, the network. Progress and results
 * go through update and complete into the shared state, the ongoing notification, registered
 * listeners and the caller's callbacks, all on the main thread.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.telemetry.PrivacyGateActivity
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class CollectionUploadService : Service() {
    /**
     * One worker thread, so batches from separate enqueue calls run one after another, never in
     * parallel.
     */
    private val runner = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Batches this instance accepted and has not yet completed. An empty map is what lets the
     * service stop, and removing an entry is the claim that lets complete report a task only once.
     */
    private val owned = ConcurrentHashMap<String, Task>()
    /**
     * Set by onTimeout and onDestroy and read on the worker thread in current; once it is true,
     * every later check cancels the running batch.
     */
    @Volatile private var stopped = false
    /**
     * Latest startId seen, so the final stopSelfResult fails while a newer start request is still
     * pending.
     */
    private var lastStart = 0

    private val notifications: NotificationManager
        get() = getSystemService(NotificationManager::class.java)!!

    override fun onCreate() {
        super.onCreate()
        // The channel and foreground notification are set up before any start command is handled,
        // since a service started with startForegroundService must call startForeground promptly.
        notifications.createNotificationChannel(NotificationChannel(PROGRESS_CHANNEL, "资料提交进度",
            NotificationManager.IMPORTANCE_LOW))
        CollectionSubmissionNotices.clearLegacy(this)
        val notice = notification("正在准备提交…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(NOTIFICATION, notice)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("batch")
        lastStart = startId
        // The Task goes through the static map rather than the Intent because it holds callbacks
        // and live objects. An id that was already taken or never queued means there is nothing to
        // run, and the service stops only if it owns no other batch.
        val task = synchronized(tasks) { tasks.remove(id) } ?: run {
            if (owned.isEmpty()) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // Registered before the task is queued on the runner, so onDestroy can close out a batch
        // still waiting behind another one.
        owned[task.batch.id] = task
        runner.execute {
            runBatch(task)
            main.post {
                // stopSelfResult is true only for the latest startId. A batch still owned keeps
                // the service and its notification alive.
                if (owned.isEmpty() && stopSelfResult(lastStart)) stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Guard called before the batch, before each number and through the photo and sync callbacks.
     * A stop, an interrupt or a different signed-in account throws CancellationException. Lost
     * access throws IllegalStateException with a user-facing message, and a missing fine location
     * permission throws FieldLocationPermissionException.
     */
    private fun current(task: Task) {
        if (stopped || Thread.currentThread().isInterrupted) throw CancellationException()
        val client = AnyWebClient(this)
        if (client.captureSession() != task.account) throw CancellationException()
        if (!ClientAccessCoordinator.get(this).allowed())
            error("请登录并完成使用验证后重新提交。")
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) throw FieldLocationPermissionException()
        // Automatic batches also need the active network to pass CollectionAutoSubmitPolicy with
        // its Wi-Fi, unmetered and internet flags; no active network gives null capabilities,
        // which counts as not allowed.
        if (task.automatic) {
            val networks = getSystemService(ConnectivityManager::class.java)!!
            val capabilities = networks.getNetworkCapabilities(networks.activeNetwork)
            if (capabilities == null || !CollectionAutoSubmitPolicy.allowed(
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)))
                error("WLAN 已断开，本机资料已保留，连接 WLAN 后继续上传。")
        }
    }

    /**
     * Failures of a single number are recorded and the loop moves on. Fatal causes are rethrown
     * out to the outer runCatching, which then fails every number from completed onward. Example:
     * with five numbers and a 401 on the third, completed is still 2, so numbers three to five get
     * that failure and completed becomes 5 before complete runs.
     */
    private fun runBatch(task: Task) {
        val failures = LinkedHashMap<String, String>()
        val numbers = task.batch.numbers
        val sync = task.sync
        val delivery = task.delivery
        // The photo helper gets current as its check, so it can abort with the same exceptions.
        val photos = CollectionPhotos(this, requireCurrent = { current(task) })
        var completed = 0
        val failure = runCatching {
            current(task)
            if (!task.automatic) {
                sync.requestUpload(numbers)
            }
            for ((index, number) in numbers.withIndex()) {
                current(task)
                update(task, "正在提交 $number · ${index + 1}/${numbers.size}")
                runCatching {
                    val local = SurveyRepository(filesDir, task.project).load(number)
                    val localPhotos = photos.snapshots(task.project, number)
                    sync.observe(number, local, localPhotos)
                    // The JSON object is client metadata sent with the submission. The lambdas
                    // supply photo bytes by id and the cancellation check, and the trailing one
                    // shows photo progress.
                    sync.submit(number,
                        JSONObject()
                            .put("product", "anyfield")
                            .put("version", "0.3.78")
                            .put("installationId", TelemetryRuntime.get(this).state.installationId()),
                        { photo -> photos.bytesById(task.project, number, photo) },
                        { current(task) }
                    ) { completedPhotos, total ->
                        update(task,
                            "正在提交 $number · 照片 $completedPhotos/$total · ${index + 1}/${numbers.size}")
                    }
                    delivery.succeeded("upload", number)
                }.onFailure { cause ->
                    delivery.failed("upload", number, cause)
                    // Cancellation, missing permission and auth errors abort the whole batch.
                    if (cause is CancellationException ||
                        cause is FieldLocationPermissionException ||
                        cause is AnyWebHttpException && (cause.status in listOf(401, 426) ||
                            (cause.status == 403 && cause.code != "PHOTO_NOT_EDITABLE"))) throw cause
                    // Reached only for non-fatal causes, including a 403 with code
                    // PHOTO_NOT_EDITABLE. The failure is stored for the number, logged and turned
                    // into a message, and the loop continues with the next number.
                    sync.recordFailure(number, cause)
                    recordCollectionFailure(this, cause)
                    failures[number] = NumberErrors.message(cause, task.project)
                }
                // Counts every number handled, successful or not, so a fatal cause leaves it at
                // the index of the number that threw.
                completed = index + 1
                update(task, "已处理 $completed/${numbers.size} 个编号", completed, failures)
            }
        }.exceptionOrNull()
        if (failure != null) {
            recordCollectionFailure(this, failure)
            numbers.drop(completed).forEach { number ->
                delivery.failed("upload", number, failure)
                // Cancellation gets a fixed paused message; other causes go through NumberErrors.
                failures[number] = when (failure) {
                    is CancellationException -> "提交已暂停，请回到原账号重新提交。"
                    else -> NumberErrors.message(failure, task.project)
                }
                // Wrapped so that one failed record does not stop the remaining numbers from being
                // marked.
                runCatching { sync.recordFailure(number, failure) }.onFailure {
                    recordCollectionFailure(this, it)
                }
            }
            completed = numbers.size
        }
        complete(task, completed, failures)
    }

    /**
     * Only the call that removes this exact task from owned goes on, so the worker and onDestroy
     * cannot both report the batch. A null from state.finish ends here. Notices are saved for any
     * account but shown only if the same account is still signed in. For failures {A: x, B: y},
     * finished gets a CollectionUploadException with two lines, one per number.
     */
    private fun complete(task: Task, completed: Int, failures: Map<String, String>) {
        if (!owned.remove(task.batch.id, task)) return
        state.progress(task.batch.id, "", completed, failures)
        val result = state.finish(task.batch.id) ?: return
        CollectionSubmissionNotices.save(this, result, task.automatic)
        main.post {
            if (AnyWebClient(this).captureSession() == task.account) {
                CollectionSubmissionNotices.show(this, result, task.automatic)
                changed()
            }
            task.finished(if (result.failed) {
                Result.failure(CollectionUploadException(result.failures.map { "编号 ${it.key}：${it.value}" }))
            } else Result.success(Unit))
            projects.remove(result.id)
            state.remove(result.id)
        }
    }

    /**
     * Writes progress into the shared state on the calling thread. Then, on the main thread, it
     * refreshes the notification (only while not stopped and for the same account), tells
     * listeners and calls the task's progress callback. Text-only updates, such as photo counts,
     * pass null for completed and failures.
     */
    private fun update(
        task: Task,
        text: String,
        completed: Int? = null,
        failures: Map<String, String>? = null
    ) {
        state.progress(task.batch.id, text, completed, failures)
        main.post {
            if (!stopped && AnyWebClient(this).captureSession() == task.account)
                notifications.notify(NOTIFICATION, notification(text))
            changed()
            task.progress(text)
        }
    }

    private fun notification(text: String): Notification {
        // Tapping opens PrivacyGateActivity; the immutable intent uses request code 0 and
        // FLAG_UPDATE_CURRENT, so every progress notification reuses it.
        val home = PendingIntent.getActivity(this, 0,
            Intent(this, PrivacyGateActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Ongoing and alert-once, so frequent progress updates replace the text without alerting
        // each time.
        return Notification.Builder(this, PROGRESS_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("资料正在提交")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(home)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Called when the foreground time limit runs out. The flag and shutdownNow interrupt the
     * worker, so current throws at its next check.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopped = true
        runner.shutdownNow()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Closes out every batch still owned. Numbers past the last recorded completed count get a
     * paused message on top of failures already recorded, and the original batch is used when the
     * state has no entry. Example: a five-number batch with two recorded completions keeps its
     * earlier failures and marks the last three as paused.
     */
    override fun onDestroy() {
        stopped = true
        runner.shutdownNow()
        owned.values.toList().forEach { task ->
            val started = state.get(task.batch.id) ?: task.batch
            complete(task, task.batch.numbers.size,
                started.failures + task.batch.numbers.drop(started.completed).associateWith {
                    "提交已暂停，本机资料已保留，请重新提交。"
                })
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Everything one batch needs, captured at enqueue time, including the account to compare
         * against and the caller's callbacks.
         */
        private data class Task(
            val batch: CollectionSubmissionState.Batch,
            val project: CollectionProject,
            val account: AccountSession,
            val sync: CollectionSync,
            val automatic: Boolean,
            val delivery: CollectionDeliveryPolicy,
            val progress: (String) -> Unit,
            val finished: (Result<Unit>) -> Unit
        )

        /**
         * Static, so the state, queued tasks, pinned projects and listeners outlive any one
         * service instance and are shared with UI callers.
         */
        private val state = CollectionSubmissionState()
        /**
         * Guarded by synchronizing on itself: enqueue adds entries on the caller's thread, and
         * onStartCommand removes them on the main thread.
         */
        private val tasks = linkedMapOf<String, Task>()
        private val projects = ConcurrentHashMap<String, CollectionProject>()
        private val listeners = linkedSetOf<() -> Unit>()
        private val observerMain by lazy { Handler(Looper.getMainLooper()) }
        private const val PROGRESS_CHANNEL = "collection-upload-progress-v1"
        private const val NOTIFICATION = 2061

        /**
         * Listeners are always called on the main thread; a call from another thread reposts
         * itself. The copy lets a listener unregister while being called.
         */
        private fun changed() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                observerMain.post(::changed)
                return
            }
            listeners.toList().forEach { it() }
        }

        /**
         * Passing enabled false removes the same listener reference that was added.
         */
        fun observe(listener: () -> Unit, enabled: Boolean) {
            if (enabled) listeners.add(listener) else listeners.remove(listener)
        }

        /**
         * The active batch, if any, for the signed-in identity and this project.
         */
        internal fun active(context: Context, project: CollectionProject) = state.active(
            CollectionSyncAccess.identity(AnyWebClient(context).captureSession()),
            project.id)
        /**
         * Returns the project instance pinned at enqueue time for the active batch, so callers see
         * the object the upload uses.
         */
        fun pinnedProject(context: Context, project: CollectionProject) =
            active(context, project)?.let { projects[it.id] }
        /**
         * With no number, true when any batch is active; with a number, true only when that number
         * is in the active batch.
         */
        fun running(
            context: Context,
            project: CollectionProject,
            number: String? = null
        ): Boolean {
            val batch = active(context, project)
            return batch != null && (number == null || number in batch.numbers)
        }

        /**
         * The signed-in account must own the project, or check throws IllegalStateException. Two
         * specific project ids are refused with a message, the second only while Grid26Once still
         * needs work for this account.
         */
        fun enqueue(
            context: Context,
            project: CollectionProject,
            selected: List<String>,
            progress: (String) -> Unit = {},
            finished: (Result<Unit>) -> Unit = {},
            automatic: Boolean = false
        ) {
            val account = AnyWebClient(context).captureSession()
            check(account.accountId == project.accountId)
            check(
                project.id != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" &&
                    (project.id != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" ||
                        !Grid26Once.needs(context.filesDir, account.accountId))) {
                "26网格已调整至1–14网格，本机资料已保留，请联网接续。"
            }
            // state.begin builds the batch, so later steps use batch.numbers rather than selected.
            val batch = state.begin(CollectionSyncAccess.identity(account), project.id, selected)
            // Any failure before the service starts undoes the queued task, the pinned project and
            // the state entry, then rethrows to the caller.
            runCatching {
                val sync = CollectionSyncAccess.store(context, project)
                // Manual submissions reset delivery retries and request the upload up front;
                // automatic ones skip both.
                if (!automatic) CollectionSyncAccess.delivery(context, project).manualRetry(batch.numbers)
                if (!automatic) sync.requestUpload(batch.numbers)
                val task = Task(batch, project, account, sync, automatic,
                    CollectionSyncAccess.delivery(context, project), progress, finished)
                projects[batch.id] = project
                synchronized(tasks) { tasks[batch.id] = task }
                // The batch id is the only extra; the service looks up the task by it.
                context.startForegroundService(Intent(context, CollectionUploadService::class.java)
                    .putExtra("batch", batch.id))
                changed()
            }.onFailure {
                synchronized(tasks) { tasks.remove(batch.id) }
                projects.remove(batch.id)
                state.remove(batch.id)
                throw it
            }
        }

        /**
         * Results are read only for the identity that is signed in now.
         */
        fun results(context: Context): List<JSONObject> {
            val identity = CollectionSyncAccess.identity(AnyWebClient(context).captureSession())
            return CollectionSubmissionNotices.results(context, identity)
        }

        fun acknowledge(context: Context, id: String) {
            CollectionSubmissionNotices.acknowledge(context, id)
        }
    }
}
