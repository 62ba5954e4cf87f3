/*
 * Opens one survey project and hosts its workspace. A background thread loads the project and
 * parses its stored template snapshot while a placeholder shows; on success installWorkspace
 * builds a header, a content area with a floating status bubble, and the first page, chosen by
 * renderer. Answer edits either go straight to the repository through saveAnswer, or wait in
 * pendingAnswers for a 450 ms debounced batch that also runs on page change and pause; saved
 * records collect in genericSyncRecords for sync at checkpoints. For app access checks it freezes
 * saving, waits for media work and the property workspace, then writes pending answers plus a
 * string-only copy of its saved state to a draft store, which onCreate reads back when no saved
 * state exists.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.access.AppAccessDraftStore
import com.selterio.anyfield.capability.CapabilityRegistry
import com.selterio.anyfield.capability.RendererKind
import com.selterio.anyfield.generic.GenericProjectSync
import com.selterio.anyfield.project.AnswerChange
import com.selterio.anyfield.project.HouseProgressSync
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.ProjectRuntimeOverlayStore
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusAnchor
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusTone
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceConfig
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceController
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.media.GenericMediaKind
import com.selterio.anyfield.propertysurvey.media.GenericMediaOwner
import com.selterio.anyfield.propertysurvey.ui.PhotoArrowEditorDialog
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.AccessPolicy
import com.selterio.anyfield.template.FieldDefinition
import com.selterio.anyfield.template.FieldType
import com.selterio.anyfield.template.FormDefaultIdentity
import com.selterio.anyfield.template.PageType
import com.selterio.anyfield.template.ProjectMenuAction
import com.selterio.anyfield.template.SectionCardinality
import com.selterio.anyfield.template.SurveyTemplate
import com.selterio.anyfield.template.TemplatePage
import com.selterio.anyfield.template.TemplateRepository
import com.selterio.anyfield.ui.MapCaptureView
import com.selterio.anyfield.workspace.buildHeader
import com.selterio.anyfield.workspace.buildPropertySurveyConfig
import com.selterio.anyfield.workspace.currentPropertySurveyObjectIdentifier
import com.selterio.anyfield.workspace.ensurePropertySurveySurface
import com.selterio.anyfield.workspace.genericFormState
import com.selterio.anyfield.workspace.genericWideWindow
import com.selterio.anyfield.workspace.launchGenericCamera
import com.selterio.anyfield.workspace.loadProjectRuntime
import com.selterio.anyfield.workspace.openPropertySurveyPage
import com.selterio.anyfield.workspace.performPropertySurveyProjectAction
import com.selterio.anyfield.workspace.processMedia
import com.selterio.anyfield.workspace.refreshObjectSummary
import com.selterio.anyfield.workspace.renderMapPage
import com.selterio.anyfield.workspace.renderPropertyFirstNumber
import com.selterio.anyfield.workspace.renderSurveyPage
import com.selterio.anyfield.workspace.requestMapLocation
import com.selterio.anyfield.workspace.restoreGenericFormState
import com.selterio.anyfield.workspace.restorePropertySurveyUiState
import com.selterio.anyfield.workspace.selectPageTab
import com.selterio.anyfield.workspace.updatePropertySurveyPageAccess

import java.io.File

import org.json.JSONObject

/**
 * Implements AppAccessDraftPreserver so that preserveForAppAccess and resumeAfterAppAccess can
 * freeze the workspace and checkpoint it around an access check.
 */
internal class ProjectActivity : Activity(), AppAccessDraftPreserver {

    /**
     * Assigned on the load thread in onCreate, before project, so any code that runs before
     * installWorkspace must guard with hasProject or hasContentHost.
     */
    internal lateinit var projectRepository: ProjectRepository

    /**
     * Replaced by a fresh repository copy in onResume and refreshProject; queueAnswer and
     * saveAnswer also write into its answers object directly, so reads see values that are not yet
     * saved.
     */
    internal lateinit var project: SurveyProject

    /**
     * Parsed from the snapshot and digests stored on the project, not from the current template
     * list, so the project keeps the template it was created with.
     */
    internal lateinit var template: SurveyTemplate

    /**
     * The floating status bubble, created by buildStatusBubble; until then setWorkspaceStatus
     * returns without doing anything.
     */
    internal lateinit var saveStatus: TextView

    /**
     * Cleared on every renderPage. Whether it is initialized marks whether installWorkspace has
     * run, and that decides whether results are deferred and whether access preservation may
     * proceed.
     */
    internal lateinit var contentHost: FrameLayout

    /**
     * Stacks contentHost beneath the status bubble so messages float over page content.
     */
    internal lateinit var contentOverlay: FrameLayout

    /**
     * Updated with the new project name when settings return RESULT_OK.
     */
    internal lateinit var projectTitle: TextView

    internal lateinit var objectSummary: TextView

    /**
     * These isInitialized checks return false while the load thread is still running or after it
     * failed.
     */
    internal fun hasProject(): Boolean = ::project.isInitialized

    internal fun hasContentHost(): Boolean = ::contentHost.isInitialized

    internal fun hasObjectSummary(): Boolean = ::objectSummary.isInitialized

    /**
     * Created on first use, and onResume, onPause and onBackPressed can trigger that before the
     * workspace exists; its initialized flag is checked before results are forwarded to it.
     */
    internal val propertyWorkspace: PropertySurveyWorkspaceController by lazy {
        PropertySurveyWorkspaceController(this, ProjectPropertySurveyCallbacks(this))
    }

    /**
     * Insertion-ordered, so iterating it follows the order in which tabs were added.
     */
    internal val tabButtons = linkedMapOf<String, TextView>()

    /**
     * Non-null only when buildPropertySurveyConfig accepted the visible pages; in that case the
     * runtime bundle is also loaded on the load thread.
     */
    internal var propertySurveyConfig: PropertySurveyWorkspaceConfig? = null

    /**
     * Filled on the load thread together with the config; stays null for templates without a
     * property survey config.
     */
    internal var preparedRuntime: ProjectRuntimeBundle? = null

