package com.selterio.anyfield.propertysurvey

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore as SystemMediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.GeneralSettingsActivity
import com.selterio.anyfield.PhotoStorageProfile
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.ProjectListActivity
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.find
import com.selterio.anyfield.ScreenKit.installed
import com.selterio.anyfield.ScreenKit.open
import com.selterio.anyfield.ScreenKit.photoTaken
import com.selterio.anyfield.ScreenKit.portal
import com.selterio.anyfield.ScreenKit.project
import com.selterio.anyfield.ScreenKit.signUp
import com.selterio.anyfield.ScreenKit.startBehindChecks
import com.selterio.anyfield.ScreenKit.texts
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.geometry.BusinessMarkerDxfWriter
import com.selterio.anyfield.propertysurvey.geometry.R2007DxfBuilder
import com.selterio.anyfield.propertysurvey.input.DistanceMeterSettingsView
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.ui.ZoomPhotoView
import com.selterio.anyfield.propertysurvey.ui.worldToScreen
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The property-survey workspace as ProjectActivity creates it: a project of the replacement
 * server's property-survey template opened behind the access and membership checks (in the
 * test's own run), its first house made on the number page, and the controller and its drawing
 * surface driven as a finger drives them.
 */
@RunWith(RobolectricTestRunner::class)
class PropertySurveyWorkspaceTest {
    private lateinit var app: Application
    private lateinit var project: SurveyProject
    private lateinit var activity: ProjectActivity
    private val controller get() = activity.propertyWorkspace
    private val view get() = controller.paperView
    private val draft: HouseDraft get() = view.draft

    @Test
    fun closedRectangleDrawnByTouchBecomesFourEdgesWithSquaredCorners() {
        openHouse()
        drawRectangle()
        assertEquals(4, draft.edges.size)
        assertEquals(4, draft.nodes.size)
        assertEquals(3, draft.rightAngleConstraints.size)
    }

    @Test
    fun checkMarkDrawnInTwoStrokesSquaresTheCorner() {
        openHouse()
        drawRectangle()
        val open = draft.nodes.single { node -> draft.rightAngleConstraints.none { it.nodeId == node.id } }
        val corner = view.worldToScreen(open.x, open.y)
        fun leg(fromX: Float, fromY: Float, toX: Float, toY: Float) =
            stroke((0..8).map { corner.x + fromX + (toX - fromX) * it / 8f to corner.y + fromY + (toY - fromY) * it / 8f })
        // The short leg alone is too small to be a line and stays on the paper.
        leg(-7f, 12f, 4f, 22f)
        assertEquals(1, draft.inks.size)
        leg(4f, 22f, 24f, -10f)
        assertTrue(draft.rightAngleConstraints.any { it.nodeId == open.id })
        assertEquals(0, draft.inks.size)
    }

    @Test
    fun undoAndRedoStepOverTheStroke() {
        openHouse()
        drawRectangle()
        tapButton("undo")
        assertEquals(0, draft.edges.size)
        tapButton("redo")
        assertEquals(4, draft.edges.size)
    }

    @Test
    fun enteredLengthsAndStructureSettleTheRectangle() {
        openHouse()
        settleRectangle()
        assertEquals(draft.solveRecord!!.message, "solved", draft.solveRecord!!.status)
        assertEquals(24.0, draft.solveRecord!!.faces.single().areaSquareMeters, 0.01)
        // The edits reach the project's storage through the debounced save.
        await { controller.repository.loadExisting("F0001", controller.template).solveRecord?.status == "solved" }
    }

    @Test
    fun resultPageGeneratesAndShowsThePlan() {
        openHouse()
        settleRectangle()
        click(activity.window.decorView, "房产平面图")
        await { draft.resultArtifact?.valid == true }
        frame()
        assertTrue(view.buttonHits.any { it.id == "share_result" })
        assertTrue(view.artifactMessage!!.startsWith("房产平面图已生成"))
        assertTrue(controller.repository.artifactFile(draft.resultArtifact!!).isFile)
        // 修改记录 lists the version; clearing it removes the version and its files.
        val file = controller.repository.artifactFile(draft.resultArtifact!!)
        tapButton("revision_history")
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(4)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { draft.resultVersions.isEmpty() }
        assertTrue(!file.exists())
    }

