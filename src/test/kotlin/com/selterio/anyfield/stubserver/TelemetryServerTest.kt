package com.selterio.anyfield.stubserver

import android.Manifest
import android.content.pm.PackageManager
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.telemetry.TelemetryRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The telemetry registration round trip against the replacement telemetry server: the privacy gate
// shows the server's policy, and agreeing registers the installation and its location consent.
@RunWith(RobolectricTestRunner::class)
class TelemetryServerTest {
  @Before fun start() = StubServer.startOnce()

  @Test
  fun agreeingRegistersTheInstallationAndItsLocationConsent() {
    val app = AnyFieldProcess.restart()
    val runtime = TelemetryRuntime.get(app)
    val gate = AnyFieldProcess.launch(app).get()
    waitUntil("the server's policy") { runtime.state.policy().revision == 1 }
    ScreenKit.click(gate, "同意并继续")
    val request = shadowOf(gate).lastRequestedPermission
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

    waitUntil("the registration") { runtime.installationReady() && !runtime.state.consentPending() }
    // The receipt echoed the credential, and the consent names the server's location notice.
    assertEquals(runtime.state.registrationCredential(), runtime.state.token())
    assertTrue(runtime.state.granted("preciseLocation"))
  }
}
