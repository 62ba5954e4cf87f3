package com.selterio.anyfield.telemetry

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import java.io.File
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
    private val state get() = TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json"))

    private fun answerLocation(gate: Activity, vararg granted: String) {
        val request = shadowOf(gate).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.first())
        shadowOf(app).grantPermissions(*granted)
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) {
            if (request.requestedPermissions[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        })
    }

    private fun fineLocation() = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun startedActivity() = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.component?.className

    @Test
    fun acceptingRecordsTheConsentAndOpensTheHome() {
        val gate = AnyFieldProcess.launch(app).get()
        assertTrue(ScreenKit.texts(gate).contains(TelemetryState.LOCATION_PURPOSE))
        ScreenKit.click(gate, "同意并继续")
        answerLocation(gate, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        assertTrue(state.basicAccepted() && state.foregroundLocationAccepted())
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
        answerLocation(approximate, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(approximate.isFinishing)
        assertFalse(TelemetryAdmission.allowed(state, fineLocation()))
        assertNull(startedActivity())
    }
}
