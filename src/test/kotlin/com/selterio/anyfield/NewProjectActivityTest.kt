/*
 * Walks NewProjectActivity through its two paths. The local path types a name, picks "现场调查表" from
 * the online catalog, and checks that the created project carries that name and the site-survey
 * template. The join path checks that the scan button starts AnyFieldScanActivity and that a
 * returned scan fills in the share code. Joining while signed out opens AccountActivity with the
 * return-on-login flag set.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.type
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The new-project wizard: a local project from a catalog template, and the join step's scanner.
@RunWith(RobolectricTestRunner::class)
class NewProjectActivityTest {
    @Before fun start() { ScreenKit.startBehindChecks() }

    private fun open() = Robolectric.buildActivity(NewProjectActivity::class.java).setup().get()

    @Test
    fun localProjectIsCreatedFromADownloadedCatalogTemplate() {
        val activity = open()
        type(activity, "例如：东风村房屋调查", "东风村")
        click(activity, "下一步：选择模板")
        // The catalog loads after the click, so its entry is polled for.
        waitUntil("the online catalog") { ScreenKit.text(activity, "现场调查表") != null }
        (ScreenKit.text(activity, "现场调查表")!!.parent.parent as View).performClick()
        click(activity, "下载模板并创建项目")
        // The activity finishes once the project is created and ProjectActivity is started.
        waitUntil("the project opened") { activity.isFinishing }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ProjectActivity::class.java.name, opened.component!!.className)
        // The started intent carries the new project's id as "project_id"; the repository must
        // find it there.
        val project = ProjectRepository(activity).find(opened.getStringExtra("project_id")!!)!!
        assertEquals("东风村" to "site-survey", project.name to project.templateId)
    }

    @Test
    fun joinStepScanButtonOpensTheScannerScreen() {
        val activity = open()
        click(activity, "加入已有项目")
        click(activity, "扫描项目二维码")
        // Builds the started scanner from its intent's component, as the system would.
        val scanner = AnyFieldProcess.start(shadowOf(activity).nextStartedActivityForResult.intent).get()
        assertTrue(scanner.findViewById<View>(com.google.zxing.client.android.R.id.zxing_barcode_scanner)!!.isShown)
    }

    @Test
    fun scannedShareCodeIsFilledInAndJoiningAsksForSignIn() {
        val activity = open()
        click(activity, "加入已有项目")
        click(activity, "扫描项目二维码")
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AnyFieldScanActivity::class.java.name, scan.intent.component!!.className)
        // No camera here: the scanner's result comes back as zxing delivers it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "anyfield://project/join?code=ab12-cd34"))
        // single() requires exactly one visible text field, the share-code field.
        val code = ScreenKit.views(activity.window.decorView).filterIsInstance<EditText>().single { it.isShown }
        // "ab12-cd34" from the link ends up upper case with the dash dropped.
        assertEquals("AB12CD34", code.text.toString())
        click(activity, "加入项目")
        val account = shadowOf(activity).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, account.component!!.className)
        // The flag asks the account screen to come back here once the user is signed in.
        assertTrue(account.getBooleanExtra(AccountActivity.EXTRA_RETURN_ON_LOGIN, false))
    }
}
