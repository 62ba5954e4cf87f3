/*
 * Takes a collaboration project through its cloud life. NewProjectActivity creates it for an
 * account signed up on the portal, ProjectSettingsActivity changes its upload policy, and the same
 * screen then deletes it. Each step is confirmed on the server as well as on screen, through the
 * portal's admin project list or an authenticated AnyWebClient request. Between steps the test
 * runs the main looper until a condition holds, because loading the catalog, registering, saving
 * the policy and delivering metadata all finish in the background. The cloud deletion goes out
 * only once the installation holds a telemetry token and ProjectMetadataSync is retried.
 */
package com.selterio.anyfield

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.shows
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// A collaboration project made in the new-project wizard, managed and deleted in its settings, against
// the replacement project server.
@RunWith(RobolectricTestRunner::class)
class ProjectSettingsSyncTest {
    /**
     * Each call builds a fresh settings activity, set up to resumed, so the deletion below starts
     * from a new screen.
     */
    private fun settings(projectId: String) = Robolectric.buildActivity(ProjectSettingsActivity::class.java,
        Intent().putExtra(ProjectSettingsActivity.EXTRA_PROJECT_ID, projectId)).setup().get()

    /**
     * Scans the portal's admin list for the entry with this cloud id and gives null when none
     * matches, which is how the deletion is checked.
     */
    private fun serverProject(cloudId: String) = ScreenKit.portal("/stub-admin/projects").getJSONArray("projects").let { all ->
        (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getString("id") == cloudId }
    }

    @Test
    fun wizardRegistersTheProjectTheOwnerSetsItsUploadPolicyAndDeletesItInTheCloud() {
        // Signs up an account with a fixed phone number and starts the process signed in as it, so
        // the wizard can create a collaboration project.
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13700000001"))
        val wizard = Robolectric.buildActivity(NewProjectActivity::class.java).setup().get()
        ScreenKit.type(wizard, "例如：东风村房屋调查", "西山村")
        click(wizard, "协作项目")
        click(wizard, "下一步：选择模板")
        // The template catalog arrives from the server in the background, so its row is awaited
        // before the tap.
        waitUntil("the online catalog") { ScreenKit.text(wizard, "现场调查表") != null }
        (ScreenKit.text(wizard, "现场调查表")!!.parent.parent as View).performClick()
        click(wizard, "下载模板并创建项目")
        waitUntil("the project registered and opened") { wizard.isFinishing }
        // The wizard ends by starting the workspace with project_id, and that id finds the stored
        // project, whose cloudProjectId must be set.
        val project = ProjectRepository(app).find(shadowOf(wizard).nextStartedActivity.getStringExtra("project_id")!!)!!
        val cloudId = project.cloudProjectId!!
        // The server's record points back to the local project through clientProjectId.
        assertEquals(project.id, serverProject(cloudId)!!.getString("clientProjectId"))

        // The owner may manage the upload policy; the cloud keeps the new revision.
        val manage = settings(project.id)
        waitUntil("the upload policy") { shows(manage, "业务数据上传") }
        // Toggling the one checkbox labelled for photos and attachments turns that category off,
        // as the server check below expects.
        ScreenKit.views(manage.window.decorView).filterIsInstance<CheckBox>().single { it.text == "照片与附件" }.performClick()
        click(manage, "保存上传设置")
        waitUntil("the saved policy") { ShadowToast.getTextOfLatestToast() == "上传设置已保存" }
        val policy = AnyWebClient(app).request("/api/projects/$cloudId", authenticated = true).getJSONObject("project").getJSONObject("uploadPolicy")
        // After this single save the server reports revision 2 with photos off.
        assertEquals(2, policy.getInt("revision"))
        assertFalse(policy.getJSONObject("categories").getBoolean("photos"))
        click(manage, "同步详情")
        // Once saved, the sync details report nothing left to sync on this device.
        assertTrue(shows(manage, "本机没有待同步内容"))

        // The owner's deletion deletes the cloud project too, once the installation is registered.
        val delete = settings(project.id)
        click(delete, "删除项目")
        // For the owner, the confirmation says the cloud project is deleted as well.
        assertTrue(shows(delete, "你是项目所有者，云端项目会同时删除"))
        click(delete, "删除")
        waitUntil("the project deleted") { delete.isFinishing }
        // The screen finishes before the cloud hears of the deletion. Delivery needs the telemetry
        // token, and retryAsync then sends the queued deletion.
        waitUntil("the installation registered") { TelemetryRuntime.get(app).state.token().isNotBlank() }
        ProjectMetadataSync.retryAsync(app)
        waitUntil("the deletion delivered") { !File(app.noBackupFilesDir, "project-metadata-v1/${project.id}.json").exists() }
        // null here means the project has left the server's list.
        assertNull(serverProject(cloudId))
    }
}
