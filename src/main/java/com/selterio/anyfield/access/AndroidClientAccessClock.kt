package com.selterio.anyfield.access

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/**
 * The device clocks: wall time, elapsed realtime since boot and the system boot count (-1 when the
 * system does not report one, which ClientAccessPolicy never accepts for a cached approval).
 */
class AndroidClientAccessClock(context: Context) : ClientAccessClock {
    private val resolver = context.applicationContext.contentResolver

    override fun now(): ClientAccessTime = ClientAccessTime(
        System.currentTimeMillis(),
        SystemClock.elapsedRealtime(),
        Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1),
    )
}
