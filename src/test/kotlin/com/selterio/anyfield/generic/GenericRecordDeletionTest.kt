/*
 * Two tests drive GenericProjectSync against the replacement server and read its record snapshot
 * endpoint through AnyWebClient. The first holds the server's store monitor so that the first send
 * of a record stays in flight on the sync thread, makes a second edit and queues it, then releases
 * the monitor. It then checks that the server's digest equals one built locally from the final
 * answers. The second sends a repeat record, removes and forgets it, and checks that the same
 * snapshot path then reports it deleted. Each test waits for an empty pendingStatus before it
 * asserts.
 */
package com.selterio.anyfield.generic

import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A repeat record removed on this device is deleted in the cloud, on the base it was last sent with; an
// edit made while its record is being sent follows it to the cloud.
@RunWith(RobolectricTestRunner::class)
class GenericRecordDeletionTest {
    /** The replacement server's store: while a test holds it, the server answers no request. */
    private fun serverStore(): Any = ClassLoader.getSystemClassLoader().loadClass("com.selterio.anyfield.stubserver.StubServer").let { server ->
        val running = server.getDeclaredField("running").apply { isAccessible = true }.get(null)
        // The class is loaded through the system class loader and read by reflection, so "running"
        // must be a static field (it is read with a null receiver) whose object exposes getStore.
        server.getMethod("getStore").invoke(running)
    }

    @Test
    fun anEditMadeWhileItsRecordIsSendingReachesTheServer() {
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13600000002"))
        val projects = ProjectRepository(app)
        val project = projects.create("北坡地块", ScreenKit.installed(app, "site-survey"), true, AnyWebClient(app).accountId)
        projects.updateAnswer(project.id, "info", "site", "primary", "name", "东侧空地")
        // The second edit and its queueing both happen inside this block, while the first send can
        // get no answer.
        synchronized(serverStore()) {
            GenericProjectSync.queueLatest(app, project.id, "info", "site", "primary").getOrThrow()
            // Every live thread's stack is scanned for the sync thread sitting inside
            // AnyWebClient.request, so the edit below is known to land during the send and not
            // before it.
            waitUntil("the record's send waiting for the server") {
                Thread.getAllStackTraces().any { (thread, frames) ->
                    thread.name == "AnyField-generic-sync" && frames.any { it.className == AnyWebClient::class.java.name && it.methodName == "request" }
                }
            }
            // The answer changes from 东侧空地 to 东侧林地 while the first value is still on its way.
            projects.updateAnswer(project.id, "info", "site", "primary", "name", "东侧林地")
            GenericProjectSync.queueLatest(app, project.id, "info", "site", "primary").getOrThrow()
        }
        // This wait runs outside the synchronized block, once the server can answer again.
        waitUntil("the records delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }
        val sent = projects.find(project.id)!!
        val snapshot = "/api/v1/projects/${sent.cloudProjectId}/records/${GenericRecordSnapshot.recordKey("info", "site", "primary")}/snapshot"
        // The expected digest comes from the project as reloaded after delivery, with no media, so
        // it carries 东侧林地; a match means the later edit reached the cloud.
        assertEquals(GenericRecordSnapshot.contentDigest(GenericRecordSnapshot.build(sent, "info", "site", "primary", emptyList())),
            AnyWebClient(app).request(snapshot, authenticated = true).getString("digest"))
    }

    @Test
    fun removedRepeatRecordIsDeletedInTheCloud() {
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13600000001"))
        val template = ScreenKit.installed(app, "site-survey")
        val projects = ProjectRepository(app)
        val project = projects.create("南坡地块", template, true, AnyWebClient(app).accountId)
        // addRepeatRecord returns the new record's id, and every later call names the record by
        // that id.
        val issue = projects.addRepeatRecord(project.id, "info", "issues")
        projects.updateAnswer(project.id, "info", "issues", issue, "description", "墙体开裂")
        GenericProjectSync.queueLatest(app, project.id, "info", "issues", issue).getOrThrow()
        waitUntil("the record delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }
        val snapshot = "/api/v1/projects/${projects.find(project.id)!!.cloudProjectId}/records/" +
            "${GenericRecordSnapshot.recordKey("info", "issues", issue)}/snapshot"
        // The record exists in the cloud before its removal, so the later "deleted" is a change
        // caused by the steps below.
        assertEquals(true, AnyWebClient(app).request(snapshot, authenticated = true).getBoolean("exists"))

        // The local removal and forgetRecord are both made before the wait that expects the
        // deletion to be delivered.
        projects.removeRepeatRecord(project.id, "info", "issues", issue)
        GenericProjectSync.forgetRecord(app, project.id, "info", "issues", issue)
        waitUntil("the deletion delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }
        // The same snapshot path is read again, and it now answers deleted true.
        assertEquals(true, AnyWebClient(app).request(snapshot, authenticated = true).getBoolean("deleted"))
    }
}
