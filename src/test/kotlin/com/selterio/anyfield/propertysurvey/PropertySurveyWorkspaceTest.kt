package com.selterio.anyfield.propertysurvey

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView
import com.selterio.anyfield.propertysurvey.ui.worldToScreen
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The property-survey workspace as a project screen creates it: the controller over an activity,
 * its drawing surface driven by touch, and the workspace's own dialogs. The template's pages are
 * all free, so page access needs no membership.
 */
@RunWith(RobolectricTestRunner::class)
class PropertySurveyWorkspaceTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val runtimeText = JSONObject(javaClass.getResource("/propertysurvey/runtime.json")!!.readText()).apply {
        getJSONObject("sketch").put("photoCategories", JSONArray().put(JSONObject(
            """{"id":"front","label":"正面","requiredCount":0,"sectionId":"house","fieldId":"","maxCount":5}""",
        )))
    }.toString()
    private val runtime: ProjectRuntimeBundle = TemplateLoader.createTrustedRuntime(
        runtimeText, mapOf("frame.dxf" to "0\r\nEOF\r\n".toByteArray()), sha256(runtimeText.toByteArray()),
    )
    private val callbacks = TestCallbacks(runtime)
    private val config = PropertySurveyWorkspaceConfig(
        UUID.randomUUID().toString(), "测试项目", "configured",
        listOf("sketch" to "草图", "survey" to "调查", "result" to "成果").map { (module, title) ->
            PropertySurveyWorkspacePage(module, title, module, "free", true)
        },
    )
    private lateinit var controller: PropertySurveyWorkspaceController
    private val view get() = controller.paperView
    private val draft: HouseDraft get() = view.draft

    @Before
    fun openWorkspace() {
        controller = PropertySurveyWorkspaceController(activity, callbacks)
        activity.setContentView(controller.initializePropertySurveyWorkspace(config, null))
        var created = false
        controller.createOrContinueHouse("F001", { true }) { created = it }
        await { created }
        frame()
    }

    @Test
    fun closedRectangleDrawnByTouchBecomesFourEdgesWithSquaredCorners() {
        drawRectangle()
        assertEquals(4, draft.edges.size)
        assertEquals(4, draft.nodes.size)
        assertEquals(3, draft.rightAngleConstraints.size)
    }

    @Test
    fun undoAndRedoStepOverTheStroke() {
        drawRectangle()
        tapButton("undo")
        assertEquals(0, draft.edges.size)
        tapButton("redo")
        assertEquals(4, draft.edges.size)
    }

    @Test
    fun enteredLengthsAndStructureSettleTheRectangle() {
        drawRectangle()
        listOf("6", "4", "6", "4").forEachIndexed { index, value ->
            val edge = draft.edges[index]
            val a = draft.nodes.first { it.id == edge.startNodeId }
            val b = draft.nodes.first { it.id == edge.endNodeId }
            val mid = view.worldToScreen((a.x + b.x) / 2f, (a.y + b.y) / 2f)
            tap(mid.x, mid.y)
            assertTrue(view.inputTargetEdgeId == edge.id)
            controller.canvasInputEditor!!.setText(value)
            // Back closes the station, which on a phone takes the lower part of the canvas.
            assertTrue(controller.handleBack())
            frame()
        }
        tap(200f, 200f)
        assertTrue(controller.canvasInputEditor!!.hint.contains("结构"))
        controller.canvasInputEditor!!.setText("H")
        assertEquals("H", draft.structures.single().standardCode)
        tapButton("settle")
        await { draft.solveRecord != null }
        assertEquals(draft.solveRecord!!.message, "solved", draft.solveRecord!!.status)
        assertEquals(24.0, draft.solveRecord!!.faces.single().areaSquareMeters, 0.01)
        // The edits reach the project's storage through the debounced save.
        await { controller.repository.loadExisting("F001", controller.template).solveRecord?.status == "solved" }
    }

    @Test
    fun resultPageGeneratesAndShowsThePlan() {
        enteredLengthsAndStructureSettleTheRectangle()
        assertTrue(controller.openPropertySurveyPage("result"))
        await { draft.resultArtifact?.valid == true }
        frame()
        assertTrue(view.buttonHits.any { it.id == "share_result" })
        assertTrue(view.artifactMessage!!.startsWith("房产平面图已生成"))
        assertTrue(controller.repository.artifactFile(draft.resultArtifact!!).isFile)
    }

    @Test
    fun surveyPanelEditsAHouseField() {
        controller.openPropertySurveyPage("survey")
        frame()
        val field = view.fieldHits.first { it.fieldId == "owner" }
        tap(field.rect.centerX(), field.rect.centerY())
        val editor = controller.rootFrame.findEditor()
        editor.setText("张三")
        assertEquals("张三", draft.houseFields["owner"])
        await { controller.repository.loadExisting("F001", controller.template).houseFields["owner"] == "张三" }
    }

    @Test
    fun houseListOpensAndCreatesTheNextHouse() {
        assertTrue(controller.openPropertySurveyObjectList())
        frame()
        assertEquals(listOf("F001"), view.houseItems.map { it.houseId })
        tapButton("house_new_inline")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("F002", findEditor(dialog).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { draft.houseId == "F002" }
        assertEquals(listOf("F001", "F002"), controller.repository.listHouseIds())
        assertEquals("F002", controller.currentPropertySurveyObjectIdentifier())
    }

    @Test
    fun capturedPhotoIsStoredIntoTheSurvey() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        controller.openPropertySurveyPage("survey")
        frame()
        tapButton("survey_capture|house|${draft.surveyRecordId}|front")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = controller.pendingPhotoUri!!
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        controller.onActivityResult(capture.requestCode, Activity.RESULT_OK, null)
        // The capture preview opens; saving it without marks keeps the original photo.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewByText("保存").performClick()
        await { draft.photos.isNotEmpty() }
        val photo = draft.photos.single()
        assertEquals("front", photo.itemId)
        assertTrue(File(android.net.Uri.parse(photo.uri).path!!).readBytes().contentEquals(jpeg))
        assertEquals(1, controller.repository.loadExisting("F001", controller.template).photos.size)
    }

    @Test
    fun workDrawingIsExportedThroughTheExportProvider() {
        enteredLengthsAndStructureSettleTheRectangle()
        assertTrue(controller.performPropertySurveyProjectAction("project.files"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(1)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        val uri = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("com.selterio.anyfield.exports", uri.authority)
        val provider = Robolectric.setupContentProvider(ExportFileProvider::class.java, "com.selterio.anyfield.exports")
        val bytes = provider.openFile(uri, "r").let { android.os.ParcelFileDescriptor.AutoCloseInputStream(it).readBytes() }
        assertTrue(String(bytes).contains("EOF"))
    }

    @Test
    fun meterKeyOpensTheDistanceMeterSettingsAndReturnsToTheMeter() {
        drawRectangle()
        val edge = draft.edges.first()
        val a = draft.nodes.first { it.id == edge.startNodeId }
        val b = draft.nodes.first { it.id == edge.endNodeId }
        val mid = view.worldToScreen((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        tap(mid.x, mid.y)
        // The meter session is one per process; another test may have left it connected.
        controller.distanceMeterController.disconnectAndForget()
        controller.rootFrame.findViewWithTag<android.view.View>("canvas-action:meter").performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(308, settings.requestCode)
        assertEquals("distance_meter", settings.intent.getStringExtra("settings_section"))
        val screen = Robolectric.buildActivity(com.selterio.anyfield.GeneralSettingsActivity::class.java, settings.intent).setup().get()
        assertNotNull(screen.window.decorView.findAll<com.selterio.anyfield.propertysurvey.input.DistanceMeterSettingsView>().singleOrNull())
        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        controller.onActivityResult(settings.requestCode, Activity.RESULT_OK, null)
        // Still unconnected, the station shows the way to the meter connection.
        assertNotNull(controller.rootFrame.findViewWithTag<android.view.View>("canvas-action:meter-settings"))
    }

    /**
     * The house routes of the replacement server are not there yet (servers part 2), so a transfer
     * answering as the project's one does stands in for it.
     */
    @Test
    fun houseBrowserListsServerHousesUploadsTheSelectionAndContinuesARemoteHouse() {
        val uploaded = mutableListOf<String>()
        callbacks.transfer = object : HouseTransfer {
            override fun list(query: String, page: Int, complete: (Result<com.selterio.anyfield.propertysurvey.application.RemoteHousePage>) -> Unit) =
                complete(Result.success(com.selterio.anyfield.propertysurvey.application.RemoteHousePage(
                    listOf(com.selterio.anyfield.propertysurvey.application.RemoteHouse("cloud-9", "F009", true, true)), 1, 1)))
            override fun lookup(number: String, complete: (Result<com.selterio.anyfield.propertysurvey.application.RemoteHouse>) -> Unit) =
                complete(Result.failure(NoSuchElementException()))
            override fun download(house: com.selterio.anyfield.propertysurvey.application.RemoteHouse, repository: com.selterio.anyfield.propertysurvey.data.DraftRepository,
                template: com.selterio.anyfield.propertysurvey.model.ProjectTemplate, complete: (Result<HouseDraft>) -> Unit) =
                complete(runCatching { repository.newDraft(house.number, template) })
            override fun upload(draft: HouseDraft, complete: (Result<Unit>) -> Unit) = complete(Result.success(Unit))
            override fun uploadBatch(drafts: List<HouseDraft>, changed: (String, com.selterio.anyfield.propertysurvey.application.HouseUploadStatus) -> Unit,
                complete: (Result<Map<String, com.selterio.anyfield.propertysurvey.application.HouseUploadStatus>>) -> Unit) {
                uploaded += drafts.map { it.houseId }
                complete(Result.success(drafts.associate { it.surveyRecordId to com.selterio.anyfield.propertysurvey.application.HouseUploadStatus("received") }))
            }
        }
        assertTrue(controller.openPropertySurveyObjectList())
        val browser = controller.houseBrowserPanel!!
        await { browser.findAll<android.widget.TextView>().any { it.text == "F009" } }
        browser.findAll<android.widget.TextView>().first { it.text.endsWith("F001") }.let { (it.parent as android.view.View).performLongClick() }
        browser.findAll<android.widget.TextView>().first { it.text == "上传" }.performClick()
        await { controller.houseUploads[draft.surveyRecordId]?.stage == "received" }
        assertEquals(listOf("F001"), uploaded)
        (browser.findAll<android.widget.TextView>().first { it.text == "F009" }.parent as android.view.View).performClick()
        await { draft.houseId == "F009" }
        assertEquals(null, controller.houseBrowserPanel)
    }

    private fun drawRectangle() {
        val corners = listOf(110f to 110f, 290f to 110f, 290f to 290f, 110f to 290f, 110f to 110f)
        val points = corners.zipWithNext().flatMap { (a, b) ->
            (0 until 12).map { step -> a.first + (b.first - a.first) * step / 12f to a.second + (b.second - a.second) * step / 12f }
        } + corners.last()
        stroke(points)
    }

    private fun stroke(points: List<Pair<Float, Float>>) {
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, index: Int) = MotionEvent.obtain(start, start + index * 16L, action, points[index].first, points[index].second, 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0))
        for (index in 1 until points.lastIndex) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, index))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.lastIndex))
        frame()
    }

    private fun tap(x: Float, y: Float) {
        stroke(listOf(x to y, x to y))
    }

    private fun tapButton(id: String) {
        frame()
        val rect: RectF = view.buttonHits.first { it.id == id }.rect
        tap(rect.centerX(), rect.centerY())
    }

    private fun frame() {
        // A frame's time lets a pending layout pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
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

    private fun android.view.ViewGroup.findEditor(): EditText =
        (0 until childCount).map(::getChildAt).firstNotNullOf { it as? EditText }

    private fun findEditor(dialog: AlertDialog): EditText = dialog.window!!.decorView.findAll<EditText>().first()

    private fun android.app.Dialog.findViewByText(text: String): android.view.View =
        window!!.decorView.findAll<android.widget.TextView>().first { it.text.toString() == text }

    private inline fun <reified T> android.view.View.findAll(): List<T> = descendants().filterIsInstance<T>()

    private fun android.view.View.descendants(): List<android.view.View> =
        listOf(this) + ((this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The project screen's side of the workspace, as far as these jobs reach it. */
    private class TestCallbacks(private val runtime: ProjectRuntimeBundle) : PropertySurveyWorkspaceController.Callbacks {
        var transfer: HouseTransfer? = null
        override fun houseTransfer(): HouseTransfer? = transfer
        override fun defaultIdentity() = "test"
        override fun runtime(config: PropertySurveyWorkspaceConfig) = runtime
        override fun objectChanged(identifier: String) = Unit
        override fun objectListClosed() = Unit
        override fun deleteHouse(houseId: String, deleteLocal: () -> String) = deleteLocal()
        override fun sync(snapshot: HouseDraft): Any? = null
        override fun status(message: String?, tone: PropertySurveyStatusTone, anchor: PropertySurveyStatusAnchor, bottomInsetPx: Int) = Unit
        override fun operation(code: String) = Unit
        override fun moduleChanged(module: String) = Unit
        override fun saved(snapshot: HouseDraft, operatorWork: Boolean) = Unit
    }
}
