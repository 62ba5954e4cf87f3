/*
 * Runs one field-collection session at a time. start builds a Scope that ties a project to the
 * current account session, a field activity from the sequence file, the project's sync store and
 * its delivery policy, then subscribes to location fixes and seeds the sync store from local
 * survey documents and photos. A single-thread scheduled runner does the network work: activating
 * the project on the server, sending location heartbeats and draining registrations and uploads,
 * triggered every 30 seconds, by accepted fixes and by network changes. Most steps call current(),
 * which throws once stop() replaced the scope or the account or access changed, and attempt()
 * turns those throws into silence or deny(). stop() clears the scope and tells the server the
 * project is inactive; close() also shuts down the executors.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.telemetry.CollectionLocationRuntime
import com.selterio.anyfield.telemetry.PeriodicDelivery
import com.selterio.anyfield.telemetry.TelemetryRuntime
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * permissionDenied is called when fine location is missing; stateFailure receives a user-facing
 * message, posted to the main thread except when start fails synchronously.
 */
internal class CollectionWorkRuntime(
    context: Context,
    private val permissionDenied: () -> Unit,
    private val stateFailure: (String) -> Unit
) {
    private val app = context.applicationContext
    /**
     * Set when the app goes to the background while permission, access and account are still
     * valid; the foreground callback consumes it once to restart the same project, and stop()
     * clears it.
     */
    private var resumeProject: CollectionProject? = null

    /**
     * Sessions are compared by reference (===) throughout, so work queued for an earlier Scope
     * stops as soon as a new one replaces it, even for the same project.
     */
    private data class Scope(
        val project: CollectionProject,
        val account: AccountSession,
        val activity: FieldActivity,
        val sync: CollectionSync,
        val startedNanos: Long = SystemClock.elapsedRealtimeNanos(),
        val delivery: CollectionDeliveryPolicy,
        @Volatile var activated: Boolean = false,
        @Volatile var point: JSONObject? = null,
        var heartbeatAt: String? = null,
        val activationDelivery: PeriodicDelivery = PeriodicDelivery()
    )

    /**
     * Read from the main thread, the runner, the photo recovery thread and location callbacks;
     * null means no session is running.
     */
    @Volatile private var scope: Scope? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so cycles, queries, drains and the DELETE queued by stop run one at a time in
     * submission order.
     */
    private val runner = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guards restoreGrid26Photos so at most one restore runs; cleared in the finally block when it
     * ends.
     */
    private val recoveringPhotos = AtomicBoolean(false)
    private val photoRecovery = Executors.newSingleThreadExecutor()
    /**
     * The coalesced task reads scope when it runs, not when it was requested, so a request made
     * for an old session drains the current one or does nothing.
     */
    private val drains = CoalescedCollectionWork(runner) {
        scope?.let { current -> attempt(current) { drain(current) } }
    }
    private val locationRuntime = CollectionLocationRuntime.get(app)
    private val sequences = FieldActivitySequence(
        File(app.noBackupFilesDir, "mapgo-activity-sequences.json")
    )
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Any capability change on the default network asks for a drain, so moving onto WLAN can
     * release automatic uploads that wlan() held back.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            schedule()
    }

    /**
     * The number the UI currently shows; posted results are delivered only when their number still
     * equals it, so late answers for another number are dropped.
     */
    @Volatile private var number = ""
    /**
     * Receives (number, status) such as "submitted", "photos" or "configuration"; most calls are
     * posted to the main thread, while the enqueue finished callback in drain calls it directly.
     */
    var onNumberUpdate: (String, String) -> Unit = { _, _ -> }

    init {
        locationRuntime.whenInvalidated(this) { stop() }
        // On return to the foreground, restarts the suspended project once, only if no session
        // exists and the account, permission and access checks still pass; it reuses the last
        // stored number.
        locationRuntime.whenForeground(this) {
            val project = resumeProject ?: return@whenForeground
            resumeProject = null
            if (
                scope == null &&
                AnyWebClient(app).captureSession().accountId == project.accountId &&
                allowed() &&
                ClientAccessCoordinator.get(app).allowed()
            ) start(project, number)
        }
        // First run after 30 s, then 30 s after each run ends; ticks with no scope do nothing.
        runner.scheduleWithFixedDelay(
            { scope?.let { current -> cycle(current) } }, 30, 30, TimeUnit.SECONDS
        )
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * Skipped in the background. activate runs before heartbeat because heartbeat returns until
     * activated is set; each is wrapped separately so an activation failure still lets the
     * heartbeat and drain run.
     */
    private fun cycle(captured: Scope) {
        if (!locationRuntime.foreground) return
        restoreGrid26Photos(captured)
        attempt(captured) { activate(captured) }
        attempt(captured) { heartbeat(captured) }
        drains.request(0L)
    }

    /**
     * Each call builds a client bound to the captured account, so requests keep using the
     * session's account even after the app switches accounts.
     */
    private fun transport(account: AccountSession): NumberFileTransport =
        object : NumberFileTransport {
            override fun send(path: String, method: String, body: JSONObject?): JSONObject {
                return AnyWebClient(app, account).request(path, method, body, true)
            }

            override fun putFile(path: String, bytes: ByteArray): JSONObject {
                return AnyWebClient(app, account).upload(path, bytes, "image/jpeg", "PUT")
            }

            override fun downloadFile(path: String, maxBytes: Int): ByteArray {
                return AnyWebClient(app, account).download(path, maxBytes = maxBytes)
            }
        }

    /**
     * Serialises sync-store lookups from the runner, the main thread and upload callbacks on this
     * instance.
     */
    @Synchronized
    fun store(project: CollectionProject): CollectionSync = CollectionSyncAccess.store(app, project)

    fun start(project: CollectionProject, number: String) {
        this.number = number
        val session = AnyWebClient(app).captureSession()
        val current = scope
        // Same project and same session means the existing scope is kept and only the photo
        // restore is retried.
        if (current != null && current.project == project && current.account == session) {
            scope?.let(::restoreGrid26Photos)
            return
        }
        // Any previous session is stopped first, which also queues its DELETE of the active
        // project.
        stop()
        if (!allowed()) return permissionDenied()
        // A failure to persist the next activity sequence aborts start before any scope exists and
        // shows a storage message.
        val activity = try {
            sequences.next(TelemetryRuntime.get(app).state.installationId(), project.id)
        } catch (exception: Exception) {
            recordCollectionFailure(app, exception)
            return stateFailure("作业状态无法保存，请检查剩余空间或联系管理员。")
        }
        val sync = store(project)
        val policy = CollectionSyncAccess.delivery(app, project)
        val created = Scope(project, session, activity, sync, delivery = policy)
        // Published before subscribe and the seeding task so their current(created) checks pass.
        scope = created
        restoreGrid26Photos(created)
        CollectionRegistrationRuntime.get(app).wake()
        subscribe(created)
        // Seeding observes every number that has a survey document or photos; photo snapshots are
        // passed only with full gallery access, otherwise null. current() inside the loop aborts
        // seeding once the session ends, and cycle still runs because attempt swallows the
        // failure.
        runner.execute {
            attempt(created) {
                val records = SurveyRepository(app.filesDir, project).documents().associateBy {
                    it.objectNumber
                }
                val photos = photos(project)
                (records.keys + photos.numbers(project)).forEach {
                    current(created)
                    sync.observe(
                        it, records[it],
                        if (photos.fullGalleryAccess()) photos.snapshots(project, it, false) else null
                    )
                }
            }
            cycle(created)
        }
    }

    fun currentNumber(value: String) {
        number = value
        scope?.let(::restoreGrid26Photos)
    }

    /**
     * Only one hard-coded project qualifies, and only after Grid26Once has completed for its
     * account; compareAndSet makes a concurrent second call return instead of starting another
     * restore.
     */
    private fun restoreGrid26Photos(captured: Scope) {
        // Photo visibility restore only applies to this one project, once its Grid26 pass has completed.
        if (
            captured.project.id != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" ||
            !Grid26Once.completed(app.filesDir, captured.project.accountId) ||
            !recoveringPhotos.compareAndSet(false, true)
        ) return
        // Runs on its own executor, so a long restore does not hold up heartbeats and drains on
        // the runner.
        photoRecovery.execute {
            try {
                Grid26PhotoVisibility.restore(
                    app,
                    captured.project,
                    captured.sync,
                    transport(captured.account),
                    number,
                    { current(captured) },
                    { recordCollectionFailure(app, it) },
                    { target ->
                        main.post { if (scope === captured && number == target) onNumberUpdate(target, "photos") }
                    }
                )
            } catch (throwable: Throwable) {
                // Cancellation from current() and interruption from shutdownNow in close are
                // expected endings and are not recorded.
                if (throwable !is CancellationException && throwable !is InterruptedException) {
                    recordCollectionFailure(app, throwable)
                }
            } finally {
                recoveringPhotos.set(false)
            }
        }
    }

    /**
     * Without a running session the request is dropped; otherwise the query runs on the runner
     * after any queued work.
     */
    fun readRemoteNumber(value: String) {
        val captured = scope
        captured?.let { scoped ->
            runner.execute { attempt(scoped) { query(scoped, value) } }
        }
    }

    private fun allowed(): Boolean =
        app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A replaced scope or changed account/access throws CancellationException, which attempt
     * ignores; a missing location permission throws FieldLocationPermissionException, which
     * attempt turns into deny() and stop().
     */
    private fun current(captured: Scope) {
        val allowed = scope === captured &&
            AnyWebClient(app).captureSession() == captured.account &&
            ClientAccessCoordinator.get(app).allowed()
        if (!allowed) throw CancellationException()
        if (!allowed()) throw FieldLocationPermissionException()
    }

    /**
     * The photo guard compares only the account id, not the whole captured session.
     */
    private fun photos(project: CollectionProject): CollectionPhotos =
        CollectionPhotos(
            app,
            requireCurrent = {
                check(AnyWebClient(app).accountId == project.accountId) {
                    "账号已变化，请回到原账号处理照片。"
                }
            }
        )

    /**
     * Works without a running session; the sync store reports through the callback whether the
     * observation changed anything, and only then is the number marked edited in the delivery
     * policy.
     */
    fun observe(
        project: CollectionProject,
        document: SurveyDocument? = null,
        capturedNumber: String,
        scanPhotos: Boolean = false
    ) {
        val sync = store(project)
        var changed = false
        sync.observe(
            capturedNumber, document,
            if (scanPhotos) photos(project).snapshots(project, capturedNumber, false) else null
        ) { changed = it }
        if (changed) {
            CollectionSyncAccess.delivery(app, project).edited(capturedNumber)
        }
        schedule()
    }

    /**
     * Does nothing without a session; the edited number, if any, is marked before the drain is
     * requested with the default delay.
     */
    fun schedule(editedNumber: String? = null) {
        scope?.let { current ->
            editedNumber?.let(current.delivery::edited)
            drains.request()
        }
    }

    fun remoteNames(
        project: CollectionProject,
        number: String,
        category: String
    ): List<String> = store(project).remoteNames(number, category)

    /**
     * The second current() ensures the session did not change during the PUT before activated is
     * set. Any failure stamps activationDelivery and is rethrown for attempt to handle.
     */
    private fun activate(captured: Scope) {
        current(captured)
        if (!captured.activationDelivery.due(SystemClock.elapsedRealtime())) return
        try {
            val receipt = transport(captured.account).send(
                "/api/v1/mapgo/active-project",
                "PUT",
                captured.activity.json()
                    .put("consentVersion", "mapgoapp.location/v1")
                    .put("precisePermission", true)
            )
            current(captured)
            check(receipt.getBoolean("ok")) { "Active project receipt rejected" }
            captured.activated = true
            captured.activationDelivery.succeeded(SystemClock.elapsedRealtime())
        } catch (failure: Throwable) {
            captured.activationDelivery.failed(SystemClock.elapsedRealtime())
            throw failure
        }
    }

    /**
     * Accepted fixes become the scope's point and trigger activation and heartbeat on the runner;
     * replayed fixes do not force an immediate drain.
     */
    private fun subscribe(captured: Scope) {
        locationRuntime.observe(
            owner = this,
            point = { location, replay ->
                if (
                    scope !== captured || !allowed() || !location.hasAccuracy() ||
                    location.elapsedRealtimeNanos < captured.startedNanos
                ) return@observe
                val position = JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracyMeters", location.accuracy.toDouble())
                    .put("recordedAt", Instant.ofEpochMilli(location.time).toString())
                if (!CollectionDataRules.fresh(position)) {
                    // Fixes whose recordedAt falls outside CollectionDataRules.fresh are recorded
                    // as failures and never stored as the point.
                    recordCollectionFailure(app, IllegalStateException("GPS fix outside current sampling window"))
                    return@observe
                }
                runner.execute {
                    captured.point = position
                    attempt(captured) { activate(captured) }
                    attempt(captured) { heartbeat(captured) }
                    if (!replay) drains.request(0L)
                }
            },
            backgroundFinished = {
                if (scope === captured) runner.execute { main.post {
                    if (!locationRuntime.foreground && scope === captured) {
                        // Suspension keeps the server-side last location and arms the foreground
                        // resume; if any check fails, the session simply stops.
                        val suspended = allowed() &&
                            ClientAccessCoordinator.get(app).allowed() &&
                            AnyWebClient(app).captureSession() == captured.account
                        stop(retainLastLocation = suspended)
                        if (suspended) resumeProject = captured.project
                    }
                } }
            }
        )
    }

    /**
     * Returns a copy only after activation and only while the point is within 600 s, so callers
     * cannot alter captured.point.
     */
    private fun position(captured: Scope): JSONObject? {
        // current() runs first, so a stale scope throws instead of returning a point.
        current(captured)
        return captured.point
            ?.takeIf { captured.activated }
            ?.takeIf { CollectionDataRules.fresh(it, seconds = 600L) }
            ?.let { JSONObject(it.toString()) }
    }

    /**
     * Returns without sending when the policy finds no due point or activation has not succeeded.
     * The target number is read once so the heartbeat names one consistent number.
     */
    private fun heartbeat(captured: Scope) {
        current(captured)
        val position = CollectionLocationPolicy.heartbeat(
            captured.point, captured.heartbeatAt
        ) ?: return
        if (!captured.activated) return
        val target = number
        current(captured)
        // heartbeatAt advances before the PUT, so it changes even if the request then fails.
        captured.heartbeatAt = position.getString("recordedAt")
        val receipt = transport(captured.account).send(
            "/api/v1/mapgo/location",
            "PUT",
            captured.activity.json()
                .put("number", target)
                .put("position", position)
        )
        current(captured)
        check(receipt.getBoolean("ok")) { "Location receipt rejected" }
    }

    /**
     * Invalid numbers and numbers with an upload in progress are ignored. A required configuration
     * update tells the UI for that number and is rethrown for attempt to record.
     */
    private fun query(captured: Scope, value: String) {
        if (!CollectionRules.validNumber(value)) return
        if (CollectionUploadService.running(app, captured.project, value)) return
        current(captured)
        val status = try {
            captured.sync.refresh(value)
        } catch (required: ConfigurationUpdateRequired) {
            main.post { if (scope === captured && number == value) onNumberUpdate(value, "configuration") }
            throw required
        }
        // Photos are reconciled only for "updated" or "unchanged"; a failure is saved against the
        // number, shown to the user and rethrown.
        if (status in listOf("updated", "unchanged")) {
            try {
                projectPhotos(captured, value)
            } catch (cause: Throwable) {
                captured.sync.recordFailure(value, cause)
                main.post { if (scope === captured) stateFailure("照片目录未能同步，请检查相册权限后重新打开编号重试。") }
                throw cause
            }
        }
        current(captured)
        main.post { if (scope === captured && number == value) onNumberUpdate(value, status) }
    }

    private fun wlan(): Boolean {
        // No active network or no capabilities counts as not allowed for automatic submission.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return CollectionAutoSubmitPolicy.allowed(
            wlan = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            unmetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        )
    }

    private fun projectPhotos(captured: Scope, value: String) {
        current(captured)
        val snapshot = captured.sync.read(value).getJSONObject("localSnapshot")
        // The check lambda re-reads localSnapshot and compares it with the one captured above, so
        // reconciliation can see that the number changed underneath it; missing photos come from
        // the cache as originals.
        val state = photos(captured.project).reconcile(
            captured.project, value, snapshot, captured.sync.managedPhotoIds(value),
            {
                current(captured)
                NumberSnapshot.same(
                    snapshot,
                    captured.sync.read(value).getJSONObject("localSnapshot")
                )
            }
        ) { photo ->
            NumberPhotoCache(
                app.cacheDir,
                captured.project,
                transport(captured.account),
                { current(captured) }
            ).get(value, photo, original = true)
                .readBytes()
        }
        // The materialized state is stored against the snapshot read at the start, not a newer
        // one.
        captured.sync.photosMaterialized(value, state, snapshot)
    }

    /**
     * Order is fixed: pending cancellations, then registrations, then uploads, and each stage
     * stops early while CollectionUploadService is already running for the project.
     */
    private fun drain(
        captured: Scope,
        selected: List<String>? = null,
        progress: (String) -> Unit = {}
    ) {
        current(captured)
        if (CollectionUploadService.running(app, captured.project)) return
        captured.sync.pendingCancellations().forEach { number ->
            current(captured)
            captured.sync.cancelRegistration(number)
        }
        captured.sync.registrationCandidates().forEach { number ->
            if (CollectionUploadService.running(app, captured.project)) return
            // Each registration is gated by the delivery policy. Cancellation and permission
            // errors are rethrown untouched; a 401 is recorded and rethrown to end the drain;
            // other errors are recorded and the loop moves on.
            if (captured.delivery.ready("register", number)) {
                try {
                    captured.sync.register(number, captured.activity.installationId)
                    captured.delivery.succeeded("register", number)
                } catch (cause: Throwable) {
                    captured.delivery.failed("register", number, cause)
                    if (
                        cause is CancellationException ||
                        cause is FieldLocationPermissionException
                    ) throw cause
                    recordCollectionFailure(app, cause)
                    if (cause is AnyWebHttpException && cause.status == 401) throw cause
                }
            }
        }
        val snapshots = captured.sync.list()
        // Automatic candidates count only when no explicit selection was passed and wlan() allows
        // it.
        val automatic = if (selected == null && wlan()) captured.sync.autoCandidates() else emptyList()
        // Without a selection a number must be ready for "upload" and either manually requested or
        // an automatic candidate whose delay has reached 0; with a selection, membership alone
        // decides.
        val requests = snapshots.filter {
            val value = it.getString("number")
            when (selected) {
                null -> captured.delivery.ready("upload", value) &&
                    (captured.sync.requested(value) || (value in automatic && captured.delivery.automaticDelay(value) == 0L))
                else -> value in selected
            }
        }
        if (selected == null) {
            // Wake again at whichever comes first: the next automatic upload or the retry backoff.
            listOfNotNull(
                automatic.map(captured.delivery::automaticDelay)
                    .filter { it > 0L }
                    .minOrNull(),
                captured.delivery.retryDelay()
            ).minOrNull()?.let(drains::request)
        }
        if (requests.isNotEmpty() && selected == null) {
            current(captured)
            // Manual requests go first; only when none exist are all selected automatic numbers
            // marked begun and sent as an automatic batch.
            val manual = requests.filter { captured.sync.requested(it.getString("number")) }
            val target = manual.ifEmpty { requests }
            if (manual.isEmpty()) requests.forEach { captured.delivery.beginAutomatic(it.getString("number")) }
            CollectionUploadService.enqueue(
                app,
                captured.project,
                target.map { it.getString("number") },
                finished = { result ->
                    if (scope !== captured) return@enqueue
                    if (result.isSuccess && target.map { it.getString("number") }.contains(number)) {
                        onNumberUpdate(number, "submitted")
                    }
                    drains.request(if (result.isSuccess) 250L else captured.delivery.retryDelay() ?: 30_000L)
                },
                automatic = manual.isEmpty()
            )
            return
        }
        // Reached with non-empty requests only when a selection was given, since the unselected
        // path returned above.
        val failures = mutableListOf<String>()
        requests.forEachIndexed { index, snapshot ->
            if (CollectionUploadService.running(app, captured.project)) return
            current(captured)
            val value = snapshot.getString("number")
            try {
                captured.sync.submit(
                    value,
                    client = JSONObject()
                        .put("product", "anyfield")
                        .put("version", "0.3.78")
                        .put("installationId", captured.activity.installationId),
                    bytes = { photo ->
                        photos(captured.project).bytesById(captured.project, value, photo)
                    },
                    current = { current(captured) }
                )
                // Progress reports the 1-based position, for example the second of three numbers
                // shows 2/3.
                progress("正在提交 $value · ${index + 1}/${requests.size}")
                main.post { if (scope === captured && number == value) onNumberUpdate(value, "submitted") }
            } catch (cause: Throwable) {
                if (
                    cause is CancellationException ||
                    cause is FieldLocationPermissionException
                ) throw cause
                captured.sync.recordFailure(value, cause)
                recordCollectionFailure(app, cause)
                // The message uses the lastError that recordFailure just stored for the number.
                failures += "编号 $value：${captured.sync.read(value).getString("lastError")}"
                if (cause is AnyWebHttpException && cause.status == 401) throw cause
            }
        }
        // Failures are collected and thrown together only for an explicit selection, after every
        // selected number was tried.
        if (selected != null && failures.isNotEmpty()) throw CollectionUploadException(failures)
    }

    fun recordStarted(
        project: CollectionProject,
        number: String,
        at: Instant = Instant.now()
    ): Instant {
        // The account is checked before writing and again inside every visits operation.
        check(AnyWebClient(app).captureSession().accountId == project.accountId) { "账号已变化，请回到原账号保存。" }
        val visits = CollectionMeasurementVisits(app.filesDir, project) {
            check(AnyWebClient(app).captureSession().accountId == project.accountId) { "账号已变化，请回到原账号保存。" }
        }
        val baseline = store(project).read(number).optJSONObject("baselineSnapshot")
        // The start version comes from the baseline registration, defaulting to 0 when there is no
        // baseline or registration.
        val observed = baseline?.optJSONObject("registration")?.optInt("startVersion") ?: 0
        val started = visits.record(number, at, observed)
        store(project).requireRegistration(number)
        // Wakes the registration runtime only when this number is among the pending visits; errors
        // while listing them are recorded, not thrown.
        if (visits.pending { recordCollectionFailure(app, it) }.any { it.getString("number") == number }) {
            CollectionRegistrationRuntime.get(app).wake()
        }
        return started!!
    }

    fun markMeasured(
        project: CollectionProject,
        number: String,
        at: Instant = Instant.now()
    ) {
        // The task is marked saved with the same start instant that recordStarted returned.
        val started = recordStarted(project, number, at)
        CollectionFieldTasks(app.filesDir, project.accountId, project.id).markSurveySaved(number, started)
    }

    fun stage(project: CollectionProject, number: String) {
        // Staged before the measurement is recorded.
        store(project).stage(number)
        markMeasured(project, number)
    }

    fun upload(
        project: CollectionProject,
        selected: List<String>,
        progress: (String) -> Unit,
        finished: (Result<Unit>) -> Unit
    ) {
        // Goes straight to the upload service and needs no running session.
        CollectionUploadService.enqueue(app, project, selected, progress, finished)
    }

    fun deleteNumber(project: CollectionProject, number: String) {
        // Registration and drain are both woken so the deletion reaches the server without waiting
        // for the next cycle.
        store(project).deleteWithRecycle(number)
        CollectionRegistrationRuntime.get(app).wake()
        schedule()
    }

    fun remoteImage(
        project: CollectionProject,
        number: String,
        photo: JSONObject,
        original: Boolean
    ): File {
        // The session must belong to the project's account; the cache guard then requires the
        // whole session to stay unchanged during the fetch.
        val account = AnyWebClient(app).captureSession()
        check(account.accountId == project.accountId)
        return NumberPhotoCache(
            app.cacheDir, project, transport(account),
            {
                check(AnyWebClient(app).captureSession() == account) {
                    "账号已变化，请切回原账号后继续照片采集。"
                }
            }
        ).get(number, photo, original)
    }

    fun cachedRemoteImage(
        project: CollectionProject,
        number: String,
        photo: JSONObject
    ): File? {
        val account = AnyWebClient(app).captureSession()
        check(account.accountId == project.accountId)
        val cache = NumberPhotoCache(
            app.cacheDir,
            project,
            transport(account),
            {
                check(AnyWebClient(app).captureSession() == account) {
                    "账号已变化，请切回原账号后继续照片采集。"
                }
            }
        )
        // The non-original file is preferred, with the original as fallback; null when neither is
        // cached.
        return cache.cached(number, photo, original = false)
            ?: cache.cached(number, photo, original = true)
    }

    private fun deny(captured: Scope) {
        // Ignores a scope that was already replaced, so a late failure cannot stop a newer
        // session.
        if (scope !== captured) return
        stop()
        main.post { permissionDenied() }
    }

    /**
     * Swallows every failure, so one failing step never ends the caller's sequence.
     */
    private fun attempt(captured: Scope, action: () -> Unit) {
        runCatching(action).onFailure {
            if (it is CancellationException) return
            // Permission failures, including SecurityException from platform calls, end the
            // session through deny().
            if (it is FieldLocationPermissionException || it is SecurityException) return deny(captured)
            recordCollectionFailure(app, it)
        }
    }

    fun stop(retainLastLocation: Boolean = false) {
        // Cancelling pending drains first stops queued uploads from starting for the session being
        // cleared.
        drains.cancel()
        resumeProject = null
        val stopped = scope
        scope = null
        // Removal is skipped if a new session started before it runs, so a quick restart keeps its
        // location observer.
        val unregister = {
            if (scope == null) locationRuntime.remove(this)
            Unit
        }
        if (Looper.myLooper() == Looper.getMainLooper()) unregister() else main.post(unregister)
        // The DELETE is queued on the runner behind any work already there and uses the stopped
        // session's account; failures are only recorded.
        stopped?.let { captured ->
            runner.execute {
                runCatching {
                    transport(captured.account).send(
                        "/api/v1/mapgo/active-project",
                        "DELETE",
                        captured.activity.json()
                            .put("retainLastLocation", retainLastLocation)
                    )
                }.onFailure { recordCollectionFailure(app, it) }
            }
        }
    }

    fun close() {
        // stop() runs before runner.shutdown() so its DELETE is queued and still executes;
        // shutdownNow interrupts a running photo restore.
        stop()
        locationRuntime.whenForeground(this, null)
        locationRuntime.whenInvalidated(this, null)
        connectivity.unregisterNetworkCallback(networkCallback)
        runner.shutdown()
        photoRecovery.shutdownNow()
    }
}
