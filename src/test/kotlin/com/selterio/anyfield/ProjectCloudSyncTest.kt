/*
 * Exercises ProjectCloudSync, GenericProjectSync, ProjectMetadataSync and the join flow against
 * the portal. Results are checked both in the app's own repositories and through the portal's
 * admin and API paths, read with portal(). Every test calls enter(), directly or through
 * registeredLocalProject(), which fills the app, token and accountId fields that the rest read.
 * House builds a property-survey draft, saves and solves it, and renders its result, so an upload
 * has a drawing to carry. Asynchronous work is polled with waitUntil, and callback APIs are
 * wrapped by await.
 */
package com.selterio.anyfield

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.widget.EditText
import com.selterio.anyfield.generic.GenericProjectSync
import com.selterio.anyfield.generic.GenericRecordSnapshot
import com.selterio.anyfield.project.ProjectHouseTransfer
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.application.SettlementUseCase
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.propertysurvey.media.GenericMediaKind
import com.selterio.anyfield.propertysurvey.media.GenericMediaOwner
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.TemplateRepository
import com.selterio.anyfield.ScreenKit.installed
import com.selterio.anyfield.ScreenKit.portal
import com.selterio.anyfield.ScreenKit.signUp
import com.selterio.anyfield.ScreenKit.waitUntil
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's project syncs against the replacement portal (servers part 2). Each test signs up a fresh
 * account on the server and starts the app signed in, behind the access check in its own run only: an
 * approval written through AccessApprovalStore while the access host can't be reached.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectCloudSyncTest {
    /**
     * Set by enter(); reading any of these three before it throws.
     */
    private lateinit var app: Application
    /**
     * The signed-up account's access token, or "" when the app runs signed out.
     */
    private lateinit var token: String
    /**
     * The signed-up account's id, or "" when signed out. project() turns "" into a project with no
     * account.
     */
    private lateinit var accountId: String

    @Test
    fun aCollaborationProjectIsRegisteredForItsOwner() {
        enter()
        val project = project("property-survey", collaboration = true)
        // Returns the updated project, now holding its cloud id and owner.
        val registered = ProjectCloudSync.registerProject(app, project.id)

        val cloudId = registered.cloudProjectId!!
        assertEquals(accountId, registered.cloudOwnerAccountId)
        // The admin listing must hold exactly one project with this cloud id, or single() fails.
        val listed = portal("/stub-admin/projects").getJSONArray("projects").objects().single { it.getString("id") == cloudId }
        assertEquals(project.id, listed.getString("clientProjectId"))
        assertEquals(accountId, listed.getString("ownerAccountId"))
        // Registering again finds the same cloud project.
        assertEquals(cloudId, ProjectCloudSync.registerProject(app, project.id).cloudProjectId)
    }

    @Test
    fun aHouseUploadedWithItsFilesComesBackAsAContinuation() {
        enter()
        val house = House(ProjectCloudSync.registerProject(app, project("property-survey", collaboration = true).id))
        val draft = house.surveyed()
        // Runs the upload to the end before returning, so its status is read right after.
        ProjectCloudSync.uploadNow(app, house.project.id, draft)
        assertEquals("received", ProjectCloudSync.uploadStatus(app, house.project.id, draft).stage)

        // A bare activity, built only because ProjectHouseTransfer takes one.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val transfer = ProjectHouseTransfer(activity, house.project.id)
        // The lookup goes by house number; the answer arrives through a callback, so await waits
        // for it.
        val remote = await<RemoteHouse> { transfer.lookup("F001", it) }
        assertEquals(draft.surveyRecordId, remote.objectId)
        // Downloads the remote house into this project's repository as a draft to continue.
        val continued = await<HouseDraft> { transfer.download(remote, house.repository, house.template, it) }
        assertEquals("张三", continued.houseFields["owner"])
        assertEquals(draft.nodes.size, continued.nodes.size)
        // The result drawing came back through the package with the same bytes.
        val sent = house.repository.artifactFile(draft.resultVersions.single()).readBytes()
        assertEquals(sha256(sent), sha256(house.repository.artifactFile(continued.resultVersions.single()).readBytes()))
    }

    @Test
    fun anUploadOnAStaleRevisionIsRefusedAsAConflict() {
        enter()
        val house = House(ProjectCloudSync.registerProject(app, project("property-survey", collaboration = true).id))
        val draft = house.surveyed()
        ProjectCloudSync.uploadNow(app, house.project.id, draft)
        // Another install continues the house and uploads a newer revision.
        val base = "/api/v1/projects/${house.project.cloudProjectId}/houses/${draft.surveyRecordId}"
        // The server's current revision and digest, which another install would base its upload
        // on.
        val current = portal("$base/snapshot", token = token)
        val snapshot = portal("$base/continuation", token = token).getJSONObject("snapshot")
        // Writes revision n+1 on base n with the matching digest, e.g. revision 3 becomes 4. The
        // local draft's base is then stale.
        portal("$base/snapshot", "PUT", JSONObject().put("houseId", "F001").put("revision", current.getLong("revision") + 1)
            .put("baseRevision", current.getLong("revision")).put("baseDigest", current.getString("digest"))
            .put("categories", snapshot.getJSONObject("categories")), token)

        // A local change, saved, so the next upload has new content on the old base.
        draft.houseFields["owner"] = "李四"
        house.repository.save(draft)
        // If the upload succeeded, there would be no exception and the cast of null would throw,
        // so either way the test fails.
        val refused = runCatching { ProjectCloudSync.uploadNow(app, house.project.id, draft) }.exceptionOrNull() as AnyWebHttpException
        assertEquals(409, refused.status)
        val status = ProjectCloudSync.uploadStatus(app, house.project.id, draft)
        assertEquals("failed", status.stage)
        // The reason must mention "冲突"; it also serves as the assertion's message.
        assertTrue(status.reason!!, status.reason!!.contains("冲突"))
        // The other install's revision is still the server's latest, so the refused upload wrote
        // nothing.
        assertEquals(current.getLong("revision") + 1, portal("$base/snapshot", token = token).getLong("revision"))
    }

    @Test
    fun anUploadOfAnotherRecordThanTheSavedHouseIsRefused() {
        enter()
        val house = House(ProjectCloudSync.registerProject(app, project("property-survey", collaboration = true).id))
        // A draft for F001 with a random record id, so it differs from what the repository holds
        // for that house.
        val other = house.repository.newDraft("F001", house.template).copy(surveyRecordId = UUID.randomUUID().toString())
        assertEquals("本机资料已变化，请再次上传最新资料", runCatching { ProjectCloudSync.uploadNow(app, house.project.id, other) }.exceptionOrNull()?.message)
    }

    @Test
    fun aFormRecordIsIndexedAndItsPhotoUploaded() {
        enter()
        val project = project("site-survey", collaboration = true)
        // Gives the site record an answer, so its index has content.
        ProjectRepository(app).updateAnswer(project.id, "info", "site", "primary", "siteNumber", "D007")
        // 2048 bytes of a repeating pattern, stored as the photo field's taken picture.
        val photo = media(project, "photos", "scene", "primary", "scenePhotos", ByteArray(2048) { (it % 251).toByte() })
        // Both records are queued; getOrThrow fails the test if queuing fails.
        GenericProjectSync.queueLatest(app, project.id, "info", "site", "primary").getOrThrow()
        GenericProjectSync.queueLatest(app, project.id, "photos", "scene", "primary").getOrThrow()
        // Delivery runs in the background; an empty pending list means both were sent.
        waitUntil("the records delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }

        // Delivery must have given the project a cloud id by now, or !! throws.
        val cloudId = ProjectRepository(app).find(project.id)!!.cloudProjectId!!
        val records = "/api/v1/projects/$cloudId/records"
        val site = portal("$records/${GenericRecordSnapshot.recordKey("info", "site", "primary")}/snapshot", token = token)
        assertTrue(site.getBoolean("indexExists"))
        // The index built locally must hash to the digest the server stored.
        val index = GenericRecordSnapshot.indexPayload(ProjectRepository(app).find(project.id)!!, "info", "site", "primary")!!
        assertEquals(GenericRecordSnapshot.contentDigest(index), site.getString("indexDigest"))
        val scene = portal("$records/${GenericRecordSnapshot.recordKey("photos", "scene", "primary")}/snapshot", token = token)
        // Rebuilds the photo record's snapshot from the same single photo, so the server's digest
        // must equal the local one.
        val sent = GenericRecordSnapshot.build(ProjectRepository(app).find(project.id)!!, "photos", "scene", "primary", listOf(photo))
        assertEquals(GenericRecordSnapshot.contentDigest(sent), scene.getString("digest"))
    }

    @Test
    fun projectMetadataIsRegisteredAndDeletedByTheInstallation() {
        val project = registeredLocalProject()
        ProjectMetadataSync.queueCreated(app, project).getOrThrow()
        // The queue file for this project; it is gone once the server has taken the request.
        val pending = File(app.noBackupFilesDir, "project-metadata-v1/${project.id}.json")
        waitUntil("the metadata registered") { !pending.exists() }
        assertEquals("active", portal("/stub-admin/metadata/${project.id}").getString("status"))

        // As the project settings delete a project: queue the deletion, delete locally, then send.
        ProjectMetadataSync.queueDeletion(app, project).getOrThrow()
        ProjectRepository(app).delete(project.id)
        // The deletion is only queued, so this sends it. It reuses the same queue file, which is
        // why waiting for its removal again works.
        ProjectMetadataSync.retryAsync(app)
        waitUntil("the deletion delivered") { !pending.exists() }
        assertEquals("deleted", portal("/stub-admin/metadata/${project.id}").getString("status"))
    }

    @Test
    fun aLocalProjectMadeSignedOutIsClaimedByTheAccountThatSignsIn() {
        val project = registeredLocalProject()
        val account = signUp()
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        ScreenKit.type(activity, "手机号", account.getJSONObject("user").getString("phone"))
        ScreenKit.type(activity, "密码", "secret-password-0")
        ScreenKit.click(activity, "登录")

        // The project is claimed in the background after sign-in; polled until it is bound to an
        // account.
        waitUntil("the project claimed") { ProjectRepository(app).find(project.id)!!.localAccountBinding != null }
        val claimed = ProjectRepository(app).find(project.id)!!
        assertEquals(account.getJSONObject("user").getString("id"), claimed.localAccountBinding)
        // The server's metadata now points at the cloud project the claim produced.
        assertEquals(claimed.cloudProjectId, portal("/stub-admin/metadata/${project.id}").getString("projectId"))
    }

    @Test
    fun aSecondInstallJoinsWithAShareCodeTheServerIssued() {
        // The owner's install made the project; the server's console issues its share code.
        val owner = signUp()
        // The owner creates the cloud project with its own token; this install has not seen it.
        val cloud = portal("/api/projects", "POST", JSONObject().put("name", "西区协作").put("templateId", "site-survey")
            .put("templateVersion", "1.0.0").put("clientProjectId", UUID.randomUUID().toString()), owner.getString("accessToken")).getJSONObject("project")
        // The admin console issues the invitation code for that cloud project.
        val code = portal("/stub-admin/projects/${cloud.getString("id")}/invitations", "POST").getString("code")

        // Signs up a second account; the app runs as that joiner.
        enter()
        val activity = Robolectric.buildActivity(NewProjectActivity::class.java).setup().get()
        ScreenKit.click(activity, "加入已有项目")
        // Typed as people pass it on: in lower case, in groups.
        ScreenKit.find<EditText>(activity.window.decorView)!!.setText(code.lowercase().chunked(4).joinToString("-"))
        ScreenKit.click(activity, "加入项目")
        waitUntil("the joined project opened") { activity.isFinishing }

        // Joining must leave exactly one local project.
        val joined = ProjectRepository(app).list().single()
        assertEquals(cloud.getString("id"), joined.cloudProjectId)
        assertEquals(owner.getJSONObject("user").getString("id"), joined.cloudOwnerAccountId)
        // The project stays owned by the other account but is bound locally to the joiner.
        assertEquals(accountId, joined.localAccountBinding)
        // The joined project records the template digest the server reported.
        assertEquals(cloud.getJSONObject("template").getString("digest"), joined.templateSha256)
        assertEquals("com.selterio.anyfield.ProjectActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A house of a registered property-survey project, with its runtime as the workspace loads it. */
    private inner class House(val project: SurveyProject) {
        /**
         * Built from the project's runtime snapshot and the installed template's files, keyed by
         * file name, checked against the snapshot's source digest. Inner class, so it reads the
         * test's app.
         */
        val runtime = TemplateLoader.createTrustedRuntime(
            project.runtimeSnapshot,
            TemplateRepository(app).filesFor(installed(app, project.templateId).definition).associate { it.reference.fileName to it.bytes },
            JSONObject(project.runtimeSnapshot).getString("sourceDigest"),
        )
        val template: ProjectTemplate = runtime.loadConfigured()
        /**
         * Drafts of this project, read and written through the runtime above.
         */
        val repository = DraftRepository(app, project.id, project.name, runtime)

        /** F001 with an owner, a measured and solved 6 × 4 m outline and its result drawing. */
        fun surveyed(): HouseDraft {
            val draft = repository.newDraft("F001", template)
            draft.houseFields["owner"] = "张三"
            // A rectangle 600 wide and 400 high, its corners clockwise from the origin.
            val nodes = listOf(DraftNode(x = 0f, y = 0f), DraftNode(x = 600f, y = 0f), DraftNode(x = 600f, y = 400f), DraftNode(x = 0f, y = 400f))
            // Edge i runs from node i to node (i+1) % 4, so edge 3 closes the outline back at node
            // 0.
            val edges = nodes.indices.map { DraftEdge(startNodeId = nodes[it].id, endNodeId = nodes[(it + 1) % 4].id) }
            draft.nodes += nodes
            draft.edges += edges
            // At node i the right angle is between the incoming edge (i+3) % 4 and the outgoing
            // edge i; node 0 pairs edge 3 with edge 0.
            nodes.indices.forEach { draft.rightAngleConstraints += RightAngleConstraint(nodeId = nodes[it].id, edgeAId = edges[(it + 3) % 4].id, edgeBId = edges[it].id) }
            // Edge 0 (600 wide) is measured as 6.0 m and edge 1 (400 high) as 4.0 m, both
            // confirmed.
            listOf(6.0, 4.0).forEachIndexed { index, meters ->
                draft.measurements += Measurement(rawText = meters.toString(), edgeIds = mutableListOf(edges[index].id), anchorX = 0f, anchorY = 0f, confirmed = true)
            }
            // Saved before solving and generating, as the repository expects a stored draft.
            repository.save(draft)
            draft.solveRecord = SettlementUseCase.solve(draft, template)
            repository.generateResult(draft, runtime.loadFrame(template)!!, template)
            // Reloads F001 from disk, so the caller gets the stored draft with its result version;
            // !! fails if none was saved.
            return repository.loadExisting("F001", template)!!
        }
    }

    /** Signed out, the installation registered with the telemetry server: a new local site-survey project. */
    private fun registeredLocalProject(): SurveyProject {
        // Signed out, so token and accountId are "" and the project gets no account.
        enter(signedIn = false)
        val runtime = TelemetryRuntime.get(app)
        runtime.flushAsync()
        // A non-blank telemetry token shows the installation has registered.
        waitUntil("the installation registered") { runtime.state.token().isNotBlank() }
        return project("site-survey", collaboration = false)
    }

    /** Signs up a fresh account on the server and starts the app (signed in unless told otherwise) behind the access check. */
    private fun enter(signedIn: Boolean = true) {
        // A fresh account is made even when signed out; then only its answer is unused.
        val login = signUp()
        token = if (signedIn) login.getString("accessToken") else ""
        accountId = if (signedIn) login.getJSONObject("user").getString("id") else ""
        // takeIf passes null when signed out, so the app starts without a login.
        app = ScreenKit.startBehindChecks(login = login.takeIf { signedIn })
    }

    /**
     * A blank accountId turns into null, so signed-out projects have no account.
     */
    private fun project(templateId: String, collaboration: Boolean): SurveyProject =
        ProjectRepository(app).create("东区调查", installed(app, templateId), collaboration, accountId.ifBlank { null })

    /** A photo of a form record, stored as the record's media page stores a taken photo. */
    private fun media(project: SurveyProject, pageId: String, sectionId: String, recordId: String, fieldId: String, bytes: ByteArray) =
        MediaStore(app.filesDir).store(app.contentResolver, Uri.fromFile(File(app.cacheDir, "taken.jpg").apply { writeBytes(bytes) }),
            GenericMediaOwner(project.id, pageId, sectionId, recordId, fieldId), GenericMediaKind.PHOTO)

    /** Waits for an asynchronous result of the app, running the main thread meanwhile. */
    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): T {
        // Set by the callback; waitUntil runs the main thread, where the result may be delivered.
        var result: Result<T>? = null
        start { result = it }
        waitUntil("the result") { result != null }
        // getOrThrow rethrows a failed result, failing the test with the app's own error.
        return result!!.getOrThrow()
    }

    /**
     * Lists the array's objects in order; an entry that is not an object makes getJSONObject
     * throw.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