    /** A trapezoid's four sides leave its shape open: the solver's suggested corner-to-corner 辅尺 closes it, and the check passes. */
    @Test
    fun houseSolvedWithTheSuggestedAuxiliaryMeasurePassesTheCheck() {
        openHouse()
        // 6 m on top, 2 m below, 4 m high, drawn at 30 px a metre.
        val corners = listOf(110f to 110f, 290f to 110f, 230f to 230f, 170f to 230f)
        stroke((corners + corners.first()).zipWithNext().flatMap { (a, b) ->
            (0 until 12).map { step -> a.first + (b.first - a.first) * step / 12f to a.second + (b.second - a.second) * step / 12f }
        } + corners.first())
        listOf("6", "4.47", "2", "4.47").forEachIndexed { index, value -> enterOnEdge(index, value) }
        tap(200f, 170f)
        controller.canvasInputEditor!!.setText("H")
        tapButton("settle")
        await { draft.solveRecord != null }
        val (a, b) = view.suggestedAuxiliaryNodes()!!.toList().map { id -> draft.nodes.first { it.id == id } }
        val mid = view.worldToScreen((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        tap(mid.x, mid.y)
        controller.canvasInputEditor!!.setText("5.66")
        assertTrue(controller.handleBack())
        tapButton("settle")
        await { draft.solveRecord?.status == "solved" }
        editOwner("张三")
        projectMenu("检查与完成")
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertEquals("checked", draft.workStatus)
    }

    @Test
    fun surveyPanelEditsAHouseField() {
        openHouse()
        editOwner("张三")
        assertEquals("张三", draft.houseFields["owner"])
        // Back closes the editor and the card shows its value, no longer the active blank one.
        activity.onBackPressed()
        assertEquals(null, view.activeSurveyField)
        await { controller.repository.loadExisting("F0001", controller.template).houseFields["owner"] == "张三" }
    }

    @Test
    fun houseListOpensAndCreatesTheNextHouse() {
        openHouse()
        // The header offers the list while a house is open, here on the sketch page.
        click(activity.window.decorView, "房屋列表")
        frame()
        assertEquals(listOf("F0001"), view.houseItems.map { it.houseId })
        tapButton("house_new_inline")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("F0002", find<EditText>(dialog.window!!.decorView)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { draft.houseId == "F0002" }
        assertEquals(listOf("F0001", "F0002"), controller.repository.listHouseIds())
        assertTrue("房屋编号：F0002" in texts(activity))
        // The list ended: back on the sketch page that opened it.
        assertEquals("sketch", activity.currentPage!!.id)
        assertTrue(!view.showHouseList)
    }

    @Test
    fun houseCreatedAfterTheLastOneIsDeletedIsShown() {
        openHouse()
        controller.deleteHouses(listOf("F0001")) {}
        await { view.houseDeleted }
        controller.createNewHouse()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { controller.currentPropertySurveyObjectIdentifier() == "F0001" }
        assertEquals(controller.rootFrame, view.parent)
    }

    /** Drawn as a phone draws it, so a photo that can't be decoded fails the preview and the viewer. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun capturedPhotoIsStoredIntoTheSurvey() {
        openHouse()
        val jpeg = takePhoto()
        val photo = draft.photos.single()
        assertEquals("front", photo.itemId)
        // At the default size (清晰 · 约 300K) a smaller picture keeps the camera's bytes.
        assertArrayEquals(jpeg, File(Uri.parse(photo.uri).path!!).readBytes())
        assertEquals(1, controller.repository.loadExisting("F0001", controller.template).photos.size)
        // The category's sheet shows its thumbnail, which opens the viewer on the blue picture.
        tapButton("survey_category|basic|${draft.surveyRecordId}|front")
        val thumbnail = find<ImageView>(ShadowDialog.getLatestDialog().window!!.decorView) { it.contentDescription == "正面 1" }!!
        await { thumbnail.drawable != null }
        thumbnail.performClick()
        val viewer = ShadowDialog.getLatestDialog().window!!.decorView
        val photoView = find<ZoomPhotoView>(viewer)!!
        await {
            val shown = Bitmap.createBitmap(photoView.width.coerceAtLeast(1), photoView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            photoView.draw(Canvas(shown))
            shown.getPixel(shown.width / 2, shown.height / 2).let { Color.blue(it) > 200 && Color.red(it) < 50 }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun captureIsStoredAtThePhotoSizeChosenInTheSettings() {
        openHouse()
        // The local project list leads to the settings, where 省空间 is chosen.
        val list = AnyFieldProcess.start(Intent(app, ProjectListActivity::class.java)).get()
        click(list.window.decorView, "设置")
        val settings = AnyFieldProcess.start(shadowOf(app).nextStartedActivity).get()
        click(settings.window.decorView, PhotoStorageProfile.COMPACT_100K.run { "$label\n$detail" })
        // A noisy picture of some megabytes, as a camera gives.
        val random = Random(7)
        val picture = Bitmap.createBitmap(IntArray(1200 * 900) { random.nextInt() or Color.BLACK }, 1200, 900, Bitmap.Config.ARGB_8888)
        val jpeg = takePhoto(picture)
        val stored = File(Uri.parse(draft.photos.single().uri).path!!)
        assertTrue("${stored.length()} of ${jpeg.size}", stored.length() in 1..100L * 1024 && jpeg.size > 500_000)
    }

    /**
     * On the capture preview a tap of the text tool, cancelled, leaves no stroke for the arrow
     * tool, and an arrow lifted beyond the photo is kept as drawn up to its edge.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoMarkupKeepsAnArrowLiftedBeyondThePhotoAndNoStrokeFromATextTap() {
        openHouse()
        click(activity.window.decorView, "房屋调查")
        tapButton("survey_capture|basic|${draft.surveyRecordId}|front")
        val jpeg = photoTaken(activity, shadowOf(activity).nextStartedActivityForResult.intent)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val preview = ShadowDialog.getLatestDialog().window!!.decorView
        click(preview, "标注")
        val markup = find<View>(preview) { it.contentDescription == "照片标注画布" }!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        markup.draw(Canvas(Bitmap.createBitmap(markup.width, markup.height, Bitmap.Config.ARGB_8888)))
        val (x, y) = markup.width / 2f to markup.height / 2f
        click(preview, "文字")
        stroke(listOf(x to y, x to y), markup)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        click(preview, "箭头")
        val state = Bundle().also { Instrumentation().callActivityOnSaveInstanceState(activity, it) }
        val drafts = JSONObject(state.getString("photoMarkupDrafts")!!).getJSONObject("drafts")
        assertEquals(0, JSONObject(drafts.getString(drafts.keys().next())).getJSONArray("marks").length())
        stroke(listOf(x to y, x + 40f to y + 30f, -5f to -5f), markup)
        click(preview, "保存")
        await { draft.photos.isNotEmpty() }
        assertTrue(!jpeg.contentEquals(File(Uri.parse(draft.photos.single().uri).path!!).readBytes()))
    }

    /** The project files' work drawing is exported through the export provider. */
    @Test
    fun workDrawingIsSharedThroughTheExportProvider() {
        openHouse()
        settleRectangle()
        assertTrue(String(sharedFromMenu("项目文件", 1)).contains("EOF"))
    }

    /** 数据包: the house's package shared, imported back through the file picker as a new house, which then settles and draws its plan. */
    @Test
    fun dataPackageExportedAndImportedBackEqualsTheOriginal() {
        openHouse()
        settleRectangle()
        val original = draft
        val file = File(app.cacheDir, "shared.propertypkg").apply { writeBytes(sharedFromMenu("数据包", 0)) }
        projectMenu("数据包")
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(3)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        await { draft.houseId == "F0001-2" }
        val same = listOf("nodes", "edges", "rightAngleConstraints", "measurements", "structures", "solveRecord")
        assertEquals(same.map { original.toJson().get(it).toString() }, same.map { draft.toJson().get(it).toString() })
        // The saves kept the house's photo directory up to date in the same working-package scope.
        assertTrue(!File(app.filesDir, "projects/${project.id}/houses/F0001/.photo-directory-pending").exists())
        assertTrue("房屋编号：F0001-2" in texts(activity))
        tapButton("settle")
        await { draft.solveRecord?.status == "solved" }
        click(activity.window.decorView, "房产平面图")
        await { draft.resultArtifact?.valid == true }
        assertTrue(controller.repository.artifactFile(draft.resultArtifact!!).isFile)
    }

    @Test
    fun businessMarkerPlacedOnTheSketchIsExportedBesideTheWorkDrawing() {
        openHouse()
        tapButton("tool_marker")
        tap(150f, 150f)
        controller.rootFrame.findViewWithTag<View>("canvas-action:confirm").performClick()
        tapButton("tool_marker")
        settleRectangle()
        val workDrawing = sharedUri("项目文件", 1)
        fun beside(name: String) = exported(Uri.parse(workDrawing.toString().substringBeforeLast('/') + "/" + Uri.encode(name)))
        val markers = beside("F0001-业务标记.dxf")
        assertEquals(emptyList<String>(), R2007DxfBuilder.validate(markers))
        // The point's entities lie on the raw sketch layer, its label is the marker's number.
        assertTrue(String(markers).contains("  8\r\n${BusinessMarkerDxfWriter.RAW_LAYER}\r\n") && String(markers).contains("  1\r\n1\r\n"))
        assertEquals(BusinessMarkerDxfWriter.COORDINATE_NOTICE, String(beside("F0001-业务标记坐标说明.txt")))
    }

    @Test
    fun meterKeyOpensTheDistanceMeterSettingsAndReturnsToTheMeter() {
        openHouse()
        drawRectangle()
        tapEdge(0)
        // The meter session is one per process; another test may have left it connected.
        controller.distanceMeterController.disconnectAndForget()
        controller.rootFrame.findViewWithTag<View>("canvas-action:meter").performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(308, settings.requestCode)
        assertEquals("distance_meter", settings.intent.getStringExtra("settings_section"))
        val screen = Robolectric.buildActivity(GeneralSettingsActivity::class.java, settings.intent).setup().get()
        assertNotNull(find<DistanceMeterSettingsView>(screen.window.decorView))
        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // Still unconnected, the station shows the way to the meter connection.
        assertNotNull(controller.rootFrame.findViewWithTag<View>("canvas-action:meter-settings"))
    }

    /** Batch upload and the remote browser of a collaboration project, through the project's transfer to the replacement server. */
    @Test
    fun houseBrowserUploadsTheSelectionAndListsTheProjectsServerHouses() {
        val login = signUp()
        val token = login.getString("accessToken")
        openHouse(login = login)
        // The workspace registered the project in the cloud; another install of the account indexes F0009 there.
        await { ProjectRepository(app).find(project.id)!!.cloudProjectId != null }
        val houses = "/api/v1/projects/${ProjectRepository(app).find(project.id)!!.cloudProjectId}/houses"
        portal("$houses/${UUID.randomUUID()}/index", "PUT", JSONObject().put("surveyNumber", "F0009").put("revision", 1), token)

        click(activity.window.decorView, "房屋列表")
        val browser = controller.houseBrowserPanel!!
        await { find<TextView>(browser) { it.text == "F0009" } != null }
        find<TextView>(browser) { it.text == "F0001" }!!.let { (it.parent as View).performLongClick() }
        click(browser, "上传")
        await { controller.houseUploads[draft.surveyRecordId]?.stage == "received" }
        assertEquals(draft.revision, portal("$houses/${draft.surveyRecordId}/snapshot", token = token).getLong("revision"))
        // 新建 ends the list once the new house is made, as opening a house does.
        click(browser, "新建")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { draft.houseId == "F0002" }
        assertEquals(null, controller.houseBrowserPanel)
    }

    private fun projectMenu(item: String) {
        click(activity.window.decorView, "菜单")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick((0 until menu.menu.size()).map(menu.menu::getItem).first { it.title == item })
    }

    /** Chooses the menu item's share entry and reads the shared file back through the export provider. */
    private fun sharedFromMenu(item: String, entry: Int): ByteArray = exported(sharedUri(item, entry))

    /** Chooses the menu item's share entry: the shared file's address. */
    private fun sharedUri(item: String, entry: Int): Uri {
        projectMenu(item)
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(entry)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.also { assertEquals("com.selterio.anyfield.exports", it.authority) }
    }

    private fun exported(uri: Uri): ByteArray {
        val provider = Robolectric.setupContentProvider(ExportFileProvider::class.java, "com.selterio.anyfield.exports")
        return ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r")).use { it.readBytes() }
    }

    /** A photo taken for the house's 正面 category and saved unmarked from the capture preview: the camera's JPEG. */
    private fun takePhoto(picture: Bitmap? = null): ByteArray {
        click(activity.window.decorView, "房屋调查")
        tapButton("survey_capture|basic|${draft.surveyRecordId}|front")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SystemMediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes its picture where it was asked to.
        val jpeg = if (picture == null) photoTaken(activity, capture.intent) else photoTaken(activity, capture.intent, picture)
        // The capture preview opens; saving it without marks stores the capture.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "保存")
        await { draft.photos.isNotEmpty() }
        return jpeg
    }

    /** Opens a new project's workspace in ProjectActivity and makes its first house on the number page. */
    private fun openHouse(login: JSONObject? = null) {
        app = startBehindChecks(Manifest.permission.CAMERA, login = login)
        project = project(app, installed(app, "property-survey"), login?.getJSONObject("user")?.getString("id"))
        activity = open(app, project) as ProjectActivity
        click(activity.window.decorView, "新增")
        await { controller.initialized && controller.currentPropertySurveyObjectIdentifier() == "F0001" }
        click(activity.window.decorView, "手绘草图")
        frame()
    }

    /** Draws the rectangle, enters 6 × 4 m on its edges and H as its structure, and settles it. */
    private fun settleRectangle() {
        drawRectangle()
        listOf("6", "4", "6", "4").forEachIndexed { index, value -> enterOnEdge(index, value) }
        tap(200f, 200f)
        assertTrue(controller.canvasInputEditor!!.hint.contains("结构"))
        controller.canvasInputEditor!!.setText("H")
        assertEquals("H", draft.structures.single().standardCode)
        tapButton("settle")
        await { draft.solveRecord != null }
    }

    private fun enterOnEdge(index: Int, value: String) {
        tapEdge(index)
        assertEquals(draft.edges[index].id, view.inputTargetEdgeId)
        controller.canvasInputEditor!!.setText(value)
        // Back closes the station, which on a phone takes the lower part of the canvas.
        assertTrue(controller.handleBack())
        frame()
    }

    /** Types the owner into its field on the survey page's canvas form. */
    private fun editOwner(value: String) {
        click(activity.window.decorView, "房屋调查")
        frame()
        // A drag up scrolls the page past its photos to the field.
        stroke((0..7).map { 160f to 150f - it * 20f })
        val field = view.fieldHits.first { it.fieldId == "owner" }
        tap(field.rect.centerX(), field.rect.centerY())
        find<EditText>(controller.rootFrame)!!.setText(value)
    }

    private fun tapEdge(index: Int) {
        val edge = draft.edges[index]
        val a = draft.nodes.first { it.id == edge.startNodeId }
        val b = draft.nodes.first { it.id == edge.endNodeId }
        val mid = view.worldToScreen((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        tap(mid.x, mid.y)
    }

    private fun drawRectangle() {
        val corners = listOf(110f to 110f, 290f to 110f, 290f to 290f, 110f to 290f, 110f to 110f)
        val points = corners.zipWithNext().flatMap { (a, b) ->
            (0 until 12).map { step -> a.first + (b.first - a.first) * step / 12f to a.second + (b.second - a.second) * step / 12f }
        } + corners.last()
        stroke(points)
    }

    private fun stroke(points: List<Pair<Float, Float>>, target: View = view) {
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, index: Int) = MotionEvent.obtain(start, start + index * 16L, action, points[index].first, points[index].second, 0)
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0))
        for (index in 1 until points.lastIndex) target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, index))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.lastIndex))
        frame()
    }

    private fun tap(x: Float, y: Float) = stroke(listOf(x to y, x to y))

    private fun tapButton(id: String) {
        frame()
        val rect = view.buttonHits.first { it.id == id }.rect
        tap(rect.centerX(), rect.centerY())
    }

    private fun frame() {
        // A frame's time lets a pending layout pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        view.draw(Canvas(Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Debounced saves wait on the main looper's clock, background work on real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}
