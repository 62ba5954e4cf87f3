package com.selterio.anyfield.access

import android.app.Activity
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.stubserver.StubServer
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

    private fun message(gate: Activity) = ScreenKit.texts(gate)[1]

    @Test
    fun aRefusalOpensTheGateAndRetryChecksAgain() {
        StubServer.startOnce()
        // Consent given and precise location granted, so only the access check stands before work.
        val app = ScreenKit.startConsented()
        Robolectric.buildActivity(Activity::class.java).setup()
        // The coordinator's check, made on its own thread, comes back.
        waitUntil("the refusal") { ClientAccessCoordinator.get(app).status().message == refusal }
        val gate = AnyFieldProcess.start(shadowOf(app).nextStartedActivity).get()
        assertEquals("com.selterio.anyfield.access.ClientAccessGateActivity", gate.javaClass.name)
        assertEquals(refusal, message(gate))

        ScreenKit.text(gate, "重新验证")!!.performClick()
        assertEquals("正在检查更新…", message(gate))
        waitUntil("the second refusal") { message(gate) == refusal }
        assertEquals(refusal, message(gate))
        assertFalse(gate.isFinishing)
    }
}
