/*
 * These tests drive the MapGo collection home activity under Robolectric, from a signed-up
 * account, against the replacement MapGo server. Each test joins projects by code, through
 * CollectionTestData.joined or the home's own join field, and opens the home through the privacy
 * gate. It then taps views found by their text, hint or content description. Private helpers hide
 * the repeated steps: picking or creating a number, typing with autosave, choosing an option,
 * ticking a list row, and the startedForResult/result pair that pauses and resumes the home around
 * another activity. Server state is read back through portal's stub-admin paths. grid26 builds
 * local and server state for the one-time grid-26 switch before the home starts.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.feedback
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.portal
import com.selterio.anyfield.ScreenKit.texts
import com.selterio.anyfield.ScreenKit.views
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.mapgocollection.CollectionTestData.document
import com.selterio.anyfield.mapgocollection.CollectionTestData.joined
import com.selterio.anyfield.telemetry.TelemetryRuntime
import java.io.File
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The collection home's jobs, opened as the privacy gate opens it, against the replacement MapGo server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionHomeActivityTest {
    @Test
    fun aNumberIsOpenedItsSurveyFieldSavedAndAPhotoTaken() {
        // READ_MEDIA_IMAGES is granted by startBehindChecks, while the camera permission is
        // granted on the application shadow.
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The test media store records the relative path of every image inserted, which the last
        // assertion reads.
        val media = TestMediaStore.install(app.cacheDir)
        val project = joined(app, "26480731")
        val home = home(app)
        open(home.get(), "CD-4001")
        type(home.get(), "户主姓名", "王建国")
        // type has already let the autosave run, so the value is in the house form's single row on
        // disk.
        assertEquals("王建国", SurveyRepository(app.filesDir, project).load("CD-4001").forms.getValue("house").single().values["owner"])

        // The photo page's first folder; the camera writes its JPEG where the home asked and answers RESULT_OK.
        click(home.get(), "照片采集")
        // The empty-folder hint must show before 拍照 is tapped.
        waitUntil("the empty folder") { "暂无照片，点击拍照。" in texts(home.get()) }
        click(home.get(), "拍照")
        val camera = startedForResult(home)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // No camera runs under Robolectric, so the test writes the JPEG itself to the URI the home
        // put in EXTRA_OUTPUT.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(CollectionTestData.jpeg(app.cacheDir).readBytes()) }
        // The result has no data intent, so the home can only find the photo at the URI it
        // supplied.
        result(home, camera, Activity.RESULT_OK, null)
        waitUntil("the saved photo and its thumbnail") {
            "1.jpg" in texts(home.get()) && views(home.get().window.decorView).any { it.javaClass == ImageView::class.java && (it as ImageView).drawable != null }
        }
        // The gallery path is project name, number and category folder, and the first photo there
        // is named 1.jpg.
        assertEquals(listOf("DCIM/MapGo/城东片区房屋采集/CD-4001/门牌照片/1.jpg"), media.names())
    }

    @Test
    fun aProjectRefreshFromTheMenuKeepsTheOpenNumber() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        joined(app, "26480731")
        val home = home(app).get()
        open(home, "CD-4003")
        // 更多 is the overflow button, and its menu is an AlertDialog list.
        views(home.window.decorView).single { it.contentDescription == "更多" }.performClick()
        val menu = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView
        // The item is found by its label, so the test does not depend on the menu's order.
        menu.performItemClick(null, (0 until menu.adapter.count).single { menu.adapter.getItem(it) == "刷新项目" }, 0)
        waitUntil("the refresh") { feedback(home) == "项目已刷新" }
        val number = views(home.window.decorView).filterIsInstance<EditText>().single { it.hint == "输入或选择房屋编号" }
        assertEquals("CD-4003", number.text.toString())
        // 户主姓名 * still shows, so the survey form of CD-4003 stays open after the refresh.
        assertTrue("户主姓名 *" in texts(home))
    }

    @Test
    fun aNumberIsSubmittedFromTheRecordsListAndItsDeletionRecyclesItOnTheServer() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val project = joined(app, "26480731")
        val home = home(app).get()
        open(home, "CD-4002")
        // Only a record confirmed by 保存 (its required fields filled) is submitted.
        type(home, "户主姓名", "李秀兰")
        // choose stores the option's code rather than its label: 砖混 reaches the server as brick.
        choose(home, "所在街道", "东城街道")
        choose(home, "结构类型", "砖混")
        type(home, "层数", "3")
        click(home, "保存")
        waitUntil("the confirmed record") { feedback(home) == "操作成功" }
        click(home, "采集列表")
        select(home, "CD-4002")
        click(home, "提交 1 个编号")
        // The foreground service the home asked for, started as the system starts it.
        Robolectric.buildService(CollectionUploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil("the submission") { "已提交" in texts(home) }
        val stored = portal("/stub-admin/mapgo/projects/${project.id}/numbers/CD-4002")
        // The first submission of a number is version 1.
        assertEquals(1, stored.getInt("version"))
        val fields = stored.getJSONObject("survey").getJSONObject("forms").getJSONArray("house").getJSONObject(0).getJSONObject("fields")
        // The order of the field names here matches the order of the expected values.
        assertEquals(listOf("李秀兰", "东城街道", "brick", "3"), listOf("owner", "town", "structure", "floors").map(fields::getString))

        // The records panel's delete of a submitted number recycles it on the server.
        select(home, "CD-4002")
        click(home, "删除")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the recycle") { portal("/stub-admin/mapgo/projects/${project.id}/numbers/CD-4002").getBoolean("deleted") }
        // The recycle is a new version on the server, 2 after the single submission.
        assertEquals(2, portal("/stub-admin/mapgo/projects/${project.id}/numbers/CD-4002").getInt("version"))
    }

    @Test
    fun theHeadersProjectSwitcherSwitchesProject() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        joined(app, "26480731")
        joined(app, "37591842")
        val home = home(app).get()
        // With both projects joined, the header shows 城西片区房屋采集, and tapping it opens the switcher
        // dialog.
        assertTrue("城西片区房屋采集" in texts(home))
        click(home, "城西片区房屋采集")
        val switcher = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // The click is looked up inside the dialog's own window, not the home's.
        click(switcher.window!!.decorView, "城东片区房屋采集")
        waitUntil("the switched project") { "城东片区房屋采集" in texts(home) }
        assertTrue("城西片区房屋采集" !in texts(home))
        // The choice is the current project the next start opens.
        assertTrue("城东片区房屋采集" in texts(home(app).get()))
    }

    @Test
    fun aTaskOpensItsNumberInTheHome() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        joined(app, "26480731")
        val home = home(app)
        click(home.get(), "我的任务")
        // startedForResult also pauses the home, as the task activity now covers it.
        val request = startedForResult(home)
        // The task activity is started from the exact intent the home asked for.
        val tasks = AnyFieldProcess.start(request).get()
        waitUntil("the task list") { "CD-0102" in texts(tasks) }
        click(tasks, "CD-0102")
        // Tapping a task finishes the task activity, and its result code and intent are then
        // handed to the home unchanged.
        assertTrue(tasks.isFinishing)
        result(home, request, shadowOf(tasks).resultCode, shadowOf(tasks).resultIntent)
        val number = views(home.get().window.decorView).filterIsInstance<EditText>().single { it.hint == "输入或选择房屋编号" }
        assertEquals("CD-0102", number.text.toString())
        assertTrue("户主姓名 *" in texts(home.get()))
    }

    @Test
    fun aJoinCodeTypedDigitByDigitJoins() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val home = home(app).get()
        join(home, "26480731")
        waitUntil("the joined project") { "城东片区房屋采集" in texts(home) }
    }

    @Test
    fun rightAfterAJoinANumberAnotherMemberSubmittedOpensWithItsValues() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        // Another member joins and submits CD-5001 through the MapGo API, as their phone would.
        val other = ScreenKit.signUp().getString("accessToken")
        // Redeeming the same code gives the other member the project and the template version used
        // in the submission.
        val joined = portal("/api/v1/mapgo/invitations/redeem", "POST", JSONObject().put("code", "26480731"), other)
        val projectId = joined.getJSONObject("project").getString("projectId")
        // Registering the number returns the recordId that the version is posted under.
        val recordId = portal("/api/v1/mapgo/projects/$projectId/numbers", "POST", JSONObject().put("number", "CD-5001"), other).getString("recordId")
        // Both registrationVersion and baseVersion are 0 for a first version. structure is sent as
        // frame, which the home shows as 框架.
        portal("/api/v1/mapgo/projects/$projectId/numbers/$recordId/versions", "POST", JSONObject().put("schema", "mapgo.number-submit/v2")
            .put("requestId", UUID.randomUUID().toString()).put("number", "CD-5001").put("registrationVersion", 0).put("baseVersion", 0)
            .put("templateVersion", joined.getJSONObject("template").getInt("version")).put("client", JSONObject().put("product", "anyfield"))
            .put("survey", JSONObject().put("forms", JSONObject().put("house", JSONArray().put(JSONObject().put("rowId", "main")
                .put("fields", JSONObject().put("owner", "赵德明").put("structure", "frame"))))))
            .put("photos", JSONArray()), other)

        val home = home(app).get()
        join(home, "26480731")
        waitUntil("the joined project") { "城东片区房屋采集" in texts(home) }
        // The number already exists on the server, so its own row in the popup is tapped instead
        // of the create row.
        open(home, "CD-5001", row = "CD-5001")
        waitUntil("the submitted values") {
            views(home.window.decorView).any { it is EditText && it.contentDescription == "户主姓名" && it.text.toString() == "赵德明" } && "框架" in texts(home)
        }
    }

    @Test
    fun theGrid26SwitchMovesTheSourceNumbersWithTheirPhotosIntoTheTarget() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        val media = TestMediaStore.install(app.cacheDir)
        // grid26 returns the target project, and the home's start is what performs the switch.
        val target = grid26(app)
        val home = home(app).get()
        // The wait needs both the target's name on screen and the switch recorded for the target's
        // account.
        waitUntil("the switch") { "1–14网格房屋采集" in texts(home) && Grid26Once.completed(app.filesDir, target.accountId) }
        assertEquals(Grid26Once.MESSAGE, feedback(home))
        assertEquals("王建国", SurveyRepository(app.filesDir, target).load("G26-0001").forms.getValue("house").single().values["owner"])
        val photo = CollectionPhotos(app) {}.list(target, "G26-0001", "门牌照片").single()
        assertEquals("1.jpg", photo.name)
        assertTrue("DCIM/MapGo/1–14网格房屋采集/G26-0001/门牌照片/1.jpg" in media.names())
        // The target's sync store holds the moved number's local snapshot, with exactly one photo.
        val moved = jsonRows(CollectionSyncAccess.store(app, target).read("G26-0001").getJSONObject("localSnapshot").getJSONArray("photos")).single()
        // The photo's sha256 matches the bytes read back by its photoId, so the id and the content
        // moved together.
        assertEquals(CollectionRules.sha256(CollectionPhotos(app) {}.bytesById(target, "G26-0001", moved.getString("photoId"))), moved.getString("sha256"))
        // A number the source recycled stays behind, and the target doesn't open it.
        assertTrue(!SurveyRepository(app.filesDir, target).path("D4386").isFile)
        // create is used rather than open, because the form is not expected to open; the review
        // message shows instead.
        create(home, "D4386")
        assertEquals(Grid26Once.REVIEW_MESSAGE, feedback(home))
    }

    @Test
    fun theReviewListsANumberWhoseTargetCopyChangedMeanwhile() {
        val app = ScreenKit.startBehindChecks(Manifest.permission.READ_MEDIA_IMAGES, login = ScreenKit.signUp())
        TestMediaStore.install(app.cacheDir)
        val target = grid26(app)
        val home = home(app).get()
        waitUntil("the switch") { "1–14网格房屋采集" in texts(home) && Grid26Once.completed(app.filesDir, target.accountId) }
        click(home, "采集列表")
        select(home, "G26-0001")
        click(home, "提交 1 个编号")
        Robolectric.buildService(CollectionUploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil("the submission") { "已提交" in texts(home) }
        // The target's own value stays on the server; the switched one waits for the project lead.
        val fields = portal("/stub-admin/mapgo/projects/${target.id}/numbers/G26-0001").getJSONObject("survey").getJSONObject("forms")
            .getJSONArray("house").getJSONObject(0).getJSONObject("fields")
        assertEquals("李秀兰", fields.getString("owner"))
        click(home, "采集")
        views(home.window.decorView).single { it.contentDescription == "更多" }.performClick()
        val menu = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(null, (0 until menu.adapter.count).single { menu.adapter.getItem(it) == "待核对资料" }, 0)
        // The review content is only checked after the main looper has run its queued work.
        ScreenKit.idle()
        // A review line names number, form and field, then the grid-26 value 王建国 and the target's
        // later value 李秀兰.
        assertTrue(ScreenKit.shows(home, "G26-0001 · 房屋信息 · 户主姓名\n26网格接续值：王建国\n主项目后续值：李秀兰"))
    }

    /**
     * An account whose G26-0001 (户主 王建国, a door-plate photo) is kept on this phone in the grid-26
     * project, while another phone of it put the number into the target with 户主 李秀兰. Answers the target.
     */
    private fun grid26(app: Application): CollectionProject {
        // The target is joined first, before the source exists locally.
        val target = joined(app, "11401114")
        val copy = document(target, "G26-0001", "owner" to "李秀兰")
        // The other phone's files live under a separate other-phone directory, so its copy is not
        // this phone's local work.
        SurveyRepository(File(app.filesDir, "other-phone"), target).save(copy)
        // The order is observe, stage, then submit. The photo supplier throws because the copy has
        // no photos, and the submit then puts 李秀兰 on the server.
        CollectionSync(File(app.filesDir, "other-phone"), target, CollectionSyncAccess.transport(app, AnyWebClient(app).captureSession())).run {
            observe("G26-0001", copy, null)
            stage("G26-0001")
            submit("G26-0001", JSONObject().put("product", "anyfield").put("version", "0.3.78")
                .put("installationId", TelemetryRuntime.get(app).state.installationId()), { error("no photos") })
        }
        // The source project is joined with code 26260026, and the photo, the G26-0001 work and
        // D4386 are all put into it.
        val source = joined(app, "26260026")
        val photos = CollectionPhotos(app) {}
        photos.capture(source, "G26-0001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        val work = document(source, "G26-0001", "owner" to "王建国")
        SurveyRepository(app.filesDir, source).save(work)
        SurveyRepository(app.filesDir, source).save(document(source, "D4386", "owner" to "赵军"))
        // The source's sync store is given the work and its photo snapshots, which is the local
        // snapshot later found in the target's store.
        CollectionSyncAccess.store(app, source).observe("G26-0001", work, photos.snapshots(source, "G26-0001", false))
        return target
    }

    /** The launcher (the privacy gate, its consent given) opens the home as its next activity. */
    private fun home(app: Application): ActivityController<out Activity> {
        // The gate finishes at once, and the home is only reachable as the next activity it
        // started.
        val gate = AnyFieldProcess.launch(app).get()
        assertTrue(gate.isFinishing)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CollectionHomeActivity::class.java.name, started.component!!.className)
        // A non-empty text list is the sign that the home has drawn.
        return AnyFieldProcess.start(started).also { home -> waitUntil("the home") { texts(home.get()).isNotEmpty() } }
    }

    /** The join code typed a digit at a time, as a keyboard enters it, then 加入项目. */
    private fun join(home: Activity, code: String) {
        val field = views(home.window.decorView).filterIsInstance<EditText>().single { it.hint == "加入码" }
        // Each digit is inserted at the cursor. The field groups digits in fours: 26480731 reads
        // 2648 0731.
        code.forEach { field.text.insert(field.selectionEnd, it.toString()) }
        assertEquals(code.chunked(4).joinToString(" "), field.text.toString())
        click(home, "加入项目")
    }

    /** The number is typed into the picker and created (or, given its row, chosen) from its popup. */
    private fun open(home: Activity, number: String, row: String = "新建「$number」") {
        // open and create share the picker steps; open also waits for the form to show.
        create(home, number, row)
        waitUntil("the opened number") { "户主姓名 *" in texts(home) }
    }

    /** The number is typed into the picker and its popup's row (the create row unless given) tapped. */
    private fun create(home: Activity, number: String, row: String = "新建「$number」") {
        val input = views(home.window.decorView).filterIsInstance<EditText>().single { it.hint == "输入或选择房屋编号" }
        input.requestFocus()
        input.setText(number)
        // The main looper's clock moves 300 ms ahead, so delayed work posted after the text change
        // runs before the popup is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil("the picker's row $row") {
            // A row that is present but disabled does not end the wait.
            views(shadowOf(home.application).latestPopupWindow.contentView).any { it is TextView && it.text.toString() == row && it.isEnabled }
        }
        click(shadowOf(home.application).latestPopupWindow.contentView, row)
    }

    /** Types a survey field's value and lets its autosave run. */
    private fun type(home: Activity, label: String, value: String) {
        views(home.window.decorView).filterIsInstance<EditText>().single { it.contentDescription == label }.setText(value)
        // The clock moves 500 ms ahead so a delayed autosave has run before the caller reads the
        // repository.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Picks a single-choice field's option in its choice dialog. */
    private fun choose(home: Activity, label: String, option: String) {
        // Several buttons read 请选择, so the one clicked is picked by its content description, label
        // then ：请选择.
        click(home, "请选择") { it.contentDescription == "$label：请选择" }
        // The latest dialog holds exactly one ListView with the options.
        val list = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().single()
        list.performItemClick(null, (0 until list.adapter.count).single { list.adapter.getItem(it) == option }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }


    /**
     * The row's checkbox may appear disabled at first, so the wait requires it to be enabled
     * before it is ticked.
     */
    private fun select(home: Activity, number: String) {
        waitUntil("$number in the list") { views(home.window.decorView).any { it is CheckBox && it.contentDescription == "选择 $number" && it.isEnabled } }
        views(home.window.decorView).filterIsInstance<CheckBox>().single { it.contentDescription == "选择 $number" }.isChecked = true
    }

    /** The activity the home started for a result comes to the front: the home is paused until it answers. */
    private fun startedForResult(home: ActivityController<out Activity>): Intent =
        shadowOf(home.get()).nextStartedActivityForResult.intent.also { home.pause() }

    /** The other activity answers: the home gets the result, then resumes. */
    private fun result(home: ActivityController<out Activity>, request: Intent, code: Int, data: Intent?) {
        // The result is delivered while the home is paused, and the home is resumed only
        // afterwards.
        shadowOf(home.get()).receiveResult(request, code, data)
        home.resume()
        // Work the result posted to the main looper runs before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
