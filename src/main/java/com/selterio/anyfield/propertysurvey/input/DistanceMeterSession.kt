/*
 * Shares one lazily created DistanceMeterController across all callers, built from the application
 * context so no Activity is retained.
 */
package com.selterio.anyfield.propertysurvey.input

import android.content.Context

object DistanceMeterSession {
    @Volatile private var active: DistanceMeterController? = null

    fun controller(context: Context): DistanceMeterController {
        // Double-checked locking: the volatile read skips the lock once the controller exists.
        return active ?: synchronized(this) {
            active ?: DistanceMeterController(context.applicationContext).also { active = it }
        }
    }
}
