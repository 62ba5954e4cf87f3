/*
 * Hosts the whole property-survey workspace in one custom view, which draws one of three modules
 * (sketch, survey panel or result) on each frame. Touches are routed by a gestureRegion string
 * chosen on ACTION_DOWN, and every later move, up and cancel event reads it until resetGesture
 * clears it. Sketch gestures become ink, interpreted strokes, auxiliary dimensions, markers or
 * erasures on the mutable draft. The host-encoded draft is pushed as an undo entry before these
 * edits, and dirty() is called after them. Hit rectangles are rebuilt by each onDraw and read by
 * the next touch, so touch handling depends on the frame drawn before it. The same lists back a
 * virtual accessibility tree.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.selterio.anyfield.PaperPalette
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusTone
import com.selterio.anyfield.propertysurvey.PropertySurveyWorkspaceController
import com.selterio.anyfield.propertysurvey.application.WorkspaceTaskToken
import com.selterio.anyfield.propertysurvey.showPhoneSurveyObjectList
import com.selterio.anyfield.propertysurvey.showPhoneSurveyPhotoCategory
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.geometry.AngleBrakePolicy
import com.selterio.anyfield.propertysurvey.geometry.AuxiliaryMeasurementPolicy
import com.selterio.anyfield.propertysurvey.geometry.DraftDeletionPolicy
import com.selterio.anyfield.propertysurvey.geometry.LineIntersectionPolicy
import com.selterio.anyfield.propertysurvey.geometry.ResultDxfWriter
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceSegment
import com.selterio.anyfield.propertysurvey.geometry.RightAngleConstraintPolicy
import com.selterio.anyfield.propertysurvey.geometry.RightAngleLiveAdjustmentPolicy
import com.selterio.anyfield.propertysurvey.geometry.SketchGestureInterpreter
import com.selterio.anyfield.propertysurvey.geometry.SketchSelectionPolicy
import com.selterio.anyfield.propertysurvey.geometry.SketchZoomPolicy
import com.selterio.anyfield.propertysurvey.geometry.SmartStrokeInterpreter
import com.selterio.anyfield.propertysurvey.geometry.StructureFaceMigrationPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.input.DrawingSettings
import com.selterio.anyfield.propertysurvey.input.StructureInputPolicy
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.InkStroke
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import com.selterio.anyfield.propertysurvey.model.TemplateField
import com.selterio.anyfield.propertysurvey.model.TextAnnotation
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The property-survey drawing surface: the sketch canvas with its tool rail, the survey panel and
 * the result preview, drawn by the extension layers in this package. The workspace controller
 * creates it, holds it as paperView and serves as its host.
 */
