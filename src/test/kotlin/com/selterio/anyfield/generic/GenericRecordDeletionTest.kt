package com.selterio.anyfield.generic

import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A repeat record removed on this device is deleted in the cloud, on the base it was last sent with.
@RunWith(RobolectricTestRunner::class)
class GenericRecordDeletionTest {
    @Test
    fun removedRepeatRecordIsDeletedInTheCloud() {
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13600000001"))
        val template = ScreenKit.installed(app, "site-survey")
        val projects = ProjectRepository(app)
        val project = projects.create("南坡地块", template, true, AnyWebClient(app).accountId)
        val issue = projects.addRepeatRecord(project.id, "info", "issues")
        projects.updateAnswer(project.id, "info", "issues", issue, "description", "墙体开裂")
        GenericProjectSync.queueLatest(app, project.id, "info", "issues", issue).getOrThrow()
        waitUntil("the record delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }
        val snapshot = "/api/v1/projects/${projects.find(project.id)!!.cloudProjectId}/records/" +
            "${GenericRecordSnapshot.recordKey("info", "issues", issue)}/snapshot"
        assertEquals(true, AnyWebClient(app).request(snapshot, authenticated = true).getBoolean("exists"))

        projects.removeRepeatRecord(project.id, "info", "issues", issue)
        GenericProjectSync.forgetRecord(app, project.id, "info", "issues", issue)
        waitUntil("the deletion delivered") { GenericProjectSync.pendingStatus(app, project.id).isEmpty() }
        assertEquals(true, AnyWebClient(app).request(snapshot, authenticated = true).getBoolean("deleted"))
    }
}
