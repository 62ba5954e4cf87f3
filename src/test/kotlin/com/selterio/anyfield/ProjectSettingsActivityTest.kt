/*
 * Drives ProjectSettingsActivity in a process started through ScreenKit.startBehindChecks, against
 * projects that ProjectRepository makes from TemplateFixture's installed template. Each test opens
 * the screen with the project id as EXTRA_PROJECT_ID and taps by visible text. It then checks the
 * activity's finishing state and result code against what the repository stores. The deletion test
 * also registers the project's metadata and watches its pending file vanish, once after
 * registration and again after the deletion, so that it can read the portal's record of the
 * delivery.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.shows
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.TemplateFixture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Project settings on a local project: rename, and delete after the confirmation.
@RunWith(RobolectricTestRunner::class)
class ProjectSettingsActivityTest {
    /**
     * Runs before each test, so every test starts from a consented, signed-out process whose
     * cached approval lets taps through.
     */
    @Before fun start() { ScreenKit.startBehindChecks() }
    private val app = RuntimeEnvironment.getApplication()
    private val projects = ProjectRepository(app)

    /**
     * setup() takes the activity through create, start and resume, so the returned screen already
     * shows its views.
     */
    private fun open(projectId: String): ProjectSettingsActivity = Robolectric.buildActivity(
        ProjectSettingsActivity::class.java,
        Intent(app, ProjectSettingsActivity::class.java).putExtra(ProjectSettingsActivity.EXTRA_PROJECT_ID, projectId),
    ).setup().get()

    @Test
    fun renameKeepsABlankNameOutAndSavesTheNewName() {
        val project = projects.create("东风村", TemplateFixture.installed())
        val activity = open(project.id)
        assertTrue(shows(activity, "房屋调查"))
        // The settings screen must hold exactly one text field, the name, because single() fails
        // the test on none or several.
        val editor = ScreenKit.views(activity.window.decorView).filterIsInstance<EditText>().single()
        // A name of spaces alone is refused: the activity stays open and the stored name is still
        // the old one.
        editor.setText("  ")
        click(activity, "保存")
        assertFalse(activity.isFinishing)
        assertEquals("东风村", projects.find(project.id)!!.name)
        editor.setText("东风村二期")
        click(activity, "保存")
        // A non-blank name finishes the screen with RESULT_OK, and the repository then holds that
        // name.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("东风村二期", projects.find(project.id)!!.name)
    }

    @Test
    fun deleteAfterConfirmationRemovesTheProjectAndDeliversItsMetadataDeletion() {
        val project = projects.create("东风村", TemplateFixture.installed())
        val activity = open(project.id)
        // The metadata goes out with the installation's token, which the telemetry registration gives; the
        // project is registered as the new-project screen registers it.
        waitUntil("the installation registered") { TelemetryRuntime.get(app).state.token().isNotBlank() }
        // A pending file named by the project id marks a metadata change not yet delivered, so its
        // disappearance is how the test sees a delivery.
        val pending = File(app.noBackupFilesDir, "project-metadata-v1/${project.id}.json")
        // getOrThrow fails the test at once if queueing the creation returns a failure.
        ProjectMetadataSync.queueCreated(app, project).getOrThrow()
        waitUntil("the metadata registered") { !pending.exists() }
        click(activity, "删除项目")
        // The first tap only brings up the confirmation, which mentions the metadata deletion; the
        // second tap confirms it.
        assertTrue(shows(activity, "已登记的项目元数据会同时删除"))
        click(activity, "删除")
        waitUntil("the project deleted") { activity.isFinishing }
        // A deletion finishes with RESULT_PROJECT_DELETED, not RESULT_OK, and leaves no project
        // under that id.
        assertEquals(ProjectSettingsActivity.RESULT_PROJECT_DELETED, shadowOf(activity).resultCode)
        assertNull(projects.find(project.id))
        waitUntil("the metadata deletion delivered") { !pending.exists() }
        // The portal's admin view of this project's metadata reports status "deleted" once the
        // pending file is gone.
        assertEquals("deleted", ScreenKit.portal("/stub-admin/metadata/${project.id}").getString("status"))
    }
}
