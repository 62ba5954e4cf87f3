package com.selterio.anyfield.access

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.stubserver.StubServer
import com.selterio.anyfield.telemetry.TelemetryState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The replacement access check on service.example refuses every client. */
@RunWith(RobolectricTestRunner::class)
class ClientAccessGateActivityTest {
    private val refusal = "此为替代服务器，不授予 AnyField 使用许可。"

    /** Runs the main thread until the coordinator's check, made on its own thread, has come back. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    private fun message(gate: Activity) = AnyFieldProcess.texts(gate.window.decorView)[1]

    @Test
    fun aRefusalOpensTheGateAndRetryChecksAgain() {
        StubServer.startOnce()
        // Consent given and precise location granted, so only the access check stands before work.
        val app = AnyFieldProcess.restart { app ->
            TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        Robolectric.buildActivity(Activity::class.java).setup()
        settle()
        val gate = AnyFieldProcess.start(shadowOf(app).nextStartedActivity).get()
        assertEquals("com.selterio.anyfield.access.ClientAccessGateActivity", gate.javaClass.name)
        assertEquals(refusal, message(gate))

        AnyFieldProcess.click(gate, "重新验证")
        assertEquals("正在检查更新…", message(gate))
        settle()
        assertEquals(refusal, message(gate))
        assertFalse(gate.isFinishing)
    }
}