class PropertySurveyView(
    val host: PropertySurveyWorkspaceController,
    var template: ProjectTemplate,
    var draft: HouseDraft,
) : View(host) {

    /**
     * SKETCH is the default; selectTool switches back to it when the tool already active is chosen
     * again.
     */
    enum class Tool { SKETCH, MARKER, AUXILIARY, ERASER }
    /**
     * Parsed from button ids of the form panel_<NAME>; an unknown name falls back to HOUSE.
     */
    enum class Panel { HOUSE, ATTACHMENTS }
    /**
     * Decides what onDraw draws, how touchDown routes a press and what a mouse-wheel scroll does.
     */
    enum class WorkspaceModule { SKETCH, SURVEY, RESULT }

    data class WorkspacePage(val pageId: String, val title: String, val module: WorkspaceModule, val enabled: Boolean)
    data class HouseItem(val houseId: String, val status: String)
    /**
     * id is dispatched by performButton; ids containing '|' carry their arguments, which are split
     * on that character.
     */
    data class ButtonHit(val rect: RectF, val id: String)
    /**
     * rowId names the attachment row the field belongs to; openSpecification builds a hit with an
     * empty rect when the field was not drawn in the last frame.
     */
    data class FieldHit(val rect: RectF, val fieldId: String, val label: String, val inputMode: String, val rowId: String?)
    data class AttachmentRowHit(val rect: RectF, val rowId: String?)
    /**
     * maxScroll is the upper bound panelDrag applies to this dock's entry in photoDockOffsets.
     */
    data class PhotoDockHit(val rect: RectF, val key: String, val maxScroll: Float)
    /**
     * vertical makes panelDrag scroll the strip with vertical finger movement instead of
     * horizontal; maxOffset bounds the stored offset.
     */
    data class PhotoStripHit(val rect: RectF, val key: String, val maxOffset: Float, val vertical: Boolean = false)
    data class MarkerActionHit(val rect: RectF, val action: String)
    data class StrokeChoiceHit(val rect: RectF, val kind: SmartStrokeInterpreter.StrokeKind?)
    /**
     * toggleRightAngle keys a candidate by node id plus the sorted edge ids, so the order of
     * edgeAId and edgeBId does not matter.
     */
    data class RightAngleCandidateHit(val rect: RectF, val nodeId: String, val edgeAId: String, val edgeBId: String)
    /**
     * label becomes the accessibility text; only actionable targets get a click action, and that
     * click runs action.
     */
    data class AccessibleTarget(val id: String, val rect: RectF, val label: String, val actionable: Boolean, val action: () -> Unit)
    data class StructureLabelLayout(val lines: List<String>, val textSize: Float, val width: Float, val height: Float)
    data class ThreeDPoint(val x: Double, val y: Double, val z: Double)
    data class ThreeDDrawFace(
        val points: List<ThreeDPoint>,
        val depth: Double,
        val color: Int,
        val textureAsset: String?,
        val roof: Boolean,
        val frontFacing: Boolean = true,
        val floorDividers: List<Pair<ThreeDPoint, ThreeDPoint>> = emptyList(),
    )
    data class ThreeDWallDimensionCandidate(
        val segment: ResultFaceSegment,
        val solvedFace: SolvedFace,
        val bottom: Double,
        val top: Double,
        val frontFacing: Boolean,
    )
    data class ChainPathMidpoint(val point: PointF, val unitX: Float, val unitY: Float)
    data class EdgeSnapCandidate(val edge: DraftEdge, val projection: PointF, val distance: Float, val parameter: Float)
    /**
     * snapshot is the draft as encoded by the host. Every entry built in this class sets
     * invalidatesSolve to true.
     */
    data class HistoryEntry(val snapshot: String, val invalidatesSolve: Boolean)
    data class MetricPoint(val x: Double, val y: Double)
    data class SurveyFieldLayout(val field: TemplateField, val bounds: RectF)
    /**
     * options holds the guessed kind first, then every other kind except CIRCLE, then null, which
     * keeps no shape at all.
     */
    data class PendingStrokeChoice(val stroke: InkStroke, val options: List<SmartStrokeInterpreter.StrokeKind?>)

    companion object {
        /** Marker numbers such as 12 or 3-1. */
        val MARKER_LABEL_PATTERN = Regex("""\d+(?:-\d+)*""")
    }

    // Core state
    var workspaceModule = WorkspaceModule.SKETCH
    var workspacePages: List<WorkspacePage> = emptyList()
    /**
     * Read through the host on every access, so a settings change applies to the next gesture
     * without rebuilding the view.
     */
    val drawingSettings: DrawingSettings get() = host.drawingSettings
    val toolRailPreferences: SharedPreferences = context.getSharedPreferences("property-survey-tool-rail", Context.MODE_PRIVATE)
    var compiledFrame: JSONObject? = null
    var houseDeleted = false

    // Drawing resources and metrics
    val density: Float = resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val path = Path()
    val paper = Color.WHITE
    val lineColor = Color.rgb(23, 32, 29)
    val selectionColor = Color.rgb(0, 112, 132)
    val warning = Color.rgb(219, 145, 31)
    val auxiliaryColor = Color.rgb(230, 118, 20)
    val accent = PaperPalette.accent
    val panelBg = PaperPalette.panel
    val panelCard = Color.WHITE
    val panelCardActive = Color.rgb(236, 243, 241)
    val panelBorder = PaperPalette.hairline
    val panelText = PaperPalette.ink
    val muted = PaperPalette.muted
    val toolbarBg = Color.WHITE
    val toolIconColor = PaperPalette.ink
    val uiTextColor = PaperPalette.ink
    val uiHairlineColor = PaperPalette.hairline

    // Layout and viewport
    var topHeight = 0f
    var leftRailWidth = 0f
    var toolsHeight = 0f
    var rightWidth = 0f
    val toolbarRect = RectF()
    val canvasRect = RectF()
    val panelRect = RectF()
    val toolRailViewport = RectF()
    var toolRailCombined = false
    var toolRailPhoneBottom = false
    var toolRailScroll = 0f
    /**
     * A missing stored name falls back to LEFT. valueOf throws on an unknown name, runCatching
     * absorbs that and also yields LEFT, and normalize is applied to either result.
     */
    var toolRailDock: ToolRailDockPolicy.Dock = ToolRailDockPolicy.normalize(
        runCatching { ToolRailDockPolicy.Dock.valueOf(toolRailPreferences.getString("dock", null) ?: "LEFT") }
            .getOrDefault(ToolRailDockPolicy.Dock.LEFT)
    )
    var toolRailDisplayedDock = toolRailDock
    var toolRailDragCandidate: ToolRailDockPolicy.Dock? = null
    var toolRailDragging = false
    var toolRailLongPressArmed = false
    val toolRailDragPoint = PointF()
    var toolRailLongPressVersion = 0
    var toolRailDockFlashUntil = 0L
    /**
     * Screen pixels per world unit. Every dp tolerance is divided by it to become a world
     * distance; for example, 12 dp at density 2 and scale 4 is 6 world units.
     */
    var worldScale = 1f
    /**
     * Pan offset in screen pixels: navigateSketch adds finger movement to it unscaled.
     */
    var worldOriginX = 0f
    var worldOriginY = 0f
    /**
     * While false, the next onSizeChanged calls resetViewport; showDraft clears it so a new house
     * is fitted again.
     */
    var initializedViewport = false

    // Gesture and sketch-editing state
    var gestureToolType = MotionEvent.TOOL_TYPE_FINGER
    var gestureInputSource = 0
    /**
     * Names the target that later move, up and cancel events are sent to; null makes them only
     * update lastScreen. resetGesture clears it at the end of every gesture.
     */
    var gestureRegion: String? = null
    var downTime = 0L
    val downScreen = PointF()
    val lastScreen = PointF()
    var activeDrawingPointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * The stroke under the finger, in world coordinates. It joins draft.inks only if
     * finishSmartStroke keeps it as a hand-drawn line.
     */
    var activeInk: InkStroke? = null
    var activeInkSmart = false
    var activeInkEraser = false
    var previewWorld: PointF? = null
    var previewHint: String? = null
    var previewTargetEdgeId: String? = null
    var auxiliaryStartNodeId: String? = null
    var auxiliaryTargetNodeId: String? = null
    var auxiliaryTargetEdgeId: String? = null
    var auxiliaryTargetPoint: PointF? = null
    /**
     * World point of the press. A structure created with no face takes it as its anchor.
     */
    var specialDownWorld: PointF? = null
    /**
     * The single edge near the press, if any: a tap opens that edge's input, and a drag starting
     * on it may become a chain dimension.
     */
    var specialTargetEdgeId: String? = null
    var specialTargetStructureId: String? = null
    /**
     * World points of the current stroke, seeded by startInk and extended on every move;
     * tryDimensionTrace checks that they all run along edges.
     */
    val dimensionTrace = mutableListOf<PointF>()
    var dimensionPreviewEdgeIds: Set<String> = emptySet()
    var structureLongPressArmed = false
    var draggingStructureIds: Set<String> = emptySet()
    var structureDragLastWorld: PointF? = null
    var draggingMarkerId: String? = null
    var pressedButton: ButtonHit? = null
    var tool = Tool.SKETCH
    /**
     * Snapshots taken before edits. Each commit trims the list to 60 entries by dropping the
     * oldest.
     */
    val undo = mutableListOf<HistoryEntry>()
    val redo = mutableListOf<HistoryEntry>()
    var selectedMarkerId: String? = null
    var pendingStrokeChoice: PendingStrokeChoice? = null
    var pendingMarkerPoint: PPoint? = null
    /**
     * Geometries collected until the marker number is confirmed; the continue-drawing action
     * leaves them in place so the next stroke adds another part.
     */
    val businessMarkerDrafts = mutableListOf<BusinessMarkerPolicy.DraftGeometry>()
    var businessMarkerNumber = ""
    val sketchSelectedEdgeIds = mutableListOf<String>()
    val sketchSelectedStructureIds = mutableSetOf<String>()
    var selectedSketchFaceId: String? = null
    var inputTargetEdgeId: String? = null
    var inputTargetMeasurementId: String? = null
    var inputTargetFaceId: String? = null
    /**
     * Epoch milliseconds until which the current input target is highlighted; set to now plus
     * drawingSettings.targetFlashMs.
     */
    var inputTargetHighlightUntil = 0L
    var gestureTargetEdgeIds: Set<String> = emptySet()
    var gestureTargetFaceIds: Set<String> = emptySet()
    var gestureTargetStructureIds: Set<String> = emptySet()
    var gestureTargetAnnotationIds: Set<String> = emptySet()
    var gestureTargetMeasurementIds: Set<String> = emptySet()
    var gestureActionFlashUntil = 0L
    var relationFlashUntil = 0L
    var closeFlashUntil = 0L
    /**
     * Cleared at the start of every onDraw and filled again while drawing.
     */
    val measurementDisplayAnchors = mutableMapOf<String, PointF>()
    val markerActionHits = mutableListOf<MarkerActionHit>()
    val strokeChoiceHits = mutableListOf<StrokeChoiceHit>()
    val rightAngleCandidateHits = mutableListOf<RightAngleCandidateHit>()
    val attachmentRowHits = mutableListOf<AttachmentRowHit>()
    var attachmentLongPressArmed = false
    var attachmentLongPressTriggered = false
    var scrollingAttachmentList = false
    var attachmentLongPressRowId: String? = null
    var attachmentLongPressVersion = 0
    /**
     * Last "message|tone" sent to the host. Resetting it to empty forces the next
     * publishWorkspaceStatus to send again, even when the text is unchanged.
     */
    var publishedCanvasStatusKey = ""

    // Settlement, save and result state
    var showSettlementFeedback = false
    var settlementStatusIsError = false
    var settlementStatusMessage: String? = null
    var sketchTransientHint: String? = null
    var sketchTransientHintUntil = 0L
    var settlementTaskToken: WorkspaceTaskToken? = null
    var resultTaskToken: WorkspaceTaskToken? = null
    var versionTaskToken: WorkspaceTaskToken? = null
    var workspaceTaskGeneration = 0L
    /**
     * Advanced by showDraft; flushSave compares it with pendingSaveEpoch to decide whether a save
     * is still needed.
     */
    var editEpoch = 0L
    var saved = true
    var lastSaveError: String? = null
    var pendingSaveEpoch: Long? = null
    /**
     * Posted to the view's handler; showDraft, flushSave and onDetachedFromWindow remove it.
     */
    val saveRunnable = Runnable { saveNow() }
    var artifactMessage: String? = null
    var resultThreeDimensional = false
    var resultThreeDNoThrough = false
    var resultUseTextures = true
    var resultShowThreeDDimensions = true
    var resultTwoDZoom = 1f
    var resultTwoDOffsetX = 0f
    var resultTwoDOffsetY = 0f
    var lastResultTwoDPinchSpan: Float? = null
    var resultThreeDYawDegrees = -35.0
    /**
     * resultDrag keeps the pitch between 5 and 85 degrees.
     */
    var resultThreeDPitchDegrees = 30.0
    var resultThreeDZoom = 1f
    var floorPlanScenes: List<ResultDxfWriter.Scene> = emptyList()
    var floorPlanCacheKey: String? = null
    var floorPlanPage = 0
    val materialTextureCache = mutableMapOf<String, Bitmap?>()

    // Survey panel state
    var panel = Panel.HOUSE
    var showHouseList = false
    var houseItems: List<HouseItem> = emptyList()
    var houseQuery = ""
    var houseStatusFilter = "all"
    val buttonHits = mutableListOf<ButtonHit>()
    val fieldHits = mutableListOf<FieldHit>()
    val readOnlyTargets = mutableListOf<AccessibleTarget>()
    val photoStripHits = mutableListOf<PhotoStripHit>()
    val photoDockHits = mutableListOf<PhotoDockHit>()
    var panelScroll = 0f
    var panelMaxScroll = 0f
    var panelScrollContentHeight = 0f
    var panelScrollVisibleHeight = 0f
    var surveyVisibleBottom: Float? = null
    var activeSurveyField: FieldHit? = null
    /**
     * Keyed by (rowId, fieldId); a null rowId stands for a field without an attachment row.
     */
    val visitedSurveyFields = mutableSetOf<Pair<String?, String>>()
    val surveyFieldBounds = mutableMapOf<Pair<String?, String>, RectF>()
    var selectedAttachmentId: String? = null
    val attachmentListViewport = RectF()
    var attachmentListScroll = 0f
    var attachmentListContentHeight = 0f
    val photoStripOffsets = mutableMapOf<String, Float>()
    val photoDockOffsets = mutableMapOf<String, Float>()
    val photoThumbnailCache = mutableMapOf<String, Bitmap?>()
    val photoThumbnailLoading = mutableSetOf<String>()
    /**
     * Advanced when the view detaches from the window.
     */
    var photoThumbnailGeneration = 0
    var surveyCurrentPageLayout: SurveyPageLayoutPolicy.Layout? = null
    var surveyPageVisibleTop = 0f
    val surveyStripViewport = RectF()
    val surveyStripLabels = mutableMapOf<String, String>()
    var surveyStripMaximum = 0f
    var surveyStripOffset = 0f
    var surveyStripRevealSelection = false
    val surveyObjectScroll = mutableMapOf<String, Float>()

    // Touch bookkeeping private to the dispatcher
    private var gestureMoved = false
    /**
     * True while the undo entry pushed by startInk is neither committed nor dropped. It keeps
     * dropInkUndo from removing an unrelated entry.
     */
    private var inkUndoPending = false
    /**
     * The undo entry of a stroke awaiting a kind choice. chooseStrokeKind removes it again if no
     * shape is chosen.
     */
    private var pendingChoiceUndo: HistoryEntry? = null
    private var pendingStrokeChoiceHit: StrokeChoiceHit? = null
    private var pendingMarkerAction: MarkerActionHit? = null
    private var pendingRightAngle: RightAngleCandidateHit? = null
    /**
     * Latest angle brake found by updateSmartPreview; commitStroke reads it. resetGesture clears
     * it only after drawingUp has run, so a stroke committed later by chooseStrokeKind gets no
     * brake correction.
     */
    private var smartAngleCandidate: AngleBrakePolicy.Candidate? = null
    private var snapNodeId: String? = null
    private var lastPinchSpan = 0f
    private val lastCentroid = PointF()
    private var structureLongPressVersion = 0
    private var markerDragStart: PointF? = null
    private var panelScrollTarget: String? = null
    /**
     * Starts at -1 so the first input session always records an undo step.
     */
    private var inputUndoSession = -1
    private var photoLongPressVersion = 0
    private var photoLongPressTriggered = false
    /**
     * Built with 450 ms and 48 dp converted to pixels. toggleRightAngle treats a true result from
     * register as the second tap of a pair.
     */
    private val angleMarkTaps = AngleMarkDoubleTapTracker(450L, 48f * resources.displayMetrics.density)

    init {
        // Lets the view take focus, including in touch mode.
        isFocusable = true
        isFocusableInTouchMode = true
        textPaint.isAntiAlias = true
    }

    fun dp(v: Float): Float = v * density

    fun ellipsize(value: String, width: Float, size: Float): String = surveyEllipsize(value, width, size)

    /**
     * Returns early for the current module. The canvas input is closed before the switch, and
     * publishedCanvasStatusKey is reset so the new module's status is published on the next frame.
     */
    fun switchWorkspace(module: WorkspaceModule) {
        if (workspaceModule == module) return
        host.clearCanvasInput()
        workspaceModule = module
        panelScroll = 0f
        updateLayout()
        publishedCanvasStatusKey = ""
        host.onWorkspaceModuleSwitched(module)
        invalidate()
    }

    /** Puts another house on the surface; its history, selection and result state start fresh. */
    fun showDraft(next: HouseDraft) {
        // Removes a pending save before the draft is replaced, so the posted runnable does not
        // fire after the switch.
        handler?.removeCallbacks(saveRunnable)
        cancelPendingGestureAction()
        draft = next
        undo.clear(); redo.clear()
        // Advancing the epoch lets flushSave see the new house as needing its own save state.
        editEpoch += 1L
        saved = true; lastSaveError = null; pendingSaveEpoch = null; houseDeleted = false
        settlementTaskToken = null; resultTaskToken = null; versionTaskToken = null
        settlementStatusMessage = null; settlementStatusIsError = false; showSettlementFeedback = false
        artifactMessage = null; pendingStrokeChoice = null; selectedMarkerId = null; pendingMarkerPoint = null
        businessMarkerDrafts.clear(); clearSketchSelection()
        floorPlanScenes = emptyList(); floorPlanCacheKey = null; floorPlanPage = 0
        panel = Panel.HOUSE; selectedAttachmentId = null; activeSurveyField = null; panelScroll = 0f
        visitedSurveyFields.clear(); surveyFieldBounds.clear(); photoStripOffsets.clear(); photoDockOffsets.clear()
        surveyObjectScroll.clear(); attachmentListScroll = 0f; surveyStripOffset = 0f
        resetResultTwoDViewport()
        initializedViewport = false
        // Before the view has a size, resetViewport waits for onSizeChanged, which runs it because
        // initializedViewport was just cleared.
        if (width > 0 && height > 0) resetViewport()
        publishedCanvasStatusKey = ""
        invalidate()
    }

    // ---- View overrides ----

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateLayout(w.toFloat(), h.toFloat())
        // The viewport is fitted only once per draft; later size changes keep the user's pan and
        // zoom.
        if (!initializedViewport) resetViewport()
    }

    override fun onDraw(canvas: Canvas) {
        // The extension layers only append hit targets, so every list starts empty each frame.
        buttonHits.clear(); fieldHits.clear(); readOnlyTargets.clear(); photoStripHits.clear()
        photoDockHits.clear(); attachmentRowHits.clear(); markerActionHits.clear()
        strokeChoiceHits.clear(); rightAngleCandidateHits.clear(); measurementDisplayAnchors.clear()
        // Only the sketch and result modules draw their parts here; the survey module is drawn
        // entirely by drawSurveyPanel.
        canvas.drawColor(Color.WHITE)
        when (workspaceModule) {
            WorkspaceModule.SKETCH -> {
                drawDrawingPaper(canvas)
                drawMarkerActions(canvas)
                drawToolRail(canvas)
                drawToolRailDockFeedback(canvas)
            }
            WorkspaceModule.SURVEY -> drawSurveyPanel(canvas)
            WorkspaceModule.RESULT -> {
                drawArtifactToolbar(canvas)
                drawResultWorkspace(canvas)
                // The artifact panel is drawn only when the layout gave it a non-empty width.
                if (!panelRect.isEmpty && panelRect.width() > 0f) drawArtifactPanel(canvas, artifactMessage.orEmpty())
            }
        }
        // Runs after every frame; the key check inside keeps identical status messages from
        // reaching the host again.
        publishWorkspaceStatus()
    }

    override fun onDetachedFromWindow() {
        handler?.removeCallbacks(saveRunnable)
        // Advancing the thumbnail generation marks thumbnail loads started before detaching as
        // belonging to an older generation.
        photoThumbnailGeneration += 1
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the host freezes access, events are consumed and ignored.
        if (host.accessInputFrozen) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchDown(event)
            MotionEvent.ACTION_POINTER_DOWN -> pointerDown(event)
            MotionEvent.ACTION_MOVE -> touchMove(event)
            MotionEvent.ACTION_POINTER_UP -> pointerUp(event)
            MotionEvent.ACTION_UP -> touchUp(event)
            MotionEvent.ACTION_CANCEL -> touchCancel()
        }
        // Always true, so the view keeps receiving the rest of every gesture, including moves
        // outside any target.
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only mouse-wheel scrolls from pointer devices are handled; other generic events go to
        // the default handling.
        if (event.actionMasked != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            return super.onGenericMotionEvent(event)
        }
        val scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        if (scroll == 0f) return false
        when (workspaceModule) {
            WorkspaceModule.SKETCH -> {
                if (!canvasRect.contains(event.x, event.y)) return false
                zoomSketchAt(SketchZoomPolicy.scrollFactor(scroll), event.x, event.y)
            }
            WorkspaceModule.RESULT -> {
                if (resultThreeDimensional) {
                    resultThreeDZoom = ThreeDInteractionPolicy.zoomFromScroll(resultThreeDZoom, scroll)
                } else {
                    zoomResultTwoD(ResultTwoDInteractionPolicy.scrollFactor(scroll), event.x, event.y)
                }
            }
            WorkspaceModule.SURVEY -> {
                // Each wheel notch moves the panel by 48 dp; at density 2 a scroll of 1 moves it
                // 96 px up, clamped to 0..panelMaxScroll.
                panelScroll = (panelScroll - scroll * dp(48f)).coerceIn(0f, panelMaxScroll)
            }
        }
        invalidate()
        return true
    }

    // ---- Touch dispatch ----

    private fun touchDown(event: MotionEvent) {
        val x = event.x
        val y = event.y
        downTime = event.eventTime
        downScreen.set(x, y)
        lastScreen.set(x, y)
        // Tool type and source come from the first pointer and stay fixed for the whole gesture.
        gestureToolType = event.getToolType(0)
        gestureInputSource = event.source
        activeDrawingPointerId = event.getPointerId(0)
        gestureRegion = null
        gestureMoved = false
        pressedButton = null
        when (workspaceModule) {
            WorkspaceModule.RESULT -> {
                // lastOrNull picks the rect drawn last, which is the topmost where hit rects
                // overlap.
                pressedButton = buttonHits.lastOrNull { it.rect.contains(x, y) }
                gestureRegion = if (pressedButton != null) "button" else if (canvasRect.contains(x, y)) "result" else null
            }
            WorkspaceModule.SURVEY -> panelDown(x, y)
            WorkspaceModule.SKETCH -> sketchDown(event)
        }
        invalidate()
    }

    private fun pointerDown(event: MotionEvent) {
        when (gestureRegion) {
            "drawing", "navigate" -> {
                // A palm or stray finger during a long stroke does not end it.
                if (activeInk != null && !intentionalTwoFingerNavigationStart(event)) return
                // Any stroke, drag or pending action of the first finger is cancelled before the
                // gesture turns into navigation.
                cancelCurrentGestureForMultiTouch()
                gestureRegion = "navigate"
                startPinch(event)
            }
            "result" -> startPinch(event)
            "tool-rail-press" -> finishToolRailDrag(true)
        }
        invalidate()
    }

    private fun pointerUp(event: MotionEvent) {
        if (gestureRegion == "navigate" || gestureRegion == "result") {
            // The remaining pointers carry on the navigation without a jump.
            val centroid = touchCentroid(event, event.actionIndex)
            lastCentroid.set(centroid)
            // The span and centroid are computed without the lifting pointer.
            // lastResultTwoDPinchSpan is cleared, so the 3D pinch zoom restarts from the next
            // pinch.
            lastPinchSpan = pinchSpan(event, event.actionIndex)
            lastResultTwoDPinchSpan = null
        }
    }

    private fun startPinch(event: MotionEvent) {
        lastCentroid.set(touchCentroid(event))
        lastPinchSpan = pinchSpan(event)
        // threeDPinchSpan may give null, in which case resultDrag skips the 3D pinch zoom until a
        // span is available.
        lastResultTwoDPinchSpan = threeDPinchSpan(event)
    }

    /**
     * Returns the mean distance of the pointers from their centroid, skipping excludedIndex. Two
     * fingers 200 px apart give 100. With fewer than two pointers it returns 0, which the 2 dp
     * checks in navigateSketch and resultDrag treat as no zoom.
     */
    private fun pinchSpan(event: MotionEvent, excludedIndex: Int = -1): Float {
        val centroid = touchCentroid(event, excludedIndex)
        var sum = 0f
        var count = 0
        for (index in 0 until event.pointerCount) {
            if (index == excludedIndex) continue
            sum += hypot(event.getX(index) - centroid.x, event.getY(index) - centroid.y)
            count += 1
        }
        return if (count < 2) 0f else sum / count
    }

    private fun touchMove(event: MotionEvent) {
        val x = event.x
        val y = event.y
        val dx = x - lastScreen.x
        val dy = y - lastScreen.y
        // Once the finger passes the tap slop, gestureMoved stays true for the rest of the
        // gesture, even if the finger returns.
        if (!gestureMoved && gestureDistancePx(x, y) > dp(tapSlopDp())) gestureMoved = true
        when (gestureRegion) {
            "tool-rail-press" -> {
                lastScreen.set(x, y)
                // Leaving the long-press slop disarms the rail's long press, and the press no
                // longer fires its button on release.
                if (!withinLongPressSlop(x, y)) {
                    toolRailLongPressArmed = false
                    pressedButton = null
                }
            }
            "tool-rail-drag" -> {
                lastScreen.set(x, y)
                updateToolRailDrag(x, y)
                updateToolRailViewport(width.toFloat(), height.toFloat())
            }
            "navigate" -> navigateSketch(event)
            "drawing" -> {
                // A second finger before any ink exists turns the press into navigation; during a
                // stroke, only intentionalTwoFingerNavigationStart in pointerDown can do that.
                if (event.pointerCount >= 2 && activeInk == null) {
                    cancelCurrentGestureForMultiTouch(); gestureRegion = "navigate"; startPinch(event); return
                }
                lastScreen.set(x, y)
                drawingMove(event)
            }
            "panel" -> {
                lastScreen.set(x, y)
                // The panel scrolls only after the slop is passed, so small movements still count
                // as taps in panelUp.
                if (gestureMoved) panelDrag(dx, dy)
            }
            "result" -> {
                lastScreen.set(x, y)
                resultDrag(event, dx, dy)
            }
            else -> lastScreen.set(x, y)
        }
        invalidate()
    }

    private fun touchUp(event: MotionEvent) {
        val x = event.x
        val y = event.y
        // The lift position ends the stroke as a last move would.
        if (gestureRegion == "drawing" && (x != lastScreen.x || y != lastScreen.y)) {
            if (!gestureMoved && gestureDistancePx(x, y) > dp(tapSlopDp())) gestureMoved = true
            drawingMove(event)
        }
        lastScreen.set(x, y)
        when (gestureRegion) {
            "tool-rail-press" -> {
                // A rail button fires only if the finger lifts inside the rect it pressed.
                val button = pressedButton?.takeIf { it.rect.contains(x, y) }
                toolRailLongPressArmed = false
                ++toolRailLongPressVersion
                pressedButton = null
                button?.let { performButton(it.id) }
            }
            "tool-rail-drag" -> finishToolRailDrag(false)
            "button" -> pressedButton?.takeIf { it.rect.contains(x, y) }?.let { performButton(it.id) }
            "stroke-choice" -> pendingStrokeChoiceHit?.takeIf { it.rect.contains(x, y) }?.let { chooseStrokeKind(it.kind) }
            "marker-action" -> pendingMarkerAction?.takeIf { it.rect.contains(x, y) }?.let { performMarkerAction(it.action) }
            "right-angle" -> pendingRightAngle?.takeIf { it.rect.contains(x, y) }?.let { toggleRightAngle(it, x, y) }
            "drawing" -> drawingUp(x, y)
            "panel" -> panelUp(x, y)
            "result" -> if (!gestureMoved) buttonHits.lastOrNull { it.rect.contains(x, y) }?.let { performButton(it.id) }
        }
        // Runs after every region's handler, so those handlers still see the gesture's targets and
        // active ink.
        resetGesture()
        invalidate()
    }

    /**
     * Cancelling applies no action: drawing is rolled back as for a second finger, and rail drags
     * are finished as cancelled.
     */
    private fun touchCancel() {
        when (gestureRegion) {
            "tool-rail-press", "tool-rail-drag" -> finishToolRailDrag(true)
            "drawing" -> cancelCurrentGestureForMultiTouch()
            "panel" -> cancelAttachmentLongPress()
        }
        resetGesture()
        invalidate()
    }

    private fun resetGesture() {
        gestureRegion = null
        pressedButton = null
        activeInk = null
        activeInkSmart = false
        activeInkEraser = false
        inkUndoPending = false
        activeDrawingPointerId = MotionEvent.INVALID_POINTER_ID
        previewWorld = null
        previewHint = null
        previewTargetEdgeId = null
        auxiliaryStartNodeId = null
        auxiliaryTargetNodeId = null
        auxiliaryTargetEdgeId = null
        auxiliaryTargetPoint = null
        specialDownWorld = null
        specialTargetEdgeId = null
        specialTargetStructureId = null
        dimensionTrace.clear()
        dimensionPreviewEdgeIds = emptySet()
        structureLongPressArmed = false
        pendingStrokeChoiceHit = null
        pendingMarkerAction = null
        pendingRightAngle = null
        panelScrollTarget = null
        scrollingAttachmentList = false
        // The angle brake is cleared here rather than in drawingUp, because commitStroke reads it
        // while the stroke is committed.
        resetSmartAngleBrake()
        clearSnapPreview()
    }

    // ---- Sketch gestures ----

    private fun sketchDown(event: MotionEvent) {
        val x = event.x
        val y = event.y
        strokeChoiceHits.lastOrNull { it.rect.contains(x, y) }?.let {
            pendingStrokeChoiceHit = it; gestureRegion = "stroke-choice"; return
        }
        // Touching anything else drops an unanswered stroke choice.
        if (pendingStrokeChoice != null) chooseStrokeKind(null)
        markerActionHits.lastOrNull { it.rect.contains(x, y) }?.let {
            pendingMarkerAction = it; gestureRegion = "marker-action"; return
        }
        if (toolRailViewport.contains(x, y)) {
            armToolRailDrag(x, y); return
        }
        rightAngleCandidateHits.lastOrNull { it.rect.contains(x, y) }?.takeIf { tool == Tool.SKETCH }?.let {
            pendingRightAngle = it; gestureRegion = "right-angle"; return
        }
        // Outside the canvas gestureRegion stays null, so the rest of the gesture is ignored.
        if (!canvasRect.contains(x, y)) return
        gestureRegion = "drawing"
        val world = screenToWorld(x, y)
        specialDownWorld = world
        // The eraser tool or a stylus eraser end both erase, whatever tool is selected.
        val eraser = tool == Tool.ERASER || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
        when {
            eraser -> startInk(world, smart = false, eraser = true)
            tool == Tool.AUXILIARY -> {
                // With no node near the press, auxiliaryStartNodeId stays null; drawingMove then
                // ignores the drag and finishAuxiliary treats the release as a tap.
                auxiliaryStartNodeId = nearestNode(world.x, world.y, dp(nodeStartCaptureDp()) / worldScale)?.id
            }
            tool == Tool.MARKER -> {
                // Only the already selected marker can be dragged, and only when pressed within 18
                // dp of its anchor; otherwise the press starts a marker stroke.
                val marker = draft.annotations.firstOrNull { it.id == selectedMarkerId }
                    ?.takeIf { hypot(it.anchorX - world.x, it.anchorY - world.y) <= dp(18f) / worldScale }
                if (marker != null) {
                    draggingMarkerId = marker.id
                    markerDragStart = PointF(marker.anchorX, marker.anchorY)
                    // finishMarkerDrag drops this undo entry again when the press turns out to be
                    // a tap.
                    recordUndo()
                } else {
                    startInk(world, smart = false, eraser = false)
                }
            }
            else -> {
                // On the sketch tool a press starts ink in every case; it may also arm a structure
                // long press and remember the edge under the finger. Which of these wins is
                // decided later.
                val structure = nearestStructureAtScreen(x, y, dp(drawingSettings.structureSelectionDp))
                if (structure != null) armStructureLongPress(structure)
                specialTargetEdgeId = uniqueEdgeNear(world.x, world.y, dp(drawingSettings.edgeSelectionDp) / worldScale)?.id
                startInk(world, smart = true, eraser = false)
            }
        }
    }

    private fun startInk(world: PointF, smart: Boolean, eraser: Boolean) {
        // Width is in dp: drawWorldStroke multiplies it by density. The eraser trail is a
        // translucent red 12 dp wide.
        activeInk = InkStroke(
            color = if (eraser) Color.argb(110, 202, 48, 45) else lineColor,
            width = if (eraser) 12f else 2.2f,
        ).also { it.points += PPoint(world.x, world.y, 1f, System.currentTimeMillis()) }
        activeInkSmart = smart
        activeInkEraser = eraser
        // The undo entry is taken at the start of the stroke; a stroke that changes nothing drops
        // it again, and cancelCurrentGestureForMultiTouch removes it on a second finger.
        if (!eraser) {
            undo += HistoryEntry(host.encode(draft), true)
            inkUndoPending = true
        }
        dimensionTrace.clear()
        dimensionTrace += world
    }

    /**
     * Makes the stroke's undo entry permanent: the list is trimmed to 60 entries and redo is
     * cleared, as for any new edit.
     */
    private fun commitInkUndo() {
        if (!inkUndoPending) return
        inkUndoPending = false
        if (undo.size > 60) undo.removeFirst()
        redo.clear()
    }

    /**
     * Removes the last undo entry, which must still be the one startInk pushed; the pending flag
     * keeps it from removing any other.
     */
    private fun dropInkUndo() {
        if (!inkUndoPending) return
        inkUndoPending = false
        if (undo.isNotEmpty()) undo.removeLast()
    }

    private fun armStructureLongPress(structure: StructureAssignment) {
        specialTargetStructureId = structure.id
        structureLongPressArmed = true
        // The token lets the delayed callback detect a newer press or a cancel that advanced
        // structureLongPressVersion.
        val token = ++structureLongPressVersion
        handler?.postDelayed({
            // The callback does nothing if another press started, the press was disarmed or the
            // gesture left the drawing region.
            if (token != structureLongPressVersion || !structureLongPressArmed || gestureRegion != "drawing") return@postDelayed
            if (!withinLongPressSlop()) return@postDelayed
            structureLongPressArmed = false
            // The stroke begun on the label becomes a drag of the label; its undo entry is kept for
            // the move.
            activeInk = null
            activeInkSmart = false
            draggingStructureIds = setOf(structure.id)
            structureDragLastWorld = screenToWorld(lastScreen.x, lastScreen.y)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }, 420L)
    }

    private fun drawingMove(event: MotionEvent) {
        val world = screenToWorld(event.x, event.y)
        // Moving past the long-press slop disarms the structure long press for the rest of the
        // stroke.
        if (structureLongPressArmed && !withinLongPressSlop()) structureLongPressArmed = false
        if (draggingStructureIds.isNotEmpty()) {
            val last = structureDragLastWorld ?: world
            draft.structures.filter { it.id in draggingStructureIds }.forEach {
                // Each label moves by the world delta since the last event; moving from (1, 1) to
                // (1.5, 1) adds 0.5 to every dragged anchorX.
                it.anchorX += world.x - last.x
                it.anchorY += world.y - last.y
                it.manualAnchor = true
            }
            structureDragLastWorld = world
            return
        }
        draggingMarkerId?.let { id ->
            draft.annotations.firstOrNull { it.id == id }?.let { it.anchorX = world.x; it.anchorY = world.y }
            return
        }
        // Auxiliary tool: a node other than the start wins. Otherwise the target is a LINE edge
        // that does not touch the start node, and the drop point becomes the foot of the
        // perpendicular on that edge.
        if (tool == Tool.AUXILIARY) {
            val startId = auxiliaryStartNodeId ?: return
            val targetNode = nearestNodeExcluding(world.x, world.y, dp(nodeSnapEnterDp()) / worldScale, setOf(startId))
            auxiliaryTargetNodeId = targetNode?.id
            val targetEdge = if (targetNode == null) {
                nearestEdge(world.x, world.y, dp(drawingSettings.edgeSelectionDp) / worldScale)
                    ?.takeIf { it.kind == EdgeKind.LINE && it.startNodeId != startId && it.endNodeId != startId }
            } else null
            auxiliaryTargetEdgeId = targetEdge?.id
            auxiliaryTargetPoint = targetNode?.let { PointF(it.x, it.y) } ?: targetEdge?.let { footOnEdge(startId, it) } ?: world
            previewWorld = auxiliaryTargetPoint
            return
        }
        val ink = activeInk ?: return
        // Historical samples batched into this event are added first, so fast strokes are not
        // thinned out; they are stored with pressure 1.
        for (index in 0 until event.historySize) {
            val point = screenToWorld(event.getHistoricalX(index), event.getHistoricalY(index))
            ink.points += PPoint(point.x, point.y, 1f, event.getHistoricalEventTime(index))
        }
        ink.points += PPoint(world.x, world.y, event.pressure, event.eventTime)
        dimensionTrace += world
        if (activeInkSmart) updateSmartPreview(ink, world)
    }

    /**
     * Snapping to a node has priority: it clears the brake and hint so the preview ends exactly on
     * the node.
     */
    private fun updateSmartPreview(ink: InkStroke, world: PointF) {
        val start = ink.points.first()
        val snapped = nearestNode(world.x, world.y, dp(nodeSnapEnterDp()) / worldScale)
        snapNodeId = snapped?.id
        if (snapped != null) {
            previewWorld = PointF(snapped.x, snapped.y)
            previewHint = null
            smartAngleCandidate = null
            return
        }
        // The brake references are the lines at the node nearest the stroke's start, so the brake
        // only acts when the stroke starts at an existing node.
        val references = referencesAt(start.x, start.y)
        smartAngleCandidate = AngleBrakePolicy.candidate(
            AngleBrakePolicy.Point(start.x, start.y), AngleBrakePolicy.Point(world.x, world.y),
            drawingSettings.angleBrakeDegrees, references,
        )
        val corrected = smartAngleCandidate?.let {
            AngleBrakePolicy.correctedEnd(AngleBrakePolicy.Point(start.x, start.y), AngleBrakePolicy.Point(world.x, world.y), it)
        }
        previewWorld = corrected?.let { PointF(it.x, it.y) } ?: world
        previewHint = smartAngleCandidate?.label
        // previewWorld is non-null here because it was just assigned.
        previewTargetEdgeId = nearestLineInteriorSnap(previewWorld!!, thresholdDp = drawingSettings.smartLineSnapDp)?.edge?.id
    }

    /**
     * Each reference is the vector from the node to the far end of one of its LINE edges; arcs are
     * left out.
     */
    private fun referencesAt(x: Float, y: Float): List<AngleBrakePolicy.Reference> {
        val node = nearestNode(x, y, dp(nodeSnapEnterDp()) / worldScale) ?: return emptyList()
        return draft.edges.filter { it.kind == EdgeKind.LINE && (it.startNodeId == node.id || it.endNodeId == node.id) }
            .mapNotNull { edge ->
                val other = node(if (edge.startNodeId == node.id) edge.endNodeId else edge.startNodeId) ?: return@mapNotNull null
                AngleBrakePolicy.Reference(edge.id, other.x - node.x, other.y - node.y)
            }
    }

    private fun navigateSketch(event: MotionEvent) {
        // With one pointer left, the view pans by that pointer's movement from lastCentroid.
        if (event.pointerCount < 2) {
            val x = event.x
            val y = event.y
            worldOriginX += x - lastCentroid.x
            worldOriginY += y - lastCentroid.y
            lastCentroid.set(x, y)
            return
        }
        val centroid = touchCentroid(event)
        val span = pinchSpan(event)
        worldOriginX += centroid.x - lastCentroid.x
        worldOriginY += centroid.y - lastCentroid.y
        // Zoom applies only when both spans exceed 2 dp, so a near-zero span cannot produce a huge
        // or infinite factor.
        if (lastPinchSpan > dp(2f) && span > dp(2f)) zoomSketchAt(span / lastPinchSpan, centroid.x, centroid.y)
        lastCentroid.set(centroid)
        lastPinchSpan = span
    }

    private fun resultDrag(event: MotionEvent, dx: Float, dy: Float) {
        // In 3D, navigation events zoom with two fingers or rotate with one. Yaw turns 0.4° and
        // pitch 0.3° per pixel, so a 100 px drag to the right adds 40° of yaw.
        if (resultThreeDimensional && threeDNavigationEvent(event)) {
            val span = threeDPinchSpan(event)
            val previous = lastResultTwoDPinchSpan
            if (span != null && previous != null) {
                resultThreeDZoom = ThreeDInteractionPolicy.zoom(resultThreeDZoom, span / previous)
                lastResultTwoDPinchSpan = span
            } else if (event.pointerCount == 1) {
                resultThreeDYawDegrees += dx * 0.4
                resultThreeDPitchDegrees = (resultThreeDPitchDegrees - dy * 0.3).coerceIn(5.0, 85.0)
            }
            return
        }
        // Other events in 3D mode do not move the view.
        if (resultThreeDimensional) return
        if (event.pointerCount >= 2) {
            val centroid = touchCentroid(event)
            val span = pinchSpan(event)
            resultTwoDOffsetX += centroid.x - lastCentroid.x
            resultTwoDOffsetY += centroid.y - lastCentroid.y
            if (lastPinchSpan > dp(2f) && span > dp(2f)) zoomResultTwoD(span / lastPinchSpan, centroid.x, centroid.y)
            lastCentroid.set(centroid)
            lastPinchSpan = span
        } else if (gestureMoved) {
            resultTwoDOffsetX += dx
            resultTwoDOffsetY += dy
        }
    }

    private fun drawingUp(x: Float, y: Float) {
        val tap = !gestureMoved
        // The undo entry pushed when the stroke started is kept as the undo step for the label
        // move.
        if (draggingStructureIds.isNotEmpty()) {
            draggingStructureIds = emptySet()
            structureDragLastWorld = null
            commitInkUndo()
            refreshStructureLinks()
            dirty()
            return
        }
        if (draggingMarkerId != null) {
            // A marker press without movement counts as a cancel: the anchor goes back and its
            // undo entry is dropped before the tap is handled.
            finishMarkerDrag(tap)
            if (tap) sketchTap(x, y)
            return
        }
        structureLongPressArmed = false
        ++structureLongPressVersion
        // The first matching case wins: auxiliary, eraser, marker, then a tap or pen jitter, and
        // only then stroke interpretation.
        when {
            tool == Tool.AUXILIARY -> finishAuxiliary(x, y, tap)
            activeInkEraser -> finishEraser()
            tool == Tool.MARKER -> finishMarkerStroke(tap)
            tap || penJitter() -> {
                dropInkUndo()
                sketchTap(x, y)
            }
            else -> finishSmartStroke()
        }
    }

    /** Pen strokes shorter than the jitter thresholds count as taps. */
    private fun penJitter(): Boolean {
        // Only pen gestures are judged. Path length and bounding span are converted to screen
        // pixels by multiplying by worldScale before being compared with the dp thresholds.
        if (!penDrawingGesture()) return false
        val points = activeInk?.points ?: return false
        val path = points.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y).toDouble() }.toFloat() * worldScale
        val span = hypot(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y }) * worldScale
        return path <= dp(drawingSettings.penJitterPathDp) && span <= dp(drawingSettings.penJitterSpanDp)
    }

    /**
     * A tap is tested against targets in order: marker labels on the marker tool, the suggested
     * auxiliary line, measurements, the pressed structure, the pressed or nearest edge, then a
     * face. Each hit returns.
     */
    private fun sketchTap(x: Float, y: Float) {
        val world = screenToWorld(x, y)
        val tolerance = dp(drawingSettings.edgeSelectionDp) / worldScale
        if (tool == Tool.MARKER) {
            draft.annotations.firstOrNull { isMarkerLabel(it.text) && hypot(it.anchorX - world.x, it.anchorY - world.y) <= dp(18f) / worldScale }
                ?.let { selectedMarkerId = it.id; invalidate(); return }
            selectedMarkerId = null
            return
        }
        // A tap on the suggested line between two nodes reuses or creates that node-to-node
        // measurement. Only a newly created one adds an undo step, and the input opens in either
        // case.
        suggestedAuxiliaryNodes()?.let { (first, second) ->
            val a = node(first)
            val b = node(second)
            if (a != null && b != null && pointToSegmentDistance(world.x, world.y, a.x, a.y, b.x, b.y) <= tolerance) {
                val before = HistoryEntry(host.encode(draft), true)
                val result = AuxiliaryMeasurementPolicy.ensureNodeToNode(draft.measurements, first, second, (a.x + b.x) / 2f, (a.y + b.y) / 2f)
                if (result.created) addedWithUndo(before)
                openMeasurementInput(result.measurement)
                return
            }
        }
        uniqueMeasurementNear(world.x, world.y, tolerance)?.let { openMeasurementInput(it); return }
        specialTargetStructureId?.let { id -> draft.structures.firstOrNull { it.id == id } }?.let { openStructureInput(it.faceId, it); return }
        val edge = specialTargetEdgeId?.let { id -> draft.edges.firstOrNull { it.id == id } }
            ?: nearestEdge(world.x, world.y, dp(SketchSelectionPolicy.closedFaceEdgeToleranceDp(drawingSettings.edgeSelectionDp)) / worldScale)
        if (edge != null) { openEdgeInput(edge); return }
        Topology.faceAt(draft, world.x, world.y)?.let { face ->
            selectedSketchFaceId = face.id
            // Only a confirmed structure on the face is edited; otherwise the input starts empty
            // and creates a new one.
            val existing = draft.structures.firstOrNull { it.faceId == face.id && it.confirmed }
            openStructureInput(face.id, existing)
            return
        }
        // A tap on empty paper clears the selection and closes any open canvas input.
        clearSketchSelection()
        host.clearCanvasInput()
    }

    /**
     * Checks run in order: chain dimension, check mark and stroke interpretation. Only a stroke
     * that is kept, hand-drawn or interpreted, commits the undo entry taken at its start.
     */
    private fun finishSmartStroke() {
        val ink = activeInk ?: return dropInkUndo()
        if (tryDimensionTrace()) return dropInkUndo()
        val points = ink.points.map { SmartStrokeInterpreter.Point(it.x, it.y) }
        fun checkPoints(stroke: List<PPoint>) = stroke.map { SketchGestureInterpreter.Point(it.x, it.y) }
        fun isCheckMark(stroke: List<PPoint>) = SketchGestureInterpreter.isCheckMark(checkPoints(stroke), dp(10f) / worldScale, dp(80f) / worldScale)
        // A check mark drawn in two strokes: the first leg, too short to be a line, stays on the
        // paper as a hand-drawn line until the second stroke joins it.
        val firstLeg = draft.inks.lastOrNull()
        // The stroke is tried alone first. Only if it is not a check mark by itself is it combined
        // with the last hand-drawn ink and tested again.
        val checkStroke = ink.points.takeIf(::isCheckMark) ?: firstLeg?.let {
            SketchGestureInterpreter.combineCheckMarkStrokes(listOf(checkPoints(it.points), checkPoints(ink.points)), dp(nodeStartCaptureDp()) / worldScale)
        }?.map { PPoint(it.x, it.y) }?.takeIf(::isCheckMark)
        if (checkStroke != null) {
            RightAngleConstraintPolicy.findCornerForCheck(
                draft, checkStroke, dp(drawingSettings.edgeSelectionDp) / worldScale, drawingSettings.rightAngleToleranceDegrees,
            )?.let { corner ->
                if (addRightAngle(corner.nodeId, corner.edgeAId, corner.edgeBId)) {
                    // The identity check is true only when the combined two-stroke form matched,
                    // and then the first leg is removed from the inks.
                    if (checkStroke !== ink.points) draft.inks.remove(firstLeg!!)
                    commitInkUndo(); dirty()
                } else dropInkUndo()
                return
            }
        }
        val settings = drawingSettings
        val unit = 1f / worldScale
        val result = SmartStrokeInterpreter.interpret(
            points,
            simplifyTolerance = dp(settings.simplifyToleranceDp) * unit,
            minimumSegment = dp(settings.smartMinimumSegmentDp) * unit,
            minimumSpan = dp(settings.smartMinimumSpanDp) * unit,
            closeTolerance = dp(settings.closeToleranceDp) * unit,
            rightAngleToleranceDegrees = settings.rightAngleToleranceDegrees,
            axisToleranceDegrees = settings.axisToleranceDegrees,
            arcMinimumSag = dp(settings.arcMinimumSagDp) * unit,
            arcMinimumSagRatio = settings.arcMinimumSagRatio,
            arcMaximumTurnDegrees = settings.arcMaximumTurnDegrees,
            arcMaximumSagRatio = settings.arcMaximumSagRatio,
            arcMaximumPathRatio = settings.arcMaximumPathRatio,
        )
        if (result == null) {
            // An unrecognised stroke stays on the paper as a hand-drawn line.
            draft.inks += ink
            commitInkUndo(); dirty()
            return
        }
        // Below 0.8 confidence the user picks the kind. The undo entry stays on the list, but the
        // pending flag is cleared so resetGesture cannot drop it. chooseStrokeKind then keeps or
        // removes it.
        if (result.confidence < 0.8f) {
            val alternatives = SmartStrokeInterpreter.StrokeKind.entries.filter { it != result.kind && it != SmartStrokeInterpreter.StrokeKind.CIRCLE }
            pendingStrokeChoice = PendingStrokeChoice(ink, listOf(result.kind) + alternatives + null)
            pendingChoiceUndo = undo.lastOrNull()
            inkUndoPending = false
            return
        }
        commitStroke(result, snapNodeId)
        commitInkUndo()
        dirty()
    }

    private fun chooseStrokeKind(kind: SmartStrokeInterpreter.StrokeKind?) {
        // Called again with no pending choice, it does nothing.
        val choice = pendingStrokeChoice ?: return
        pendingStrokeChoice = null
        val entry = pendingChoiceUndo
        pendingChoiceUndo = null
        val result = kind?.let {
            SmartStrokeInterpreter.forceInterpret(
                choice.stroke.points.map { p -> SmartStrokeInterpreter.Point(p.x, p.y) }, it,
                dp(drawingSettings.simplifyToleranceDp) / worldScale,
            )
        }
        // A null kind, or a stroke forceInterpret cannot fit to the chosen kind, discards the
        // stroke together with its undo entry; nothing is added to the draft.
        if (result == null) {
            entry?.let { undo.remove(it) }
            invalidate()
            return
        }
        // No end snap is passed here: the choice comes after the gesture, when snapNodeId and the
        // angle brake have already been reset.
        commitStroke(result, null)
        if (undo.size > 60) undo.removeFirst()
        redo.clear()
        dirty()
    }

    /**
     * Turns an interpreted stroke into nodes and edges: endpoints snap to nodes or split the line
     * they land on, corners the interpreter squared become right-angle constraints, and crossings
     * with other lines are split.
     */
    private fun commitStroke(result: SmartStrokeInterpreter.Result, endSnapNodeId: String?) {
        // The faces before the change let structure labels follow their faces and show whether the
        // stroke closed a new face.
        val previousFaces = Topology.faces(draft)
        val unit = 1f / worldScale
        val vertices = result.vertices.map { PointF(it.x, it.y) }.toMutableList()
        if (vertices.size < 2) return
        // Example: a triangle drawn back to its start yields four vertices with equal first and
        // last points, so it is closed. Two or three vertices never count as closed unless the
        // stroke is a circle.
        val closed = result.kind == SmartStrokeInterpreter.StrokeKind.CIRCLE ||
            (vertices.size > 3 && vertices.first().equals(vertices.last().x, vertices.last().y))
        // A straight stroke with a free end takes the braked direction.
        if (result.kind == SmartStrokeInterpreter.StrokeKind.LINE && endSnapNodeId == null) {
            smartAngleCandidate?.let { candidate ->
                val end = AngleBrakePolicy.correctedEnd(
                    AngleBrakePolicy.Point(vertices[0].x, vertices[0].y), AngleBrakePolicy.Point(vertices[1].x, vertices[1].y), candidate,
                )
                vertices[1] = PointF(end.x, end.y)
            }
        }
        val splits = mutableMapOf<String, MutableList<DraftNode>>()
        // An end point reuses a node within the snap radius. Failing that, it lands on the
        // interior of a line, and a new node there is queued to split that edge. Otherwise a free
        // node is created.
        fun endpoint(point: PointF): DraftNode {
            nearestNode(point.x, point.y, dp(nodeSnapEnterDp()) * unit)?.let { return it }
            val snap = nearestLineInteriorSnap(point, thresholdDp = drawingSettings.smartLineSnapDp)
            if (snap != null) {
                return DraftNode(x = snap.projection.x, y = snap.projection.y).also {
                    draft.nodes += it
                    splits.getOrPut(snap.edge.id) { mutableListOf() } += it
                }
            }
            return DraftNode(x = point.x, y = point.y).also { draft.nodes += it }
        }
        // The last vertex of a closed stroke is left null and then replaced by the first node, so
        // the shape closes on one shared node.
        val nodes = vertices.mapIndexed { index, point ->
            when {
                closed && index == vertices.lastIndex -> null
                index == 0 || index == vertices.lastIndex -> endpoint(point)
                else -> nodeAtOrCreate(point)
            }
        }.toMutableList()
        if (closed) nodes[nodes.lastIndex] = nodes.first()
        val added = mutableListOf<DraftEdge>()
        for (index in 0 until nodes.lastIndex) {
            val from = nodes[index] ?: continue
            val to = nodes[index + 1] ?: continue
            // Segments whose ends collapse onto the same node are skipped instead of creating
            // zero-length edges.
            if (from.id == to.id) continue
            val through = result.arcThroughPoints[index]
            // A straight segment over an existing line between the same two nodes, in either
            // direction, is skipped. Arcs are always added.
            val duplicate = through == null && draft.edges.any {
                it.kind == EdgeKind.LINE && setOf(it.startNodeId, it.endNodeId) == setOf(from.id, to.id)
            }
            if (duplicate) continue
            val edge = DraftEdge(startNodeId = from.id, endNodeId = to.id, directionHint = result.segmentDirectionHints[index])
            if (through != null) {
                val control = SmartStrokeInterpreter.boundedQuadraticControl(
                    SmartStrokeInterpreter.Point(from.x, from.y), SmartStrokeInterpreter.Point(to.x, to.y), through,
                )
                edge.kind = EdgeKind.ARC
                edge.controlX = control.x
                edge.controlY = control.y
            }
            draft.edges += edge
            added += edge
        }
        // If every segment was skipped or collapsed, the draft keeps only the nodes already
        // created, and no constraints or splits run.
        if (added.isEmpty()) return
        // For each squared corner, the first and last added edges touching that node become the
        // constraint's arms, and the corner is not moved again.
        result.correctedCornerIndices.forEach { index ->
            val center = nodes.getOrNull(index) ?: return@forEach
            val before = added.firstOrNull { it.endNodeId == center.id || it.startNodeId == center.id }
            val after = added.lastOrNull { it.startNodeId == center.id || it.endNodeId == center.id }
            if (before != null && after != null && before.id != after.id) addRightAngle(center.id, before.id, after.id, adjust = false)
        }
        // A perpendicular brake from an existing line fixes that corner as a right angle.
        smartAngleCandidate?.takeIf { it.kind == AngleBrakePolicy.Kind.PERPENDICULAR && result.kind == SmartStrokeInterpreter.StrokeKind.LINE }
            ?.referenceEdgeId?.let { referenceId ->
                val first = added.first()
                addRightAngle(first.startNodeId, referenceId, first.id, adjust = false)
            }
        // Queued splits run only after all new edges exist, so each split edge is divided at every
        // new node that landed on it.
        splits.forEach { (edgeId, through) -> splitLineEdgeAt(edgeId, through) }
        // Crossings between the new edges and existing lines within 1.5 dp are split as well,
        // through the same split routine.
        LineIntersectionPolicy.splitCrossings(draft, added.mapTo(mutableSetOf()) { it.id }, dp(1.5f) * unit) { edgeId, through ->
            splitLineEdgeAt(edgeId, through)
        }
        StructureFaceMigrationPolicy.preserveAfterAddingEdges(draft, previousFaces)
        // A rise in face count means the stroke closed an area; the face is flashed for
        // drawingSettings.targetFlashMs.
        if (Topology.faces(draft).size > previousFaces.size) {
            closeFlashUntil = System.currentTimeMillis() + drawingSettings.targetFlashMs.toLong()
            postInvalidateDelayed(drawingSettings.targetFlashMs.toLong())
        }
    }

    /**
     * A drag that starts on a line and runs along connected lines measures them together as one
     * chain dimension.
     */
    private fun tryDimensionTrace(): Boolean {
        val firstId = specialTargetEdgeId ?: return false
        if (dimensionTrace.size < 2) return false
        val tolerance = dp(dimensionDragDp()) / worldScale
        // Every traced point must lie near some edge; one point off the lines means the stroke is
        // not a dimension trace.
        if (dimensionTrace.any { point -> draft.edges.none { edgeDistance(it, point.x, point.y) <= tolerance } }) return false
        val end = dimensionTrace.last()
        val last = uniqueEdgeNear(end.x, end.y, dp(drawingSettings.edgeSelectionDp) / worldScale) ?: return false
        // The trace must end on a different edge from the one it started on, and the path between
        // them must hold at least two edges.
        if (last.id == firstId) return false
        val chain = continuousEdgePath(firstId, last.id, dimensionTrace) ?: return false
        if (chain.size < 2) return false
        val ids = chain.map { it.id }
        // A chain over the same set of edges is reused, whatever their order, instead of adding a
        // second one.
        val existing = draft.measurements.firstOrNull { it.kind == "chain" && it.edgeIds.toSet() == ids.toSet() }
        val anchor = chainDimensionAnchor(chain) ?: end
        val measurement = existing ?: Measurement(rawText = "", edgeIds = ids.toMutableList(), anchorX = anchor.x, anchorY = anchor.y, kind = "chain")
        dimensionPreviewEdgeIds = ids.toSet()
        openMeasurementInput(measurement)
        // True hands the stroke over as a dimension even though the measurement is only added to
        // the draft once a value is entered.
        return true
    }

    /**
     * Everything the eraser trail passes within the edge tolerance is collected first and then
     * removed in one mutate step.
     */
    private fun finishEraser() {
        val ink = activeInk ?: return
        val tolerance = dp(drawingSettings.edgeSelectionDp) / worldScale
        fun near(x: Float, y: Float) = ink.points.any { hypot(it.x - x, it.y - y) <= tolerance }
        val edgeIds = draft.edges.filter { edge -> ink.points.any { edgeDistance(edge, it.x, it.y) <= tolerance } }.mapTo(mutableSetOf()) { it.id }
        // Three groups of measurements are removed: those depending on erased edges, non-control
        // measurements whose anchor the trail touches, and control lines the trail crosses
        // anywhere along their length.
        val measurementIds = DraftDeletionPolicy.dependentMeasurementIds(draft, edgeIds) +
            draft.measurements.filter { it.kind != "control" && near(measurementAnchor(it).x, measurementAnchor(it).y) }.map { it.id } +
            draft.measurements.filter { m -> m.kind == "control" && auxiliaryEndpoints(m)?.let { (a, b) -> ink.points.any { pointToSegmentDistance(it.x, it.y, a.x, a.y, b.x, b.y) <= tolerance } } == true }.map { it.id }
        val structureIds = DraftDeletionPolicy.dependentStructureIds(draft, edgeIds) + draft.structures.filter { near(it.anchorX, it.anchorY) }.map { it.id }
        val inkIds = draft.inks.filter { stroke -> stroke.points.any { near(it.x, it.y) } }.map { it.id }.toSet()
        val annotationIds = draft.annotations.filter { near(it.anchorX, it.anchorY) }.map { it.id }.toSet()
        val markerIds = draft.businessMarkers.filter { marker -> marker.points.any { near(it.x, it.y) } }.map { it.markerId }
        // An eraser pass that hits nothing returns without any mutation.
        if (edgeIds.isEmpty() && measurementIds.isEmpty() && structureIds.isEmpty() && inkIds.isEmpty() && annotationIds.isEmpty() && markerIds.isEmpty()) return
        mutate {
            // End nodes of erased edges are collected before the edges are removed, since
            // collapsing redundant intersection nodes needs them.
            val touchedNodes = draft.edges.filter { it.id in edgeIds }.flatMap { listOf(it.startNodeId, it.endNodeId) }.toSet()
            DraftDeletionPolicy.removeMeasurements(draft, measurementIds.toSet())
            draft.edges.removeAll { it.id in edgeIds }
            draft.structures.removeAll { it.id in structureIds }
            draft.inks.removeAll { it.id in inkIds }
            draft.annotations.removeAll { it.id in annotationIds }
            markerIds.forEach { BusinessMarkerPolicy.removePart(draft, it) }
            draft.rightAngleConstraints.removeAll { it.edgeAId in edgeIds || it.edgeBId in edgeIds }
            // The order matters: intersection nodes are collapsed before unused nodes are removed,
            // and measurements left without their geometry are cleared last.
            DraftDeletionPolicy.collapseRedundantIntersectionNodes(draft, touchedNodes)
            removeUnusedNodes()
            DraftDeletionPolicy.removeMeasurements(draft, DraftDeletionPolicy.orphanedMeasurementIds(draft))
        }
    }

    private fun finishAuxiliary(x: Float, y: Float, tap: Boolean) {
        val startId = auxiliaryStartNodeId
        // A tap, or a drag that did not start on a node, opens the control line under the finger,
        // if any, instead of adding one.
        if (tap || startId == null) {
            val world = screenToWorld(x, y)
            val tolerance = dp(drawingSettings.edgeSelectionDp) / worldScale
            draft.measurements.filter { it.kind == "control" }.firstOrNull { m ->
                auxiliaryEndpoints(m)?.let { (a, b) -> pointToSegmentDistance(world.x, world.y, a.x, a.y, b.x, b.y) <= tolerance } == true
            }?.let { openMeasurementInput(it) }
            return
        }
        val start = node(startId) ?: return
        val target = auxiliaryTargetPoint ?: return
        val anchorX = (start.x + target.x) / 2f
        val anchorY = (start.y + target.y) / 2f
        val before = HistoryEntry(host.encode(draft), true)
        val result = when {
            // A node target takes precedence over an edge target; with neither, the release adds
            // nothing.
            auxiliaryTargetNodeId != null -> AuxiliaryMeasurementPolicy.ensureNodeToNode(draft.measurements, startId, auxiliaryTargetNodeId!!, anchorX, anchorY)
            auxiliaryTargetEdgeId != null -> AuxiliaryMeasurementPolicy.ensureNodeToEdge(draft.measurements, startId, auxiliaryTargetEdgeId!!, anchorX, anchorY)
            else -> return
        }
        if (result.created) {
            // A newly created node-to-edge measurement takes its target edge as its only edge id.
            // A reused one is left as it was.
            result.measurement.targetEdgeId?.let { result.measurement.edgeIds = mutableListOf(it) }
            addedWithUndo(before)
        }
        openMeasurementInput(result.measurement)
    }

    /** Keeps the snapshot taken before an addition as its undo step. */
    private fun addedWithUndo(before: HistoryEntry) {
        undo += before
        if (undo.size > 60) undo.removeFirst()
        redo.clear()
        dirty()
    }

    /**
     * Projects the node onto the edge's infinite line, without clamping. For an edge from (0,0) to
     * (4,0) and a node at (6,3), t is 1.5 and the foot is (6,0). An edge shorter than about 0.003
     * units returns null.
     */
    private fun footOnEdge(nodeId: String, edge: DraftEdge): PointF? {
        val point = node(nodeId) ?: return null
        val start = node(edge.startNodeId) ?: return null
        val end = node(edge.endNodeId) ?: return null
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = dx * dx + dy * dy
        if (length <= 0.00001f) return null
        val t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / length
        return PointF(start.x + dx * t, start.y + dy * t)
    }

    private fun finishMarkerStroke(tap: Boolean) {
        val ink = activeInk ?: return
        // The marker tool keeps no ink and no ink undo entry; any draft change goes through the
        // input flows below.
        dropInkUndo()
        if (tap) {
            val hit = draft.annotations.firstOrNull {
                isMarkerLabel(it.text) && hypot(it.anchorX - ink.points.first().x, it.anchorY - ink.points.first().y) <= dp(18f) / worldScale
            }
            if (hit != null) { selectedMarkerId = hit.id; return }
        }
        selectedMarkerId = null
        // With business markers disabled only taps act: a tap asks for a marker number at the tap
        // point, and drawn strokes are ignored.
        if (!template.businessMarkersEnabled) {
            if (!tap) return
            val point = ink.points.last()
            pendingMarkerPoint = PPoint(point.x, point.y)
            openMarkerNumberInput(point)
            return
        }
        // A stroke the policy cannot read shows the exception's message and adds nothing.
        val geometry = runCatching {
            BusinessMarkerPolicy.inferDraftGeometry(
                ink.points, if (tap) BusinessMarkerPolicy.GestureKind.TAP else BusinessMarkerPolicy.GestureKind.DRAW,
                dp(drawingSettings.closeToleranceDp) / worldScale,
            )
        }.getOrElse { host.notify(it.message ?: "标记无法识别"); return }
        if (geometry.type !in template.businessMarkerGeometryTypes) {
            host.notify("当前模板不支持此类标记"); return
        }
        businessMarkerDrafts += geometry
        openBusinessMarkerInput()
    }

    // ---- Canvas input targets ----

    private fun mutateInput(block: () -> Unit) {
        // One input session is one undo step, however many keystrokes it commits.
        if (inputUndoSession != host.canvasInputSession) {
            inputUndoSession = host.canvasInputSession
            recordUndo()
        }
        // The block runs after the undo step, so the step holds the draft as it was before this
        // session's first change.
        block()
        dirty()
        invalidate()
    }

    private fun openEdgeInput(edge: DraftEdge) {
        clearSketchSelection()
        sketchSelectedEdgeIds += edge.id
        val arc = edge.kind == EdgeKind.ARC
        val kind = if (arc) "arc_sagitta" else "segment"
        val current = draft.measurements.lastOrNull { it.kind == kind && it.edgeIds == listOf(edge.id) }
        host.openCanvasInput(if (arc) "弧高" else "边长", current?.rawText.orEmpty(), "decimal", template.lengthDigits) { value ->
            val target = draft.edges.firstOrNull { it.id == edge.id } ?: return@openCanvasInput
            val existing = draft.measurements.lastOrNull { it.kind == kind && it.edgeIds == listOf(target.id) }
            mutateInput {
                // Clearing the value removes the measurement, if one exists, rather than storing
                // an empty length.
                if (value.isBlank()) {
                    existing?.let { DraftDeletionPolicy.removeMeasurements(draft, setOf(it.id)) }
                    return@mutateInput
                }
                val measurement = existing ?: Measurement(rawText = value, anchorX = 0f, anchorY = 0f, kind = kind).also { draft.measurements += it }
                measurement.rawText = value
                // A value that does not parse as a number is kept as raw text with a null
                // valueMeters.
                measurement.valueMeters = value.toDoubleOrNull()
                if (arc) {
                    measurement.edgeIds = mutableListOf(target.id)
                    measurement.confirmed = true
                    if (measurement.id !in target.measurementIds) target.measurementIds += measurement.id
                    // The arc-height label is placed 28 dp from the arc, converted to world units
                    // at the current zoom.
                    arcLabelAnchor(target, dp(28f) / worldScale).let { measurement.anchorX = it.x; measurement.anchorY = it.y }
                } else {
                    attachMeasurementToEdge(measurement, target)
                }
                inputTargetMeasurementId = measurement.id
            }
        }
        // Targets are set once the station is open, since opening it clears the previous ones.
        inputTargetEdgeId = edge.id
        inputTargetMeasurementId = current?.id
        inputTargetHighlightUntil = System.currentTimeMillis() + drawingSettings.targetFlashMs.toLong()
    }

    /**
     * The measurement may be new and not yet in the draft: it is added only when the first
     * non-blank value is committed, so cancelling leaves no empty measurement behind.
     */
    private fun openMeasurementInput(measurement: Measurement) {
        clearSketchSelection()
        sketchSelectedEdgeIds += measurement.edgeIds
        val title = when (measurement.kind) {
            "control" -> "辅尺"
            "chain" -> "总长"
            "arc_sagitta" -> "弧高"
            "arc_length" -> "弧长"
            else -> "边长"
        }
        host.openCanvasInput(title, measurement.rawText, "decimal", template.lengthDigits) { value ->
            mutateInput {
                val present = draft.measurements.firstOrNull { it.id == measurement.id }
                if (value.isBlank()) {
                    present?.let { DraftDeletionPolicy.removeMeasurements(draft, setOf(it.id)) }
                    return@mutateInput
                }
                val target = present ?: measurement.also { draft.measurements += it }
                target.rawText = value
                target.valueMeters = value.toDoubleOrNull()
                target.confirmed = true
                // A single-edge segment is attached through the edge-length path; every other kind
                // only records its id on each edge it spans.
                if (target.kind == "segment" && target.edgeIds.size == 1) {
                    draft.edges.firstOrNull { it.id == target.edgeIds.single() }?.let { attachMeasurementToEdge(target, it) }
                } else {
                    target.edgeIds.forEach { id -> draft.edges.firstOrNull { it.id == id }?.let { if (target.id !in it.measurementIds) it.measurementIds += target.id } }
                }
            }
        }
        inputTargetMeasurementId = measurement.id
        inputTargetHighlightUntil = System.currentTimeMillis() + drawingSettings.targetFlashMs.toLong()
    }

    private fun openStructureInput(faceId: String?, existing: StructureAssignment?) {
        clearSketchSelection()
        selectedSketchFaceId = faceId
        existing?.let { sketchSelectedStructureIds += it.id }
        // Captured by the callback: the first commit stores the created structure's id, so later
        // commits in the same session update it instead of adding another.
        var structureId = existing?.id
        val suggestions = template.structures.map { it.code to it.name }
        host.openCanvasInput("结构楼层", existing?.rawText.orEmpty(), "structure", null, suggestions) { value ->
            val present = structureId?.let { id -> draft.structures.firstOrNull { it.id == id } }
            if (value.isBlank()) {
                if (present != null) mutateInput { draft.structures.remove(present) }
                structureId = null
                return@openCanvasInput
            }
            val parsed = parseStructure(value)
            // Input that fails to parse is ignored without changing the draft.
            if (parsed.issue != null) return@openCanvasInput
            // A structure code and floor already present on this face is refused, and a warning is
            // shown on the status line.
            StructureInputPolicy.duplicateOnFace(draft.structures, structureId, faceId, parsed.standardCode, parsed.floorText)?.let {
                host.updateWorkspaceStatus("${it.floorLabel}已有结构 ${it.existingStructureCode}", PropertySurveyStatusTone.WARNING)
                return@openCanvasInput
            }
            mutateInput {
                val face = faceId?.let { id -> Topology.faces(draft).firstOrNull { it.id == id } }
                // A new label is anchored at the face's label point. Without a face it uses the
                // press point, and without a press point it uses (0, 0).
                val structure = present ?: StructureAssignment(
                    rawText = value,
                    standardCode = parsed.standardCode,
                    faceId = faceId,
                    anchorX = face?.let { Topology.labelPoint(it)?.x } ?: (specialDownWorld?.x ?: 0f),
                    anchorY = face?.let { Topology.labelPoint(it)?.y } ?: (specialDownWorld?.y ?: 0f),
                    sortIndex = draft.structures.size,
                ).also { draft.structures += it }
                structure.rawText = value
                structure.standardCode = parsed.standardCode
                structure.floorText = parsed.floorText
                structure.confirmed = true
                structureId = structure.id
            }
        }
        inputTargetFaceId = faceId
        inputTargetHighlightUntil = System.currentTimeMillis() + drawingSettings.targetFlashMs.toLong()
    }

    private fun openMarkerNumberInput(point: PPoint) {
        // Proposes the largest leading integer among annotation texts plus one: with "3-1" and
        // "12" it proposes 13, and with no numbered annotations it proposes 1.
        val next = (draft.annotations.mapNotNull { it.text.substringBefore('-').toIntOrNull() }.maxOrNull() ?: 0) + 1
        host.openCanvasInput("标记编号", next.toString(), "integer", null, explicitConfirm = { value ->
            pendingMarkerPoint = null
            mutate { draft.annotations += TextAnnotation(text = value, anchorX = point.x, anchorY = point.y).also { selectedMarkerId = it.id } }
        }, cancel = { pendingMarkerPoint = null; invalidate() })
    }

    private fun openBusinessMarkerInput() {
        val next = BusinessMarkerNumberFormatter((draft.businessMarkers.mapNotNull { it.businessNumber.toIntOrNull() }.maxOrNull() ?: 0) + 1)
        businessMarkerNumber = next
        host.openCanvasInput(
            "业务标记编号", next, "business_marker", null,
            explicitConfirm = { value -> finishBusinessMarker(value) },
            auxiliaryLabel = "续画",
            auxiliary = { value -> businessMarkerNumber = value; invalidate() },
            cancel = { businessMarkerDrafts.clear(); invalidate() },
        ) { value -> businessMarkerNumber = value; invalidate() }
    }

    /**
     * The drafts are taken and cleared before assembly, so a failure cannot leave them to be added
     * again with the next marker.
     */
    private fun finishBusinessMarker(number: String) {
        val parts = businessMarkerDrafts.toList()
        businessMarkerDrafts.clear()
        if (parts.isEmpty()) return
        val assembled = BusinessMarkerPolicy.assembleDraftGeometry(parts, dp(nodeStartCaptureDp()) / worldScale)
        runCatching {
            mutate { BusinessMarkerPolicy.addPart(draft, number, assembled.type, assembled.points) }
            ensureBusinessMarkerSurveyRows()
        }.onFailure { host.notify(it.message ?: "业务标记无法保存") }
    }

    private fun performMarkerAction(action: String) {
        if (action != "survey") return
        val marker = draft.annotations.firstOrNull { it.id == selectedMarkerId } ?: return
        // The row is matched on the marker-survey link's id field when the template defines one,
        // otherwise on the attachment number field.
        val idFieldId = template.markerSurveyLink?.idFieldId ?: template.attachmentNumberFieldId
        var row = draft.attachments.firstOrNull { it.values[idFieldId] == marker.text }
        // If no survey row carries the marker's number yet, one is created, initialised by the
        // host and given that number.
        if (row == null) {
            val created = com.selterio.anyfield.propertysurvey.model.AttachmentRow()
            host.initializeAttachment(draft, created)
            created.values[idFieldId] = marker.text
            mutateSurvey { draft.attachments += created }
            row = created
        }
        switchWorkspace(WorkspaceModule.SURVEY)
        selectSurveyObject(row.id)
    }

    private fun toggleRightAngle(hit: RightAngleCandidateHit, x: Float, y: Float) {
        // The key sorts the two edge ids, so the same corner gives the same key whichever edge the
        // candidate lists first.
        val key = "${hit.nodeId}:${setOf(hit.edgeAId, hit.edgeBId).sorted().joinToString(":")}"
        val existing = draft.rightAngleConstraints.firstOrNull {
            it.nodeId == hit.nodeId && setOf(it.edgeAId, it.edgeBId) == setOf(hit.edgeAId, hit.edgeBId)
        }
        if (existing == null) {
            // The adding tap is registered too, so a quick second tap on the same corner removes
            // the angle again.
            angleMarkTaps.register(key, x, y, System.currentTimeMillis())
            recordUndo()
            addRightAngle(hit.nodeId, hit.edgeAId, hit.edgeBId)
            dirty()
            return
        }
        // A confirmed right angle is only released by a double tap, so a stray tap keeps it.
        if (angleMarkTaps.register(key, x, y, System.currentTimeMillis())) {
            mutate { draft.rightAngleConstraints.remove(existing) }
        } else {
            sketchTransientHint = "再点一次取消直角"
            sketchTransientHintUntil = System.currentTimeMillis() + 1_500L
        }
    }

    /**
     * Adds a right-angle constraint and, when adjust is set, squares the corner by moving the arm
     * whose outer end is least tied to the rest of the sketch.
     */
    private fun addRightAngle(nodeId: String, edgeAId: String, edgeBId: String, adjust: Boolean = true): Boolean {
        // Returns false for a duplicate constraint or a missing edge. In both cases nothing is
        // added.
        if (draft.rightAngleConstraints.any { it.nodeId == nodeId && setOf(it.edgeAId, it.edgeBId) == setOf(edgeAId, edgeBId) }) return false
        val edgeA = draft.edges.firstOrNull { it.id == edgeAId } ?: return false
        val edgeB = draft.edges.firstOrNull { it.id == edgeBId } ?: return false
        draft.rightAngleConstraints += RightAngleConstraint(nodeId = nodeId, edgeAId = edgeAId, edgeBId = edgeBId)
        // Corners squared by the stroke interpreter pass adjust false, because their geometry is
        // already square.
        if (!adjust) return true
        val center = node(nodeId) ?: return true
        val outerA = node(if (edgeA.startNodeId == nodeId) edgeA.endNodeId else edgeA.startNodeId) ?: return true
        val outerB = node(if (edgeB.startNodeId == nodeId) edgeB.endNodeId else edgeB.startNodeId) ?: return true
        fun degree(id: String) = draft.edges.count { it.startNodeId == id || it.endNodeId == id }
        // The policy weighs each arm's direction hint and the number of edges at its outer node; a
        // null result adds the constraint without moving anything.
        val arm = RightAngleLiveAdjustmentPolicy.movableArm(edgeA.directionHint != null, edgeB.directionHint != null, degree(outerA.id), degree(outerB.id))
        val (fixed, movable) = when (arm) {
            RightAngleLiveAdjustmentPolicy.Arm.A -> outerB to outerA
            RightAngleLiveAdjustmentPolicy.Arm.B -> outerA to outerB
            null -> return true
        }
        // If the policy finds no rectified point, the constraint stays but the movable node keeps
        // its position.
        RightAngleConstraintPolicy.rectifiedMovablePoint(center, fixed, movable)?.let { movable.x = it.x; movable.y = it.y }
        return true
    }

    // ---- Survey panel gestures ----

    private fun panelDown(x: Float, y: Float) {
        gestureRegion = "panel"
        // The first match decides what a drag scrolls: the attachment list, a photo strip, a photo
        // dock, the object strip while the house list is hidden, or else the whole panel.
        panelScrollTarget = when {
            attachmentListViewport.contains(x, y) && attachmentRowHits.isNotEmpty() -> "attachments"
            photoStripHits.any { it.rect.contains(x, y) } -> "strip:" + photoStripHits.last { it.rect.contains(x, y) }.key
            photoDockHits.any { it.rect.contains(x, y) } -> "dock:" + photoDockHits.last { it.rect.contains(x, y) }.key
            !showHouseList && surveyStripViewport.contains(x, y) -> "objects"
            else -> null
        }
        scrollingAttachmentList = panelScrollTarget == "attachments"
        if (scrollingAttachmentList) armAttachmentLongPress(x, y)
        // A long press on a camera tile imports from the album instead of shooting.
        buttonHits.lastOrNull { it.rect.contains(x, y) }?.id?.takeIf { it.startsWith("survey_capture|") }?.let { id ->
            val token = ++photoLongPressVersion
            // The import fires after 520 ms unless the finger moved, another press started or the
            // gesture left the panel.
            handler?.postDelayed({
                if (token != photoLongPressVersion || gestureRegion != "panel" || gestureMoved) return@postDelayed
                photoLongPressTriggered = true
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // The import id reuses the capture id's arguments after the first '|'.
                performButton("survey_import|" + id.substringAfter('|'))
            }, 520L)
        }
    }

    private fun panelDrag(dx: Float, dy: Float) {
        cancelAttachmentLongPress()
        val target = panelScrollTarget
        when {
            // The attachment list offset is clamped only at zero here; its upper limit is not
            // applied in this method.
            target == "attachments" -> attachmentListScroll = (attachmentListScroll - dy).coerceAtLeast(0f)
            // The object strip offset is clamped to 0..surveyStripMaximum.
            target == "objects" -> surveyStripOffset = (surveyStripOffset - dx).coerceIn(0f, surveyStripMaximum)
            target != null && target.startsWith("strip:") -> {
                val hit = photoStripHits.lastOrNull { it.key == target.removePrefix("strip:") } ?: return
                val delta = if (hit.vertical) dy else dx
                photoStripOffsets[hit.key] = ((photoStripOffsets[hit.key] ?: 0f) - delta).coerceIn(0f, hit.maxOffset)
            }
            target != null && target.startsWith("dock:") -> {
                val hit = photoDockHits.lastOrNull { it.key == target.removePrefix("dock:") } ?: return
                photoDockOffsets[hit.key] = ((photoDockOffsets[hit.key] ?: 0f) - dy).coerceIn(0f, hit.maxScroll)
            }
            else -> panelScroll = (panelScroll - dy).coerceIn(0f, panelMaxScroll)
        }
    }

    private fun panelUp(x: Float, y: Float) {
        val triggered = attachmentLongPressTriggered || photoLongPressTriggered
        cancelAttachmentLongPress()
        ++photoLongPressVersion
        photoLongPressTriggered = false
        // A drag or a long press that already acted ends the gesture without a tap.
        if (gestureMoved || triggered) return
        // A row is selected only when no button lies under the finger, so buttons drawn over a row
        // keep their own action.
        if (buttonHits.none { it.rect.contains(x, y) }) {
            attachmentRowHits.lastOrNull { it.rect.contains(x, y) }?.rowId?.let { rowId ->
                host.closeSurveyEditor(true)
                activeSurveyField = null
                selectedAttachmentId = rowId
                panelScroll = 0f
                invalidate()
                return
            }
        }
        handlePanelTap(x, y)
    }

    // ---- Buttons ----

    fun performButton(id: String) {
        // Ids are matched in the order of the branches below; those with arguments, such as
        // survey_capture|<form>|<record>|<category>, are split on '|'.
        val parts = id.split('|')
        when {
            id == "tool_marker" -> selectTool(Tool.MARKER)
            id == "tool_auxiliary" -> selectTool(Tool.AUXILIARY)
            id == "tool_eraser" -> selectTool(Tool.ERASER)
            id == "undo" -> undo()
            id == "redo" -> redo()
            id == "fit_canvas" -> resetViewport()
            // Clears the canvas input before settling, so the settlement sees no half-entered
            // input.
            id == "settle" -> { host.clearCanvasInput(); runSettlement(true) }
            id == "share_result" -> draft.resultArtifact?.takeIf { it.valid }?.let { host.shareArtifact(it) }
            id == "revision_history" -> showRevisionHistory()
            id == "result_2d" -> { resultThreeDimensional = false; resetResultTwoDViewport() }
            id == "result_3d" -> resultThreeDimensional = true
            // The suffix after ':' indexes the result's issues; when there are none, a single
            // general issue stands in at index 0. The view returns to the sketch even if the index
            // matches nothing.
            id.startsWith("result_issue:") -> {
                val issue = resultGenerationIssues().ifEmpty { listOf("房产平面图尚未生成，请返回草图检查并校正") }
                    .getOrNull(id.substringAfter(':').toIntOrNull() ?: -1)
                switchWorkspace(WorkspaceModule.SKETCH)
                issue?.let { host.notify(it) }
            }
            id == "floor_previous" -> floorPlanPage = (floorPlanPage - 1).coerceAtLeast(0)
            // With no scenes the page stays at 0.
            id == "floor_next" -> floorPlanPage = (floorPlanPage + 1).coerceAtMost((floorPlanScenes.size - 1).coerceAtLeast(0))
            id == "result_material" -> resultUseTextures = !resultUseTextures
            id == "result_3d_dimensions" -> resultShowThreeDDimensions = !resultShowThreeDDimensions
            id == "result_3d_no_through" -> resultThreeDNoThrough = !resultThreeDNoThrough
            id.startsWith("panel_") -> {
                host.closeSurveyEditor(true)
                activeSurveyField = null
                // An unknown panel name falls back to HOUSE. Opening attachments selects the first
                // row when none is selected.
                panel = runCatching { Panel.valueOf(id.removePrefix("panel_")) }.getOrDefault(Panel.HOUSE)
                if (panel == Panel.ATTACHMENTS && selectedAttachmentId == null) selectedAttachmentId = draft.attachments.firstOrNull()?.id
                panelScroll = 0f
            }
            id == "house_list_close" -> {
                showHouseList = false
                panelScroll = 0f
                host.houseListClosed()
            }
            id == "house_search" -> host.editSurveyField(RectF(panelRect.left, panelRect.top, panelRect.right, panelRect.top + dp(60f)), "搜索${template.objectNumberLabel}", houseQuery, "text", false, { houseQuery = it.trim(); panelScroll = 0f; invalidate() }, null)
            id == "house_new_inline" -> host.createNewHouse()
            id.startsWith("house_filter:") -> { houseStatusFilter = id.substringAfter(':'); panelScroll = 0f }
            id.startsWith("house_open:") -> host.openHouse(id.substringAfter(':'))
            id == "add_attachment" -> addSurveyRecord()
            parts[0] == "survey_object" -> selectSurveyObject(parts.getOrNull(1) ?: return)
            id == "survey_object_list" -> {
                val items = surveyObjectItems()
                host.showPhoneSurveyObjectList(items.map { item ->
                    "${item.number} ${item.name}".trim() to if (item.hasIssues) "● 有缺项" else "已填写"
                }) { index -> items.getOrNull(index)?.let { selectSurveyObject(it.id) } }
            }
            parts[0] == "survey_object_menu" -> {
                val rowId = parts.getOrNull(1) ?: return
                showSurveyRecordMenu(rowId, buttonHits.lastOrNull { it.id == id }?.rect ?: RectF())
            }
            id == "survey_fill_missing" -> fillMissingSurveyValue()
            parts[0] == "survey_choice" -> selectInlineSurveyChoice(id)
            parts[0] == "survey_specification" -> openSpecification(parts.getOrNull(1))
            // Capture, import and photo ids are acted on only when all their arguments are
            // present; shorter ids do nothing.
            parts[0] == "survey_capture" && parts.size >= 4 -> host.captureSurveyPhoto(parts[1], parts[2], parts[3])
            parts[0] == "survey_import" && parts.size >= 4 -> host.importSurveyPhoto(parts[1], parts[2], parts[3])
            parts[0] == "survey_photo" && parts.size >= 5 -> viewPhotos(parts[1], parts[2], parts[3], parts[4])
            parts[0] == "survey_category" && parts.size >= 4 -> showPhotoCategory(parts[1], parts[2], parts[3])
        }
        invalidate()
    }

    private fun selectTool(next: Tool) {
        host.clearCanvasInput()
        businessMarkerDrafts.clear()
        pendingMarkerPoint = null
        selectedMarkerId = null
        // Choosing the active tool again returns to SKETCH; pending marker state is cleared in
        // either case.
        tool = if (tool == next) Tool.SKETCH else next
        publishedCanvasStatusKey = ""
    }

    private fun openSpecification(rowId: String?) {
        val row = draft.attachments.firstOrNull { it.id == rowId } ?: return
        val type = SurveyRecordVariantPolicy.selected(template, row.values) ?: return
        // The specification field is looked up by its plain id or by the id scoped to the selected
        // record type.
        val field = visibleSurveyFields(row.id).firstOrNull { it.id == "specification" || it.id == "attachmentInput:${type.id}:specification" } ?: return
        val hit = fieldHits.lastOrNull { it.rowId == row.id && it.fieldId == field.id }
            ?: FieldHit(RectF(), field.id, field.label, field.inputMode, row.id)
        openSurveyField(hit)
    }

    private fun viewPhotos(formId: String, recordId: String, categoryId: String, photoId: String) {
        // The category must belong to the same form, otherwise nothing opens.
        val category = template.photoCategories.firstOrNull { it.id == categoryId && it.formId == formId } ?: return
        val photos = SurveyPhotoPolicy.forItem(draft, formId, recordId, categoryId)
        host.viewSurveyPhotos(category.label, photos, photoId) { deleted -> deleteSurveyPhoto(deleted) }
    }

    private fun showPhotoCategory(formId: String, recordId: String, categoryId: String) {
        val category = template.photoCategories.firstOrNull { it.id == categoryId && it.formId == formId } ?: return
        // Minimum photo counts are evaluated against the house fields for the object section, and
        // against the record's values otherwise.
        val values = if (formId == template.objectSectionId) draft.houseFields else draft.attachments.firstOrNull { it.id == recordId }?.values.orEmpty()
        host.showPhoneSurveyPhotoCategory(
            category.label,
            com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy.minimumPhotos(category, template, values),
            { SurveyPhotoPolicy.forItem(draft, formId, recordId, categoryId) },
            { deleted -> deleteSurveyPhoto(deleted) },
            { host.captureSurveyPhoto(formId, recordId, categoryId) },
            { host.importSurveyPhoto(formId, recordId, categoryId) },
        )
    }

    fun deleteSurveyPhoto(photoId: String) {
        // An unknown photo id is ignored without an undo step or notice.
        if (draft.photos.none { it.id == photoId }) return
        mutateSurvey { SurveyPhotoPolicy.remove(draft, setOf(photoId)) }
        host.notify("照片已移除，可撤销")
    }

    // ---- Members the extension layers call ----

    fun flushSave() {
        handler?.removeCallbacks(saveRunnable)
        // Saves at once only when there are unsaved changes and no save is already pending for the
        // current epoch.
        if (!saved && pendingSaveEpoch != editEpoch) saveNow()
    }

    fun finishSurveyFieldEditing() {
        host.closeSurveyEditor()
        activeSurveyField = null
        invalidate()
    }

    fun deleteAttachmentRecords(ids: Set<String>): Boolean {
        var removed = false
        mutateSurvey { removed = SurveyAttachmentPolicy.remove(draft, ids) > 0 }
        // When nothing was removed, the undo entry from mutateSurvey is taken back and false is
        // returned.
        if (!removed) {
            undo.removeLastOrNull()
            return false
        }
        // If the selected record was deleted, the first remaining record is selected; with none
        // left the panel returns to HOUSE.
        if (selectedAttachmentId in ids) {
            selectedAttachmentId = draft.attachments.firstOrNull()?.id
            if (selectedAttachmentId == null) panel = Panel.HOUSE
        }
        activeSurveyField = null
        panelScroll = 0f
        invalidate()
        return true
    }

    fun clearSketchSelection() {
        sketchSelectedEdgeIds.clear()
        sketchSelectedStructureIds.clear()
        selectedSketchFaceId = null
        previewTargetEdgeId = null
    }

    fun cancelPendingGestureAction() {
        // Advancing the versions makes every posted long-press callback return without acting.
        ++toolRailLongPressVersion
        ++structureLongPressVersion
        ++attachmentLongPressVersion
        toolRailLongPressArmed = false
        structureLongPressArmed = false
        attachmentLongPressArmed = false
        gestureTargetEdgeIds = emptySet()
        gestureTargetFaceIds = emptySet()
        gestureTargetStructureIds = emptySet()
        gestureTargetAnnotationIds = emptySet()
        gestureTargetMeasurementIds = emptySet()
        angleMarkTaps.clear()
    }

    fun resetSmartAngleBrake() {
        smartAngleCandidate = null
    }

    fun clearSnapPreview() {
        snapNodeId = null
        previewTargetEdgeId = null
    }

    fun finishMarkerDrag(cancelled: Boolean) {
        val id = draggingMarkerId ?: return
        draggingMarkerId = null
        val start = markerDragStart
        markerDragStart = null
        // On cancel the marker goes back to where the drag began, and the undo entry recorded at
        // the press is dropped.
        if (cancelled) {
            start?.let { point -> draft.annotations.firstOrNull { it.id == id }?.let { it.anchorX = point.x; it.anchorY = point.y } }
            undo.removeLastOrNull()
        } else {
            dirty()
        }
        invalidate()
    }

    fun publishWorkspaceStatus() {
        val now = System.currentTimeMillis()
        val hint = sketchTransientHint?.takeIf { now < sketchTransientHintUntil }
        // The first matching message wins: a save error, then the result message on the result
        // module, the settlement message, a live transient hint, and finally the active tool's
        // instructions on the sketch module.
        val (message, tone) = when {
            lastSaveError != null -> "保存失败：$lastSaveError" to PropertySurveyStatusTone.ERROR
            workspaceModule == WorkspaceModule.RESULT && artifactMessage != null -> artifactMessage to PropertySurveyStatusTone.INFO
            settlementStatusMessage != null -> settlementStatusMessage to
                if (settlementStatusIsError) PropertySurveyStatusTone.ERROR else PropertySurveyStatusTone.SUCCESS
            hint != null -> hint to PropertySurveyStatusTone.INFO
            workspaceModule == WorkspaceModule.SKETCH && tool != Tool.SKETCH -> when (tool) {
                Tool.MARKER -> "标记：点按放置编号，拖画业务标记"
                Tool.AUXILIARY -> "辅尺：从节点拖到节点或边线"
                else -> "擦除：划过要删除的内容"
            } to PropertySurveyStatusTone.INFO
            else -> null to PropertySurveyStatusTone.INFO
        }
        val key = "$message|$tone"
        // Only a changed message or tone reaches the host, since this runs on every frame.
        if (key == publishedCanvasStatusKey) return
        publishedCanvasStatusKey = key
        host.updateWorkspaceStatus(message, tone)
    }

    fun structureScreenBounds(s: StructureAssignment, anchor: PointF, maxDistance: Float): RectF {
        // The label is laid out with a 150 dp wrap width, and the box is padded by maxDistance on
        // every side.
        val layout = structureLabelLayout(structureLabel(s), dp(150f))
        return RectF(
            anchor.x - layout.width / 2f - maxDistance,
            anchor.y - layout.height / 2f - maxDistance,
            anchor.x + layout.width / 2f + maxDistance,
            anchor.y + layout.height / 2f + maxDistance,
        )
    }

    fun auxiliaryEndpoints(m: Measurement): Pair<PointF, PointF>? {
        // A control measurement runs from its first node to its second node or, when it targets an
        // edge, to the foot of the perpendicular on that edge. Missing nodes or edges give null.
        val start = m.nodeIds.firstOrNull()?.let { node(it) } ?: return null
        val targetEdgeId = m.targetEdgeId
        if (targetEdgeId == null) {
            val end = m.nodeIds.getOrNull(1)?.let { node(it) } ?: return null
            return PointF(start.x, start.y) to PointF(end.x, end.y)
        }
        val edge = draft.edges.firstOrNull { it.id == targetEdgeId } ?: return null
        val foot = footOnEdge(start.id, edge) ?: return null
        return PointF(start.x, start.y) to foot
    }

    fun suggestedAuxiliaryNodes(): Pair<String, String>? {
        val solve = draft.solveRecord ?: return null
        // A line is suggested only while a solve record exists and its status is not "solved".
        if (solve.status == "solved") return null
        return RightAngleConstraintPolicy.suggestAuxiliaryNodes(draft, solve)
    }

    fun parseStructure(raw: String): StructureInputPolicy.Result = StructureInputPolicy.parse(raw, template.structures)

    fun drawWorldStroke(canvas: Canvas, ink: InkStroke) {
        if (ink.points.isEmpty()) return
        paint.style = Paint.Style.STROKE
        paint.color = ink.color
        paint.strokeWidth = dp(ink.width)
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.pathEffect = null
        path.reset()
        ink.points.forEachIndexed { index, point ->
            val screen = worldToScreen(point.x, point.y)
            if (index == 0) path.moveTo(screen.x, screen.y) else path.lineTo(screen.x, screen.y)
        }
        // A single point is drawn as a 0.1 px segment, so the round cap shows it as a dot.
        if (ink.points.size == 1) {
            val screen = worldToScreen(ink.points[0].x, ink.points[0].y)
            path.lineTo(screen.x + 0.1f, screen.y)
        }
        canvas.drawPath(path, paint)
        // The cap and join go back to BUTT and MITER for the drawing that follows.
        paint.strokeCap = Paint.Cap.BUTT
        paint.strokeJoin = Paint.Join.MITER
    }

    fun drawSmartAnglePreview(canvas: Canvas) {
        val candidate = smartAngleCandidate ?: return
        val ink = activeInk ?: return
        val start = ink.points.firstOrNull() ?: return
        val end = previewWorld ?: return
        val a = worldToScreen(start.x, start.y)
        val b = worldToScreen(end.x, end.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.color = Color.argb(140, 0, 112, 132)
        paint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(dp(4f), dp(4f)), 0f)
        // The guide starts 12 dp behind the stroke's start and reaches at least 60 dp ahead, even
        // for a very short stroke.
        val length = hypot(b.x - a.x, b.y - a.y).coerceAtLeast(dp(60f))
        canvas.drawLine(a.x - candidate.directionX * dp(12f), a.y - candidate.directionY * dp(12f), a.x + candidate.directionX * length, a.y + candidate.directionY * length, paint)
        paint.pathEffect = null
    }

    fun drawLinePreview(canvas: Canvas) {
        val end = previewWorld ?: return
        // The preview starts at the auxiliary start node or at the first point of a smart stroke;
        // in any other case nothing is drawn.
        val start = when {
            tool == Tool.AUXILIARY -> auxiliaryStartNodeId?.let { node(it) }?.let { PointF(it.x, it.y) }
            activeInkSmart -> activeInk?.points?.firstOrNull()?.let { PointF(it.x, it.y) }
            else -> null
        } ?: return
        val a = worldToScreen(start.x, start.y)
        val b = worldToScreen(end.x, end.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.6f)
        paint.color = if (tool == Tool.AUXILIARY) auxiliaryColor else selectionColor
        paint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(dp(6f), dp(4f)), 0f)
        canvas.drawLine(a.x, a.y, b.x, b.y, paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        canvas.drawCircle(b.x, b.y, dp(3.5f), paint)
        previewHint?.let { text(canvas, it, b.x + dp(10f), b.y - dp(10f), selectionColor, dp(10f), true) }
    }

    fun drawNodes(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        draft.nodes.forEach { node ->
            val screen = worldToScreen(node.x, node.y)
            val degree = draft.edges.count { it.startNodeId == node.id || it.endNodeId == node.id }
            val highlighted = node.id == snapNodeId || node.id == auxiliaryStartNodeId || node.id == auxiliaryTargetNodeId
            paint.color = when {
                highlighted -> selectionColor
                // A node with exactly one edge is drawn in the warning colour; a node with none is
                // drawn in the line colour.
                degree == 1 -> warning
                else -> lineColor
            }
            canvas.drawCircle(screen.x, screen.y, dp(if (highlighted) 5f else 3f), paint)
        }
    }

    // ---- Accessibility over the drawn targets ----

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = accessibilityProvider

    private val accessibilityProvider = object : AccessibilityNodeProvider() {
        // Virtual view ids are indices into this list, built again on every call from the last
        // frame's hit lists: read-only targets first, then buttons.
        private fun targets(): List<AccessibleTarget> = readOnlyTargets.toList() +
            buttonHits.map { hit -> AccessibleTarget(hit.id, hit.rect, surveyStripLabels[hit.id.substringAfter('|')] ?: hit.id, true) { performButton(hit.id) } }

        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            if (virtualViewId == View.NO_ID) {
                val info = AccessibilityNodeInfo.obtain(this@PropertySurveyView)
                onInitializeAccessibilityNodeInfo(info)
                // Each child is added by its index, so ids stay valid only until the next frame
                // rebuilds the lists.
                targets().indices.forEach { info.addChild(this@PropertySurveyView, it) }
                return info
            }
            val target = targets().getOrNull(virtualViewId) ?: return null
            return AccessibilityNodeInfo.obtain(this@PropertySurveyView, virtualViewId).apply {
                setParent(this@PropertySurveyView)
                packageName = context.packageName
                className = if (target.actionable) "android.widget.Button" else "android.widget.TextView"
                text = target.label
                // The rect is rounded outward to whole pixels, then shifted by the view's position
                // on screen to give the screen bounds.
                val origin = IntArray(2).also(::getLocationOnScreen)
                val bounds = Rect()
                target.rect.roundOut(bounds)
                setBoundsInParent(bounds)
                bounds.offset(origin[0], origin[1])
                setBoundsInScreen(bounds)
                isVisibleToUser = true
                if (target.actionable) {
                    isClickable = true
                    addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
                }
            }
        }

        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            // The host view itself uses the standard accessibility actions; virtual targets accept
            // only a click, and only when actionable.
            if (virtualViewId == View.NO_ID) return performAccessibilityAction(action, arguments)
            val target = targets().getOrNull(virtualViewId) ?: return false
            if (action != AccessibilityNodeInfo.ACTION_CLICK || !target.actionable) return false
            target.action()
            return true
        }
    }
}
