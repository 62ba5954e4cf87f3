package com.selterio.anyfield

import android.os.Looper
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowPausedLooper

/**
 * An earlier test's worker may still post to the main looper after that test was torn down (an HTTP
 * answer arriving late); Robolectric would then run it while it creates the next test's
 * instrumentation, before the app exists. Drops those before each test sets up.
 */
class EarlierTestsMessages : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Looper.getMainLooper() != null) ShadowPausedLooper.resetLoopers()
    }
}
