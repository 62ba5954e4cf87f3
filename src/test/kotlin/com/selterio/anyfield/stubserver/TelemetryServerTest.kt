package com.selterio.anyfield.stubserver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.ProjectListActivity
import com.selterio.anyfield.project.ProjectEntityStore
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The telemetry registration round trip against the replacement telemetry server: the privacy gate
// shows the server's policy, and agreeing registers the installation and its location consent; an open
// project sends its location.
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

  @Test
  fun aProjectWhoseLoadEndsAfterItsScreenResumedSendsItsLocation() {
    val app = ScreenKit.startBehindChecks()
    val runtime = TelemetryRuntime.get(app)
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val project = ScreenKit.project(app, ScreenKit.installed(app, "site-survey"))
    // The project list holds the telemetry session when the project's screen resumes; its project loads after.
    AnyFieldProcess.start(Intent(app, ProjectListActivity::class.java))
    waitUntil("the location consent sent") { runtime.state.granted("preciseLocation") && !runtime.state.consentPending() }
    // The project's load, off the main thread, waits for the project store while its screen resumes.
    val workspace = synchronized(ProjectEntityStore(File(app.filesDir, "project-entities-v2")).transactionLock) {
      AnyFieldProcess.start(Intent(app, ProjectActivity::class.java).putExtra("project_id", project.id)).get()
    }
    waitUntil("the workspace") { project.name in ScreenKit.texts(workspace) }

    locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 31.2304; longitude = 121.4737; accuracy = 5f
      time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    waitUntil("the location on the server") {
      ScreenKit.portal("/stub-admin/telemetry/installations/${runtime.state.installationId()}").optJSONObject("location")
        ?.optString("clientProjectId") == project.id
    }
  }
}