    internal var propertySurveySurface: View? = null

    internal var currentPage: TemplatePage? = null

    /**
     * Page id mapped to the canUsePage result at the last check; onResume rebuilds this map and
     * re-renders only when it differs.
     */
    internal var displayedPageAccess: Map<String, Boolean> = emptyMap()

    /**
     * Per-page UI memory keyed by page id.
     */
    internal val selectedRepeatRecords = mutableMapOf<String, String>()

    /**
     * On narrow windows an entry means the page is showing a detail section; onBackPressed removes
     * it and re-renders the list first.
     */
    internal val mobileDetailSections = mutableMapOf<String, String>()

    internal val genericPaneChoices = mutableMapOf<String, Boolean>()

    internal var genericFieldsTab: TextView? = null

    internal val genericScrollPositions = mutableMapOf<String, Int>()

    internal val activeGenericScrolls = mutableMapOf<String, ScrollView>()

    /**
     * Bound to the main looper, so the debounced save runs on the UI thread like every other
     * repository write in this class.
     */
    internal val answerSaveHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by answerKey; a second edit to the same field replaces the earlier change and keeps
     * its original position in the batch.
     */
    internal val pendingAnswers = linkedMapOf<String, AnswerChange>()

    // Debounced batch save of queued answers.
    internal val answerSaveTask = Runnable { flushPendingAnswers() }

    /**
     * Map feature requested for display; read by the map rendering helpers.
     */
    internal var requestedMapFeatureId: String? = null

    /**
     * Output URI handed to the camera; it is kept across recreation and deleted through
     * contentResolver if the capture is cancelled.
     */
    internal var pendingCameraUri: Uri? = null

    /**
     * Non-null while a camera capture or gallery pick is pending; drainAppAccessPreservation will
     * not start while it is set.
     */
    internal var pendingMediaOwner: GenericMediaOwner? = null

    internal var pendingMediaKind: GenericMediaKind? = null

    internal var objectListReturnPageId: String? = null

    /**
     * Cleared by renderPage whenever a non-map page is shown.
     */
    internal var mapSurface: MapCaptureView? = null

    internal var mapFix: Location? = null

    /**
     * Removed from LocationManager and cleared in onPause so location updates stop while the
     * activity is paused.
     */
    internal var mapLocationListener: LocationListener? = null

    /**
     * Restore values read in onCreate; the UI and photo markup values are consumed once and then
     * set back to null.
     */
    internal var restoredWorkspaceUi: String? = null

    internal var restoredPageId: String? = null

    internal var restoredWorkspaceState: Bundle? = null

    internal var restoredPhotoMarkup: String? = null

    /**
     * Kept under noBackupFilesDir, which Android leaves out of automatic backups; entries are
     * keyed "project:" plus the project id.
     */
    internal val accessDraftStore by lazy {
        AppAccessDraftStore(File(noBackupFilesDir, "app-access-drafts-v1"))
    }

    /**
     * Callers waiting on preserveForAppAccess; completeAppAccessPreservation answers all of them
     * with the same outcome.
     */
    internal val accessPreservationWaiters = mutableListOf<(Result<Unit>) -> Unit>()

    /**
     * True from preserveForAppAccess until resumeAfterAppAccess; while set, flushPendingAnswers
     * saves nothing and edits stay queued.
     */
    internal var appAccessFrozen = false

    /**
     * Stops a second drain from starting while the write queue is still working on the first.
     */
    internal var accessPreservationRunning = false

    /**
     * Media stores still running; the drain waits until this drops to zero, and a stored retry
     * only runs at zero.
     */
    internal var mediaStoresInFlight = 0

    /**
     * A media store that failed leaves its retry and error here; while the failure is set, a drain
     * fails its waiters instead of writing a checkpoint.
     */
    internal var accessMediaRetry: (() -> Unit)? = null

    internal var accessMediaFailure: Throwable? = null

    /**
     * Set on resume and consumed by clearResumedAccessCheckpoint, so the checkpoint is removed
     * once, after both preservation and installWorkspace are done.
     */
    internal var clearAccessCheckpointAfterResume = false

    // Results that arrive before the workspace is installed are replayed in installWorkspace.
    internal val deferredActivityResults = mutableListOf<Triple<Int, Int, Intent?>>()

    /**
     * Permission results are held the same way and replayed after activity results.
     */
    internal val deferredPermissionResults = mutableListOf<Triple<Int, Array<out String>, IntArray>>()

    /**
     * Field types that go through the camera, gallery and media store flow.
     */
    internal val genericMediaTypes = setOf(FieldType.PHOTO, FieldType.ATTACHMENT)

    companion object {
        const val EXTRA_PROJECT_ID = "project_id"

        // Shared preferences file read in installWorkspace for the last page of a project, under
        // "page:" plus its id.
        const val PAGE_STORE = "anyfield-project-page-v1"

        // Request codes that onActivityResult and onRequestPermissionsResult dispatch on; they
        // must stay distinct from each other.
        const val REQUEST_PROJECT_SETTINGS = 930

        const val REQUEST_MAP_LOCATION = 931

        const val REQUEST_GENERIC_CAMERA = 932

        const val REQUEST_GENERIC_PICK = 933

        const val REQUEST_GENERIC_CAMERA_PERMISSION = 934

        // Same key in the system saved state and in the access checkpoint, since both come from
        // onSaveInstanceState.
        const val STATE_CURRENT_PAGE = "currentPageId"
    }

