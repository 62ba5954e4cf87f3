/*
 * Keeps one process-wide telemetry session in step with the foreground screen, the open survey
 * project, the signed-in account and the user's consent and permissions. Activity callbacks
 * (resumed, paused) and project callbacks decide when a session starts and stops, when location
 * updates are subscribed, and when the main-thread heartbeat runs. Those paths queue events and
 * call flushAsync on the main thread. flushAsync then hands work to three single-thread executors:
 * one registers the installation and syncs consent, one delivers queued events, and one sends live
 * presence and location. Event and presence uploads wait until registeredIdentity equals the
 * current account session. liveGeneration, bumped by invalidateLocation, lets an in-flight live
 * upload notice that its project or account scope has changed.
 */
package com.selterio.anyfield.telemetry

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.access.ClientAccessGateActivity
import com.selterio.anyfield.project.SurveyProject
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 遥测会话、位置采集与上报的生命周期。 */
class TelemetryRuntime private constructor(private val app: Context) {
    /**
     * noBackupFilesDir is left out of Android auto backup, so the state and event files stay on
     * this device but survive process restarts.
     */
    private val directory = File(app.noBackupFilesDir, "telemetry-v1")
    val state = TelemetryState(File(directory, "state.json"))
    private val queue = TelemetryQueue(File(directory, "events.json"))
    private val transport: TelemetryTransport = HttpsTelemetryTransport("https://api.example")
    /**
     * Each single-thread daemon executor runs its own kind of request in order, so a slow live
     * upload never delays registration or event batches. Daemon threads do not keep the process
     * alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "AnyField-telemetry").apply { isDaemon = true } }
    private val controlWorker: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "AnyField-installation").apply { isDaemon = true } }
    private val liveWorker: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "AnyField-live-location").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each of these four flags is taken with compareAndSet and released in a finally block or
     * after the job, so at most one job of each kind is queued or running.
     */
    private val sending = AtomicBoolean(false)
    private val controlSending = AtomicBoolean(false)
    private val liveSending = AtomicBoolean(false)
    private val policyLoading = AtomicBoolean(false)
    /**
     * Starts true so the first flush registers even when a token is already stored. A successful
     * policy fetch and accountChanged set it true again.
     */
    private val registrationRequired = AtomicBoolean(true)
    /**
     * The account session the installation was last registered under. It is compared by equality
     * with AnyWebClient.captureSession(), so any session change blocks event and presence upload
     * until registration runs again.
     */
    @Volatile private var registeredIdentity: AccountSession? = null
    @Volatile private var latestLocation: Location? = null
    /**
     * Elapsed-realtime of the last upload that carried a location point, fed to
     * LocationUploadCadence.due.
     */
    @Volatile private var lastLocationAttemptNanos = 0L
    /**
     * The default network last seen as validated. It is used only to detect a change to a newly
     * validated network, which resets the retry waits.
     */
    @Volatile private var readyNetwork: Network? = null
    @Volatile private var sessionId: String? = null
    /**
     * The account id captured when the session started, or "" when signed out. Events are queued
     * under it, and ProjectTelemetryContext receives it.
     */
    private var sessionAccount = ""
    @Volatile private var activeProject: SurveyProject? = null
    @Volatile private var activity: Activity? = null
    /**
     * The screen that saved its draft before the privacy gate opened. ensure resumes it only when
     * that same instance comes back while ready() holds.
     */
    private var locationDraftOwner: AppAccessDraftPreserver? = null
    /**
     * Stops a second gate launch while a draft save or a launch is in progress. It is cleared when
     * ready() holds or when the save fails.
     */
    private var gateOpening = false
    /**
     * Wall-clock milliseconds of the last policy fetch attempt. It starts at 0, so the first
     * resume fetches the policy.
     */
    private var lastPolicyFetch = 0L
    @Volatile private var controlFailures = 0
    @Volatile private var controlRetryAt = 0L
    /**
     * The start of the current location scope. fresh uses it to reject fixes taken before the
     * scope began, and startLocation measures the first-point window from it.
     */
    @Volatile private var scopeStartedNanos = SystemClock.elapsedRealtimeNanos()
    /**
     * Bumped by invalidateLocation. A live upload captures this value at start and ignores its
     * result if the value has changed.
     */
    @Volatile private var liveGeneration = 0L
    @Volatile private var liveFailures = 0
    @Volatile private var liveRetryAt = 0L
    /**
     * Insertion-ordered "projectId|recordKey" keys, so each record reports survey_record_saved
     * only once per session. Trimming drops the oldest keys first.
     */
    private val observedRecords = linkedSetOf<String>()
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var locationListening = false
    /**
     * Ends the fast first-fix window. Resubscribing makes startLocation compute the interval again
     * from the elapsed time, and the flush sends whatever point exists.
     */
    private val firstPointWindowEnd = Runnable {
        stopLocation()
        startLocation()
        flushAsync()
    }
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Fixes are dropped when there is no foreground screen or project, collection is not
            // allowed, or the fix has no accuracy.
            if (activity == null || activeProject == null || !locationAllowed() || !location.hasAccuracy()) return
            if (!fresh(location)) return
            val firstFix = latestLocation == null
            // Clearing the live wait lets the first point of a scope go out on the next flush
            // instead of after the heartbeat delay.
            if (firstFix) liveRetryAt = 0L
            // A copy is stored so later changes to the framework's object cannot alter the saved
            // point.
            latestLocation = Location(location)
            // The sampling interval depends on whether a first fix exists, so the subscription is
            // renewed with the new interval.
            if (firstFix) {
                stopLocation()
                startLocation()
            }
            flushAsync()
        }
        // A newly enabled provider starts a new scope, so the subscription covers it.
        override fun onProviderEnabled(provider: String) = restartLocation()
        override fun onProviderDisabled(provider: String) {
            stopLocation()
            // The gate check may end the session and send the user to the privacy page if ready()
            // no longer holds.
            checkLocationGate()
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
    /**
     * Re-posts itself every heartbeatMillis while a screen is in front and ready() holds. For
     * example, 60000 gives one session_heartbeat per minute. It stops rescheduling once the screen
     * is gone or not ready.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (activity == null) return
            if (!ready()) {
                checkLocationGate()
                return
            }
            event("session_heartbeat")
            startLocation()
            flushAsync()
            main.postDelayed(this, state.policy().heartbeatMillis)
        }
    }
    /**
     * Posted 700 ms after a pause, and cancelled by resumed. Moving between two screens within
     * that time keeps one session; a longer gap ends it.
     */
    private val endSession = Runnable {
        if (activity == null) stopSession()
    }

    init {
        // Provider or location-mode changes re-check the gate, so turning location off ends
        // collection even without a provider callback.
        val providerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = checkLocationGate()
        }
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
            @Suppress("DEPRECATION")
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        // Android 13 and later require an export flag for runtime receivers. This one is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(providerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(providerReceiver, filter)
        }
        // If the callback cannot be registered, the failure is ignored and the retry waits simply
        // expire on their own timers.
        runCatching {
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // A network that loses validation is forgotten, so its later revalidation
                    // counts as a new ready network.
                    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        if (readyNetwork == network) readyNetwork = null
                        return
                    }
                    // Capability callbacks repeat for the same network, and only the first
                    // validated report resets the waits.
                    if (readyNetwork == network) return
                    readyNetwork = network
                    // The waits are reset and the flush started on the main thread, where
                    // flushAsync's other state is read.
                    main.post {
                        controlRetryAt = 0L
                        liveRetryAt = 0L
                        flushAsync()
                    }
                }

                override fun onLost(network: Network) {
                    if (readyNetwork == network) readyNetwork = null
                }
            })
        }
    }

    /**
     * True when the GPS or network provider is on. Any exception from the location manager counts
     * as off.
     */
    fun locationServiceEnabled(): Boolean = runCatching {
        locations.isProviderEnabled(LocationManager.GPS_PROVIDER) || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)

    fun finePermission(): Boolean =
        app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * All four checks must hold, including a registration made for exactly the session
     * AnyWebClient captures now.
     */
    fun installationReady(): Boolean = state.basicAccepted() && state.token().isNotBlank() &&
        registeredIdentity == AnyWebClient(app).captureSession() && !registrationRequired.get()

    fun ready(): Boolean = TelemetryAdmission.allowed(state, finePermission())

    /** 未就绪时打开隐私授权页；可保存草稿的页面先保存当前内容再跳转。 */
    fun ensure(activity: Activity): Boolean {
        if (ready()) {
            gateOpening = false
            // Only the same screen instance that saved its draft is resumed. A different screen
            // leaves the owner pending.
            if (locationDraftOwner === activity) {
                locationDraftOwner?.resumeAfterAppAccess()
                locationDraftOwner = null
            }
            return true
        }
        // Returns without a second launch while the gate is already in front or being opened.
        if (activity is PrivacyGateActivity || gateOpening) return false
        gateOpening = true
        // The launch is skipped if the screen is finishing or destroyed by the time the draft save
        // completes.
        val open = {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.startActivity(
                    Intent(activity, PrivacyGateActivity::class.java)
                        .putExtra("returnToWork", true)
                )
            }
            Unit
        }
        // Screens that hold drafts save first and open the gate only after a successful save. On
        // failure the flag is cleared so the dialog's retry can run ensure again.
        val owner = activity as? AppAccessDraftPreserver
        if (owner == null) open() else {
            locationDraftOwner = owner
            owner.preserveForAppAccess { result ->
                result.fold(
                    onSuccess = { open() },
                    onFailure = {
                        gateOpening = false
                        AlertDialog.Builder(activity)
                            .setTitle("当前内容尚未保存")
                            .setMessage("保存失败，当前内容已保留。请重试保存。")
                            .setPositiveButton("重试") { _, _ -> ensure(activity) }
                            .setCancelable(false)
                            .show()
                    },
                )
            }
        }
        // Every path that is not ready returns false. resumed and checkLocationGate then stop the
        // session.
        return false
    }

    fun refreshPolicy(completed: (() -> Unit)? = null) {
        // A caller that arrives during a fetch gets its callback at once, without waiting for that
        // fetch's result.
        if (!policyLoading.compareAndSet(false, true)) { completed?.invoke(); return }
        worker.execute {
            // Failures are swallowed. Only a successful fetch stores the policy and forces
            // re-registration.
            runCatching {
                val body = transport.request("/api/v1/telemetry/policy", "GET", null, "", "")
                state.policy(body.optJSONObject("policy") ?: body)
                registrationRequired.set(true)
            }
            policyLoading.set(false)
            main.post {
                // Stamped even after a failed fetch, so resumed waits another 15 minutes before
                // trying again.
                lastPolicyFetch = System.currentTimeMillis()
                if (completed != null) completed()
                else activity?.let { ensure(it) }
            }
        }
    }

    fun resumed(next: Activity) {
        val sameActivity = activity === next
        // Cancels a pending session end, so a screen switch continues the same session.
        main.removeCallbacks(endSession)
        // No session runs while the privacy gate is in front. The flag stays set so ensure does
        // not launch the gate again.
        if (next is PrivacyGateActivity) {
            gateOpening = true
            activity = null
            stopSession()
            return
        }
        // When client access is missing or its gate is shown, everything stops at once through
        // suspendForClientAccess.
        if (next is ClientAccessGateActivity || !ClientAccessCoordinator.get(app).allowed()) {
            suspendForClientAccess()
            return
        }
        activity = next
        if (!ensure(next)) {
            stopSession()
            return
        }
        // The account is "" when signed out, so a sign-in or sign-out mid-session counts as an
        // account change.
        val account = AnyWebClient(app).takeIf { it.isSignedIn() }?.accountId.orEmpty()
        // A project screen whose project has not loaded has no resolved scope. The return inside
        // this inline let exits resumed itself, and projectOpened calls resumed again once the
        // project loads.
        val project = (next as? ProjectActivity)?.let { open ->
            if (!open.hasProject()) {
                val unsafeProject = this.activeProject
                // Presence is cleared only when the incoming project id or the account differs
                // from the retained scope.
                if (
                    unsafeProject?.id != open.intent.getStringExtra("project_id") ||
                    sessionAccount != account
                ) clearLivePresence()
                invalidateLocation()
                main.removeCallbacks(heartbeat)
                return
            }
            open.project
        }
        val sameProjectScope = ProjectTelemetryContext.sameForegroundScope(
            activeProject,
            project,
            sessionAccount,
            account,
        )
        // Any change of project scope ends the old presence and starts a new location scope.
        if (!sameProjectScope) {
            clearLivePresence()
            invalidateLocation()
        }
        activeProject = project
        // The policy is refreshed when the last attempt is older than 15 minutes (900000 ms).
        if (System.currentTimeMillis() - lastPolicyFetch > 15L * 60L * 1000L) refreshPolicy()
        // This applies only when resumed runs again for the same screen without a pause in
        // between, which leaves the heartbeat and subscription as they are.
        if (sameActivity && sameProjectScope && sessionId != null && account == sessionAccount) return
        // An account switch mid-session ends the old session but keeps the project, and forces
        // registration under the new account.
        if (sessionId != null && account != sessionAccount) {
            val retainedProject = activeProject
            stopSession()
            activeProject = retainedProject
            registrationRequired.set(true)
            registeredIdentity = null
        }
        // A new session starts only if usage or location collection is allowed. Clearing the keys
        // lets saves report again in the new session.
        if (sessionId == null && collectingAllowed()) {
            sessionId = UUID.randomUUID().toString()
            sessionAccount = account
            observedRecords.clear()
            event("session_start")
        }
        startLocation()
        // The heartbeat is rescheduled from now, so there is only ever one pending post.
        main.removeCallbacks(heartbeat)
        main.postDelayed(heartbeat, state.policy().heartbeatMillis)
        flushAsync()
    }

    fun paused(previous: Activity) {
        // A pause from a screen that is no longer current is ignored, because a later resume has
        // already replaced it.
        if (activity !== previous) return
        activity = null
        invalidateLocation()
        main.removeCallbacks(heartbeat)
        main.postDelayed(endSession, 700)
    }

    /** 立即停止遥测会话和位置采集，不等待 Activity 生命周期回调。 */
    fun suspendForClientAccess() {
        CollectionLocationRuntime.get(app).suspend()
        // stopSession clears activeProject, so it is restored here. stopSession also returns early
        // without a session, so the location teardown is repeated below.
        val retainedProject = activeProject
        activity = null
        stopSession()
        activeProject = retainedProject
        stopLocation()
        latestLocation = null
        main.removeCallbacks(heartbeat)
    }

    fun accountChanged() {
        // The identity is cleared at once, on any thread, so flushes stop uploading. The previous
        // identity is kept because clearLivePresence would otherwise see null and skip.
        val previousIdentity = registeredIdentity
        registeredIdentity = null
        registrationRequired.set(true)
        main.post {
            CollectionLocationRuntime.get(app).suspend()
            clearLivePresence(previousIdentity)
            invalidateLocation()
            // Running resume again for the current screen starts a session under the new account
            // if allowed.
            activity?.let(::resumed)
            flushAsync()
        }
    }

    fun projectOpened(project: SurveyProject) {
        onMain {
            // A change of project id, cloud project id or local account binding each starts a new
            // scope and ends the old presence.
            if (activeProject?.id != project.id) {
                clearLivePresence()
                invalidateLocation()
            } else if (activeProject?.cloudProjectId != project.cloudProjectId) {
                clearLivePresence()
                invalidateLocation()
            } else if (activeProject?.localAccountBinding != project.localAccountBinding) {
                clearLivePresence()
                invalidateLocation()
            }
            activeProject = project
            event("project_open", project)
            operation("project.open")
            val open = activity as? ProjectActivity
            // Once the project screen has its project, the full resume path starts the session and
            // heartbeat. Its resume may have come before the load, so it is not taken for a running
            // screen with nothing to restart.
            if (open?.hasProject() == true) {
                activity = null
                resumed(open)
            } else {
                startLocation()
                flushAsync()
            }
        }
    }

    /**
     * Only the current project is handled. The new ownership always starts a new location scope
     * with fresh presence.
     */
    fun projectOwnershipLinked(project: SurveyProject) {
        onMain {
            if (activeProject?.id != project.id) return@onMain
            clearLivePresence()
            invalidateLocation()
            activeProject = project
            startLocation()
            flushAsync()
        }
    }

    fun operation(code: String) = event("operation", activeProject, operationCode = code)

    fun error(operationCode: String, code: String) {
        event("error", activeProject, operationCode = operationCode, errorCode = code)
    }

    /**
     * project.save is queued on every save. survey_record_saved is queued once per project and
     * record key, while that key is kept.
     */
    fun recordSaved(project: SurveyProject, localRecordKey: String) {
        onMain {
            event("operation", project, operationCode = "project.save")
            // For example, saving record r1 of project p twice builds "p|r1" both times, and the
            // second add returns false.
            val key = "${project.id}|$localRecordKey"
            if (!usageAllowed() || !observedRecords.add(key)) return@onMain
            // Keeps at most 2000 keys. A key dropped here can report again if saved later.
            while (observedRecords.size > 2000) observedRecords.remove(observedRecords.first())
            event("survey_record_saved", project, objectId = state.objectId(project.id, localRecordKey))
        }
    }

    /**
     * Usage needs admission, client access and basic acceptance. Location additionally needs the
     * policy switch, the precise-location grant and fine permission.
     */
    private fun usageAllowed(): Boolean = ready() && ClientAccessCoordinator.get(app).allowed() && state.basicAccepted()
    private fun locationAllowed(): Boolean = ready() && ClientAccessCoordinator.get(app).allowed() &&
        state.policy().locationEnabled && state.granted("preciseLocation") && finePermission()
    private fun collectingAllowed(): Boolean = usageAllowed() || locationAllowed()
    /**
     * Screens that are not project screens count as resolved. A project screen counts only once
     * its loaded project is the active one.
     */
    private fun foregroundScopeResolved(): Boolean {
        val open = activity as? ProjectActivity ?: return true
        return open.hasProject() && activeProject?.id == open.project.id
    }

    private fun event(
        type: String,
        project: SurveyProject? = activeProject,
        operationCode: String? = null,
        errorCode: String? = null,
        objectId: String? = null,
    ) {
        // On the main thread this runs at once, so stopSession can queue session_end before it
        // clears sessionId. Events without a session or without usage permission are dropped.
        onMain {
            if (!usageAllowed()) return@onMain
            val id = sessionId ?: return@onMain
            runCatching {
                val data = TelemetryEvent.create(type, id)
                val payload = context(data, project)
                // Operation events are marked failure only for type "error" and success otherwise,
                // always with source "ui".
                operationCode?.let {
                    payload.put("operationCode", it)
                        .put("outcome", if (type == "error") "failure" else "success")
                        .put("source", "ui")
                }
                errorCode?.let { payload.put("errorCode", it).put("level", "error") }
                objectId?.let { payload.put("objectId", it) }
                // Enqueue failures are swallowed, and the event is lost.
                queue.enqueue(payload, sessionAccount)
            }
        }
    }

    private fun context(
        value: JSONObject,
        project: SurveyProject? = activeProject,
        version: Boolean = true,
    ): JSONObject = ProjectTelemetryContext.apply(value, project, sessionAccount, version)

    private fun stopSession() {
        // Presence is cleared first, because clearLivePresence needs sessionId. The location scope
        // is reset even when no session exists.
        clearLivePresence()
        invalidateLocation()
        if (sessionId == null) return
        event("session_end")
        sessionId = null
        activeProject = null
        stopLocation()
        latestLocation = null
        main.removeCallbacks(heartbeat)
        flushAsync()
    }

    private fun startLocation() {
        // Subscribes at most once per scope, and only with a foreground screen, a resolved project
        // and location allowed.
        if (locationListening || activity == null || activeProject == null || !foregroundScopeResolved() || !locationAllowed()) return
        val elapsed = (SystemClock.elapsedRealtimeNanos() - scopeStartedNanos) / 1_000_000L
        // The interval depends on whether a fix has arrived and how many milliseconds have passed
        // since the scope started.
        val interval = LocationSamplingCadence.interval(
            initialFixReceived = latestLocation != null,
            configuredMillis = state.policy().locationMillis,
            elapsedMillis = elapsed,
        )
        // Each enabled provider is subscribed on the main looper with no minimum distance.
        // Listening is set if at least one succeeds, and failures are only logged.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching {
                if (locations.isProviderEnabled(provider)) {
                    locations.requestLocationUpdates(provider, interval, 0f, listener, Looper.getMainLooper())
                    locationListening = true
                }
            }.onFailure { Log.w("AnyFieldLocation", "location_subscription_failed: ${it.javaClass.simpleName}") }
        }
        // 首个定位窗口结束后按常规间隔重新订阅
        if (locationListening && interval < LocationSamplingCadence.MINIMUM_INTERVAL_MILLIS) {
            // The delay is what remains of the window. For example, a 30000 ms window with 12000
            // ms elapsed fires after 18000 ms.
            main.postDelayed(firstPointWindowEnd, LocationSamplingCadence.FIRST_POINT_WINDOW_MILLIS - elapsed)
        }
    }

    private fun stopLocation() {
        // The pending window end is cancelled even when nothing is subscribed.
        main.removeCallbacks(firstPointWindowEnd)
        if (!locationListening) return
        runCatching { locations.removeUpdates(listener) }
        locationListening = false
    }

    fun consentChanged() {
        onMain {
            CollectionLocationRuntime.get(app).suspend()
            clearLivePresence()
            invalidateLocation()
            // forceConsent skips the control retry wait, so the consent change is sent right away.
            flushAsync(forceConsent = true)
            // The screen is gated again, and the session ends if the new consent no longer admits
            // it.
            activity?.let { if (!ensure(it)) stopSession() }
        }
    }

    fun flushAsync(forceConsent: Boolean = false) {
        onMain {
            // Without basic acceptance nothing is sent: no registration, presence or events.
            if (!state.basicAccepted()) return@onMain
            val account = AnyWebClient(app).captureSession()
            // Registration and presence are tried on every flush. Event batches wait for all
            // conditions in the next check.
            syncRegistrationAsync(account, forceConsent)
            flushPresenceAsync(account)
            // Events upload only when registered for this exact account with no consent pending,
            // when usage is allowed, after the stored retry time, and when no batch is already
            // sending.
            if (registeredIdentity != account || state.consentPending() || !usageAllowed() || System.currentTimeMillis() < state.retryAt() || !sending.compareAndSet(false, true)) return@onMain
            worker.execute {
                try {
                    // Retention comes from eventRetentionDays (default 90, clamped to 1–90). For
                    // example, 30 drops events older than 2592000000 ms.
                    queue.pruneBefore(System.currentTimeMillis() - state.policy().json.optInt("eventRetentionDays", 90).coerceIn(1, 90) * 86_400_000L)
                    // The first pass sends with blank account credentials. The second pass runs
                    // only when signed in and the session is still the one captured.
                    TelemetryDelivery.deliver(queue, transport, state.token(), "", "")
                    if (account.accountId.isNotBlank() && AnyWebClient(app).captureSession() == account) {
                        TelemetryDelivery.deliver(queue, transport, state.token(), account.accountId, account.accessToken)
                    }
                    state.succeeded()
                } catch (_: Exception) {
                    // Any delivery failure is reported to state.failed, and sending is released so
                    // a later flush can try again.
                    runCatching { state.failed() }
                } finally {
                    sending.set(false)
                }
            }
        }
    }

    private fun syncRegistrationAsync(account: AccountSession, forceConsent: Boolean) {
        // Nothing runs when registration matches this account and no consent is pending.
        val registrationCurrent = !registrationRequired.get() && registeredIdentity == account
        if (registrationCurrent && !state.consentPending()) return
        if (!forceConsent && System.currentTimeMillis() < controlRetryAt) return
        if (!controlSending.compareAndSet(false, true)) return
        controlWorker.execute {
            try {
                // Success of both steps clears the backoff. A false result, meaning the account
                // changed mid-call, leaves it unchanged.
                if (registerInstallation(account) && syncConsent(account)) {
                    controlRetryAt = 0L
                    controlFailures = 0
                }
            } catch (error: Exception) {
                // controlFailures++ passes the count before incrementing, so the first failure
                // uses attempt 0.
                controlRetryAt = System.currentTimeMillis() + retryDelay(controlFailures++)
                val status = (error as? TelemetryHttpException)?.status
                Log.w("AnyFieldLocation", "installation_delivery_failed: ${status ?: error.javaClass.simpleName}")
            } finally {
                controlSending.set(false)
                // When no backoff is set, the flush runs again, which re-registers for an account
                // that changed mid-call.
                main.post { if (controlRetryAt == 0L) flushAsync() }
            }
        }
    }

    private fun registerInstallation(account: AccountSession): Boolean {
        // An existing token registered for this account with no re-registration required is reused
        // without a request.
        if (state.token().isNotBlank() && !registrationRequired.get() && registeredIdentity == account) return true
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty().ifBlank { "Android" }
        val model = Build.MODEL?.trim().orEmpty().ifBlank { "Device" }
        val deviceCode = DeviceIdentity.deviceCode(app)
        // Blank fields become "Android Device", and a model equal to the manufacturer appears only
        // once.
        val displayName = listOf(manufacturer, model).distinct().joinToString(" ").take(80)
        val response = transport.request(
            "/api/v1/telemetry/installations",
            "POST",
            state.registration(
                "0.3.78",
                deviceCode,
                JSONObject()
                    .put("displayName", displayName)
                    .put("manufacturer", manufacturer.take(80))
                    .put("model", model.take(80))
                    .put("osVersion", "Android ${Build.VERSION.RELEASE.orEmpty()}".trim().take(80)),
            ),
            state.registrationCredential(),
            account.accessToken,
        )
        // A failed require throws IllegalArgumentException, which syncRegistrationAsync handles as
        // a failure with backoff.
        require(response.optString("schema") == "any.telemetry.installation-receipt/v3")
        require(response.getString("installationId") == state.installationId())
        require(response.getString("deviceCode") == DeviceIdentity.deviceCode(app))
        require(response.getString("installationToken") == state.registrationCredential())
        // 回包期间若账号已切换，丢弃结果。
        if (AnyWebClient(app).captureSession() != account) return false
        state.policy(response.getJSONObject("policy"))
        state.registrationAccepted()
        // The identity is stored last, after the policy and acceptance, so event uploads begin
        // only once registration is complete.
        registeredIdentity = account
        registrationRequired.set(false)
        return true
    }

    private fun syncConsent(account: AccountSession): Boolean {
        // Consent is checked for an account change before sending and again before storing the
        // result.
        if (!state.consentPending()) return true
        val body = state.consentBody()
        if (AnyWebClient(app).captureSession() != account) return false
        val receipt = transport.request("/api/v1/telemetry/location-consent", "PUT", body, state.token(), account.accessToken)
        require(receipt.getString("schema") == "any.telemetry.location-consent-receipt/v1")
        require(receipt.getString("installationId") == state.installationId())
        val accepted = receipt.getJSONObject("locationConsent")
        val sent = body.getJSONObject("locationConsent")
        // The receipt must match the sent grant and revision. When granted, it must also match the
        // notice revision and digest.
        require(accepted.getBoolean("granted") == sent.getBoolean("granted"))
        require(accepted.getInt("revision") == sent.getInt("revision"))
        if (sent.getBoolean("granted")) {
            require(accepted.getInt("noticeRevision") == sent.getInt("noticeRevision") &&
                accepted.getString("noticeDigest") == sent.getString("noticeDigest"))
        }
        // If the account changed during the call, the receipt is not stored, but the call still
        // counts as success.
        if (AnyWebClient(app).captureSession() == account) state.consentSynced(body)
        return true
    }

    private fun fresh(location: Location): Boolean {
        if (!location.hasAccuracy()) return false
        return ForegroundLocationFreshness.allowed(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            capturedMillis = location.time,
            capturedElapsedNanos = location.elapsedRealtimeNanos,
            scopeStartedNanos = scopeStartedNanos,
            nowMillis = System.currentTimeMillis(),
            nowElapsedNanos = SystemClock.elapsedRealtimeNanos(),
            retentionMillis = 1_000L * state.policy().json.optInt("locationRetentionSeconds"),
        )
    }

    private fun invalidateLocation() {
        // A new generation makes in-flight live results ignored, and the new scope start makes
        // earlier fixes fail freshness.
        liveGeneration += 1
        scopeStartedNanos = SystemClock.elapsedRealtimeNanos()
        stopLocation()
        latestLocation = null
        liveRetryAt = 0L
    }
    private fun restartLocation() { invalidateLocation(); startLocation(); flushAsync() }
    private fun checkLocationGate() {
        val current = activity ?: return
        // Without admission the session ends and the gate opens. Otherwise collection resumes.
        if (!ready()) { stopSession(); ensure(current) } else { startLocation(); flushAsync() }
    }

    /**
     * Sends a best-effort inactive presence. It is skipped without a session, a token or an
     * identity, and errors are ignored.
     */
    private fun clearLivePresence(identity: AccountSession? = registeredIdentity) {
        val id = sessionId ?: return
        val token = state.token().takeIf { it.isNotBlank() } ?: return
        identity ?: return
        val body = JSONObject().put("schema", "any.telemetry.presence/v1").put("sessionId", id).put("active", false)
        // The payload is built before the async hand-off, so later project changes cannot alter
        // it.
        val payload = context(body, version = false)
        liveWorker.execute { runCatching { transport.request("/api/v1/telemetry/presence", "PUT", payload, token, identity.accessToken) } }
    }

    private fun flushPresenceAsync(account: AccountSession) {
        // Presence needs the policy enabled, registration for this account, no consent pending, a
        // resolved foreground screen, collection allowed and the retry time passed.
        if (!state.policy().enabled || registeredIdentity != account || state.consentPending() || activity == null ||
            !foregroundScopeResolved() || !collectingAllowed() || System.currentTimeMillis() < liveRetryAt) return
        val id = sessionId ?: return
        if (!liveSending.compareAndSet(false, true)) return
        // Generation and project are captured so the worker can tell whether the scope changed
        // during the send.
        val generation = liveGeneration
        val project = activeProject
        val presenceBody = JSONObject().put("schema", "any.telemetry.presence/v1").put("sessionId", id).put("active", true)
        val presence = context(presenceBody, project, version = false)
        // A point is attached only when a project exists, location is allowed, the fix is fresh
        // and the location cadence is due.
        val fix = latestLocation?.takeIf { project != null && locationAllowed() && fresh(it) && locationDue() }
        val location = fix?.let {
            JSONObject().put("schema", "any.telemetry.location/v1").put("sessionId", id)
                .put("clientProjectId", presence.getString("clientProjectId")).put("active", true)
                .put("latitude", it.latitude).put("longitude", it.longitude)
                .put("accuracyMeters", it.accuracy.toDouble())
                .put("capturedAt", Instant.ofEpochMilli(it.time).toString())
                .apply { presence.optString("projectId").takeIf(String::isNotBlank)?.let { put("projectId", it) } }
        }
        // The attempt is stamped before sending, so the cadence counts attempts rather than
        // successes.
        location?.let { lastLocationAttemptNanos = SystemClock.elapsedRealtimeNanos() }
        liveWorker.execute {
            try {
                LiveTelemetryDelivery.deliver(
                    transport,
                    state.token(),
                    account.accessToken,
                    presence,
                    location,
                ) {
                    // This check covers the same generation and session, a foreground screen,
                    // registration for the still-signed-in account, collection allowed and, for a
                    // point, the fix still allowed and fresh.
                    liveGeneration == generation && sessionId == id && activity != null &&
                        registeredIdentity == account && AnyWebClient(app).captureSession() == account &&
                        collectingAllowed() && (location == null ||
                            locationAllowed() && fix != null && fresh(fix))
                }
                // A stale generation leaves the retry state to the new scope. Success waits one
                // heartbeat before the next presence.
                if (liveGeneration == generation) {
                    liveFailures = 0
                    liveRetryAt = System.currentTimeMillis() + state.policy().heartbeatMillis
                }
            } catch (failure: Exception) {
                if (liveGeneration == generation) {
                    liveRetryAt = System.currentTimeMillis() + retryDelay(liveFailures++)
                }
                Log.w("AnyFieldLocation", "live_delivery_failed: ${failure.javaClass.simpleName}")
            } finally {
                liveSending.set(false)
                main.post {
                    // A scope change during the send triggers an immediate flush for the new
                    // scope. Otherwise a point that became due is sent at once if a fresh fix
                    // exists.
                    if (liveGeneration != generation) {
                        flushAsync()
                    } else if (liveFailures == 0 && location == null && locationDue()) {
                        latestLocation?.takeIf(::fresh)?.let {
                            liveRetryAt = 0L
                            flushAsync()
                        }
                    }
                }
            }
        }
    }

    private fun locationDue(): Boolean = LocationUploadCadence.due(
        lastAttemptElapsedNanos = lastLocationAttemptNanos,
        currentElapsedNanos = SystemClock.elapsedRealtimeNanos(),
        configuredPolicyMillis = state.policy().locationMillis,
    )

    /**
     * The base delay is capped at 300000 ms and scaled by random jitter of 0.8–1.2, then capped
     * again. For example, 10000 gives 8000–12000, and 400000 gives 240000–300000.
     */
    private fun retryDelay(attempt: Int): Long =
        (TelemetryQueue.retryDelay(attempt).coerceAtMost(300_000L) * (0.8 + Math.random() * 0.4))
            .toLong().coerceAtMost(300_000L)
    /**
     * Runs immediately when already on the main thread, so the caller sees state changes at once;
     * otherwise it is posted.
     */
    private fun onMain(action: () -> Unit) = if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)

    companion object {
        @Volatile private var instance: TelemetryRuntime? = null
        // Double-checked locking on a volatile field creates one instance. It holds the
        // application context, not the caller's screen.
        fun get(context: Context): TelemetryRuntime = instance ?: synchronized(this) {
            instance ?: TelemetryRuntime(context.applicationContext).also { instance = it }
        }
    }
}
