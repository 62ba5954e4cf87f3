/*
 * Keeps one process-wide runtime that sends pending collection registrations for the signed-in
 * account, either right away on a single background thread or through a persisted JobScheduler
 * job. Network changes and explicit wake calls bump a sequence counter, schedule the job when
 * signed in, and request coalesced immediate work. The job service calls runJob, which delivers on
 * the same executor and reports on the main thread whether to reschedule. A delivery run is cut
 * short by an ownership check and gets a 40-second elapsed-time budget.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class CollectionRegistrationRuntime private constructor(context: Context) {
    private val app = context.applicationContext
    /**
     * Both the coalesced work and runJob are given this one daemon thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "AnyField-registration").apply { isDaemon = true } }
    private val policy = CollectionDeliveryPolicy()
    private val work = CoalescedCollectionWork(executor) {
        // A null network lets the request use the default route; failures are recorded instead of
        // thrown.
        runCatching { deliver(null) }.onFailure { recordCollectionFailure(app, it) }
    }
    private val jobs = app.getSystemService(JobScheduler::class.java)!!
    @Volatile private var network: Network? = null
    /**
     * Written only inside the synchronized wake; runJob reads it before and after delivering to
     * detect wakes that arrived mid-run.
     */
    @Volatile private var wakeSequence = 0L

    init {
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(current: Network, capabilities: NetworkCapabilities) {
                    // Only validated networks count, and a capability update on the already
                    // remembered network does not wake again.
                    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
                    if (network != current) {
                        network = current
                        wake()
                    }
                }
                override fun onLost(lost: Network) {
                    // Forgets only the matching network, so the next validated network, even the
                    // same one coming back, triggers a wake.
                    if (network == lost) network = null
                }
            })
    }

    @Synchronized
    fun wake() {
        wakeSequence++
        if (AnyWebClient(app).isSignedIn()) runCatching(::schedule).onFailure { recordCollectionFailure(app, it) }
        work.request(0L)
    }

    private fun schedule() {
        // Scheduling the same id again would replace the waiting job and restart its timing, so an
        // existing one is left alone.
        if (jobs.getPendingJob(JOB_ID) != null) return
        // check throws IllegalStateException on any non-success result, which the callers'
        // runCatching records.
        check(jobs.schedule(jobBuilder(app).build()).let { it == JobScheduler.RESULT_SUCCESS })
    }

    /**
     * The result means "retry later": false with no account or nothing pending, true when
     * cancelled part-way, otherwise whatever delivery returns.
     */
    private fun deliver(jobNetwork: Network?, stopped: () -> Boolean = { false }): Boolean {
        val account = AnyWebClient(app).captureSession()
        // Blank credentials mean signed out, so the persisted job is dropped.
        if (account.accountId.isBlank() || account.accessToken.isBlank()) {
            jobs.cancel(JOB_ID)
            return false
        }
        val access = ClientAccessCoordinator.get(app)
        val started = SystemClock.elapsedRealtime()
        // Aborts delivery once the job is stopped, the account changed, access was revoked or location permission is gone.
        val ownership = fun() {
            if (stopped() || AnyWebClient(app).captureSession() != account || !access.allowed() ||
                app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) throw CancellationException()
        }
        val transport = object : FieldTransport {
            override fun send(path: String, method: String, body: JSONObject?) =
                AnyWebClient(app, account).request(path, method, body, true, jobNetwork, 10_000)
        }
        // This instance is only used to check for pending work; the one that actually sends gets
        // the ownership check as `guard`.
        val delivery = CollectionRegistrationDelivery(app.filesDir, account.accountId, TelemetryRuntime.get(app).state.installationId(), transport, policy, failed = { recordCollectionFailure(app, it) })
        if (!delivery.hasPending()) return false
        // Pending work exists, so the job is kept as a fallback even when this call came from
        // immediate work.
        schedule()
        return try {
            // A CancellationException from this first check or from the guard during sending both
            // become a retry.
            ownership()
            CollectionRegistrationDelivery(app.filesDir, account.accountId, TelemetryRuntime.get(app).state.installationId(), transport, policy, guard = ownership, failed = { recordCollectionFailure(app, it) })
                .deliver { (SystemClock.elapsedRealtime() - started) < 40_000L }
        } catch (_: CancellationException) { true }
    }

    internal fun runJob(params: JobParameters, stopped: AtomicBoolean, complete: (Boolean) -> Unit) {
        executor.execute {
            val changes = wakeSequence
            // JobParameters.network exists only from API 28.
            val jobNetwork = if (Build.VERSION.SDK_INT >= 28) params.network else null
            val shouldRetry = runCatching { deliver(jobNetwork) { stopped.get() } }
                .onFailure { recordCollectionFailure(app, it) }.getOrDefault(true)
            Handler(Looper.getMainLooper()).post {
                // A wake during this run also asks for a reschedule.
                if (!stopped.get()) complete(shouldRetry || changes != wakeSequence)
            }
        }
    }

    companion object {
        const val JOB_ID = 2069

        @Volatile private var instance: CollectionRegistrationRuntime? = null

        internal fun jobBuilder(context: Context, id: Int = JOB_ID): JobInfo.Builder =
            JobInfo.Builder(id, ComponentName(context, CollectionRegistrationJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)

        /**
         * Double-checked creation; the constructor keeps only the application context.
         */
        fun get(context: Context): CollectionRegistrationRuntime =
            instance ?: synchronized(this) { instance ?: CollectionRegistrationRuntime(context).also { instance = it } }
    }
}
