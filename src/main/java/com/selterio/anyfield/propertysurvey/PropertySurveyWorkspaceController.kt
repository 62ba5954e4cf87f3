/*
 * Hosts the property-survey workspace inside a ProjectActivity and acts as the Context for it.
 * initializePropertySurveyWorkspace loads config, runtime, template and repository. It then shows
 * either a house on a PropertySurveyView or a placeholder in rootFrame. The controller also serves
 * that surface's host calls: saving, settlement, results, photos and houses. Background work runs
 * on the project's ProjectWriteQueue, or on a single settlement thread. Results come back through
 * runOnUiThread and are dropped once the activity is destroyed. Overlays such as the inline
 * editor, the canvas input station and the house browser are closed or committed before another
 * opens. An access checkpoint waits for photo stores and the last save before it completes.
 */
package com.selterio.anyfield.propertysurvey

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore as SystemMediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.AnyFieldPreferences
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.HouseUploadStatus
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.application.SettlementUseCase
import com.selterio.anyfield.propertysurvey.application.TransferFailureMessage
import com.selterio.anyfield.propertysurvey.application.WindowLayoutPolicy
import com.selterio.anyfield.propertysurvey.application.WorkspaceUiState
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.data.DrawingSettingsStore
import com.selterio.anyfield.propertysurvey.data.HouseStartupPolicy
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.input.CanvasInputHistoryStore
import com.selterio.anyfield.propertysurvey.input.DistanceMeterController
import com.selterio.anyfield.propertysurvey.input.DistanceMeterPanel
import com.selterio.anyfield.propertysurvey.input.DistanceMeterSession
import com.selterio.anyfield.propertysurvey.input.DistanceSpeechAnnouncer
import com.selterio.anyfield.propertysurvey.input.DrawingSettings
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.propertysurvey.model.ArtifactRecord
import com.selterio.anyfield.propertysurvey.model.AttachmentRow
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto
import com.selterio.anyfield.propertysurvey.model.SurveyRecordType
import com.selterio.anyfield.propertysurvey.model.TemplateField
import com.selterio.anyfield.propertysurvey.ui.CanvasInputSource
import com.selterio.anyfield.propertysurvey.ui.PhotoArrowEditorDialog
import com.selterio.anyfield.propertysurvey.ui.PhotoViewerDialog
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.WorkspaceModule
import com.selterio.anyfield.propertysurvey.ui.SurveySheets
import com.selterio.anyfield.propertysurvey.ui.openResultWorkspace
import com.selterio.anyfield.propertysurvey.ui.resetViewport
import com.selterio.anyfield.propertysurvey.ui.screenToWorld
import com.selterio.anyfield.propertysurvey.ui.showCheckAndCompletion
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The property-survey workspace the project screen hosts: it builds rootFrame with the drawing
 * surface and the canvas input station, serves as the surface's host, and carries the house
 * list, photos, exports and access checkpoints. It is a Context over the ProjectActivity that creates it.
 */
