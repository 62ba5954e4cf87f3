/*
 * Sends activity lifecycle events to the app's runtimes. onCreate clears earlier submission
 * notices, registers the access coordinator and then this class as lifecycle callbacks, creates
 * the telemetry runtime and wakes collection registration. Resume and pause events go to
 * telemetry, and start and stop events go to the foreground location runtime.
 */
package com.selterio.anyfield.telemetry

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.applyAnyFieldOrientation
import com.selterio.anyfield.mapgocollection.CollectionRegistrationRuntime
import com.selterio.anyfield.mapgocollection.CollectionSubmissionNotices

class AnyFieldApplication : Application(), Application.ActivityLifecycleCallbacks {
  override fun onCreate() {
    super.onCreate()
    CollectionSubmissionNotices.clearLegacy(this)
    registerActivityLifecycleCallbacks(ClientAccessCoordinator.get(this))
    registerActivityLifecycleCallbacks(this)
    // Called only so that the singleton is created early; the returned instance is not used here.
    TelemetryRuntime.get(this)
    CollectionRegistrationRuntime.get(this).wake()
  }

  override fun onActivityResumed(activity: Activity) {
    activity.applyAnyFieldOrientation()
    TelemetryRuntime.get(this).resumed(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    TelemetryRuntime.get(this).paused(activity)
  }

  override fun onActivityStarted(activity: Activity) {
    // Location follows started and stopped, not resumed and paused, so an activity that is paused
    // but still visible keeps the foreground sampling running.
    CollectionLocationRuntime.get(this).started(activity)
  }

  override fun onActivityStopped(activity: Activity) {
    CollectionLocationRuntime.get(this).stopped(activity)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
  override fun onActivityDestroyed(activity: Activity) = Unit
}