    /**
     * Back goes through a fixed order: close the keyboard, leave a mobile detail section, let the
     * property workspace handle it, and only then fall back to the default action.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (dismissVisibleIme()) return
        val page = currentPage
        // The detail section is only used on narrow windows, so on wide windows the remove is
        // skipped and back passes on.
        if (page != null &&
            !genericWideWindow(this) &&
            mobileDetailSections.remove(page.id) != null) {
            renderPage(page)
            return
        }
        if (propertyWorkspace.initialized && propertyWorkspace.handleBack()) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // System saved state wins; the access checkpoint is only used on a fresh start, and its
        // string map is copied into a Bundle so both go through the same restore code.
        var restoredProjectForm = savedInstanceState
        if (restoredProjectForm == null) {
            val projectId = intent.getStringExtra(EXTRA_PROJECT_ID)
            val checkpoint = projectId?.let { accessDraftStore.read("project:$it") }
            if (checkpoint != null) restoredProjectForm = Bundle().apply {
                checkpoint.forEach { (key, value) -> putString(key, value) }
            }
        }
        restoredPhotoMarkup = restoredProjectForm?.getString("photoMarkupDrafts")
        restoredWorkspaceUi = restoredProjectForm?.getString("workspaceUiState")
        restoredWorkspaceState = restoredProjectForm
        restoredPageId = restoredProjectForm?.getString(STATE_CURRENT_PAGE)
        restoreGenericFormState(this, restoredProjectForm?.getString("genericFormUiState"))
        pendingCameraUri = restoredProjectForm?.getString("genericCameraUri")?.let(Uri::parse)
        // An unknown stored name makes valueOf throw; runCatching turns that into null, so the
        // pending kind is dropped.
        pendingMediaKind = restoredProjectForm?.getString("genericMediaKind")?.let {
            runCatching { GenericMediaKind.valueOf(it) }.getOrNull()
        }
        // A missing required key gives null for the whole owner. A null categoryId is not stored,
        // because JSONObject.put removes a key when the value is null, so optString returns ""
        // here and takeIf maps it back to null.
        pendingMediaOwner = restoredProjectForm?.getString("genericMediaOwner")?.let { value ->
            runCatching {
                val owner = JSONObject(value)
                GenericMediaOwner(
                    projectId = owner.getString("projectId"),
                    pageId = owner.getString("pageId"),
                    sectionId = owner.getString("sectionId"),
                    recordId = owner.getString("recordId"),
                    fieldId = owner.getString("fieldId"),
                    categoryId = owner.optString("categoryId").takeIf(String::isNotBlank),
                )
            }.getOrNull()
        }
        applyAnyFieldOrientation()
        // Placeholder shown until the load thread reports back.
        setContentView(TextView(this).also {
            it.text = "正在打开项目"
            it.gravity = Gravity.CENTER
            it.setTextColor(PaperPalette.secondary)
            it.setBackgroundColor(PaperPalette.paper)
        })
        // Assigns the lateinit fields off the main thread and hands the outcome back with
        // runOnUiThread; being a daemon, it does not keep the process alive.
        Thread(
            {
                val loadResult = runCatching {
                    projectRepository = ProjectRepository(applicationContext)
                    val projectId = intent.getStringExtra(EXTRA_PROJECT_ID)
                    // A missing id or deleted project throws here, and the UI thread shows the
                    // message in the error view.
                    project = projectId?.let(projectRepository::find)
                        ?: error("项目已不存在")
                    template = TemplateRepository(applicationContext)
                        .parseSnapshot(
                            project.templateSnapshot,
                            project.templateSha256,
                            project.runtimeSnapshot,
                            project.runtimeDigest,
                        ).definition
                    val pages = template.pages.filter(TemplatePage::visible)
                    // installWorkspace calls pages.first(), so an empty visible list has to be
                    // stopped at this point.
                    if (pages.isEmpty()) error("项目模板没有可显示页面")
                    propertySurveyConfig = buildPropertySurveyConfig(pages)
                    if (propertySurveyConfig != null) {
                        preparedRuntime = loadProjectRuntime()
                    }
                }
                runOnUiThread {
                    // An activity that closed during loading drops the result.
                    if (isDestroyed || isFinishing) return@runOnUiThread
                    if (loadResult.isSuccess) installWorkspace()
                    loadResult.exceptionOrNull()?.let {
                        // After a failed load contentHost is never set and a drain could never
                        // start, so waiters are completed with success and are not left blocked.
                        setContentView(errorView("项目无法打开，原始资料已保留：${it.message}"))
                        completeAppAccessPreservation(Result.success(Unit))
                    }
                }
            },
            "anyfield-workspace-load",
        ).apply {
            isDaemon = true
            start()
        }
    }

    internal fun installWorkspace() {
        // Photo markup drafts are restored once and then cleared, so a later install does not
        // apply them again.
        restoredPhotoMarkup?.let { PhotoArrowEditorDialog.restoreAfterAccess(it, project.id) }
        restoredPhotoMarkup = null
        val pages = template.pages.filter(TemplatePage::visible)
        // Covers hidden pages as well, matching the map that onResume builds for comparison.
        displayedPageAccess = template.pages.associate { it.id to canUsePage(it) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PaperPalette.paper)
        }
        root.addView(buildHeader(pages))
        contentHost = FrameLayout(this).apply { setBackgroundColor(PaperPalette.paper) }
        contentOverlay = FrameLayout(this).apply {
            setBackgroundColor(PaperPalette.paper)
            clipChildren = false
            // contentHost is added before the bubble so the bubble draws on top; buildStatusBubble
            // also assigns saveStatus, so status messages only appear from this point on.
            addView(contentHost, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(buildStatusBubble(), statusLayoutParams(PropertySurveyStatusAnchor.TOP, 0))
        }
        // Zero height with weight 1 gives the overlay all the height below the header.
        root.addView(contentOverlay, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(root)
        applyAnyFieldSystemBars(root)
        applyAnyFieldPreferences()
        // Page choice falls back step by step: restored page, then last stored page, then first
        // visible page. A stored id of a page that is now hidden matches nothing and yields
        // pages.first().
        val initialPageId = restoredPageId ?: getSharedPreferences(PAGE_STORE, MODE_PRIVATE)
            .getString("page:${project.id}", null)
        renderPage(pages.firstOrNull { it.id == initialPageId } ?: pages.first())
        TelemetryRuntime.get(this).projectOpened(project)
        HouseProgressSync.scanAsync(applicationContext, project)
        refreshRuntimeOverlay()
        ProjectCloudSync.registerAndRetryAsync(this)
        GenericProjectSync.retryAsync(this)
        scanExistingGenericRecordsAsync()
        // Lists are copied and cleared before replay; since hasContentHost is now true, the
        // replayed handlers process the results instead of deferring them again.
        val resultCallbacks = deferredActivityResults.toList()
        deferredActivityResults.clear()
        resultCallbacks.forEach { (request, result, data) ->
            onActivityResult(request, result, data)
        }
        val permissionCallbacks = deferredPermissionResults.toList()
        deferredPermissionResults.clear()
        permissionCallbacks.forEach { (request, permissions, results) ->
            onRequestPermissionsResult(request, permissions, results)
        }
        // Preservation requested while loading starts now that its preconditions can hold.
        drainAppAccessPreservation()
        // Handles a resume that happened during loading, when clearing the checkpoint had to wait
        // for the workspace.
        if (!appAccessFrozen && !accessPreservationRunning) clearResumedAccessCheckpoint()
    }

    /**
     * Freezes saving first and cancels the pending debounce, so answers go into the checkpoint
     * rather than being written separately. A stored media retry runs only when no store is in
     * flight, and its failure is cleared before the drain checks it.
     */
    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) {
        appAccessFrozen = true
        PhotoArrowEditorDialog.pauseForAccess(this)
        answerSaveHandler.removeCallbacks(answerSaveTask)
        accessPreservationWaiters += onComplete
        accessMediaRetry?.takeIf { mediaStoresInFlight == 0 }?.let { retry ->
            accessMediaRetry = null
            accessMediaFailure = null
            retry()
        }
        drainAppAccessPreservation()
    }

    /**
     * Unfreezes, marks the checkpoint for removal, and reposts the debounced save for answers
     * queued while frozen.
     */
    override fun resumeAfterAppAccess() {
        appAccessFrozen = false
        clearAccessCheckpointAfterResume = true
        propertyWorkspace.resumeAfterAccessCheck()
        PhotoArrowEditorDialog.resumeAfterAccess(this)
        if (pendingAnswers.isNotEmpty()) answerSaveHandler.post(answerSaveTask)
        if (hasContentHost() && !accessPreservationRunning) clearResumedAccessCheckpoint()
    }

    /**
     * Runs through ProjectWriteQueue with the same project id used to write the checkpoint; a
     * missing project or a cleared flag makes it return early.
     */
    internal fun clearResumedAccessCheckpoint() {
        if (!clearAccessCheckpointAfterResume || !hasProject()) return
        clearAccessCheckpointAfterResume = false
        val projectId = project.id
        ProjectWriteQueue.execute(projectId) {
            accessDraftStore.remove("project:$projectId")
        }
    }

    /**
     * Starts only when someone is waiting, no drain is running, the workspace is installed and no
     * media pick is pending; otherwise a later call tries again.
     */
    internal fun drainAppAccessPreservation() {
        if (accessPreservationWaiters.isEmpty() || accessPreservationRunning ||
            !hasContentHost() || pendingMediaOwner != null) return
        if (mediaStoresInFlight != 0) return
        // A failed media store fails all waiters; nothing is written.
        accessMediaFailure?.let {
            completeAppAccessPreservation(Result.failure(it))
            return
        }
        accessPreservationRunning = true
        // Answers are copied before the asynchronous steps so later edits do not change what gets
        // written.
        val answers = pendingAnswers.toMap()
        val projectId = project.id
        // The property workspace suspends first; if it fails, the whole preservation fails with
        // its error.
        propertyWorkspace.suspendForAccessCheck { controllerOutcome ->
            if (controllerOutcome.isFailure) {
                completeAppAccessPreservation(controllerOutcome)
                return@suspendForAccessCheck
            }
            val bundleOutcome = runCatching {
                // Reuses onSaveInstanceState to capture the UI into a new Bundle. Only String
                // values survive into the checkpoint map, so a value stored as an int or a
                // Parcelable is dropped.
                Bundle().also(::onSaveInstanceState)
            }
            if (bundleOutcome.isFailure) {
                completeAppAccessPreservation(Result.failure(requireNotNull(bundleOutcome.exceptionOrNull())))
                return@suspendForAccessCheck
            }
            val formBundle = bundleOutcome.getOrThrow()
            val formCheckpoint = formBundle.keySet()
                .mapNotNull { key -> (formBundle.get(key) as? String)?.let { key to it } }
                .toMap()
            // If the project no longer exists, its drafts are removed instead of being written.
            ProjectWriteQueue.execute(projectId) {
                val outcome = runCatching {
                    if (projectRepository.find(projectId) != null) {
                        if (answers.isNotEmpty()) {
                            projectRepository.updateAnswers(projectId, answers.values.toList())
                        }
                        accessDraftStore.write("project:$projectId", formCheckpoint)
                    } else {
                        accessDraftStore.removeProject(projectId)
                    }
                }
                runOnUiThread {
                    if (outcome.isSuccess) {
                        // An entry is only removed if it still equals the snapshot; a field edited
                        // again during the write keeps its newer pending change.
                        answers.forEach { (key, value) ->
                            if (pendingAnswers[key] == value) pendingAnswers.remove(key)
                        }
                        answers.values.forEach {
                            genericSyncRecords += Triple(it.pageId, it.sectionId, it.recordId)
                        }
                    }
                    completeAppAccessPreservation(outcome)
                }
            }
        }
    }

    /**
     * Waiters are copied and the list cleared before the calls, so a waiter that asks for
     * preservation again is added to a new round.
     */
    internal fun completeAppAccessPreservation(outcome: Result<Unit>) {
        accessPreservationRunning = false
        val waiters = accessPreservationWaiters.toList()
        accessPreservationWaiters.clear()
        waiters.forEach { it(outcome) }
        if (!appAccessFrozen) clearResumedAccessCheckpoint()
    }

    /** Fetches a newer runtime overlay of the project (on opening and on each resume). */
    private fun refreshRuntimeOverlay() {
        // The callback only shows a status message; the template loaded for this session stays in
        // use.
        val overlay = ProjectRuntimeOverlayStore(this)
        overlay.refreshAsync(project, template) { updated ->
            runOnUiThread {
                if (!isFinishing) {
                    setWorkspaceStatus("项目配置已更新，下次进入项目后应用", PropertySurveyStatusTone.SUCCESS)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before the telemetry check so the controller always sees the resume, even when the
        // rest of this method is skipped.
        propertyWorkspace.onResume()
        if (!TelemetryRuntime.get(this).ensure(this)) return
        val client = AnyWebClient(this)
        // Shared by both refresh calls; it re-renders the current page only when some page's
        // access actually changed.
        val refreshPageAccess = {
            runOnUiThread {
                if (!isFinishing && hasContentHost()) {
                    val nextPageAccess = template.pages.associate { it.id to canUsePage(it) }
                    if (nextPageAccess != displayedPageAccess) {
                        displayedPageAccess = nextPageAccess
                        updatePropertySurveyPageAccess(displayedPageAccess)
                        currentPage?.let(::renderPage)
                    }
                }
            }
            Unit
        }
        client.refreshMembershipAsync(refreshPageAccess)
        client.refreshAccessPolicyAsync(refreshPageAccess)
        // During loading the lateinit fields are not ready; installWorkspace makes the same
        // startup calls once they are.
        if (!hasProject() || !::template.isInitialized || !hasContentHost()) return
        projectRepository.find(project.id)?.let { project = it }
        refreshRuntimeOverlay()
        ProjectCloudSync.registerAndRetryAsync(this)
        GenericProjectSync.retryAsync(this)
        scanExistingGenericRecordsAsync()
        TelemetryRuntime.get(this).projectOpened(project)
    }

    override fun onPause() {
        // Saves queued answers and queues sync before the activity leaves the foreground; while
        // frozen, the flush keeps the answers queued.
        flushPendingAnswers()
        checkpointGenericRecords()
        mapLocationListener?.let {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .removeUpdates(it)
        }
        mapLocationListener = null
        propertyWorkspace.onPause()
        super.onPause()
    }

    /**
     * Keys written here match the ones onCreate reads, both for system recreation and for the
     * access checkpoint.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        currentPage?.id?.let { outState.putString(STATE_CURRENT_PAGE, it) }
        outState.putString("genericFormUiState", genericFormState(this))
        if (hasProject()) outState.putString(
            "photoMarkupDrafts",
            PhotoArrowEditorDialog.snapshotForAccess(this, project.id),
        )
        pendingCameraUri?.let { outState.putString("genericCameraUri", it.toString()) }
        pendingMediaKind?.let { outState.putString("genericMediaKind", it.name) }
        pendingMediaOwner?.let { owner ->
            outState.putString(
                "genericMediaOwner",
                JSONObject()
                    .put("projectId", owner.projectId)
                    .put("pageId", owner.pageId)
                    .put("sectionId", owner.sectionId)
                    .put("recordId", owner.recordId)
                    .put("fieldId", owner.fieldId)
                    .put("categoryId", owner.categoryId)
                    .toString(),
            )
        }
        // The controller adds its own keys before the framework state is saved.
        propertyWorkspace.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        propertyWorkspace.onDestroy()
        super.onDestroy()
    }

    /**
     * Starts hidden: setWorkspaceStatus(null) sets it to GONE with alpha 0.
     */
    internal fun buildStatusBubble(): View {
        saveStatus = TextView(this).apply {
            textSize = 13.5f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(15), dp(10), dp(15), dp(10))
            minHeight = dp(40)
            // Width cap depends on screen width: under 600 dp it is 340 dp, otherwise 620 dp.
            maxWidth = dp(if (resources.configuration.screenWidthDp < 600) 340 else 620)
            elevation = dp(8).toFloat()
            alpha = 0f
        }
        setWorkspaceStatus(null)
        return saveStatus
    }

    /**
     * The bottom margin includes the caller's inset. At density 2 with a 48 px inset, the margin
     * is dp(12) = 24 px and bottomMargin is 72 px.
     */
    internal fun statusLayoutParams(
        anchor: PropertySurveyStatusAnchor,
        bottomInsetPx: Int,
    ): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or
                if (anchor == PropertySurveyStatusAnchor.BOTTOM) {
                    Gravity.BOTTOM
                } else {
                    Gravity.TOP
                },
        ).also { params ->
            val margin = dp(12)
            params.leftMargin = margin
            params.rightMargin = margin
            if (anchor == PropertySurveyStatusAnchor.BOTTOM) {
                params.bottomMargin = margin + bottomInsetPx
            } else {
                params.topMargin = margin
            }
        }
    }

    internal fun showProjectMenu(anchor: View) {
        val actions = effectiveProjectMenu()
        PopupMenu(this, anchor).apply {
            // Clicked items are matched back to actions by label, so if two actions share a label,
            // the first one always runs.
            actions.forEach { action -> menu.add(action.label) }
            setOnMenuItemClickListener { item ->
                actions.firstOrNull { it.label == item.title.toString() }
                    ?.let(::executeProjectAction)
                true
            }
        }.show()
    }

    internal fun effectiveProjectMenu(): List<ProjectMenuAction> {
        return template.workspace.projectMenu
    }

    internal fun executeProjectAction(action: ProjectMenuAction) {
        when (action) {
            ProjectMenuAction.PROJECT_SETTINGS -> startActivityForResult(
                Intent(this, ProjectSettingsActivity::class.java)
                    .putExtra(EXTRA_PROJECT_ID, project.id),
                REQUEST_PROJECT_SETTINGS,
            )
            ProjectMenuAction.DRAWING_SETTINGS,
            ProjectMenuAction.PROJECT_CHECK,
            ProjectMenuAction.DATA_PACKAGE,
            ProjectMenuAction.PROJECT_FILES -> performPropertyProjectAction(action.wireValue)
        }
    }

    /**
     * Only templates with a property survey page can run these actions. If the current page is not
     * one, the workspace surface is prepared for an object-workspace survey page, or else the
     * first property page is rendered, before the action runs.
     */
    internal fun performPropertyProjectAction(actionId: String) {
        val hasPropertyWorkspace = template.pages.any { page ->
            CapabilityRegistry.find(page.capabilityId)?.renderer ==
                RendererKind.PROPERTY_SURVEY_PAGE
        }
        if (!hasPropertyWorkspace) {
            PaperUi.feedback(this, "当前模板不支持此操作")
            return
        }
        if (CapabilityRegistry.find(currentPage?.capabilityId.orEmpty())?.renderer !=
            RendererKind.PROPERTY_SURVEY_PAGE
        ) {
            if (template.usesObjectWorkspace && currentPage?.module == "survey") {
                ensurePropertySurveySurface()
            } else {
                renderPage(template.pages.first { page ->
                    CapabilityRegistry.find(page.capabilityId)?.renderer ==
                        RendererKind.PROPERTY_SURVEY_PAGE
                })
            }
        } else {
            ensurePropertySurveySurface()
        }
        if (!performPropertySurveyProjectAction(actionId)) {
            PaperUi.feedback(this, "当前模板不支持此操作")
        }
    }

    internal fun renderPage(page: TemplatePage) {
        // The current page's queued answers and sync records are written before its views are
        // removed.
        flushPendingAnswers()
        checkpointGenericRecords()
        // The map surface reference is kept only while a map page is shown.
        if (page.type != PageType.MAP) mapSurface = null
        TelemetryRuntime.get(this).operation(page.capabilityId)
        selectPageTab(page)
        contentHost.removeAllViews()
        setWorkspaceStatus(null)
        // A page without access shows a message instead of its content, but its tab is still
        // selected.
        if (!canUsePage(page)) {
            showMessagePage(page.title, "此页面需要会员权限")
            return
        }
        // In an object workspace with no object chosen yet, survey pages ask for the first number,
        // while other pages show the shared surface.
        if (template.usesObjectWorkspace) {
            val surface = ensurePropertySurveySurface() ?: return
            if (currentPropertySurveyObjectIdentifier().isBlank()) {
                if (page.module != "survey" && CapabilityRegistry.find(page.capabilityId)?.renderer != RendererKind.SURVEY) {
                    contentHost.addView(surface, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ))
                    if (CapabilityRegistry.find(page.capabilityId)?.renderer ==
                        RendererKind.PROPERTY_SURVEY_PAGE
                    ) {
                        openPropertySurveyPage(page.id)
                    }
                    refreshObjectSummary("")
                    return
                }
                renderPropertyFirstNumber(page)
                refreshObjectSummary("")
                return
            }
        }
        // A capability id not registered on this device shows a message rather than running the
        // page.
        val capability = CapabilityRegistry.find(page.capabilityId)
        if (capability == null) {
            showMessagePage(
                page.title,
                "本机未登记能力 ${page.capabilityId}，该配置不能执行。",
            )
            return
        }
        when (capability.renderer) {
            RendererKind.PROPERTY_SURVEY_PAGE -> {
                val surface = ensurePropertySurveySurface() ?: return
                contentHost.addView(surface, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ))
                if (!openPropertySurveyPage(page.id)) {
                    setWorkspaceStatus("专业页面无法打开", PropertySurveyStatusTone.ERROR)
                }
                // Restored workspace UI state is applied once, to the first property page
                // rendered, and then dropped.
                restorePropertySurveyUiState(restoredWorkspaceUi)
                restoredWorkspaceUi = null
                refreshObjectSummary()
            }
            RendererKind.SURVEY -> if (template.usesObjectWorkspace) {
                val surface = ensurePropertySurveySurface() ?: return
                contentHost.addView(surface, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ))
                openPropertySurveyPage(page.id)
                restorePropertySurveyUiState(restoredWorkspaceUi)
                restoredWorkspaceUi = null
                refreshObjectSummary()
            } else {
                renderSurveyPage(page)
            }
            RendererKind.MAP -> renderMapPage(page, capability.state)
            RendererKind.PAGE -> renderSurveyPage(page)
        }
    }

    /**
     * Access is granted when membership is not required or when the client holds the capability;
     * the registry id is used when the capability is known, else the raw page value.
     */
    internal fun canUsePage(page: TemplatePage): Boolean {
        val client = AnyWebClient(this)
        val capabilityId = CapabilityRegistry.find(page.capabilityId)?.id ?: page.capabilityId
        return !client.pageRequiresMembership(
            project.templateId,
            page.id,
            capabilityId,
            page.access == AccessPolicy.MEMBER,
        ) || client.hasCapability(capabilityId)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Before installWorkspace there is no workspace to handle the result, so it is queued and
        // replayed there.
        if (!hasContentHost()) {
            deferredPermissionResults += Triple(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (propertyWorkspace.initialized) {
            propertyWorkspace.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
            )
        }
        if (requestCode == REQUEST_MAP_LOCATION) {
            // An empty result array, as on a cancelled request, gives null from firstOrNull and
            // counts as denied.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                setWorkspaceStatus("未授权精确位置，无法采集地理坐标", PropertySurveyStatusTone.ERROR)
            } else {
                requestMapLocation()
            }
        }
        if (requestCode == REQUEST_GENERIC_CAMERA_PERMISSION) {
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                // Clearing the pending media lets a waiting access preservation continue.
                pendingMediaOwner = null
                pendingMediaKind = null
                drainAppAccessPreservation()
                setWorkspaceStatus(
                    "未授权相机，仍可长按拍照入口从相册选择",
                    PropertySurveyStatusTone.ERROR,
                )
            } else {
                launchGenericCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!hasContentHost()) {
            deferredActivityResults += Triple(requestCode, resultCode, data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
        if (propertyWorkspace.initialized) {
            propertyWorkspace.onActivityResult(requestCode, resultCode, data)
        }
        // Camera results count only while a capture URI is pending; a cancelled capture deletes
        // that URI, and return keeps the code from reaching the settings check.
        if (requestCode == REQUEST_GENERIC_CAMERA) {
            pendingCameraUri?.also { uri ->
                pendingCameraUri = null
                if (resultCode == RESULT_OK) {
                    processMedia(uri, camera = true)
                } else {
                    contentResolver.delete(uri, null, null)
                    pendingMediaOwner = null
                    pendingMediaKind = null
                    drainAppAccessPreservation()
                }
            }
            return
        }
        // A gallery pick needs RESULT_OK and a data URI; anything else clears the pending media
        // like a cancel.
        if (requestCode == REQUEST_GENERIC_PICK) {
            val uri = data?.data
            if (resultCode == RESULT_OK && uri != null) {
                processMedia(uri, camera = false)
            } else {
                pendingMediaOwner = null
                pendingMediaKind = null
                drainAppAccessPreservation()
            }
            return
        }
        // Settings either return RESULT_OK, which reloads the project and title, or report
        // deletion, which closes this activity.
        if (requestCode != REQUEST_PROJECT_SETTINGS) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                refreshProject()
                projectTitle.text = project.name
            }
            ProjectSettingsActivity.RESULT_PROJECT_DELETED -> finish()
        }
    }

    /**
     * Writes synchronously on the calling thread after flushing the queue, so the direct write
     * lands after older batched edits.
     */
    internal fun saveAnswer(
        pageId: String,
        sectionId: String,
        recordId: String,
        field: FieldDefinition,
        value: String,
        editingIdentity: String = FormDefaultIdentity.current(this),
    ) {
        flushPendingAnswers()
        val result = runCatching {
            projectRepository.updateAnswer(
                project.id,
                pageId,
                sectionId,
                recordId,
                field.id,
                value,
                editingIdentity,
            )
        }
        if (result.isSuccess) {
            // The local answer is updated and any pending change for the same key dropped, so a
            // later debounce cannot overwrite this value with an older one.
            val savedKey = project.answerKey(pageId, sectionId, recordId, field.id)
            project.answers.put(savedKey, value)
            pendingAnswers.remove(savedKey)
            genericSyncRecords += Triple(pageId, sectionId, recordId)
            TelemetryRuntime.get(this).recordSaved(project, "$pageId/$sectionId/$recordId")
            setWorkspaceStatus("已保存到本机", PropertySurveyStatusTone.SUCCESS)
            val saved = template.pages.firstOrNull { it.id == pageId }
                ?.sections?.firstOrNull { it.id == sectionId }
            // The object summary is refreshed only when the saved field is its section's number
            // field.
            if (saved?.numberFieldId == field.id) refreshObjectSummary()
        }
        result.exceptionOrNull()?.let { error ->
            TelemetryRuntime.get(this).error("project.save", "failed")
            setWorkspaceStatus(
                "保存失败：${error.message}",
                PropertySurveyStatusTone.ERROR,
            )
        }
    }

    internal fun queueAnswer(
        pageId: String,
        sectionId: String,
        recordId: String,
        field: FieldDefinition,
        value: String,
    ) {
        // Unchanged values are skipped unless the key is already pending. If the stored value is
        // "5" and nothing is pending, queuing "5" does nothing.
        val key = project.answerKey(pageId, sectionId, recordId, field.id)
        if (project.answers.optString(key) == value && key !in pendingAnswers) return
        pendingAnswers[key] = AnswerChange(pageId, sectionId, recordId, field.id, value)
        project.answers.put(key, value)
        // Each call restarts the 450 ms timer: three edits 200 ms apart lead to one batch save 450
        // ms after the last edit.
        answerSaveHandler.removeCallbacks(answerSaveTask)
        answerSaveHandler.postDelayed(answerSaveTask, 450L)
    }

    internal fun flushPendingAnswers() {
        answerSaveHandler.removeCallbacks(answerSaveTask)
        // While frozen nothing is written and queued answers remain; the access drain writes them
        // instead.
        if (appAccessFrozen) return
        if (pendingAnswers.isEmpty() || !hasProject()) return
        val changes = pendingAnswers.values.toList()
        val result = runCatching {
            projectRepository.updateAnswers(project.id, changes)
        }
        if (result.isSuccess) {
            // After a failure the queue is kept, so the next flush tries the same changes again.
            pendingAnswers.clear()
            changes.forEach { genericSyncRecords += Triple(it.pageId, it.sectionId, it.recordId) }
            changes.forEach { TelemetryRuntime.get(this).recordSaved(project, "${it.pageId}/${it.sectionId}/${it.recordId}") }
            setWorkspaceStatus("已保存到本机", PropertySurveyStatusTone.SUCCESS)
            refreshObjectSummary()
        }
        result.exceptionOrNull()?.let { error ->
            TelemetryRuntime.get(this).error("project.save", "failed")
            setWorkspaceStatus(
                "保存失败：${error.message}",
                PropertySurveyStatusTone.ERROR,
            )
        }
    }

    internal fun checkpointGenericRecords() {
        if (!hasProject()) return
        // Iterates a copy because successful records are removed from the set; records that fail
        // stay for the next checkpoint.
        genericSyncRecords.toList().forEach { (pageId, sectionId, recordId) ->
            if (GenericProjectSync.queueLatest(
                    applicationContext,
                    project.id,
                    pageId,
                    sectionId,
                    recordId,
                ).isSuccess
            ) {
                genericSyncRecords -= Triple(pageId, sectionId, recordId)
            }
        }
    }

    /**
     * A set, so saving a record many times between checkpoints queues it only once.
     */
    internal val genericSyncRecords = linkedSetOf<Triple<String, String, String>>()

    internal fun scanExistingGenericRecordsAsync() {
        // Runs only for signed-in users on templates without an object workspace, and only over
        // SURVEY pages.
        if (!AnyWebClient(this).isSignedIn() || template.usesObjectWorkspace) return
        val projectId = project.id
        val pages = template.pages.filter {
            CapabilityRegistry.find(it.capabilityId)?.renderer == RendererKind.SURVEY
        }
        Thread {
            val found = ProjectRepository(applicationContext).find(projectId) ?: return@Thread
            val repository = ProjectRepository(applicationContext)
            pages.forEach { page ->
                page.sections.forEach { section ->
                    val recordIds = if (section.cardinality == SectionCardinality.ONE) {
                        listOf("primary")
                    } else {
                        repository.repeatRecordIds(found, page.id, section.id)
                    }
                    recordIds.forEach { recordId ->
                        GenericProjectSync.queueLatest(
                            applicationContext,
                            projectId,
                            page.id,
                            section.id,
                            recordId,
                        )
                    }
                }
            }
        }.apply {
            name = "AnyField-generic-checkpoint-scan"
            isDaemon = true
            start()
        }
    }

    internal fun refreshProject() {
        projectRepository.find(project.id)?.let { project = it }
    }

    /**
     * Adds a title and an info card to contentHost; callers clear the host first.
     */
    internal fun showMessagePage(title: String, message: String) {
        contentHost.addView(LinearLayout(this).also { page ->
            page.orientation = LinearLayout.VERTICAL
            page.setPadding(dp(18), dp(18), dp(18), dp(32))
            page.addView(pageTitle(title))
            page.addView(infoCard(message))
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    internal fun pageTitle(value: String) = TextView(this).apply {
        text = value
        textSize = 22f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(PaperPalette.ink)
        setPadding(0, dp(6), 0, dp(10))
    }

    internal fun sectionTitle(value: String) = TextView(this).apply {
        text = value
        textSize = 17f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(PaperPalette.ink)
        setPadding(0, dp(16), 0, dp(7))
    }

    internal fun infoCard(message: String) = TextView(this).apply {
        text = message
        textSize = 14f
        setTextColor(PaperPalette.secondary)
        background = roundedCard()
        setPadding(dp(14), dp(14), dp(14), dp(14))
        elevation = dp(1).toFloat()
    }

    /**
     * Shared panel background used for info cards.
     */
    internal fun roundedCard(): Drawable = PaperUi.panelSurface(this)

    internal fun onPropertySurveyWorkspaceStatus(
        message: String?,
        tone: PropertySurveyStatusTone,
        anchor: PropertySurveyStatusAnchor,
        bottomInsetPx: Int,
    ) {
        setWorkspaceStatus(message, tone, anchor, bottomInsetPx)
    }

    /**
     * The code is mapped by prefix to a telemetry operation id: "photo-add" gives
     * capture.photo.v1, and an unmatched code gives the sketch id.
     */
    internal fun onPropertySurveyOperation(code: String) {
        TelemetryRuntime.get(this).operation(
            when {
                code.startsWith("photo") -> "capture.photo.v1"
                code.startsWith("result") -> "property-survey.result-drawing.v1"
                code.startsWith("survey") -> "survey.form.v1"
                code.startsWith("marker") -> "property-survey.business-markers.v1"
                else -> "property-survey.sketch.v1"
            },
        )
    }

    internal fun setWorkspaceStatus(
        message: String?,
        tone: PropertySurveyStatusTone = PropertySurveyStatusTone.INFO,
        anchor: PropertySurveyStatusAnchor = PropertySurveyStatusAnchor.TOP,
        bottomInsetPx: Int = 0,
    ) {
        if (!::saveStatus.isInitialized) return
        // Cancelling the running fade and the pending clear lets the newest message replace the
        // current one completely.
        saveStatus.animate().cancel()
        saveStatus.removeCallbacks(clearStatusRunnable)
        // A null or blank message hides the bubble immediately, with no animation.
        if (message.isNullOrBlank()) {
            saveStatus.text = ""
            saveStatus.alpha = 0f
            saveStatus.visibility = View.GONE
            return
        }
        val color = when (tone) {
            PropertySurveyStatusTone.ERROR -> PaperPalette.error
            PropertySurveyStatusTone.WARNING -> Color.rgb(92, 66, 18)
            PropertySurveyStatusTone.SUCCESS,
            PropertySurveyStatusTone.INFO -> PaperPalette.ink
        }
        // Layout params are rebuilt on each message because anchor and inset can change from call
        // to call.
        saveStatus.layoutParams = statusLayoutParams(anchor, bottomInsetPx)
        saveStatus.text = message
        saveStatus.setTextColor(color)
        saveStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(Color.argb(232, 245, 245, 245))
        }
        saveStatus.setTypeface(saveStatus.typeface, Typeface.BOLD)
        saveStatus.visibility = View.VISIBLE
        saveStatus.alpha = 0f
        saveStatus.animate().alpha(1f).setDuration(120L).start()
        // Errors and warnings stay up for 4.8 s, success and info messages for 2.6 s, before
        // clearStatusRunnable fades them out.
        saveStatus.postDelayed(clearStatusRunnable, when (tone) {
            PropertySurveyStatusTone.ERROR,
            PropertySurveyStatusTone.WARNING -> 4_800L
            PropertySurveyStatusTone.SUCCESS,
            PropertySurveyStatusTone.INFO -> 2_600L
        })
    }

    /**
     * Fades out over 180 ms and only then sets GONE, and only while the bubble is still visible.
     */
    internal val clearStatusRunnable = Runnable {
        if (::saveStatus.isInitialized && saveStatus.visibility == View.VISIBLE) {
            saveStatus.animate().alpha(0f).setDuration(180L).withEndAction {
                saveStatus.visibility = View.GONE
                saveStatus.text = ""
            }.start()
        }
    }

    internal fun errorView(message: String): View = TextView(this).apply {
        text = message
        textSize = 16f
        setTextColor(Color.RED)
        setPadding(dp(24), dp(48), dp(24), dp(24))
    }

    /**
     * Converts dp to pixels, truncating: at density 2.625, dp(15) is 39.375 and becomes 39 px.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

}