class PropertySurveyWorkspaceController internal constructor(
    internal val activity: ProjectActivity,
    internal val callbacks: Callbacks,
) : ContextWrapper(activity) {

    /**
     * The hosting screen supplies these. saved and sync are called from write-queue work, not on
     * the UI thread.
     */
    internal interface Callbacks {
        fun houseTransfer(): HouseTransfer?
        fun defaultIdentity(): String
        fun runtime(config: PropertySurveyWorkspaceConfig): ProjectRuntimeBundle
        fun objectChanged(identifier: String)
        fun objectListClosed()
        /**
         * deleteHouse receives the local deletion as a lambda that returns a message string. Any
         * exception it throws is collected as a failure by deleteHouses.
         */
        fun deleteHouse(houseId: String, deleteLocal: () -> String): String
        fun sync(snapshot: HouseDraft): Any?
        fun status(message: String?, tone: PropertySurveyStatusTone, anchor: PropertySurveyStatusAnchor, bottomInsetPx: Int)
        fun operation(code: String)
        fun moduleChanged(module: String)
        fun saved(snapshot: HouseDraft, operatorWork: Boolean = false)
    }

    // ---- Frame and state ----

    var initialized = false
        /**
         * Only initializePropertySurveyWorkspace sets this. Most entry points return early or
         * report false until it is set.
         */
        private set
    /**
     * The same frame is returned on every initialize call. Overlays are added to it above the
     * surface, which sits at index 0.
     */
    val rootFrame = FrameLayout(this)
    lateinit var paperView: PropertySurveyView
    /**
     * paperView is lateinit and exists only after the first house is shown, so every use is
     * guarded by this check.
     */
    fun hasPaperView(): Boolean = ::paperView.isInitialized
    val isPhoneLayout: Boolean
        get() = !WindowLayoutPolicy.isWide(resources.configuration.screenWidthDp.toFloat())
    /**
     * This field is non-null while the house browser is open. It also serves as the identity token
     * that browser callbacks compare against.
     */
    var houseBrowserPanel: View? = null

    internal lateinit var workspaceConfig: PropertySurveyWorkspaceConfig
    internal lateinit var runtime: ProjectRuntimeBundle
    internal lateinit var repository: DraftRepository
    lateinit var template: ProjectTemplate
    lateinit var drawingSettings: DrawingSettings
    /**
     * Access reported by the host overrides each page's configured enabled flag.
     */
    private var pageAccess: Map<String, Boolean> = emptyMap()
    private var placeholder: View? = null

    // Canvas input station
    var canvasInputPanel: FrameLayout? = null
    var canvasInputEditor: EditText? = null
    var canvasInputMeterMode = false
    var canvasInputVisible = true
    var canvasInputActive = false
    var canvasInputKeyboardMode = false
    var canvasInputExplicitActions = false
    /**
     * canvasInputImeBottom is the keyboard inset in pixels from the latest window insets; it is 0
     * when no keyboard is shown.
     */
    var canvasInputImeBottom = 0
    var navigationSafeBottom = 0
    var canvasInputSession = 0
    /**
     * This is run on return from the distance-meter settings, and only if the input station is
     * still open.
     */
    var canvasInputSettingsReturn: (() -> Unit)? = null
    /**
     * This is called once when the input station is cleared, then forgotten.
     */
    var activeCanvasInputCancel: (() -> Unit)? = null
    var lastExplicitCanvasInputSource = CanvasInputSource.NUMERIC_PAD
    var activeDistanceMeterPanel: DistanceMeterPanel? = null
    val distanceMeterController: DistanceMeterController by lazy { DistanceMeterSession.controller(this) }
    val distanceSpeech: DistanceSpeechAnnouncer by lazy { DistanceSpeechAnnouncer(this) { notify(it) } }
    val canvasInputHistoryStore: CanvasInputHistoryStore by lazy { CanvasInputHistoryStore(this) }

    // Photos
    var pendingPhotoUri: Uri? = null
    var pendingPhotoCapturePreview = false
    var pendingPhotoObjectId: String? = null
    var pendingPhotoFormId: String? = null
    var pendingPhotoRecordId: String? = null
    var pendingPhotoCategoryId: String? = null
    /**
     * This counts photo stores still running. drainAccessCheckpoint does not complete while it is
     * above zero.
     */
    var photoStoresInFlight = 0
    /**
     * While frozen, no new photo target can be started.
     */
    var accessInputFrozen = false
    var surveyPhotoCategoryRefresh: (() -> Unit)? = null
    private var accessCheckWaiter: ((Result<Unit>) -> Unit)? = null

    // Upload
    val houseUploads = mutableMapOf<String, HouseUploadStatus>()
    var houseBatchActive = false
    var houseUploadChanged: (() -> Unit)? = null

    // Survey editor
    private var surveyEditor: EditText? = null
    private var surveyEditorCommit: (() -> Unit)? = null
    /**
     * The record types picked most recently come first, with no duplicates.
     */
    private val recentRecordTypes = mutableListOf<String>()
    /**
     * Operator input sets this flag. The next saveAsync passes it to callbacks.saved and resets
     * it.
     */
    private var operatorWork = false
    /**
     * Settlement runs on its own daemon thread, one job at a time, apart from the write queue;
     * onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "AnyField-settlement").apply { isDaemon = true } }

    // ---- Activity facade ----

    val window: Window get() = activity.window
    val isDestroyed: Boolean get() = activity.isDestroyed
    val isFinishing: Boolean get() = activity.isFinishing
    fun runOnUiThread(action: Runnable) = activity.runOnUiThread(action)
    fun startActivityForResult(intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)

    /**
     * dp is converted to pixels with rounding, e.g. 16 dp at density 2.625 gives 42 + 0.5 → 43 px.
     */
    fun getDp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    // getDp is the JVM name Int.dp would take, so the extension getter is named apart.
    val Int.dp: Int @JvmName("intDp") get() = getDp(this)

    // ---- Workspace set-up ----

    internal fun initializePropertySurveyWorkspace(config: PropertySurveyWorkspaceConfig, restoredState: Bundle?): View {
        // A repeated call returns the existing frame without reloading anything.
        if (initialized) return rootFrame
        workspaceConfig = PropertySurveyWorkspaceContract.validate(config)
        pageAccess = config.pages.associate { it.pageId to it.enabled }
        runtime = callbacks.runtime(config)
        // The template carries this project's id, whatever id the runtime loaded.
        template = runtime.loadConfigured().copy(projectId = config.projectId)
        repository = DraftRepository(this, config.projectId, config.projectName, runtime) { callbacks.defaultIdentity() }
        drawingSettings = DrawingSettingsStore(this).load(template)
        // A photo target saved before recreation is restored before any house is shown.
        restoredState?.let(::restorePhotoTarget)
        rootFrame.setBackgroundColor(Color.WHITE)
        // The surface's visible bottom is moved up by the keyboard, e.g. a view height of 2000
        // with a 700 px keyboard gives 1300; with no keyboard it is null.
        rootFrame.setOnApplyWindowInsetsListener { view, insets ->
            canvasInputImeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
            updateNavigationSafeBottom(insets)
            refreshCanvasInputPanelPosition()
            if (hasPaperView()) {
                paperView.surveyVisibleBottom = if (canvasInputImeBottom > 0) (view.height - canvasInputImeBottom).toFloat() else null
            }
            insets
        }
        // HouseStartupPolicy picks from the active house and the stored ids. With no house, the
        // placeholder is shown instead.
        val houseId = HouseStartupPolicy.selectedHouseId(repository.activeHouseId(), repository.listHouseIds())
        if (houseId != null) showDraft(repository.loadOrCreate(houseId, template)) else showPlaceholder()
        initialized = true
        return rootFrame
    }

    /**
     * Modules other than "survey" and "result" map to SKETCH.
     */
    private fun workspacePages(): List<PropertySurveyView.WorkspacePage> = workspaceConfig.pages.map { page ->
        PropertySurveyView.WorkspacePage(
            page.pageId,
            page.title,
            when (page.module) {
                "survey" -> WorkspaceModule.SURVEY
                "result" -> WorkspaceModule.RESULT
                else -> WorkspaceModule.SKETCH
            },
            pageAccess[page.pageId] ?: page.enabled,
        )
    }

    /** Puts a house on the drawing surface, creating the surface for the first one. */
    private fun showDraft(draft: HouseDraft) {
        placeholder?.let(rootFrame::removeView)
        placeholder = null
        if (!hasPaperView()) {
            paperView = PropertySurveyView(this, template, draft)
            paperView.workspacePages = workspacePages()
            // A frame that fails to load or parse leaves compiledFrame null.
            paperView.compiledFrame = runCatching { runtime.loadFrame(template)?.let(::JSONObject) }.getOrNull()
        } else {
            paperView.showDraft(draft)
        }
        // A new surface, or the one taken off with the last house, goes in under the controls.
        if (paperView.parent == null) {
            rootFrame.addView(paperView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // A failure to record the active house is ignored.
        runCatching { repository.setActiveHouse(draft.houseId) }
        paperView.requestFocus()
    }

    private fun showPlaceholder() {
        // The placeholder is added at most once, and showDraft removes it.
        if (placeholder != null) return
        placeholder = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@PropertySurveyWorkspaceController).apply {
                text = "尚无${template.objectTerm.ifBlank { "房屋" }}，请先新建"
                textSize = 15f
                setTextColor(Color.DKGRAY)
                gravity = Gravity.CENTER
            })
            addView(SurveySheets.button(activity, "新建${template.objectTerm.ifBlank { "房屋" }}", true) { createNewHouse() },
                LinearLayout.LayoutParams(getDp(180), getDp(48)).apply { topMargin = getDp(16) })
        }.also { rootFrame.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    /**
     * This is empty when no house is shown or the shown house was deleted.
     */
    fun currentPropertySurveyObjectIdentifier(): String =
        if (hasPaperView() && !paperView.houseDeleted) paperView.draft.houseId else ""

    /**
     * It returns false for an unknown or disabled page. Without a surface it reports success but
     * switches nothing.
     */
    fun openPropertySurveyPage(pageId: String): Boolean {
        val page = workspacePages().firstOrNull { it.pageId == pageId } ?: return false
        if (!page.enabled) {
            notify("${page.title}当前需要会员权益")
            return false
        }
        if (!hasPaperView()) return true
        // The canvas input station stays visible only on sketch pages.
        canvasInputVisible = page.module == WorkspaceModule.SKETCH
        when (page.module) {
            WorkspaceModule.RESULT -> paperView.openResultWorkspace()
            else -> paperView.switchWorkspace(page.module)
        }
        return true
    }

    fun updatePropertySurveyPageAccess(allowed: Map<String, Boolean>) {
        // New entries override earlier ones for the same page id; pages not named keep their
        // earlier access.
        pageAccess = pageAccess + allowed
        if (hasPaperView()) {
            paperView.workspacePages = workspacePages()
            paperView.invalidate()
        }
    }

    internal fun onWorkspaceModuleSwitched(module: WorkspaceModule) {
        canvasInputVisible = module == WorkspaceModule.SKETCH
        closeSurveyEditor(true)
        callbacks.moduleChanged(module.name.lowercase())
    }

    fun restorePropertySurveyUiState(raw: String?) {
        // Saved UI state is applied only when it parses and belongs to the record now on the
        // surface.
        val state = raw?.let(WorkspaceUiState::parse) ?: return
        if (!hasPaperView() || state.recordId != paperView.draft.surveyRecordId) return
        val view = paperView
        // An unknown panel name falls back to HOUSE, and an attachment that no longer exists is
        // not selected.
        view.panel = runCatching { PropertySurveyView.Panel.valueOf(state.panel) }.getOrDefault(PropertySurveyView.Panel.HOUSE)
        view.selectedAttachmentId = state.selectedAttachmentId?.takeIf { id -> view.draft.attachments.any { it.id == id } }
        view.surveyObjectScroll.putAll(state.objectScroll)
        view.panelScroll = state.panelScroll
        view.attachmentListScroll = state.listScroll
        view.resultTwoDZoom = state.resultZoom
        view.resultTwoDOffsetX = state.resultOffsetX
        view.resultTwoDOffsetY = state.resultOffsetY
        view.resultThreeDimensional = state.threeDimensional
        view.resultThreeDYawDegrees = state.threeDYaw.toDouble()
        view.resultThreeDPitchDegrees = state.threeDPitch.toDouble()
        view.resultThreeDZoom = state.threeDZoom
        // The sketch centre is placed once the canvas has its size.
        view.post {
            view.worldScale = state.worldScale
            // The origin puts the saved world centre at the canvas centre: e.g. centre x 500,
            // world x 10, scale 20 gives an origin of 300.
            view.worldOriginX = view.canvasRect.centerX() - state.centerWorldX * state.worldScale
            view.worldOriginY = view.canvasRect.centerY() - state.centerWorldY * state.worldScale
            view.initializedViewport = true
            view.invalidate()
        }
        view.invalidate()
    }

    /**
     * The centre is stored in world units, so restoring on a screen of another size keeps the same
     * spot centred.
     */
    private fun uiState(): String? {
        if (!hasPaperView()) return null
        val view = paperView
        val center = view.screenToWorld(view.canvasRect.centerX(), view.canvasRect.centerY())
        return WorkspaceUiState(
            recordId = view.draft.surveyRecordId,
            panel = view.panel.name,
            selectedAttachmentId = view.selectedAttachmentId,
            objectScroll = view.surveyObjectScroll.toMap(),
            panelScroll = view.panelScroll,
            listScroll = view.attachmentListScroll,
            worldScale = view.worldScale,
            centerWorldX = center.x,
            centerWorldY = center.y,
            resultZoom = view.resultTwoDZoom,
            resultOffsetX = view.resultTwoDOffsetX,
            resultOffsetY = view.resultTwoDOffsetY,
            threeDimensional = view.resultThreeDimensional,
            threeDYaw = view.resultThreeDYawDegrees.toFloat(),
            threeDPitch = view.resultThreeDPitchDegrees.toFloat(),
            threeDZoom = view.resultThreeDZoom,
        ).toJson()
    }

    // ---- Lifecycle forwarding ----

    fun handleBack(): Boolean {
        // Back closes the innermost overlay first: the editor, then canvas input, the browser, and
        // the in-surface house list. It returns false when there is nothing to close, so the host
        // handles back itself.
        when {
            surveyEditor != null -> {
                closeSurveyEditor(true)
                // As Done does: the field's card draws its value again.
                if (hasPaperView()) { paperView.activeSurveyField = null; paperView.invalidate() }
            }
            canvasInputPanel != null -> clearCanvasInput()
            houseBrowserPanel != null -> closeHouseBrowser()
            hasPaperView() && paperView.showHouseList -> paperView.performButton("house_list_close")
            else -> return false
        }
        return true
    }

    fun onResume() {
        if (hasPaperView()) paperView.invalidate()
    }

    fun onPause() {
        // Pausing commits the editor's text and flushes the surface's save.
        closeSurveyEditor(true)
        if (hasPaperView()) paperView.flushSave()
    }

    /** Every entry is a string, so it survives into an access checkpoint. */
    fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved before initialization.
        if (!initialized) return
        uiState()?.let { outState.putString("workspaceUiState", it) }
        pendingPhotoUri?.let { outState.putString("propertyPhotoUri", it.toString()) }
        // The photo target is saved only while one is pending. The preview flag is saved as the
        // string "true" or "false".
        if (pendingPhotoFormId != null) {
            outState.putString(
                "propertyPhotoTarget",
                JSONObject()
                    .put("objectId", pendingPhotoObjectId)
                    .put("formId", pendingPhotoFormId)
                    .put("recordId", pendingPhotoRecordId)
                    .put("categoryId", pendingPhotoCategoryId)
                    .put("preview", pendingPhotoCapturePreview.toString())
                    .toString(),
            )
        }
    }

    private fun restorePhotoTarget(state: Bundle) {
        pendingPhotoUri = state.getString("propertyPhotoUri")?.let(Uri::parse)
        // getString throws on a missing key. runCatching then stops the restore there, and fields
        // set before that key keep their restored values.
        state.getString("propertyPhotoTarget")?.let { raw ->
            runCatching {
                val target = JSONObject(raw)
                pendingPhotoObjectId = target.getString("objectId")
                pendingPhotoFormId = target.getString("formId")
                pendingPhotoRecordId = target.getString("recordId")
                pendingPhotoCategoryId = target.getString("categoryId")
                pendingPhotoCapturePreview = target.optString("preview") == "true"
            }
        }
        // A capture preview interrupted by the checkpoint is shown again from its source.
        pendingPhotoUri?.takeIf { pendingPhotoCapturePreview }?.let { uri -> rootFrame.post { showSurveyCapturePreview(uri) } }
    }

    fun onDestroy() {
        // On destroy the editor is closed without committing. Pending saves are flushed before the
        // settlement thread is shut down.
        closeSurveyEditor(false)
        activeDistanceMeterPanel?.close()
        activeDistanceMeterPanel = null
        if (hasPaperView()) paperView.flushSave()
        worker.shutdown()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the camera permission request is handled here.
        if (requestCode != REQUEST_CAMERA_PERMISSION) return
        // Once permission is granted, launchCamera runs again and now passes its permission check.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        } else {
            notify("未授权相机，无法拍照")
            clearPendingPhotoTarget()
            drainAccessCheckpoint()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Settings are reloaded from the store first. The return action is cleared whether or
            // not it runs.
            REQUEST_DISTANCE_METER_SETTINGS -> {
                drawingSettings = DrawingSettingsStore(this).load(template)
                val onReturn = canvasInputSettingsReturn
                canvasInputSettingsReturn = null
                if (canvasInputPanel != null) onReturn?.invoke()
            }
            REQUEST_CAPTURE -> {
                val uri = pendingPhotoUri
                // On cancel or failure, the media entry prepared for the capture is deleted and
                // the checkpoint is released.
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    showSurveyCapturePreview(uri)
                } else {
                    uri?.let { runCatching { contentResolver.delete(it, null, null) } }
                    pendingPhotoUri = null
                    clearPendingPhotoTarget()
                    drainAccessCheckpoint()
                }
            }
            // A package is imported only when the picker returns OK with a URI.
            REQUEST_PACKAGE_IMPORT -> data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let(::importDataPackage)
            REQUEST_IMPORT -> {
                val uri = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    // A photo picked from the gallery is stored without a copy in the downloads
                    // folder.
                    storeSelectedPhoto(uri, copyToPhone = false)
                } else {
                    clearPendingPhotoTarget()
                    drainAccessCheckpoint()
                }
            }
        }
    }

    // ---- Access checkpoint ----

    /**
     * Freezes input and completes once pending photo stores and the current house's save have
     * finished.
     */
    fun suspendForAccessCheck(done: (Result<Unit>) -> Unit) {
        // The editor is committed before the wait, so its last value is part of the save the
        // checkpoint waits for.
        accessInputFrozen = true
        closeSurveyEditor(true)
        accessCheckWaiter = done
        drainAccessCheckpoint()
    }

    /**
     * Resuming only unfreezes input; the waiter was already consumed when it completed.
     */
    fun resumeAfterAccessCheck() {
        accessInputFrozen = false
    }

    fun drainAccessCheckpoint() {
        // This is called again after each photo store ends, so the waiter completes once the count
        // reaches zero.
        val waiter = accessCheckWaiter ?: return
        if (photoStoresInFlight > 0) return
        accessCheckWaiter = null
        // Before initialization there is nothing to save, so the waiter succeeds at once.
        if (!initialized) return waiter(Result.success(Unit))
        if (hasPaperView()) paperView.flushSave()
        // The write queue runs in order, so this completes after the save just queued.
        ProjectWriteQueue.execute(workspaceConfig.projectId) {
            runOnUiThread { waiter(Result.success(Unit)) }
        }
    }

    // ---- Status and dialogs ----

    fun notify(message: String) {
        // Messages after destruction are dropped.
        if (isDestroyed) return
        callbacks.status(message, PropertySurveyStatusTone.INFO, PropertySurveyStatusAnchor.TOP, 0)
    }

    internal fun updateWorkspaceStatus(message: String?, tone: PropertySurveyStatusTone) =
        callbacks.status(message, tone, PropertySurveyStatusAnchor.TOP, 0)

    fun chooseAction(title: String, items: List<String>, onChoose: (Int) -> Unit) {
        if (isDestroyed) return
        AlertDialog.Builder(activity).setTitle(title)
            .setItems(items.toTypedArray()) { _, which -> onChoose(which) }
            .setNegativeButton("关闭", null)
            .show()
    }

    fun confirmAction(message: String, confirmLabel: String, onResult: (Boolean) -> Unit) {
        if (isDestroyed) return
        // Pressing a button also dismisses the dialog, so the flag keeps onResult from being
        // called a second time. A dismissal without a button press reports false.
        var answered = false
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(confirmLabel) { _, _ -> answered = true; onResult(true) }
            .setNegativeButton("取消") { _, _ -> answered = true; onResult(false) }
            .setOnDismissListener { if (!answered) onResult(false) }
            .show()
    }

    fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        // Keyboard styling is reset only for the canvas input editor, and only when it was in
        // keyboard mode.
        if (view === canvasInputEditor && canvasInputKeyboardMode) {
            canvasInputKeyboardMode = false
            setCanvasInputKeyboardChrome(false)
            refreshCanvasInputPanelPosition()
        }
    }

    fun showKeyboard(editor: EditText) {
        editor.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        // Only the canvas input editor switches the station into keyboard mode.
        if (editor === canvasInputEditor) {
            canvasInputKeyboardMode = true
            setCanvasInputKeyboardChrome(true)
            refreshCanvasInputPanelPosition()
        }
    }

    // ---- Canvas input station ----

    /** Opens the input station for one target; only one station exists at a time. */
    internal fun openCanvasInput(
        title: String,
        current: String,
        inputMode: String,
        maxFractionDigits: Int?,
        suggestions: List<Pair<String, String>> = emptyList(),
        explicitConfirm: ((String) -> Unit)? = null,
        auxiliaryLabel: String? = null,
        auxiliary: ((String) -> Unit)? = null,
        cancel: (() -> Unit)? = null,
        onCommit: (String) -> Unit = {},
    ) {
        // Clearing first invokes the cancel action of any station already open, so only one target
        // is ever active.
        clearCanvasInput()
        closeSurveyEditor(true)
        canvasInputActive = true
        // Explicit confirm actions are shown only when a confirm handler is supplied.
        canvasInputExplicitActions = explicitConfirm != null
        activeCanvasInputCancel = cancel
        installCanvasInputStation(title, current, inputMode, suggestions, maxFractionDigits, explicitConfirm, auxiliaryLabel, auxiliary, onCommit, true)
    }

    fun clearCanvasInput() {
        // The cancel action is taken and nulled before teardown and run last. A cancel that calls
        // clearCanvasInput again therefore finds nothing to cancel.
        val cancel = activeCanvasInputCancel
        activeCanvasInputCancel = null
        canvasInputEditor?.let { hideKeyboard(it) }
        canvasInputPanel?.let(rootFrame::removeView)
        canvasInputPanel = null
        canvasInputEditor = null
        activeDistanceMeterPanel?.close()
        activeDistanceMeterPanel = null
        canvasInputActive = false
        canvasInputMeterMode = false
        canvasInputKeyboardMode = false
        updateCanvasInputLayout()
        // The surface's input targets are cleared so no edge, measurement or face stays
        // highlighted.
        if (hasPaperView()) {
            paperView.inputTargetEdgeId = null
            paperView.inputTargetMeasurementId = null
            paperView.inputTargetFaceId = null
            paperView.invalidate()
        }
        cancel?.invoke()
    }

    // ---- Survey editors ----

    /**
     * Opens an inline editor over the field; every change is committed as typed until the editor
     * closes.
     */
    fun editSurveyField(
        bounds: RectF,
        label: String,
        current: String,
        inputMode: String,
        hasNext: Boolean,
        onCommit: (String) -> Unit,
        onNext: (() -> Unit)?,
    ) {
        closeSurveyEditor(true)
        // finished stops further commits once the editor has been closed.
        var finished = false
        val editor = EditText(this).apply {
            setText(current)
            setSelection(text.length)
            hint = label
            textSize = 15f
            inputType = inputTypeFor(this@PropertySurveyWorkspaceController, inputMode)
            // The keyboard shows Next only when a next field exists and a handler is given;
            // otherwise it shows Done.
            imeOptions = if (hasNext && onNext != null) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
            setPadding(getDp(12), 0, getDp(12), 0)
            setBackgroundColor(Color.WHITE)
            elevation = getDp(4).toFloat()
        }
        fun commitCurrent() = onCommit(editor.text.toString())
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each change is committed as the user types, not only when the editor closes.
            override fun afterTextChanged(s: Editable?) {
                if (!finished) commitCurrent()
            }
        })
        editor.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Next commits and closes this editor before onNext opens the following one.
                EditorInfo.IME_ACTION_NEXT -> { closeSurveyEditor(true); onNext?.invoke(); true }
                EditorInfo.IME_ACTION_DONE -> {
                    closeSurveyEditor(true)
                    if (hasPaperView()) { paperView.activeSurveyField = null; paperView.invalidate() }
                    true
                }
                else -> false
            }
        }
        surveyEditor = editor
        // The final commit runs at most once, and sets finished so later text events commit
        // nothing.
        surveyEditorCommit = { if (!finished) commitCurrent(); finished = true }
        // The editor covers the field's bounds but is at least 44 dp tall and 120 dp wide, placed
        // at the bounds' top-left in rootFrame.
        val height = bounds.height().toInt().coerceAtLeast(getDp(44))
        rootFrame.addView(editor, FrameLayout.LayoutParams(bounds.width().toInt().coerceAtLeast(getDp(120)), height).apply {
            leftMargin = bounds.left.toInt()
            topMargin = bounds.top.toInt()
        })
        showKeyboard(editor)
    }

    /**
     * With no editor open this does nothing. When commit is false, the typed text since the last
     * change event is not committed again.
     */
    fun closeSurveyEditor(commit: Boolean = false) {
        val editor = surveyEditor ?: return
        val finish = surveyEditorCommit
        surveyEditor = null
        surveyEditorCommit = null
        if (commit) finish?.invoke()
        hideKeyboard(editor)
        rootFrame.removeView(editor)
    }

    fun editSurveySelection(title: String, current: String, options: List<String>, multiple: Boolean, onSelected: (String) -> Unit) {
        closeSurveyEditor(true)
        SurveySheets.selection(activity, title, current, options, multiple, onSelected)
    }

    fun editSurveyRecordType(
        title: String,
        selectedId: String,
        types: List<SurveyRecordType>,
        subtitle: String = "",
        onCancel: () -> Unit = {},
        onSelected: (SurveyRecordType) -> Unit,
    ) {
        closeSurveyEditor(true)
        // The sheet gets the types sorted and a copy of the recent list, so changes made in the
        // callback do not affect the open sheet.
        SurveySheets.recordType(activity, title, subtitle, selectedId, types.sortedWith(SurveyRecordTypeSortComparator()), recentRecordTypes.toList(), onCancel) { type ->
            recentRecordTypes.remove(type.id)
            recentRecordTypes.add(0, type.id)
            onSelected(type)
        }
    }

    fun showSurveyObjectMenu(anchor: RectF, items: List<String>, onSelect: (Int) -> Unit) =
        showPhoneSurveyObjectMenu(anchor, items, onSelect)

    fun defaultIdentity(): String = callbacks.defaultIdentity()

    // ---- Drawing-surface host ----

    fun encode(draft: HouseDraft): String = repository.encode(draft)

    fun decode(text: String): HouseDraft = repository.decode(text)

    fun operatorDraftInput(draft: HouseDraft) {
        // The flag only marks that the next save came from operator input.
        operatorWork = true
    }

    fun operatorFieldInput(draft: HouseDraft, field: TemplateField, value: String) {
        operatorWork = true
    }

    fun recordOperation(code: String) = callbacks.operation(code)

    fun syncProject(draft: HouseDraft) {
        // The draft is copied through JSON, so later edits on the surface do not change the
        // snapshot waiting in the queue.
        val snapshot = HouseDraft.fromJson(draft.toJson())
        // Sync failures are swallowed, so one failed sync does not stop later queued work.
        ProjectWriteQueue.execute(snapshot.projectId) { runCatching { callbacks.sync(snapshot) } }
    }

    fun initializeAttachment(draft: HouseDraft, row: AttachmentRow) = repository.initializeAttachment(draft, template, row)

    fun rememberSurveyValue(draft: HouseDraft, sectionId: String, field: TemplateField, value: String, identity: String) {
        val snapshot = HouseDraft.fromJson(draft.toJson())
        ProjectWriteQueue.execute(snapshot.projectId) {
            runCatching { repository.rememberSurveyValue(snapshot, sectionId, field, value, identity) }
        }
    }

    fun templateAsset(path: String): ByteArray = runtime.asset(template, path)

    /**
     * Queues the save of a snapshot and returns the revision it is saved under; the result arrives
     * on the UI thread.
     */
    fun saveAsync(draft: HouseDraft, cb: (Result<HouseDraft>) -> Unit): Long {
        // The draft on the surface gets its new revision and timestamp at once, before the write
        // runs.
        val revision = ProjectWriteQueue.nextRevision(draft.projectId, draft.surveyRecordId, draft.revision)
        draft.revision = revision
        draft.updatedAt = System.currentTimeMillis()
        ProjectWriteQueue.remember(draft)
        // The operator flag is captured and reset here, so it belongs to this save only.
        val work = operatorWork
        operatorWork = false
        ProjectWriteQueue.execute(draft.projectId) {
            // A failure in persisting, in marking it saved, or in the host's callback makes the
            // whole result a failure.
            val result = runCatching {
                repository.persistSnapshot(draft)
                ProjectWriteQueue.saved(draft)
                callbacks.saved(draft, work)
                draft
            }
            // The callback is skipped once the activity is destroyed.
            runOnUiThread { if (!isDestroyed) cb(result) }
        }
        return revision
    }

    fun runSettlementAsync(snapshot: HouseDraft, cb: (Result<SolveRecord>) -> Unit) {
        worker.execute {
            // Settlement runs on the dedicated thread, so a long solve does not hold up queued
            // saves.
            val result = runCatching { SettlementUseCase.solve(snapshot, template) }
            runOnUiThread { if (!isDestroyed) cb(result) }
        }
    }

    fun generateResultAsync(snapshot: HouseDraft, cb: (Result<ArtifactRecord>) -> Unit) {
        ProjectWriteQueue.execute(snapshot.projectId) {
            val result = runCatching {
                // Result generation fails with a message when the template has no frame.
                repository.generateResult(snapshot, runtime.loadFrame(template) ?: error("模板未配置图框"), template)
            }
            runOnUiThread { if (!isDestroyed) cb(result) }
        }
    }

    fun restoreResultVersionAsync(snapshot: HouseDraft, record: ArtifactRecord, cb: (Result<HouseDraft>) -> Unit) =
        runResultVersionOperation(snapshot, cb) { repository.restoreResultVersion(it, record) }

    fun deleteResultVersionAsync(snapshot: HouseDraft, record: ArtifactRecord, cb: (Result<HouseDraft>) -> Unit) =
        runResultVersionOperation(snapshot, cb) { draft ->
            check(repository.deleteResultVersion(draft, record)) { "成果版本已不存在" }
            draft
        }

    fun shareArtifact(record: ArtifactRecord) {
        val file = runCatching { repository.artifactFile(record) }.getOrNull()
        // A missing file, or a failed lookup of it, gives a notice instead of a share.
        if (file == null || !file.isFile) return notify("成果文件不存在，请重新生成")
        // The share title is the last path segment of the recorded file name.
        shareFile(file, record.fileName.substringAfterLast('/'))
    }

    internal fun shareFile(file: File, title: String) {
        val uri = exportUri(file)
        // Read permission is granted on both the send intent and the chooser, so the receiving app
        // can open the URI.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = artifactMimeType(file.name)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { startActivity(Intent.createChooser(send, "分享 $title").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
            .onFailure { notify("没有可用于分享的应用") }
    }

    fun startProjectSyncWorker() {
        if (hasPaperView()) syncProject(paperView.draft)
    }

    // ---- Houses ----

    fun openPropertySurveyObjectList(): Boolean {
        // With a transfer the browser opens; with no house yet the new-house dialog opens;
        // otherwise the list is shown on the surface.
        if (!initialized) return false
        if (callbacks.houseTransfer() != null) {
            showHouseBrowser()
            return true
        }
        if (!hasPaperView()) {
            createNewHouse()
            return true
        }
        refreshHouseItems()
        paperView.showHouseList = true
        paperView.panelScroll = 0f
        paperView.switchWorkspace(WorkspaceModule.SURVEY)
        paperView.invalidate()
        return true
    }

    internal fun refreshHouseItems() {
        if (!hasPaperView()) return
        val current = paperView.draft
        // The current house's status comes from memory. Any other house that fails to load is
        // listed as "draft".
        paperView.houseItems = repository.listHouseIds().map { id ->
            val status = if (id == current.houseId) current.workStatus
            else runCatching { repository.loadExisting(id, template).workStatus }.getOrDefault("draft")
            PropertySurveyView.HouseItem(id, status)
        }
    }

    internal fun houseListClosed() = callbacks.objectListClosed()

    internal fun openHouse(houseId: String) {
        closeSurveyEditor(true)
        clearCanvasInput()
        if (hasPaperView()) {
            // Choosing the house already shown only closes the list.
            if (paperView.draft.houseId == houseId && !paperView.houseDeleted) {
                finishHouseList()
                paperView.invalidate()
                return
            }
            // The current house is saved before another is loaded.
            paperView.flushSave()
        }
        val draft = runCatching { repository.loadExisting(houseId, template) }
            .getOrElse { return notify(it.message ?: "房屋无法打开") }
        showDraft(draft)
        finishHouseList()
        callbacks.objectChanged(draft.houseId)
    }

    /** A house chosen from the list ends the list as its close button would. */
    private fun finishHouseList() {
        // An open browser is closed, which also notifies the host; otherwise only the in-surface
        // list is closed.
        if (houseBrowserPanel != null) return closeHouseBrowser()
        if (!hasPaperView() || !paperView.showHouseList) return
        paperView.showHouseList = false
        callbacks.objectListClosed()
    }

    /** Asks for the number of a new house, suggesting the next one of the template's rule. */
    internal fun createNewHouse() {
        closeSurveyEditor(true)
        val input = EditText(this).apply {
            setText(nextHouseNumber())
            setSelection(text.length)
            isSingleLine = true
            hint = template.objectNumberLabel.ifBlank { "对象编号" }
        }
        AlertDialog.Builder(activity)
            .setTitle("新建${template.objectTerm.ifBlank { "房屋" }}")
            .setView(input)
            .setPositiveButton("新建") { _, _ ->
                createOrContinueHouse(input.text.toString().trim(), { true }) { }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Without auto-increment the suggestion is the bare prefix. Otherwise it is one more than the
     * highest number after the prefix, padded: e.g. prefix "H", ids H001 and H007, 3 digits →
     * "H008". padStart does not shorten, so 1000 stays "H1000".
     */
    private fun nextHouseNumber(): String {
        if (!template.objectAutoIncrement) return template.objectNumberPrefix
        val prefix = template.objectNumberPrefix
        val next = (repository.listHouseIds().mapNotNull { id ->
            id.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)?.toIntOrNull()
        }.maxOrNull() ?: 0) + 1
        return prefix + next.toString().padStart(template.objectNumberDigits, '0')
    }

    /**
     * Opens the house with this number, continues it from the project's cloud copy when one
     * exists there, or creates it.
     */
    fun createOrContinueHouse(identifier: String, isRequestCurrent: () -> Boolean, complete: (Boolean) -> Unit) {
        val number = identifier.trim()
        // A local house whose id matches, ignoring case, opens directly without asking the server.
        repository.listHouseIds().firstOrNull { it.equals(number, ignoreCase = true) }?.let {
            openHouse(it)
            complete(true)
            return
        }
        val transfer = callbacks.houseTransfer()
        // A blank number, or no transfer, creates the house locally without a lookup.
        if (transfer == null || number.isBlank()) return createLocalHouse(number, isRequestCurrent, complete)
        transfer.lookup(number) { result ->
            runOnUiThread {
                // When the request has gone stale or the activity is destroyed, the caller is told
                // the request failed.
                if (isDestroyed || !isRequestCurrent()) return@runOnUiThread complete(false)
                val remote = result.getOrNull()
                when {
                    // A remote house that can be continued or downloaded is downloaded. One that
                    // can be neither means the number is taken. A NoSuchElementException means the
                    // number is free and is created locally; any other failure is reported.
                    remote != null && (remote.canContinue || remote.canDownload) -> downloadHouse(transfer, remote) { complete(it) }
                    remote != null -> { notify("编号 ${remote.number} 已在项目中使用"); complete(false) }
                    result.exceptionOrNull() is NoSuchElementException -> createLocalHouse(number, isRequestCurrent, complete)
                    else -> {
                        notify(TransferFailureMessage.from(result.exceptionOrNull()!!, "编号查询未完成，请重试"))
                        complete(false)
                    }
                }
            }
        }
    }

    private fun createLocalHouse(number: String, isRequestCurrent: () -> Boolean, complete: (Boolean) -> Unit) {
        // The current house is flushed first, so its save is queued ahead of the new draft.
        if (hasPaperView()) paperView.flushSave()
        ProjectWriteQueue.execute(workspaceConfig.projectId) {
            val result = runCatching { repository.newDraft(number, template) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { draft ->
                    if (!isRequestCurrent()) return@onSuccess complete(false)
                    showDraft(draft)
                    finishHouseList()
                    callbacks.objectChanged(draft.houseId)
                    complete(true)
                }.onFailure {
                    notify(it.message ?: "无法新建")
                    complete(false)
                }
            }
        }
    }

    internal fun downloadHouse(transfer: HouseTransfer, remote: com.selterio.anyfield.propertysurvey.application.RemoteHouse, complete: (Boolean) -> Unit) {
        // The current house is saved before the download replaces it on the surface.
        if (hasPaperView()) paperView.flushSave()
        updateWorkspaceStatus("正在下载 ${remote.number}", PropertySurveyStatusTone.INFO)
        transfer.download(remote, repository, template) { result ->
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { draft ->
                    showDraft(draft)
                    // On success the browser closes, since the downloaded house now fills the
                    // surface.
                    closeHouseBrowser()
                    callbacks.objectChanged(draft.houseId)
                    updateWorkspaceStatus("已下载 ${draft.houseId}，可继续作业", PropertySurveyStatusTone.SUCCESS)
                    complete(true)
                }.onFailure {
                    notify(TransferFailureMessage.from(it, "下载未完成，请重试"))
                    complete(false)
                }
            }
        }
    }

    internal fun deleteHouses(houseIds: List<String>, done: () -> Unit) {
        if (hasPaperView()) paperView.flushSave()
        ProjectWriteQueue.execute(workspaceConfig.projectId) {
            // Each house is deleted separately. A failure's message is kept and the rest still
            // run, and a null result from the repository is passed back as "".
            val failures = houseIds.mapNotNull { houseId ->
                runCatching { callbacks.deleteHouse(houseId) { repository.deleteHouse(houseId).orEmpty() } }.exceptionOrNull()?.message
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // When the shown house is among those now gone, it is marked deleted. The next
                // house chosen by the startup policy then opens, or else the surface is removed
                // and the placeholder shown.
                if (hasPaperView() && paperView.draft.houseId in houseIds && !repository.listHouseIds().contains(paperView.draft.houseId)) {
                    paperView.houseDeleted = true
                    val next = HouseStartupPolicy.selectedHouseId(repository.activeHouseId(), repository.listHouseIds())
                    if (next != null) openHouse(next) else {
                        rootFrame.removeView(paperView)
                        showPlaceholder()
                    }
                    callbacks.objectChanged(currentPropertySurveyObjectIdentifier())
                }
                // The first failure message wins; otherwise the requested count is reported.
                notify(failures.firstOrNull() ?: "已删除 ${houseIds.size} 栋")
                done()
            }
        }
    }

    // ---- Photos ----

    internal fun captureSurveyPhoto(formId: String, recordId: String, categoryId: String) =
        withPhotoTarget(formId, recordId, categoryId) { launchCamera() }

    internal fun importSurveyPhoto(formId: String, recordId: String, categoryId: String) =
        withPhotoTarget(formId, recordId, categoryId) {
            runCatching {
                // If the picker cannot open, the target is dropped so no later result lands in it.
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_IMPORT)
            }.onFailure {
                notify("无法打开相册")
                clearPendingPhotoTarget()
            }
        }

    /**
     * Sets the category a new photo goes to. A full single-photo category asks first whether the
     * new photo replaces the one it holds.
     */
    private fun withPhotoTarget(formId: String, recordId: String, categoryId: String, start: () -> Unit) {
        // Without a surface, while frozen, or for a category not in this form, nothing starts.
        if (!hasPaperView() || accessInputFrozen) return
        val category = template.photoCategories.firstOrNull { it.id == categoryId && it.formId == formId } ?: return
        // These are the photos already in this form, record and category.
        val existing = paperView.draft.photos.filter { it.formId == formId && it.recordId == recordId && it.itemId == categoryId }
        // The target is tied to the current survey record, so a photo stored later is added only
        // to that object.
        fun begin() {
            closeSurveyEditor(true)
            pendingPhotoObjectId = paperView.draft.surveyRecordId
            pendingPhotoFormId = formId
            pendingPhotoRecordId = recordId
            pendingPhotoCategoryId = categoryId
            start()
        }
        val maxCount = category.maxCount
        when {
            // An unlimited or not-yet-full category starts at once. A full single-photo category
            // asks before replacing. Any other full category refuses, e.g. "最多 3 张" for a maximum
            // of 3.
            maxCount == null || existing.size < maxCount -> begin()
            maxCount == 1 -> confirmAction("替换已有的${category.label}照片？原照片文件保留，可通过撤销恢复。", "替换") { confirmed ->
                if (!confirmed) return@confirmAction
                existing.forEach { paperView.deleteSurveyPhoto(it.id) }
                // The removal is saved before the capture starts.
                paperView.flushSave()
                begin()
            }
            else -> notify("${category.label}最多 $maxCount 张")
        }
    }

    fun clearPendingPhotoTarget() {
        pendingPhotoObjectId = null
        pendingPhotoFormId = null
        pendingPhotoRecordId = null
        pendingPhotoCategoryId = null
    }

    fun launchCamera() {
        // Without permission the request goes out and this returns. onRequestPermissionsResult
        // calls launchCamera again once permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            return
        }
        // The gallery entry the camera writes into is created first. When it cannot be made, the
        // target is dropped and the checkpoint released.
        val uri = MediaStore.newGalleryPicture(contentResolver)
        if (uri == null) {
            notify("无法准备照片文件")
            clearPendingPhotoTarget()
            drainAccessCheckpoint()
            return
        }
        // The URI is kept before the camera starts, so both the result and saved state can find
        // it.
        pendingPhotoUri = uri
        runCatching {
            startActivityForResult(
                Intent(SystemMediaStore.ACTION_IMAGE_CAPTURE).putExtra(SystemMediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                REQUEST_CAPTURE,
            )
        }.onFailure {
            // If the camera cannot start, the prepared gallery entry is deleted.
            runCatching { contentResolver.delete(uri, null, null) }
            pendingPhotoUri = null
            notify("无法打开相机")
            clearPendingPhotoTarget()
            drainAccessCheckpoint()
        }
    }

    /**
     * Keeps the photo in the app's private store, adds it to its survey category and, for a
     * capture, also keeps a copy in the phone's download folder of the project.
     */
    fun storeSelectedPhoto(uri: Uri, copyToPhone: Boolean, managedOverride: File? = null) {
        // The pending target is read and cleared at once, so a second call for the same capture
        // finds no target and only drains the checkpoint.
        val objectId = pendingPhotoObjectId
        val formId = pendingPhotoFormId
        val recordId = pendingPhotoRecordId
        val categoryId = pendingPhotoCategoryId
        clearPendingPhotoTarget()
        if (objectId == null || formId == null || recordId == null || categoryId == null || !hasPaperView()) {
            drainAccessCheckpoint()
            return
        }
        val view = paperView
        // The surface is flushed so its save is queued before this store.
        view.flushSave()
        val houseId = view.draft.houseId
        // The count rises before queuing and falls on the UI thread when the store ends, so an
        // access check waits for it.
        photoStoresInFlight += 1
        ProjectWriteQueue.execute(workspaceConfig.projectId) {
            val result = runCatching {
                // An annotated photo passes the file it already stored; otherwise the URI's stream
                // is stored under the storage profile from preferences.
                val managed = managedOverride ?: contentResolver.openInputStream(uri)?.use { MediaStore(this).storeCapture(it, AnyFieldPreferences(this).photoStorageProfile) }
                    ?: error("照片无法读取")
                val photo = SurveyPhoto(uri = Uri.fromFile(managed).toString(), formId = formId, recordId = recordId, itemId = categoryId, fileName = managed.name)
                // The photo is rejected when the object it was taken for no longer exists in that
                // house.
                repository.addPhotoIfObjectExists(houseId, objectId, photo, template) ?: error("照片未能加入当前调查对象")
                // For a capture, publishing and deleting the camera's gallery entry are both
                // best-effort and do not fail the store.
                if (copyToPhone) {
                    runCatching { publishToDownloads(managed, projectDownloadPath(houseId), "image/jpeg") }
                    runCatching { contentResolver.delete(uri, null, null) }
                }
                photo
            }
            runOnUiThread {
                photoStoresInFlight -= 1
                if (!isDestroyed) {
                    result.onSuccess { photo ->
                        // The surface holds the same house, so the stored photo joins its draft.
                        if (hasPaperView() && paperView.draft.surveyRecordId == objectId && paperView.draft.photos.none { it.id == photo.id }) {
                            paperView.draft.photos += photo
                            paperView.invalidate()
                        }
                        // The open category view, if any, is refreshed after the store succeeds.
                        surveyPhotoCategoryRefresh?.invoke()
                        updateWorkspaceStatus("照片已保存", PropertySurveyStatusTone.SUCCESS)
                    }.onFailure { notify(it.message ?: "照片未能保存") }
                }
                // The checkpoint is checked after every store, whether it succeeded or failed.
                drainAccessCheckpoint()
            }
        }
    }

    fun viewSurveyPhotos(title: String, photos: List<SurveyPhoto>, initialId: String, onDeleted: (String) -> Unit) {
        // Only photos with file URIs can be shown; if none qualify there is a notice instead of a
        // viewer.
        val available = photos.filter { Uri.parse(it.uri).scheme == "file" }
        if (available.isEmpty()) return notify("$title 暂无可查看的照片")
        val files = available.map { File(requireNotNull(Uri.parse(it.uri).path)) }
        PhotoViewerDialog.show(
            activity,
            files,
            available.indexOfFirst { it.id == initialId }.coerceAtLeast(0),
            annotate = { index -> annotatePhoto(available[index], files[index]) },
            delete = { index ->
                confirmAction("移除这张${title}照片？可通过撤销恢复。", "移除") { confirmed ->
                    if (confirmed) onDeleted(available[index].id)
                }
            },
        )
    }

    private fun annotatePhoto(photo: SurveyPhoto, file: File) {
        // The photo is decoded with the size argument 2200; a failure gives a notice.
        val bitmap = runCatching { com.selterio.anyfield.propertysurvey.media.PhotoBitmapDecoder.decode(this, Uri.fromFile(file), 2200) }
            .getOrElse { return notify("照片无法读取") }
        PhotoArrowEditorDialog.show(activity, bitmap, "${template.projectId}/${photo.id}/markup") { annotated ->
            // The marked copy is stored as a new photo of the same category.
            withPhotoTarget(photo.formId, photo.recordId, photo.itemId) {
                // The markup is stored on its own daemon thread, and the in-flight count makes an
                // access check wait for it.
                photoStoresInFlight += 1
                Thread({
                    val stored = runCatching { MediaStore(applicationContext).storeAnnotatedCapture(annotated) }
                    runOnUiThread {
                        photoStoresInFlight -= 1
                        // The stored file goes through storeSelectedPhoto with the target that
                        // withPhotoTarget has just set.
                        stored.onSuccess { storeSelectedPhoto(Uri.fromFile(it), copyToPhone = false, managedOverride = it) }
                            .onFailure { notify("照片标注未能保存，请重试"); clearPendingPhotoTarget(); drainAccessCheckpoint() }
                    }
                }, "AnyField-capture-markup-save").apply { isDaemon = true }.start()
            }
        }
    }

    // ---- Project menu ----

    fun performPropertySurveyProjectAction(actionId: String): Boolean {
        // Before initialization, and for an unknown action id, it returns false so the host can
        // handle the action.
        if (!initialized) return false
        when (actionId) {
            "drawing.settings" -> showDrawingSettings()
            "project.check" -> if (hasPaperView()) paperView.showCheckAndCompletion() else notify("请先新建${template.objectTerm}")
            "data.package" -> if (hasPaperView()) showDataPackageActions() else notify("请先新建${template.objectTerm}")
            "project.files" -> showProjectFiles()
            else -> return false
        }
        return true
    }

    private fun showDataPackageActions() {
        // The choices are: 0 share, 1 share with photos, 2 save to downloads, 3 import, which
        // opens a file picker instead of exporting.
        chooseAction("数据包", listOf("分享本栋数据包", "分享本栋数据包（含照片）", "保存数据包到下载目录", "导入数据包")) { index ->
            if (index == 3) return@chooseAction runCatching {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PACKAGE_IMPORT)
            }.let { if (it.isFailure) notify("无法打开文件选择") }
            paperView.flushSave()
            val snapshot = HouseDraft.fromJson(paperView.draft.toJson())
            ProjectWriteQueue.execute(snapshot.projectId) {
                val result = runCatching {
                    // Photos are included only for choice 1, and the draft itself is not persisted
                    // by the export.
                    val file = repository.exportPackage(snapshot, runtime.runtimeText(), runtime.loadFrame(template), includePhotos = index == 1, persistDraft = false)
                    if (index == 2) publishToDownloads(file, projectDownloadPath(snapshot.houseId), artifactMimeType(file.name))
                    file
                }
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    result.onSuccess { file ->
                        if (index == 2) notify("已保存到 ${projectDownloadPath(snapshot.houseId)}") else shareFile(file, file.name)
                    }.onFailure { notify("数据包导出失败：${it.message ?: it.javaClass.simpleName}") }
                }
            }
        }
    }

    /** Imports the chosen data package as a new house of this project and opens it. */
    private fun importDataPackage(uri: Uri) {
        if (hasPaperView()) paperView.flushSave()
        ProjectWriteQueue.execute(workspaceConfig.projectId) {
            val result = runCatching { contentResolver.openInputStream(uri)!!.use { repository.importPackage(it, template) } }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { openHouse(it.houseId) }
                    .onFailure { notify("数据包导入失败：${it.message ?: it.javaClass.simpleName}") }
            }
        }
    }

    private fun showProjectFiles() {
        // Opening the download folder is always offered; the two drawing exports are offered only
        // while a house is shown.
        val items = mutableListOf("打开项目下载文件夹")
        if (hasPaperView()) items += listOf("分享工作图 DXF", "保存本栋成果到下载目录")
        chooseAction("项目文件", items) { index ->
            when (index) {
                0 -> openProjectDownloadFolder()
                1 -> exportWorkDrawing(share = true)
                2 -> exportWorkDrawing(share = false)
            }
        }
    }

    private fun exportWorkDrawing(share: Boolean) {
        paperView.flushSave()
        val snapshot = HouseDraft.fromJson(paperView.draft.toJson())
        ProjectWriteQueue.execute(snapshot.projectId) {
            val result = runCatching {
                val path = projectDownloadPath(snapshot.houseId)
                // Sharing exports a DXF. Saving publishes the files and hand drafts of every valid
                // result, requiring at least one, and then each photo best-effort; it returns
                // null, which means "saved".
                if (share) repository.exportDxf(snapshot) else {
                    val files = snapshot.resultVersions.filter { it.valid }.flatMap { listOf(it.fileName, it.handDraftFileName) }
                        .filter(String::isNotBlank).map { repository.artifactFileByName(it) }.filter(File::isFile)
                    require(files.isNotEmpty()) { "本栋尚未生成有效成果" }
                    files.forEach { publishToDownloads(it, path, artifactMimeType(it.name)) }
                    snapshot.photos.mapNotNull { Uri.parse(it.uri).path?.let(::File) }.filter(File::isFile)
                        .forEach { runCatching { publishToDownloads(it, "$path/照片", "image/jpeg") } }
                    null
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess { file -> if (file != null) shareFile(file, file.name) else notify("已保存到 ${projectDownloadPath(snapshot.houseId)}") }
                    .onFailure { notify(it.message ?: "导出失败") }
            }
        }
    }

    /** Edits the drawing tolerances that most affect how strokes snap and are recognised. */
    private fun showDrawingSettings() {
        // The write lambdas change this loaded settings object, and that object is what gets
        // saved.
        val store = DrawingSettingsStore(this)
        val settings = store.load(template)
        val fields = listOf(
            Triple("节点吸附距离 (dp)", { settings.nodeSnapEnterDp }, { v: Float -> settings.nodeSnapEnterDp = v }),
            Triple("线段选择距离 (dp)", { settings.edgeSelectionDp }, { v: Float -> settings.edgeSelectionDp = v }),
            Triple("闭合容差 (dp)", { settings.closeToleranceDp }, { v: Float -> settings.closeToleranceDp = v }),
            Triple("角度吸附 (度)", { settings.angleBrakeDegrees }, { v: Float -> settings.angleBrakeDegrees = v }),
            Triple("直角容差 (度)", { settings.rightAngleToleranceDegrees }, { v: Float -> settings.rightAngleToleranceDegrees = v }),
            Triple("测距分组容差 (米)", { settings.meterGroupingToleranceMeters }, { v: Float -> settings.meterGroupingToleranceMeters = v }),
        )
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(getDp(20), getDp(8), getDp(20), 0) }
        val editors = fields.map { (label, read, _) ->
            column.addView(TextView(this).apply { text = label; setTextColor(Color.DKGRAY) })
            EditText(this).apply {
                setText(read().toString())
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }.also(column::addView)
        }
        AlertDialog.Builder(activity).setTitle("绘图设置").setView(column)
            .setPositiveButton("保存") { _, _ ->
                fields.forEachIndexed { index, (_, _, write) -> editors[index].text.toString().toFloatOrNull()?.let(write) }
                runCatching { store.save(settings) }.onFailure { notify(it.message ?: "绘图设置保存失败") }
                // Settings are reloaded after the save so the workspace uses what the store
                // actually holds.
                drawingSettings = store.load(template)
            }
            .setNeutralButton("恢复默认") { _, _ ->
                runCatching { drawingSettings = store.reset(template) }.onFailure { notify(it.message ?: "绘图设置保存失败") }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /**
         * The request codes tell onActivityResult and onRequestPermissionsResult which flow a
         * result belongs to.
         */
        const val REQUEST_DISTANCE_METER_SETTINGS = 308
        const val REQUEST_CAPTURE = 321
        const val REQUEST_IMPORT = 322
        const val REQUEST_CAMERA_PERMISSION = 323
        const val REQUEST_PACKAGE_IMPORT = 324
    }
}

/** The system input type for a template input mode. */
internal fun inputTypeFor(context: Context, inputMode: String): Int = when (inputMode) {
    "decimal", "number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    "integer" -> InputType.TYPE_CLASS_NUMBER
    "date" -> InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
    "phone" -> InputType.TYPE_CLASS_PHONE
    "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    else -> InputType.TYPE_CLASS_TEXT
}
