/*
 * Gates the app behind an online access check. One instance, registered as activity lifecycle
 * callbacks, tracks created, started and foreground activities. While access is unconfirmed it
 * covers them with overlays that swallow touches and launches a gate or recovery-login screen.
 * State is kept on the main thread, while store I/O and network verification run on one background
 * thread and post their results back through the main handler. A generation counter rises on every
 * block or identity change, so late results from an older round are dropped. A one-second tick
 * re-evaluates the cached approval, and each block clears the stored approval before asking live
 * draft preservers, one by one, to save work.
 */
package com.selterio.anyfield.access

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.mapgocollection.CollectionAccountActivity
import com.selterio.anyfield.telemetry.PrivacyGateActivity
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors

class ClientAccessCoordinator private constructor(private val app: Context) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Snapshot for the UI; approved reports false while a check that began without access is still
     * running, even if a cached approval would allow use.
     */
    data class Status(
        val checking: Boolean, val saving: Boolean, val saveError: String?,
        val message: String, val requiredRelease: String?,
        val approved: Boolean,
    )

    /**
     * Mutable fields below are read and written from main-thread callbacks; the worker only
     * touches the store, the transport and the volatile fields.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs store reads, writes, clears and verification in submission order; the
     * daemon flag keeps it from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "AnyField-client-access").apply { isDaemon = true }
    }
    private val endpoint = "https://service.example".trimEnd('/') +
        "/api/v1/products/anyfield/access-check?contract=v2"
    private val clock: ClientAccessClock = AndroidClientAccessClock(app)
    private val store = AccessApprovalStore(app)
    private val transport = ClientAccessTransport(endpoint, deviceCode = { DeviceIdentity.deviceCode(app) })
    /**
     * Created and not yet destroyed activities, in creation order, which is the order checkpoint
     * asks preservers to save.
     */
    private val activities = linkedSetOf<Activity>()
    /**
     * When the last started activity stops outside a configuration change, leftForeground is set.
     */
    private val startedActivities = linkedSetOf<Activity>()
    /**
     * Overlay view per activity; weak keys let a leaked activity's entry disappear.
     */
    private val shields = WeakHashMap<Activity, View>()
    private var observerOwner = WeakReference<Activity?>(null)
    private var foreground = WeakReference<Activity?>(null)
    /**
     * Fingerprint of the session the current approval belongs to; refresh and sessionChanged
     * compare against it to detect an account switch.
     */
    private var identity = scope(AnyWebClient(app).captureSession()).identityFingerprint
    private var loaded = false
    private var checking = false
    /**
     * True when a check began without access; status then reports not approved and
     * resumeAfterUpdate refuses to unfreeze.
     */
    private var checkingOnEntry = false
    private var saving = false
    private var saved = false
    private var saveError: String? = null
    @Volatile private var approval: ClientAccessApproval? = null
    private var observer: (() -> Unit)? = null
    private var message = "正在验证使用权限…"
    private var pendingUpdate: ClientAccessValidation.UpdateRequired? = null
    private var requiredRelease: String? = null
    @Volatile private var approved = false
    /**
     * Starts true, so the first resume of a normal activity is treated as a return and forces an
     * online check.
     */
    private var leftForeground = true
    private var lastAttemptElapsed = 0L
    private var lastCheckpointElapsed = 0L
    @Volatile private var generation = 0L
    /**
     * Set through operationReturned so the next resume is not treated as coming back from the
     * background.
     */
    private var operationReturning = false
    private var credentialsRejected = false
    /**
     * Suppresses repeated startActivity calls until the gate, privacy or recovery screen actually
     * resumes.
     */
    private var gateOpening = false
    /**
     * Makes retry repeat the store clear before saving drafts.
     */
    private var revocationFailed = false

    // Runs every second: drops stale approvals, persists the observed time once a minute
    // and rechecks online while the app is in the foreground.
    private val tick: Runnable = object : Runnable {
        override fun run() {
            // An expired session blocks once inside requireFreshLogin and skips the rest of the
            // tick.
            if (!requireFreshLogin()) {
                if (approved && !hasApproval()) {
                    block("验证已超过 24 小时、时间异常或身份已变化，请联网验证")
                } else if (allowed()) {
                    // Persists the observed time when at least 60 000 ms of elapsed realtime have
                    // passed since the last checkpoint.
                    if (clock.now().elapsedRealtimeMs - lastCheckpointElapsed >= 60_000L) protectObservedTime()
                    // Unforced refresh is rate-limited to once per five minutes and returns early
                    // while checking, so this per-second call issues few requests.
                    if (foreground.get() != null && !leftForeground) refresh()
                }
            }
            // The tick reschedules itself on every run.
            main.postDelayed(this, 1000L)
        }
    }

    init {
        // Loads the stored approval off the main thread; a failed read is treated as no stored
        // approval.
        worker.execute {
            val stored = runCatching { store.read() }.getOrNull()
            main.post {
                loaded = true
                // Generation still 0 means no block or session change happened during the read;
                // otherwise the stored approval is ignored.
                if (generation == 0L) {
                    val decision = ClientAccessPolicy.evaluateCached(stored, scope(AnyWebClient(app).captureSession()), clock.now())
                    approval = decision.approval
                    approved = decision.allowed && !AnyWebClient(app).isSessionExpired()
                    if (approved) resumeAfterUpdate()
                }
                // Refresh returns early until loaded is true, so this is the first check that can
                // run.
                refresh(force = true, updateOnEntry = true)
            }
        }
        main.postDelayed(tick, 1000L)
    }

    private fun changed() {
        // With rejected credentials, a token present and drafts saved, control moves to the
        // recovery login before the observer is notified.
        if (needsRecoveryLogin() && draftsSaved()) openGate()
        observer?.invoke()
    }
    private fun scope(session: AccountSession) =
        ClientAccessScope(endpoint, ClientAccessScope.fingerprint(endpoint, session.accessToken), 138L)
    fun allowed(): Boolean = hasApproval()
    /**
     * All three must hold: the approved flag, an unexpired session, and a cached approval still
     * valid for the current scope and clock.
     */
    private fun hasApproval(): Boolean =
        approved && !AnyWebClient(app).isSessionExpired() &&
            ClientAccessPolicy.evaluateCached(approval, scope(AnyWebClient(app).captureSession()), clock.now()).allowed
    fun status() = Status(checking, saving, saveError, message, requiredRelease, !checkingOnEntry && allowed())
    fun needsRecoveryLogin(): Boolean =
        credentialsRejected && AnyWebClient(app).captureSession().accessToken.isNotBlank()

    fun observe(owner: Activity, callback: (() -> Unit)?) {
        // A null callback detaches only when it comes from the current owner, so an older activity
        // cannot clear a newer screen's observer.
        if (callback == null && observerOwner.get() !== owner) return
        observerOwner = WeakReference(if (callback == null) null else owner)
        // A new callback fires at once so the screen renders the current status.
        observer = callback; callback?.invoke()
    }
    fun draftsSaved() = saved && !saving && saveError == null

    fun sessionChanged() = main.post {
        val next = scope(AnyWebClient(app).captureSession()).identityFingerprint
        if (next == identity) return@post
        // Raising the generation invalidates in-flight checks, store writes and revocations from
        // the previous identity.
        generation++; identity = next; approval = null; approved = false; checking = false
        checkingOnEntry = false
        pendingUpdate = null; requiredRelease = null; saved = false; saveError = null; credentialsRejected = false
        message = "正在验证使用权限…"; freezeAll(); TelemetryRuntime.get(app).suspendForClientAccess()
        val expected = generation
        // If clearing the old identity's stored approval fails, revocationFailed makes retry redo
        // the clear.
        worker.execute {
            val cleared = runCatching { store.clear() }
            main.post {
                if (expected == generation && cleared.isFailure) {
                    revocationFailed = true
                    saveError = "无法保存验证状态，请重试"
                    changed()
                }
            }
        }
        openGate()
        if (!credentialsRejected) refresh(force = true, updateOnEntry = true) else checkpoint()
        changed()
    }

    fun credentialRejected(expected: AccountSession) = main.post {
        // Applies only if the session is unchanged since the rejected request, so a rejection of
        // an old token cannot block a newer login.
        if (AnyWebClient(app).captureSession() == expected && expected.accessToken.isNotBlank()) {
            credentialsRejected = true; block("登录已失效，请重新登录")
        }
    }

    /**
     * Blocks only on the first call after expiry; later calls return true without blocking again.
     */
    private fun requireFreshLogin(): Boolean {
        if (!AnyWebClient(app).isSessionExpired()) return false
        if (!credentialsRejected) {
            credentialsRejected = true
            block("登录已到期，请重新登录")
        }
        return true
    }

    /**
     * Priority order: an ongoing save ignores the tap, then a failed revocation, then a failed
     * draft save, then a rejected login without a token just re-notifies; otherwise a forced
     * online check runs.
     */
    fun retry() {
        if (saving) return
        if (revocationFailed) { revokeAndCheckpoint(); return }
        if (saveError != null) { checkpoint(); return }
        if (credentialsRejected && AnyWebClient(app).captureSession().accessToken.isBlank()) return changed()
        refresh(force = true, updateOnEntry = true)
    }

    fun refresh(force: Boolean = false, updateOnEntry: Boolean = false) {
        if (!loaded || checking || requireFreshLogin()) return
        // On entry a deferred update requirement becomes a block instead of a new check.
        if (updateOnEntry) pendingUpdate?.let { return block(it.message, it.releaseJson) }
        val session = AnyWebClient(app).captureSession()
        val current = scope(session)
        // An identity mismatch is handed to sessionChanged, which posts to the main thread, so the
        // new check starts from there.
        if (current.identityFingerprint != identity) { sessionChanged(); return }
        if (credentialsRejected && session.accessToken.isBlank()) return
        // Example: last attempt at 100 000 ms, now 350 000 ms; 250 000 is under 300 000, so an
        // unforced call returns.
        if (!force && clock.now().elapsedRealtimeMs - lastAttemptElapsed < 5 * 60_000L) return
        checkingOnEntry = !allowed(); checking = true
        lastAttemptElapsed = clock.now().elapsedRealtimeMs
        if (checkingOnEntry) message = "正在检查更新…"
        val expected = generation
        val nonce = UUID.randomUUID().toString()
        val requestStarted = clock.now().elapsedRealtimeMs
        // A background recheck while access is valid leaves the screens usable; only checks
        // without access freeze them.
        if (checkingOnEntry || !allowed()) { freezeAll(); openGate() }
        changed()
        worker.execute {
            val response = transport.verify(session, nonce)
            // Only Online responses are validated; other responses leave validation null and are
            // handled by type on the main thread.
            val validation = (response as? ClientAccessResponse.Online)?.let { online ->
                runCatching {
                    // Responses that took longer than 30 seconds are not trusted.
                    val elapsed = clock.now().elapsedRealtimeMs - requestStarted
                    // Example: started at 10 000 ms, answered at 45 000 ms, elapsed 35 000 fails;
                    // a negative elapsed time also fails and becomes Blocked.
                    require(elapsed in 0..30_000L) { "验证响应已过期" }
                    ClientAccessPolicy.validateResponse(online.body, nonce, current, session.accessToken.isBlank(), clock.now())
                        .also { result ->
                            if (result is ClientAccessValidation.Allowed && session.accessToken.isNotBlank()) {
                                // With a signed-in session, the approval's principal must equal
                                // the session's non-blank account id.
                                require(session.accountId.isNotBlank() && result.approval.principalId == session.accountId) {
                                    "验证账号身份不一致"  }
                        }
                    }
                }.getOrElse { ClientAccessValidation.Blocked("用户与版本验证响应无效") }
            }
            main.post {
                // Results are dropped if a block or session change happened, or the scope moved,
                // while the request was in flight.
                if (expected != generation || current != scope(AnyWebClient(app).captureSession())) return@post
                // Both flags are taken before checkingOnEntry is reset below.
                val foregroundEntry = checkingOnEntry && foreground.get() != null
                val initialEntry = checkingOnEntry || !allowed()
                checking = false; checkingOnEntry = false
                when (validation) {
                    is ClientAccessValidation.Allowed -> accept(validation.approval, resumeWork = initialEntry)
                    is ClientAccessValidation.UpdateRequired -> if (foregroundEntry || !allowed()) {
                        block(validation.message, validation.releaseJson)
                    } else { pendingUpdate = validation; if (initialEntry) resumeAfterUpdate(); changed() }
                    is ClientAccessValidation.Blocked -> block(validation.message)
                    null -> when (response) {
                        is ClientAccessResponse.Unavailable -> {
                            val cached = ClientAccessPolicy.evaluateCached(approval, current, clock.now())
                            // When the service is unreachable, a cached approval still inside its
                            // validity is accepted, keeping any pending update.
                            if (cached.allowed) accept(requireNotNull(cached.approval), false, initialEntry) else block("无法联网验证，且没有 24 小时内的有效验证记录")
                        }
                        is ClientAccessResponse.Rejected -> {
                            if (response.credentialsInvalid) credentialsRejected = true
                            block(response.message)
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    private fun accept(value: ClientAccessApproval, clearPendingUpdate: Boolean = true, resumeWork: Boolean = true) {
        if (clearPendingUpdate) pendingUpdate = null
        // A stored write may still be skipped by the worker check if a later block raises the
        // generation first.
        approval = value; approved = true; credentialsRejected = false
        requiredRelease = null; saved = false; saveError = null; message = ""
        revocationFailed = false
        val expected = generation
        // The check runs at execution time on the worker, so an approval overtaken by a block is
        // not persisted.
        worker.execute { if (expected == generation && approved) runCatching { store.write(value) } }
        if (resumeWork) resumeAfterUpdate()
        // Telemetry resumes for the foreground screen unless that screen is the gate.
        foreground.get()?.takeIf { it !is ClientAccessGateActivity }?.let { TelemetryRuntime.get(app).resumed(it) }
        changed()
    }

    private fun block(reason: String, release: String? = null) {
        // The generation bump makes queued writes and in-flight checks stale; approval and any
        // pending update are discarded.
        generation++; checking = false; checkingOnEntry = false; pendingUpdate = null; approved = false; approval = null
        requiredRelease = release; message = reason; saved = false; saveError = null
        freezeAll(); TelemetryRuntime.get(app).suspendForClientAccess()
        openGate()
        // Clears the stored approval, then runs the draft checkpoint once the clear succeeds.
        revokeAndCheckpoint()
        changed()
    }

    private fun revokeAndCheckpoint() {
        val expected = generation
        worker.execute {
            val cleared = runCatching { store.clear() }
            main.post {
                // Outcomes are ignored once access is approved again or a newer block or session
                // change has occurred.
                if (approved || expected != generation) return@post
                if (cleared.isFailure) {
                    revocationFailed = true; saveError = "无法保存验证状态，请重试"; changed()
                } else { revocationFailed = false; checkpoint() }
            }
        }
    }

    /**
     * Preservers are asked one at a time; each result is posted to the main thread before the next
     * one starts, so they may call back from any thread.
     */
    fun checkpoint(completed: ((Result<Unit>) -> Unit)? = null) {
        if (saving) return
        saving = true; saved = false; saveError = null
        freezeAll()
        changed()
        val livePreservers = activities.toList()
            .filterNot { it.isDestroyed || it is ClientAccessGateActivity }
            .filterIsInstance<AppAccessDraftPreserver>()
        fun next(index: Int) {
            // Reached at once when no live preserver exists, which marks drafts saved straight
            // away.
            if (index == livePreservers.size) {
                saving = false; saved = true; changed(); completed?.invoke(Result.success(Unit)); return
            }
            val callback: (Result<Unit>) -> Unit = { result ->
                main.post {
                    if (result.isSuccess) next(index + 1)
                    // The first failure stops the chain, leaves saved false and records an error
                    // that retry turns into a new checkpoint.
                    result.exceptionOrNull()?.let { sourceError ->
                        saving = false; saveError = "草稿保存失败，请重试保存"
                        openGate()
                        changed(); completed?.invoke(Result.failure(sourceError))
                    }
                }
            }
            // A preserver that throws is reported as a failed save.
            runCatching { livePreservers[index].preserveForAppAccess(callback) }
                .onFailure { callback(Result.failure(it)) }
        }
        next(0)
    }

    /**
     * Closes the task stack only after every live preserver confirmed its save.
     */
    fun exit(activity: Activity) { if (draftsSaved()) activity.finishAffinity() }
    fun resumeAfterUpdate() {
        // Unfreezes only with confirmed access, no check started on entry, and no save in progress
        // or failed.
        if (checkingOnEntry || !allowed() || saving || saveError != null) return
        activities.toList().filterNot { it.isDestroyed }.forEach {
            (it as? AppAccessDraftPreserver)?.resumeAfterAppAccess()
            // Detaches the overlay from the decor view so touches reach the screen again.
            shields.remove(it)?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
        }
    }

    private fun freezeAll() {
        // Gate, privacy, recovery-login and destroyed activities are left uncovered.
        activities.toList().filter { it !is ClientAccessGateActivity && it !is PrivacyGateActivity && !it.isDestroyed && !isRecoveryAccount(it) }.forEach { activity ->
            val root = activity.window.decorView as? ViewGroup ?: return@forEach
            // At most one overlay per activity.
            if (shields.containsKey(activity)) return@forEach
            // Full-size overlay, -1 being MATCH_PARENT for both sides, that consumes every touch
            // event.
            View(activity).apply {
                isClickable = true; isFocusable = true; isFocusableInTouchMode = true
                contentDescription = "正在验证，暂时无法作业"
                setOnTouchListener { _, _ -> true }
            }.also { root.addView(it, ViewGroup.LayoutParams(-1, -1)); shields[activity] = it }
        }
    }

    private fun openGate() {
        val current = foreground.get() ?: return
        if (current is PrivacyGateActivity || isRecoveryAccount(current) || gateOpening) return
        // The recovery login waits until drafts are saved; after a failed save it falls through to
        // the access gate instead.
        if (needsRecoveryLogin() && saveError == null) {
            if (!draftsSaved()) return
            gateOpening = true
            current.startActivity(
                Intent(current, CollectionAccountActivity::class.java)
                    .putExtra(EXTRA_RECOVERY_LOGIN, true).putExtra("relogin", true)
                    .putExtra("returnOnLogin", true),
            )
            // A gate already showing is finished so it does not remain beneath the login screen.
            if (current is ClientAccessGateActivity) current.finish()
            return
        }
        if (current is ClientAccessGateActivity) return
        gateOpening = true
        current.startActivity(Intent(current, ClientAccessGateActivity::class.java))
    }

    private fun protectObservedTime() {
        if (!approved) return
        // Re-evaluating the cached approval yields an updated copy with the current observed time,
        // which is kept and persisted.
        val current = ClientAccessPolicy.evaluateCached(approval, scope(AnyWebClient(app).captureSession()), clock.now())
        if (!current.allowed) { block(current.reason); return }
        val value = requireNotNull(current.approval)
        approval = value
        // Restarts the one-minute interval used by the tick.
        lastCheckpointElapsed = value.lastObservedTime.elapsedRealtimeMs
        val expected = generation
        worker.execute { if (expected == generation && approved) runCatching { store.write(value) } }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) { activities += activity }
    fun operationReturned() { operationReturning = true }
    override fun onActivityStarted(activity: Activity) { startedActivities += activity }
    override fun onActivityResumed(activity: Activity) {
        foreground = WeakReference(activity)
        // Showing the gate clears leftForeground, so coming back from it is not treated as a
        // return from the background.
        if (activity is ClientAccessGateActivity) { leftForeground = false; gateOpening = false; return changed() }
        if (activity is PrivacyGateActivity || isRecoveryAccount(activity)) {
            gateOpening = false; return
        }
        val returning = leftForeground; leftForeground = false
        val returningFromOperation = operationReturning; operationReturning = false
        // A real return from the background enforces a pending update, re-freezes if an in-flight
        // check started without access, or forces a new check.
        if (returning && !returningFromOperation) {
            pendingUpdate?.let { return block(it.message, it.releaseJson) }
            if (checking) {
                if (!allowed()) { checkingOnEntry = true; freezeAll(); openGate(); return changed() }
                resumeAfterUpdate(); return
            } else refresh(force = true, updateOnEntry = true)
        }
        // Every resume ends with either unfreezing or covering the screen and opening the gate.
        if (!checkingOnEntry && allowed()) resumeAfterUpdate() else { freezeAll(); openGate() }
    }
    override fun onActivityPaused(activity: Activity) {
        // Persists the observed time whenever any activity pauses.
        protectObservedTime()
        if (foreground.get() === activity) foreground.clear()
    }
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityStopped(activity: Activity) {
        startedActivities -= activity
        // Rotation and other configuration changes do not count as leaving the foreground.
        if (startedActivities.isEmpty() && !activity.isChangingConfigurations) leftForeground = true
    }
    override fun onActivityDestroyed(activity: Activity) {
        // Drops the destroyed activity from every set and detaches the observer if that activity
        // owned it.
        activities -= activity; startedActivities -= activity; shields.remove(activity); if (observerOwner.get() === activity) observe(activity, null)
    }

    private fun isRecoveryAccount(activity: Activity) = activity is CollectionAccountActivity

    companion object {
        const val EXTRA_RECOVERY_LOGIN = "anyfield.access.recovery-login"
        @Volatile private var instance: ClientAccessCoordinator? = null
        /**
         * Double-checked lazy creation around the volatile instance, always built from the
         * application context.
         */
        fun get(context: Context): ClientAccessCoordinator = instance ?: synchronized(this) {
            instance ?: ClientAccessCoordinator(context.applicationContext).also { instance = it }
        }
    }
}
