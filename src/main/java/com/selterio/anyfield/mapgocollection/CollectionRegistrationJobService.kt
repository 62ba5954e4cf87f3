/*
 * Hands each scheduled job to CollectionRegistrationRuntime with a stop flag, and calls
 * jobFinished when the runtime reports its outcome.
 */
package com.selterio.anyfield.mapgocollection

import android.app.job.JobParameters
import android.app.job.JobService

import java.util.concurrent.atomic.AtomicBoolean

class CollectionRegistrationJobService : JobService() {
  private var stopped = AtomicBoolean(false)

  override fun onStartJob(params: JobParameters): Boolean {
    // A fresh flag per start keeps a stop raised for an earlier run from cancelling this one.
    stopped = AtomicBoolean(false)
    CollectionRegistrationRuntime.get(this).runJob(params, stopped) { success ->
      jobFinished(params, success)
    }
    // Returning true keeps the job open until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    stopped.set(true)
    // Returning true asks the scheduler to run the job again later.
    return true
  }

  override fun onDestroy() {
    stopped.set(true)
    super.onDestroy()
  }
}
