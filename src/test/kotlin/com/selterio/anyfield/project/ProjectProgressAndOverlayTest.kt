/*
 * Creates a signed-up user with the property-survey template and registers a cloud project for it.
 * One test then checks that a saved house draft becomes visible through the house lookup, and that
 * the overlay store holds nothing until the server has an overlay revision. The other checks that
 * opening the project fetches the overlay by itself. setOverlay writes the overlay through the
 * portal's admin path, so every read after it expects revision 1.
 */
package com.selterio.anyfield.project

import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ProjectCloudSync
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.TemplateRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A collaboration property-survey project: a saved house's progress indexed in the cloud, and the
// project's runtime overlay fetched (also on opening the project), against the replacement project server.
@RunWith(RobolectricTestRunner::class)
class ProjectProgressAndOverlayTest {
    @Test
    fun savedHouseIsIndexedAndTheProjectOverlayIsFetchedOnceARevisionExists() {
        // Each test signs up with its own phone number, so their accounts and projects stay apart.
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13500000001"))
        val template = ScreenKit.installed(app, "property-survey")
        val project = ProjectCloudSync.registerProject(app,
            ProjectRepository(app).create("北岭村", template, true, AnyWebClient(app).accountId).id)
        val cloudId = project.cloudProjectId!!
        // The runtime is built from the project's runtime snapshot, the template's files keyed by
        // file name and the snapshot's own sourceDigest.
        val runtime = TemplateLoader.createTrustedRuntime(project.runtimeSnapshot,
            TemplateRepository(app).filesFor(template.definition).associate { it.reference.fileName to it.bytes },
            JSONObject(project.runtimeSnapshot).getString("sourceDigest"))
        val houseTemplate = runtime.loadConfigured()
        val houses = DraftRepository(app, project.id, project.name, runtime)
        // The new draft is saved at once through also, so the progress sync below has a stored
        // house.
        val draft = houses.newDraft("F0001", houseTemplate).also(houses::save)

        // Progress goes out once the installation is registered with the telemetry server.
        TelemetryRuntime.get(app).flushAsync()
        // Progress is only sent after the installation is ready, so the test flushes telemetry and
        // waits for that first.
        waitUntil("the installation registered") { TelemetryRuntime.get(app).installationReady() }
        // saved returns a Result; getOrThrow turns a failed send into a test failure.
        HouseProgressSync.saved(app, project, draft, houseTemplate).getOrThrow()
        // Polls the lookup until the server reports F0001 as existing.
        waitUntil("the house indexed") {
            AnyWebClient(app).request("/api/v1/projects/$cloudId/houses/lookup?surveyNumber=F0001", authenticated = true).getBoolean("exists")
        }

        val overlays = ProjectRuntimeOverlayStore(app)
        // Before any overlay exists, refresh fails with an HTTP 404 and nothing is stored locally.
        assertEquals(404, (runCatching { overlays.refresh(project, template.definition) }.exceptionOrNull() as com.selterio.anyfield.AnyWebHttpException).status)
        assertNull(overlays.read(project, template.definition))
        setOverlay(cloudId)
        // refresh returns the fetched revision, and read then returns the stored overlay with that
        // revision.
        assertEquals(1, overlays.refresh(project, template.definition))
        assertEquals(1, overlays.read(project, template.definition)!!.revision)
    }

    @Test
    fun openingAProjectFetchesItsNewerOverlay() {
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13500000002"))
        val template = ScreenKit.installed(app, "property-survey")
        val project = ProjectCloudSync.registerProject(app,
            ProjectRepository(app).create("西岭村", template, true, AnyWebClient(app).accountId).id)
        setOverlay(project.cloudProjectId!!)
        // No refresh is called here; the wait passes only if opening the project fetched the
        // overlay.
        ScreenKit.open(app, project)
        waitUntil("the overlay fetched") { ProjectRuntimeOverlayStore(app).read(project, template.definition)?.revision == 1 }
    }

    /** The server's console gives the project an overlay with one more structure. */
    private fun setOverlay(cloudId: String) {
        // The overlay adds one structure, code Z, with all three factors set to 1 and marked
        // primary, and no attachment types.
        ScreenKit.portal("/stub-admin/projects/$cloudId/runtime-overlay", "PUT", JSONObject().put("sketch", JSONObject()
            .put("structures", JSONArray().put(JSONObject().put("code", "Z").put("name", "砖木结构").put("aliases", JSONArray())
                .put("shortName", "砖木").put("landFactor", 1).put("baseFactor", 1).put("buildingFactor", 1)
                .put("primary", true).put("category", "主体")))
            .put("attachmentTypes", JSONArray())))
    }
}
