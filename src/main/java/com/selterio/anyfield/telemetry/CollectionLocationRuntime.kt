/*
 * Keeps one process-wide sampler that takes single GPS fixes for the registered observers while
 * any activity is started. started and stopped track visible activities through
 * ForegroundLocationCadence and take a fix on entering and leaving the foreground, and the tick
 * runnable takes further fixes each cadence interval. Each new request bumps generation through
 * cancelSample, and finishSample drops results whose captured generation no longer matches, so
 * only the newest request reports. Observers and callbacks are keyed by owner, and location
 * updates and the timeout run on the main looper.
 */
package com.selterio.anyfield.telemetry

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class CollectionLocationRuntime private constructor(context: Context) {

  private val app = context.applicationContext
  private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val main = Handler(Looper.getMainLooper())

  /**
   * Activities currently started; the foreground only ends once this set is empty.
   */
  private val activities = mutableSetOf<Activity>()
  private val cadence = ForegroundLocationCadence()
  /**
   * True only while the foreground callbacks run inside started, so an observe call made by one of
   * them does not start a fix that the sample right after would cancel at once.
   */
  private var entering = false
  /**
   * Incremented on every cancel; each request keeps the value it started with so that stale
   * results can be recognised.
   */
  private var generation = 0L
  private var listener: LocationListener? = null
  private var timeout: Runnable? = null
  private val observers = linkedMapOf<Any, Observer>()
  private val foregroundCallbacks = linkedMapOf<Any, () -> Unit>()
  private val invalidationCallbacks = linkedMapOf<Any, () -> Unit>()

  @Volatile
  var foreground: Boolean = false
    private set

  /**
   * poll is true at most once per interval, and delay returns the remaining wait, so a tick that
   * runs early only reschedules itself; rescheduling stops once foreground is false.
   */
  private val tick = object : Runnable {
    override fun run() {
      if (cadence.poll(SystemClock.elapsedRealtime())) sample(close = false)
      if (foreground) main.postDelayed(this, cadence.delay(SystemClock.elapsedRealtime()))
    }
  }

  fun started(activity: Activity) {
    activities += activity
    // enter returns false when already in the foreground, so a second started activity only joins
    // the set.
    if (!cadence.enter(SystemClock.elapsedRealtime())) return
    foreground = true
    entering = true
    try {
      // The callbacks are copied first so that one of them can add or remove owners during the
      // loop without a concurrent modification error.
      foregroundCallbacks.values.toList().forEach { it() }
    } finally {
      entering = false
    }
    sample(close = false)
    // Removing the tick before posting keeps at most one tick pending. Entering at 1000 ms sets
    // the next sample to 301000, so the tick is posted 300000 ms later.
    main.removeCallbacks(tick)
    main.postDelayed(tick, cadence.delay(SystemClock.elapsedRealtime()))
  }

  fun stopped(activity: Activity) {
    activities -= activity
    // A stop is ignored while another activity is still started, or when it comes from a
    // configuration change such as rotation, so the foreground survives activity recreation.
    if (activities.isNotEmpty() || activity.isChangingConfigurations || !cadence.leave()) return
    foreground = false
    main.removeCallbacks(tick)
    // The closing sample passes close=true, so observers get backgroundFinished even when the fix
    // fails or times out, unless a newer request replaces this one.
    sample(close = true)
  }

  fun observe(owner: Any, point: (Location, Boolean) -> Unit, backgroundFinished: () -> Unit) {
    observers[owner] = Observer(point, backgroundFinished)
    // Registering while already in the foreground starts a fix at once for the whole current
    // observer set, which replaces any fix already in flight.
    if (foreground && !entering) sample(close = false)
  }

  /**
   * A null callback unregisters the owner; a non-null one replaces any earlier callback for that
   * owner.
   */
  fun whenForeground(owner: Any, callback: (() -> Unit)?) =
    if (callback == null) {
      foregroundCallbacks.remove(owner)
      Unit
    } else {
      foregroundCallbacks[owner] = callback
      Unit
    }

  fun whenInvalidated(owner: Any, callback: (() -> Unit)?) =
    if (callback == null) {
      invalidationCallbacks.remove(owner)
      Unit
    } else {
      invalidationCallbacks[owner] = callback
      Unit
    }

  /**
   * Cancels the fix in flight, notifies invalidation callbacks and then drops all observers;
   * foreground and invalidation callbacks stay registered.
   */
  fun suspend() {
    cancelSample()
    invalidationCallbacks.values.toList().forEach { it() }
    observers.clear()
  }

  fun remove(owner: Any) {
    observers.remove(owner)
    // Only the last removal cancels the fix; otherwise the request continues and finishSample
    // skips the removed owner.
    if (observers.isEmpty()) cancelSample()
  }

  private fun sample(close: Boolean) {
    cancelSample()
    // A snapshot is taken at request time, so owners added later wait for the next sample.
    val active = observers.toMap()
    if (active.isEmpty()) return
    val requestGeneration = generation
    val nowNanos = SystemClock.elapsedRealtimeNanos()
    // Without fine location permission the request finishes at once with no location, which still
    // delivers backgroundFinished when closing.
    if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      finishSample(requestGeneration, active, close, null)
      return
    }
    lateinit var source: LocationListener
    source = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        val currentNanos = SystemClock.elapsedRealtimeNanos()
        // Permission is checked again on each update because it can be revoked while the request
        // is open.
        if (
          app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED
        ) {
          finishSample(requestGeneration, active, close, null)
          return
        }
        // Unusable fixes are ignored and the listener stays registered. nowNanos is the request
        // start, so cached fixes captured before this request are rejected.
        val usable = location.hasAccuracy() && ForegroundLocationFreshness.allowed(
          latitude = location.latitude,
          longitude = location.longitude,
          accuracy = location.accuracy,
          capturedMillis = location.time,
          capturedElapsedNanos = location.elapsedRealtimeNanos,
          scopeStartedNanos = nowNanos,
          nowMillis = System.currentTimeMillis(),
          nowElapsedNanos = currentNanos,
          retentionMillis = FIX_TIMEOUT_MILLIS
        )
        if (usable) finishSample(requestGeneration, active, close, location)
      }

      @Deprecated("Deprecated in Java")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
      override fun onProviderEnabled(provider: String) = Unit
      override fun onProviderDisabled(provider: String) {
        finishSample(requestGeneration, active, close, null)
      }
    }
    listener = source
    // If no usable fix arrives within FIX_TIMEOUT_MILLIS, the request ends with no location.
    val wait = Runnable { finishSample(requestGeneration, active, close, null) }
    main.postDelayed(wait, FIX_TIMEOUT_MILLIS)
    // The listener and the timeout are stored before requesting updates, so a synchronous finish
    // below clears both through cancelSample.
    timeout = wait
    try {
      if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locations.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          0,
          0f,
          source,
          Looper.getMainLooper()
        )
      } else {
        // A disabled GPS provider counts as no fix.
        finishSample(requestGeneration, active, close, null)
      }
    } catch (error: Exception) {
      Log.w("AnyFieldLocation", "single_fix_failed: ${error.javaClass.simpleName}")
      // Any exception from the request, including a permission error, ends the sample without a
      // location.
      finishSample(requestGeneration, active, close, null)
    }
  }

  private fun finishSample(
    requestGeneration: Long,
    active: Map<Any, Observer>,
    close: Boolean,
    location: Location?
  ) {
    // Results of a request that has since been cancelled or replaced are dropped.
    if (generation != requestGeneration) return
    // Bumping generation here makes later callbacks from this same request fail the check above.
    cancelSample()
    active.forEach { (owner, observer) ->
      if (observers[owner] !== observer) return@forEach
      // Each observer gets its own Location copy, so a change by one observer cannot affect
      // another.
      location?.let { observer.point(Location(it), close) }
      if (close) observer.backgroundFinished()
    }
  }

  private fun cancelSample() {
    generation += 1L
    timeout?.let(main::removeCallbacks)
    timeout = null
    // Failures while removing updates are ignored so that the cleanup still completes.
    listener?.let { current -> runCatching { locations.removeUpdates(current) } }
    listener = null
  }

  private data class Observer(
    val point: (Location, Boolean) -> Unit,
    val backgroundFinished: () -> Unit
  )

  companion object {
    const val FIX_TIMEOUT_MILLIS = 20_000L

    @Volatile
    private var instance: CollectionLocationRuntime? = null

    /**
     * Double-checked singleton that keeps only the application context.
     */
    fun get(context: Context): CollectionLocationRuntime =
      instance ?: synchronized(this) {
        instance ?: CollectionLocationRuntime(context).also { instance = it }
      }
  }
}
