/*
 * Drives the MapGo collection jobs end to end through the app's own classes: joining by code on
 * the home screen, staging, registering, uploading and reading a number back from a second local
 * store, a version conflict, a recycled number recreated, the upload service's stop, and field
 * tasks. Each test signs up behind the permission checks, and most then join by code through
 * CollectionTestData.joined. The field-task test depends on the project behind code 37591842
 * listing the three tasks it asserts. Work runtimes are closed in finally blocks so their
 * background work ends even when an assertion fails.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Activity
import android.app.Application
import android.widget.EditText
import android.widget.TextView
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.feedback
import com.selterio.anyfield.ScreenKit.portal
import com.selterio.anyfield.ScreenKit.texts
import com.selterio.anyfield.ScreenKit.views
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.mapgocollection.CollectionTestData.document
import com.selterio.anyfield.mapgocollection.CollectionTestData.joined
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The collection jobs through the app's own classes against the replacement server's MapGo API. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapGoServerTest {
    @Test
    fun theHomeJoinsByCodeAndInstallsTheTemplate() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val home = Robolectric.buildActivity(CollectionHomeActivity::class.java).setup().get()
        // This code is expected to be refused, and the home must show the expired-code message
        // before the valid code is tried.
        join(home, "2648 0000")
        waitUntil("the refusal") { feedback(home) == "加入码已失效，请向项目负责人索取新码" }
        join(home, "2648 0731")
        waitUntil("the joined project") { texts(home.window.decorView).contains("城东片区房屋采集") }

        // The transport throws on any use, so current() has to answer from what the join stored on
        // disk.
        val installed = CollectionRepository(File(app.filesDir, "mapgo-collection-projects-v1"), AnyWebClient(app).accountId, object : CollectionTransport {
            override fun request(path: String, payload: JSONObject?) = error("local only")
            override fun download(asset: TemplateAsset) = error("local only")
        }) {}.current()!!
        assertEquals(listOf("城东片区房屋采集", "collector", "2b3e2427-6d9b-584c-8f8b-de945e71f930"), listOf(installed.name, installed.role, installed.templateId))
        assertEquals(listOf("house", "attachments", "residents"), installed.configuration.forms.map { it.id })
        // The installed folders must match CollectionRules.directories in the same order.
        assertEquals(CollectionRules.directories, installed.configuration.folders.map { it.name })
        assertEquals("门牌照片", installed.configuration.displayOrder.first())
    }

    @Test
    fun aNumberIsRegisteredSubmittedWithAPhotoAndReadBack() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        // Needed because this test captures a photo through the media provider.
        TestMediaStore.install(app.cacheDir)
        val project = joined(app, "26480731")
        val number = "CD-2001"
        val photos = CollectionPhotos(app) {}
        photos.capture(project, number, "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        // document() marks the house record confirmed, so the number counts as collected.
        SurveyRepository(app.filesDir, project).save(document(project, number, "owner" to "李秀兰", "structure" to "brick", "floors" to "3"))
        val runtime = CollectionWorkRuntime(app, {}, {})
        try {
            // The number is staged before it is registered, and the registration carries the
            // telemetry installation id.
            runtime.stage(project, number)
            CollectionSyncAccess.store(app, project).register(number, TelemetryRuntime.get(app).state.installationId())
            // The number picker's lookup (the home's authenticated GET) now finds it on the server.
            val lookup = CollectionNumberLookup(project, object : NumberLookupTransport {
                override fun get(path: String) = AnyWebClient(app).request(path, "GET", null, true)
            }).search(number, emptyList())
            // After registration the lookup finds the number on the server, so canCreate is false.
            assertEquals(listOf(NumberSuggestion(number, false, true)), lookup.rows)
            assertFalse(lookup.canCreate)

            var result: Result<Unit>? = null
            // upload only starts the service. Robolectric does not run started services, so the
            // test builds the service from the next started intent and delivers start id 1 itself.
            runtime.upload(project, listOf(number), {}) { result = it }
            Robolectric.buildService(CollectionUploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            waitUntil("the upload") { result != null }
            assertTrue(result.toString(), result!!.isSuccess)

            // Another phone of the same collector reads the number back.
            val other = CollectionSync(File(app.filesDir, "other-phone"), project, transport(app))
            assertEquals("updated", other.refresh(number))
            val back = other.read(number)
            // The first accepted submit leaves the number at version 1.
            assertEquals(1, back.getInt("baseVersion"))
            assertEquals("李秀兰", NumberSnapshot.rows(back.getJSONObject("localSnapshot"), "house").single().getJSONObject("fields").getString("owner"))
            val photo = other.remotePhotos(number).single()
            assertEquals(listOf("门牌照片", "1.jpg", true), listOf(photo.getString("category"), photo.getString("fileName"), photo.getJSONObject("owner").getBoolean("mine")))
            // The original must come back byte for byte as the captured photo, which identifies
            // the collector's own photo by its photoId.
            assertArrayEquals(photos.bytesById(project, number, photo.getString("photoId")), runtime.remoteImage(project, number, photo, original = true).readBytes())
            // The non-original image is checked only for its second byte, not for exact bytes.
            assertEquals(0xD8.toByte(), runtime.remoteImage(project, number, photo, original = false).readBytes()[1])
        } finally {
            runtime.close()
        }
    }

    @Test
    fun aStaleSubmitGetsVersionOutdatedAndTheClientRebuildsOnTheNewVersion() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val project = joined(app, "26480731")
        val number = "CD-3001"
        val surveys = SurveyRepository(app.filesDir, project)
        val sync = CollectionSyncAccess.store(app, project)
        val client = JSONObject().put("product", "anyfield").put("version", "0.3.78").put("installationId", TelemetryRuntime.get(app).state.installationId())
        // The order matters: save the survey, let the sync observe it, then stage it, so the
        // staged body reflects the saved document.
        fun edit(owner: String) {
            val document = document(project, number, "owner" to owner)
            surveys.save(document)
            sync.observe(number, document, null)
            sync.stage(number)
        }
        edit("甲")
        // The first submit creates version 1; the photo callback throws because no photos are
        // expected.
        sync.submit(number, client, { error("no photos") })
        edit("乙")
        // While this phone's body is on its way, another phone of the collector submits version 2.
        val other = CollectionSync(File(app.filesDir, "other-phone"), project, transport(app))
        var stale: JSONObject? = null
        // current is called while the submit runs. The stale == null guard makes the interleaving
        // happen once, at the first call where a pending body exists. This phone's body, built on
        // version 1, is captured; then the other phone refreshes, changes phone and submits
        // version 2 before this body arrives.
        sync.submit(number, client, { error("no photos") }, current = {
            if (stale == null && sync.read(number).has("pending")) {
                stale = sync.read(number).getJSONObject("pending").getJSONObject("body")
                assertEquals("updated", other.refresh(number))
                val document = SurveyRepository(File(app.filesDir, "other-phone"), project).load(number)
                document.forms.getValue("house").single().values["phone"] = "13800138002"
                other.observe(number, document, null)
                other.stage(number)
                other.submit(number, client, { error("no photos") })
            }
        })
        // The body built on version 1 was refused (sent again it still is), and the one rebuilt on version 2 taken.
        val refused = runCatching { transport(app).send("/api/v1/mapgo/projects/${project.id}/numbers/${CollectionDataRules.recordId(project.id, number)}/versions", "POST", stale) }
        assertEquals("VERSION_OUTDATED", (refused.exceptionOrNull() as AnyWebHttpException).code)
        val row = sync.read(number)
        // Version 1 came from the first submit and version 2 from the other phone, so the rebuilt
        // body landed as version 3.
        assertEquals(3, row.getInt("baseVersion"))
        assertEquals(listOf("", false), listOf(row.getString("lastError"), row.has("pending")))
        // The baseline keeps this phone's later owner 乙, so the rebuild on version 2 did not drop
        // the local edit.
        assertEquals("乙", NumberSnapshot.rows(row.getJSONObject("baselineSnapshot"), "house").single().getJSONObject("fields").getString("owner"))
    }

    @Test
    fun aNumberRecreatedAfterItsRecycleIsListedBesideTheOthers() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val project = joined(app, "26480731")
        val sync = CollectionSyncAccess.store(app, project)
        // Both numbers are staged, but only CD-3101 is submitted below.
        listOf("CD-3101", "CD-3102").forEach { number ->
            val document = document(project, number, "owner" to "甲")
            SurveyRepository(app.filesDir, project).save(document)
            sync.observe(number, document, null)
            sync.stage(number)
        }
        sync.submit("CD-3101", JSONObject().put("product", "anyfield").put("version", "0.3.78")
            .put("installationId", TelemetryRuntime.get(app).state.installationId()), { error("no photos") })
        // The admin read supplies the registration's startVersion and the current version that the
        // recycle request must name.
        val stored = portal("/stub-admin/mapgo/projects/${project.id}/numbers/CD-3101")
        transport(app).send("/api/v1/mapgo/projects/${project.id}/numbers/${CollectionDataRules.recordId(project.id, "CD-3101")}/recycle", "POST",
            JSONObject().put("schema", "mapgo.number-recycle/v1").put("number", "CD-3101").put("requestId", UUID.randomUUID().toString())
                .put("registrationVersion", stored.getInt("startVersion")).put("expectedVersion", stored.getInt("version")))
        // recreate is given the stored version plus one.
        sync.recreate("CD-3101", stored.getInt("version") + 1)
        // Sorted, so the check does not depend on list order; the recreated number must appear
        // next to the untouched one.
        assertEquals(listOf("CD-3101", "CD-3102"), sync.list().map { it.getString("number") }.sorted())
    }

    @Test
    fun theUploadServiceStopsOnItsLatestStartWhenABatchWasStartedAgain() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val project = joined(app, "26480731")
        SurveyRepository(app.filesDir, project).save(document(project, "CD-2002", "owner" to "李秀兰"))
        CollectionSyncAccess.store(app, project).stage("CD-2002")
        var result: Result<Unit>? = null
        // enqueue starts the service, and finished receives the batch's result.
        CollectionUploadService.enqueue(app, project, listOf("CD-2002"), finished = { result = it })
        // The same start is delivered again while its batch runs.
        val service = Robolectric.buildService(CollectionUploadService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1).startCommand(0, 2).get()
        waitUntil("the upload and the stop") { result != null && shadowOf(service).isStoppedBySelf }
        // stopSelfResult only stops a service when given its most recent start id, so the service
        // must stop with 2, not 1.
        assertEquals(2, shadowOf(service).stopSelfResultId)
    }

    @Test
    fun fieldTasksAreListedAndANumberRegisteredAndMeasuredForATask() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val project = joined(app, "37591842")
        val tasks = CollectionFieldTasks(app.filesDir, project.accountId, project.id, transport(app))
        val listed = tasks.refresh().tasks
        assertEquals(listOf("CX-T001/open", "CX-T002/open", "CX-T003/done"), listed.map { "${it.taskId}/${it.status}" })
        // CX-T002 has no number yet; the test registers one for it below.
        assertEquals(listOf("CX-0001", "", "CX-0003"), listed.map { it.number })

        assertEquals("CX-0002", tasks.registerNumber("CX-T002", "CX-0002").number)
        val runtime = CollectionWorkRuntime(app, {}, {})
        try {
            // Measured today: the registration runtime sends the visit, which completes the task.
            runtime.markMeasured(project, "CX-0002")
            waitUntil("the visit delivered") { CollectionMeasurementVisits(app.filesDir, project).pending().isEmpty() }
        } finally {
            runtime.close()
        }
        val task = tasks.refresh().tasks.single { it.taskId == "CX-T002" }
        // The task now carries the record id derived from the project id and the number, and
        // reports done with nothing waiting to upload.
        assertEquals(CollectionDataRules.recordId(project.id, "CX-0002"), task.recordId)
        assertEquals("done", task.status)
        assertTrue(task.done && !task.pendingUpload)
    }

    /**
     * Builds the sync transport from a session captured from the signed-in client.
     */
    private fun transport(app: Application) = CollectionSyncAccess.transport(app, AnyWebClient(app).captureSession())

    private fun join(home: Activity, code: String) {
        // single throws if the hint does not match exactly one field, so a layout change fails
        // here rather than typing into the wrong view.
        views(home.window.decorView).filterIsInstance<EditText>().single { it.hint == "加入码" }.setText(code)
        // Only a clickable view with this label counts, which keeps a plain text of the same
        // wording from being clicked.
        views(home.window.decorView).filterIsInstance<TextView>().single { it.text.toString() == "加入项目" && it.isClickable }.performClick()
    }
}
