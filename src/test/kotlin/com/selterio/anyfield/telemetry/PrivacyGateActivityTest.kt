/*
 * Exercises the privacy gate that launching the app brings up. Accepting with precise location
 * opens the collection home, while refusing, or granting only approximate location, closes the
 * gate. Each test taps a button on the gate and then answers the location request by hand through
 * the activity's result callback. Consent is read back from the telemetry state file, and
 * TelemetryAdmission weighs it together with the live precise-location permission. The last test
 * swaps the runtime's transport by reflection to play an offline first start.
 */
package com.selterio.anyfield.telemetry

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.stubserver.StubServer
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyGateActivityTest {
    private val app = AnyFieldProcess.restart()
    /**
     * A getter, so each use builds a new TelemetryState over the file after the gate has acted on
     * it.
     */
    private val state get() = TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json"))

    /**
     * Answers the gate's last permission request as the user would. The named permissions are
     * granted in the shadow app and reported as granted, and every other requested permission is
     * reported as denied. Fine location must be the first permission asked for.
     */
    private fun answerLocation(gate: Activity, vararg granted: String) {
        val request = shadowOf(gate).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.first())
        shadowOf(app).grantPermissions(*granted)
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) {
            if (request.requestedPermissions[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        })
    }

    private fun fineLocation() = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Pulls started intents until one is not the system permission request, and returns its class
     * name. It returns null when nothing else was started.
     */
    private fun startedActivity() = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.component?.className

    @Test
    fun acceptingRecordsTheConsentAndOpensTheHome() {
        val gate = AnyFieldProcess.launch(app).get()
        assertTrue(ScreenKit.texts(gate).contains(TelemetryState.LOCATION_PURPOSE))
        ScreenKit.click(gate, "同意并继续")
        answerLocation(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        assertTrue(state.basicAccepted() && state.foregroundLocationAccepted())
        // Admission needs both the stored consent and the actual fine-location grant.
        assertTrue(TelemetryAdmission.allowed(state, fineLocation()))
        assertEquals("com.selterio.anyfield.mapgocollection.CollectionHomeActivity", startedActivity())
        assertTrue(gate.isFinishing)
    }

    @Test
    fun refusingOrAllowingOnlyApproximateLocationLeavesTheApp() {
        val refused = AnyFieldProcess.launch(app).get()
        ScreenKit.click(refused, "不同意并退出")
        assertTrue(refused.isFinishing)
        assertFalse(state.basicAccepted())

        val approximate = AnyFieldProcess.launch(app).get()
        ScreenKit.click(approximate, "同意并继续")
        // Only coarse is granted, so fine comes back denied. The gate finishes and starts no next
        // screen.
        answerLocation(approximate, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(approximate.isFinishing)
        assertFalse(TelemetryAdmission.allowed(state, fineLocation()))
        assertNull(startedActivity())
    }

    @Test
    fun agreeingWhileThePolicyIsMissingGrantsTheLocationUploadOnceItArrives() {
        StubServer.startOnce()
        val runtime = TelemetryRuntime.get(app)
        // The first start is offline: the policy and the registration can't be had until the network is back.
        var online = false
        val server = HttpsTelemetryTransport("https://api.example")
        // Puts a transport into the private field by reflection. It throws IOException while
        // online is false and forwards to the HTTPS transport once it is true.
        TelemetryRuntime::class.java.getDeclaredField("transport").apply { isAccessible = true }.set(runtime, TelemetryTransport { path, method, body, token, account ->
            if (online) server.request(path, method, body, token, account) else throw IOException("offline")
        })
        val gate = AnyFieldProcess.launch(app).get()
        ScreenKit.click(gate, "同意并继续")
        answerLocation(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Every request failed while offline, so precise location is not yet granted in the
        // runtime state.
        assertFalse(runtime.state.granted("preciseLocation"))

        online = true
        // Flushes again with forceConsent now that requests pass. waitUntil then polls until the
        // installation is ready and no consent is pending.
        runtime.flushAsync(forceConsent = true)
        waitUntil("the consent sent") { runtime.installationReady() && !runtime.state.consentPending() }
        assertTrue(runtime.state.granted("preciseLocation"))
        // The server's admin view must show the location consent as granted too.
        val installation = ScreenKit.portal("/stub-admin/telemetry/installations/${runtime.state.installationId()}")
        assertTrue(installation.getJSONObject("locationConsent").getBoolean("granted"))
    }
}
