/*
 * Extension functions on PropertySurveyView that classify pointer input, lay out the canvas, panel
 * and tool rail rectangles, map between world and screen coordinates, and run geometry queries and
 * edits on the draft sketch. The input classifiers read the gesture fields stored on the view,
 * such as tool type, source and down position, and pick either the touch or the mouse thresholds.
 * Zoom and viewport fitting change worldScale and worldOriginX/Y, and screenToWorld and
 * worldToScreen then use those values. Long presses on attachment rows and on the tool rail are
 * posted to the view's handler and guarded by version counters, so cancelling one only bumps its
 * counter. splitLineEdgeAt rewrites edges and keeps constraints, measurements, relations and
 * selections pointing at the new pieces, while the drawing helpers share and reset the view's
 * paint objects.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.selterio.anyfield.propertysurvey.geometry.DraftDeletionPolicy
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceSegment
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.SketchZoomPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.geometry.TopologyFace
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.ChainPathMidpoint
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.EdgeSnapCandidate
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.WorkspaceModule
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * A gesture counts as mouse if its stored tool type is mouse or its stored input source contains
 * every mouse source bit. Every other tool type, stylus included, takes the direct-touch
 * thresholds below.
 */
fun PropertySurveyView.mouseGesture(): Boolean =
    gestureToolType == MotionEvent.TOOL_TYPE_MOUSE ||
        gestureInputSource and InputDevice.SOURCE_MOUSE == InputDevice.SOURCE_MOUSE

/**
 * True only when the event is not from a stylus source and every pointer reports a finger tool. An
 * event with zero pointers is rejected.
 */
fun PropertySurveyView.fingerOnlyEvent(event: MotionEvent): Boolean =
    event.pointerCount > 0 &&
        !event.isFromSource(InputDevice.SOURCE_STYLUS) &&
        (0 until event.pointerCount).all { index -> event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER }

fun PropertySurveyView.ctrlPressed(event: MotionEvent): Boolean =
    event.metaState and KeyEvent.META_CTRL_ON != 0

/**
 * Counts as zoom input with two or more pointers, or with a single pointer while Ctrl is held, so
 * a cursor can act as a pinch. Any stylus or eraser pointer, or a stylus source, disqualifies the
 * event.
 */
fun PropertySurveyView.simulatedZoomEvent(event: MotionEvent): Boolean =
    event.pointerCount > 0 &&
        !event.isFromSource(InputDevice.SOURCE_STYLUS) &&
        (ctrlPressed(event) || event.pointerCount >= 2) &&
        (0 until event.pointerCount).none { index -> penTool(event.getToolType(index)) }

/**
 * The mode flag passed to ThreeDInteractionPolicy is true only in the RESULT module with
 * resultThreeDimensional set. The pointer-count rule is left to that policy.
 */
fun PropertySurveyView.threeDNavigationEvent(event: MotionEvent): Boolean =
    ThreeDInteractionPolicy.acceptsNavigation(
        workspaceModule == WorkspaceModule.RESULT && resultThreeDimensional,
        event.pointerCount
    )

/**
 * Returns the distance between the first two pointers. It gives null with fewer than two pointers,
 * or when the span is no more than 2 dp.
 */
fun PropertySurveyView.threeDPinchSpan(event: MotionEvent): Float? {
    if (event.pointerCount < 2) return null
    val span = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
    return span.takeIf { it > dp(2f) }
}

fun PropertySurveyView.penDrawingGesture(): Boolean =
    gestureRegion == "drawing" && penTool(gestureToolType)

/**
 * Decides whether a second pointer landing during an ink stroke turns into navigation instead of
 * drawing. It must be a pointer-down while activeInk exists, within 900 ms of downTime (2500 ms
 * with Ctrl), and finger-only or simulated zoom. The drawing pointer must also still be within 4
 * dp of its down point. Example: at 300 ms with a 3 dp drift it qualifies; at 1000 ms without Ctrl
 * it does not.
 */
fun PropertySurveyView.intentionalTwoFingerNavigationStart(event: MotionEvent): Boolean {
    if (event.actionMasked != MotionEvent.ACTION_POINTER_DOWN || activeInk == null) return false
    val maxDelay = if (ctrlPressed(event)) 2_500L else 900L
    if (event.eventTime - downTime > maxDelay) return false
    if (!fingerOnlyEvent(event) && !simulatedZoomEvent(event)) return false
    // findPointerIndex returns -1 when the drawing pointer is not part of this event, which ends
    // the check.
    val primaryIndex = event.findPointerIndex(activeDrawingPointerId)
    if (primaryIndex < 0) return false
    val excursion = hypot(event.getX(primaryIndex) - downScreen.x, event.getY(primaryIndex) - downScreen.y)
    return excursion <= dp(4f)
}

fun PropertySurveyView.directTouchGesture(): Boolean = !mouseGesture()

/**
 * Direct input reads each threshold from drawingSettings. Mouse input uses the template snap
 * distance or the fixed dp values 4, 6 and 26.
 */
fun PropertySurveyView.nodeStartCaptureDp(): Float =
    if (directTouchGesture()) drawingSettings.nodeStartCaptureDp else template.nodeSnapDp

fun PropertySurveyView.nodeSnapEnterDp(): Float =
    if (directTouchGesture()) drawingSettings.nodeSnapEnterDp else template.nodeSnapDp

/**
 * For mouse input the exit radius equals the enter radius, so mouse snapping has no hysteresis.
 */
fun PropertySurveyView.nodeSnapExitDp(): Float =
    if (directTouchGesture()) drawingSettings.nodeSnapExitDp else nodeSnapEnterDp()

fun PropertySurveyView.longPressSlopDp(): Float =
    if (directTouchGesture()) drawingSettings.longPressSlopDp else 4f

fun PropertySurveyView.tapSlopDp(): Float =
    if (directTouchGesture()) drawingSettings.tapSlopDp else 6f

fun PropertySurveyView.dimensionDragDp(): Float =
    if (directTouchGesture()) drawingSettings.dimensionDragDp else 26f

/**
 * Straight-line screen distance from the gesture's down point, by default to the last recorded
 * screen position.
 */
fun PropertySurveyView.gestureDistancePx(x: Float = lastScreen.x, y: Float = lastScreen.y): Float =
    hypot(x - downScreen.x, y - downScreen.y)

fun PropertySurveyView.withinLongPressSlop(x: Float = lastScreen.x, y: Float = lastScreen.y): Boolean =
    gestureDistancePx(x, y) <= dp(longPressSlopDp())

/**
 * Zooms about a screen pivot so the world point under it stays fixed: the pivot is converted to
 * world with the old scale, then the origin is solved for the new scale. Example: origin 100,
 * scale 2 and pivot 200 give world 50. If the new scale is 4, the origin becomes 200 − 50·4 = 0,
 * and world 50 again maps to screen 200. Non-finite or non-positive factors and pivots outside
 * canvasRect return false without redrawing.
 */
fun PropertySurveyView.zoomSketchAt(rawFactor: Float, pivotX: Float, pivotY: Float): Boolean {
    if (rawFactor.isInfinite() || rawFactor.isNaN() || rawFactor <= 0f || !canvasRect.contains(pivotX, pivotY)) return false
    val oldScale = worldScale
    // The scale comes from SketchZoomPolicy and need not equal oldScale·rawFactor. The origin math
    // below uses whatever value it returns.
    val newScale = SketchZoomPolicy.scaled(oldScale, rawFactor)
    val worldX = (pivotX - worldOriginX) / oldScale
    val worldY = (pivotY - worldOriginY) / oldScale
    worldScale = newScale
    worldOriginX = pivotX - worldX * newScale
    worldOriginY = pivotY - worldY * newScale
    invalidate()
    return true
}

/**
 * Recomputes the toolbar, canvas, panel and tool rail rectangles from the view size and the
 * module. topHeight and leftRailWidth are always zero here, and a 60 dp tools band sits above the
 * canvas only in RESULT.
 */
fun PropertySurveyView.updateLayout(w: Float = width.toFloat(), h: Float = height.toFloat()) {
    topHeight = 0f
    leftRailWidth = 0f
    toolsHeight = if (workspaceModule == WorkspaceModule.RESULT) dp(60f) else 0f
    // Stacked layout: the canvas takes 58% of the height below the tools band and the panel takes
    // the rest. Example: h = 1000 with no tools band puts the split at 580. The tool rail is
    // emptied and its scroll reset.
    if (ArtifactLayoutPolicy.shouldStackPanel(false, w / density)) {
        val separatorTop = topHeight + toolsHeight
        val separator = separatorTop + (h - separatorTop) * 0.58f
        rightWidth = w
        toolbarRect.set(0f, 0f, w, topHeight)
        toolRailViewport.setEmpty()
        canvasRect.set(0f, separatorTop, w, separator)
        panelRect.set(0f, separator, w, h)
        toolRailCombined = false
        toolRailPhoneBottom = false
        toolRailScroll = 0f
        return
    }
    // Side by side, SURVEY gives the panel the full width and leaves the canvas zero wide, since
    // panelLeft is 0. SKETCH gives the canvas the full width and an empty panel. RESULT, with
    // rightWidth 0, also gives the canvas the full width.
    rightWidth = when (workspaceModule) {
        WorkspaceModule.SKETCH, WorkspaceModule.RESULT -> 0f
        WorkspaceModule.SURVEY -> w
    }
    val panelLeft = when (workspaceModule) {
        WorkspaceModule.SKETCH -> w
        WorkspaceModule.SURVEY -> 0f
        WorkspaceModule.RESULT -> w - rightWidth
    }
    toolbarRect.set(0f, 0f, w, topHeight)
    canvasRect.set(0f, topHeight + toolsHeight, panelLeft, h)
    panelRect.set(
        if (workspaceModule == WorkspaceModule.SURVEY) 0f else panelLeft,
        topHeight + toolsHeight,
        w,
        h
    )
    // Only SKETCH has a tool rail; every other module clears its viewport.
    if (workspaceModule == WorkspaceModule.SKETCH) updateToolRailViewport(w, h) else toolRailViewport.setEmpty()
    toolRailCombined = false
    toolRailScroll = 0f
}

/**
 * Sizes the rail for ToolRailDockPolicy. Its length is capped at 370 dp or at the height left
 * after two 8 dp margins, whichever is smaller, but that height never counts as less than 64 dp.
 * Its width is capped the same way at 380 dp, with a 292 dp floor.
 */
fun PropertySurveyView.updateToolRailViewport(w: Float, h: Float) {
    // A hovered dock candidate takes precedence over the saved dock, so the rail previews where it
    // would land.
    val retained = toolRailDragCandidate ?: toolRailDock
    // While dragging without a dock candidate the rail floats under the finger.
    val drag = toolRailDragging && toolRailDragCandidate == null
    val box = if (drag) {
        toolRailDragPoint.let { drop ->
            ToolRailDockPolicy.floatingBox(
                drop.x, drop.y, ToolRailDockPolicy.horizontal(toolRailDock), w, h, topHeight,
                dp(8f), dp(70f), dp(370f).coerceAtMost((h - topHeight - 2f * dp(8f)).coerceAtLeast(dp(64f))),
                dp(380f).coerceAtMost((w - 2f * dp(8f)).coerceAtLeast(dp(292f))), dp(64f)
            )
        }
    } else {
        ToolRailDockPolicy.dockBox(
            retained, w, h, topHeight, dp(8f), dp(70f),
            dp(370f).coerceAtMost((h - topHeight - 2f * dp(8f)).coerceAtLeast(dp(64f))),
            dp(380f).coerceAtMost((w - 2f * dp(8f)).coerceAtLeast(dp(292f))), dp(64f)
        )
    }
    // While dragging, the displayed dock follows the candidate, and toolRailPhoneBottom records
    // whether that dock is horizontal.
    toolRailDisplayedDock = retained
    toolRailPhoneBottom = ToolRailDockPolicy.horizontal(retained)
    toolRailViewport.set(box.left, box.top, box.right, box.bottom)
}

/**
 * Fits the sketch into sketchFitViewport. It collects every node, arc control point,
 * drawing-region ink point, relation endpoint, and measurement, structure and annotation anchor.
 * It then scales their bounding box to fit with 28 dp margins on each side and centres it.
 */
fun PropertySurveyView.resetViewport() {
    val pts = ArrayList<PointF>()
    draft.nodes.forEach { pts.add(PointF(it.x, it.y)) }
    draft.edges.forEach { e ->
        if (e.controlX != null && e.controlY != null) pts.add(PointF(e.controlX!!, e.controlY!!))
    }
    draft.inks.filter { it.region == "drawing" }.forEach { ink -> ink.points.forEach { pts.add(PointF(it.x, it.y)) } }
    draft.relations.forEach { pts.add(PointF(it.fromX, it.fromY)); pts.add(PointF(it.toX, it.toY)) }
    draft.measurements.forEach { pts.add(PointF(it.anchorX, it.anchorY)) }
    draft.structures.forEach { pts.add(PointF(it.anchorX, it.anchorY)) }
    draft.annotations.forEach { pts.add(PointF(it.anchorX, it.anchorY)) }
    val bounds = sketchFitViewport()
    // With nothing to fit, or a fit area of 80 dp or less in either direction, it falls back to a
    // scale equal to the density (at least 1). The origin is then placed 18% across and 22% down
    // the fit area.
    if (pts.isEmpty() || bounds.width() <= dp(80f) || bounds.height() <= dp(80f)) {
        worldScale = density.coerceAtLeast(1f)
        worldOriginX = bounds.left + bounds.width() * 0.18f
        worldOriginY = bounds.top + bounds.height() * 0.22f
    } else {
        val minX = pts.minOf { it.x }
        val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }
        val maxY = pts.maxOf { it.y }
        // Each extent has a floor of dp(32)/density world units, so a single point or a straight
        // line cannot divide by zero.
        val sketchWidth = (maxX - minX).coerceAtLeast(dp(32f) / density)
        val sketchHeight = (maxY - minY).coerceAtLeast(dp(32f) / density)
        val margins = dp(28f) * 2f
        // Example at density 1: a 400×300 fit area and a 100×50 sketch give min((400−56)/100,
        // (300−56)/50) = min(3.44, 4.88) = 3.44. The scale never drops below 0.28, however large
        // the sketch is.
        worldScale = min((bounds.width() - margins) / sketchWidth, (bounds.height() - margins) / sketchHeight)
            .coerceAtLeast(0.28f)
        // Places the centre of the bounding box at the centre of the fit area.
        worldOriginX = bounds.centerX() - (minX + maxX) * 0.5f * worldScale
        worldOriginY = bounds.centerY() - (minY + maxY) * 0.5f * worldScale
    }
    // Set on both paths, including the empty-sketch fallback.
    initializedViewport = true
    invalidate()
}

/**
 * Shrinks canvasRect by the SketchZoomPolicy insets, using the narrow variant when the view is
 * under 620 dp wide. If that leaves less than 96 dp in either direction, a flat 10 dp inset is
 * used instead.
 */
fun PropertySurveyView.sketchFitViewport(): RectF {
    val insets = SketchZoomPolicy.fitInsets(width / density < 620f)
    val left = canvasRect.left + dp(insets.left)
    val top = canvasRect.top + dp(insets.top)
    val right = canvasRect.right - dp(insets.right)
    val bottom = canvasRect.bottom - dp(insets.bottom)
    return if (right - left >= dp(96f) && bottom - top >= dp(96f)) RectF(left, top, right, bottom) else {
        RectF(canvasRect.left + dp(10f), canvasRect.top + dp(10f), canvasRect.right - dp(10f), canvasRect.bottom - dp(10f))
    }
}

/**
 * Averages the positions of all pointers except excludedIndex. If no pointer is left, it falls
 * back to the event's primary position.
 */
fun PropertySurveyView.touchCentroid(event: MotionEvent, excludedIndex: Int = -1): PointF {
    var sumX = 0f
    var sumY = 0f
    var count = 0
    for (index in 0 until event.pointerCount) {
        if (index == excludedIndex) continue
        sumX += event.getX(index)
        sumY += event.getY(index)
        count += 1
    }
    return if (count == 0) PointF(event.x, event.y) else PointF(sumX / count, sumY / count)
}

/**
 * Abandons the single-pointer gesture in progress and clears every preview, snap, auxiliary and
 * dimension target. A non-eraser ink stroke drops the most recent undo entry. A structure drag is
 * rolled back through undo(). Both happen only when the undo stack is non-empty.
 */
fun PropertySurveyView.cancelCurrentGestureForMultiTouch() {
    val ink = activeInk
    if (ink != null && !activeInkEraser && undo.isNotEmpty()) undo.removeLast()
    activeInk = null
    activeInkSmart = false
    activeInkEraser = false
    activeDrawingPointerId = MotionEvent.INVALID_POINTER_ID
    resetSmartAngleBrake()
    previewWorld = null
    previewHint = null
    auxiliaryStartNodeId = null
    auxiliaryTargetNodeId = null
    auxiliaryTargetEdgeId = null
    auxiliaryTargetPoint = null
    clearSnapPreview()
    specialDownWorld = null
    specialTargetEdgeId = null
    specialTargetStructureId = null
    dimensionTrace.clear()
    dimensionPreviewEdgeIds = emptySet()
    structureLongPressArmed = false
    if (draggingStructureIds.isNotEmpty()) {
        draggingStructureIds = emptySet()
        structureDragLastWorld = null
        if (undo.isNotEmpty()) undo()
    }
    // A marker drag is ended through finishMarkerDrag(true) rather than only cleared.
    if (draggingMarkerId != null) finishMarkerDrag(true)
}

/**
 * Arms a 520 ms long press on the attachment row under the point. The last matching hit rect wins,
 * and rows without an id are ignored.
 */
fun PropertySurveyView.armAttachmentLongPress(x: Float, y: Float) {
    val row = attachmentRowHits.lastOrNull { it.rect.contains(x, y) } ?: return
    val attachmentId = row.rowId ?: return
    attachmentLongPressArmed = true
    attachmentLongPressTriggered = false
    attachmentLongPressRowId = attachmentId
    // Each arm bumps attachmentLongPressVersion, and the posted runnable compares it against its
    // captured token. A later arm or a cancel therefore makes an older pending runnable return
    // without touching anything.
    val token = ++attachmentLongPressVersion
    handler.postDelayed({
        // Fires only if the press is still armed, the attachment list is still in its scrolling
        // gesture, and the pointer stayed within the long-press slop. It then disarms, marks
        // itself triggered and ends the list scroll.
        if (token != attachmentLongPressVersion || !attachmentLongPressArmed || !scrollingAttachmentList) return@postDelayed
        if (!withinLongPressSlop()) return@postDelayed
        attachmentLongPressArmed = false
        attachmentLongPressTriggered = true
        scrollingAttachmentList = false
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        val attachment = draft.attachments.firstOrNull { it.id == attachmentId } ?: return@postDelayed
        val raw = attachment.values[template.attachmentNameFieldId] as? String
        // A blank name field falls back to the attachments label and the record's 1-based position
        // in the list.
        val name = if (raw.isNullOrBlank()) {
            "${template.surveyLayout.attachmentsLabel} 第 ${draft.attachments.indexOf(attachment) + 1} 项"
        } else {
            raw
        }
        // attachmentLongPressTriggered is cleared only inside this callback, whether or not the
        // deletion happened.
        host.confirmAction(
            "删除“$name”整条记录及其照片关联？照片文件保留，可通过撤销恢复。",
            "删除"
        ) { deleted ->
            if (deleted && deleteAttachmentRecords(setOf(attachmentId))) host.notify("已删除，可撤销")
            attachmentLongPressTriggered = false
        }
        invalidate()
    }, 520L)
}

/**
 * Disarming and bumping the version is enough to invalidate a runnable that is already posted.
 */
fun PropertySurveyView.cancelAttachmentLongPress() {
    attachmentLongPressArmed = false
    ++attachmentLongPressVersion
    attachmentLongPressRowId = null
}

/**
 * Records the pressed rail button and posts a 420 ms check. If the gesture is still in
 * tool-rail-press and within slop, it becomes a rail drag and drops the button press. The current
 * position then goes through updateToolRailDrag, so a dock candidate exists at once.
 */
fun PropertySurveyView.armToolRailDrag(x: Float, y: Float) {
    gestureRegion = "tool-rail-press"
    pressedButton = buttonHits.lastOrNull { it.rect.contains(x, y) }
    toolRailLongPressArmed = true
    val token = ++toolRailLongPressVersion
    handler.postDelayed({
        if (token != toolRailLongPressVersion || !toolRailLongPressArmed || gestureRegion != "tool-rail-press") {
            return@postDelayed
        }
        if (!withinLongPressSlop()) return@postDelayed
        toolRailLongPressArmed = false
        toolRailDragging = true
        pressedButton = null
        gestureRegion = "tool-rail-drag"
        toolRailDragPoint.set(lastScreen.x, lastScreen.y)
        updateToolRailDrag(lastScreen.x, lastScreen.y)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
    }, 420L)
    invalidate()
}

/**
 * Tracks the drag point and asks ToolRailDockPolicy for a dock candidate. The tick and the 420 ms
 * flash happen only when the candidate changes to a non-null dock, not on every move and not when
 * leaving a dock.
 */
fun PropertySurveyView.updateToolRailDrag(x: Float, y: Float) {
    toolRailDragPoint.set(x, y)
    val candidate = ToolRailDockPolicy.candidate(x, y, width.toFloat(), height.toFloat(), topHeight, dp(64f))
    if (candidate != toolRailDragCandidate) {
        toolRailDragCandidate = candidate
        if (candidate != null) {
            toolRailDockFlashUntil = System.currentTimeMillis() + 420L
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }
}

/**
 * Only an uncancelled drag that ends over a candidate saves it as the dock and stores its enum
 * name under the "dock" preference. Drag state is cleared either way, and updateLayout re-places
 * the rail in whichever dock results.
 */
fun PropertySurveyView.finishToolRailDrag(cancelled: Boolean) {
    toolRailLongPressArmed = false
    ++toolRailLongPressVersion
    if (toolRailDragging && !cancelled) {
        toolRailDragCandidate?.let {
            toolRailDock = it
            toolRailPreferences.edit().putString("dock", it.name).apply()
            performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }
    }
    toolRailDragging = false
    toolRailDragCandidate = null
    pressedButton = null
    toolRailDockFlashUntil = 0L
    updateLayout()
    publishedCanvasStatusKey = ""
    publishWorkspaceStatus()
}

fun PropertySurveyView.chainDimensionAnchor(chain: List<DraftEdge>): PointF? =
    chainPathMidpoint(chain)?.point

/**
 * Midpoint of the edge's two nodes. If either node is missing, it falls back to edgeLabelAnchor,
 * which then returns the origin.
 */
fun PropertySurveyView.segmentDimensionAnchor(edge: DraftEdge): PointF =
    node(edge.startNodeId)?.let { start ->
        node(edge.endNodeId)?.let { end -> PointF((start.x + end.x) / 2f, (start.y + end.y) / 2f) }
    } ?: edgeLabelAnchor(edge, 0f)

/**
 * Picks the world position of a measurement label by kind. It falls back to the stored anchor
 * whenever the referenced nodes or edges cannot be resolved.
 */
fun PropertySurveyView.measurementAnchor(measurement: Measurement): PointF = when {
    // Control measurements sit at the chord midpoint, pushed along the left-hand normal by 13 dp
    // divided by worldScale. The gap therefore stays 13 dp on screen at any zoom.
    measurement.kind == "control" -> auxiliaryEndpoints(measurement)?.let { (start, end) ->
        val dx = end.x - start.x
        val dy = end.y - start.y
        val length = hypot(dx, dy).coerceAtLeast(0.001f)
        val gap = dp(13f) / worldScale
        PointF((start.x + end.x) / 2f - (dy / length) * gap, (start.y + end.y) / 2f + (dx / length) * gap)
    } ?: PointF(measurement.anchorX, measurement.anchorY)
    // A chain uses the path midpoint only when every edge id still resolves; one missing edge
    // falls back to the stored anchor.
    measurement.kind == "chain" -> measurement.edgeIds
        .mapNotNull { id -> draft.edges.firstOrNull { it.id == id } }
        .takeIf { it.size == measurement.edgeIds.size }
        ?.let { chainDimensionAnchor(it) }
        ?: PointF(measurement.anchorX, measurement.anchorY)
    // A segment label sits at the node midpoint of its single edge.
    measurement.kind == "segment" && measurement.edgeIds.size == 1 ->
        draft.edges.firstOrNull { it.id == measurement.edgeIds.single() }?.let { segmentDimensionAnchor(it) }
            ?: PointF(measurement.anchorX, measurement.anchorY)
    // Arc kinds need their single edge to still be an ARC. The offset is 28 dp on screen,
    // converted to world units.
    measurement.kind in setOf("arc_sagitta", "arc_length") && measurement.edgeIds.size == 1 ->
        draft.edges.firstOrNull { it.id == measurement.edgeIds.single() && it.kind == EdgeKind.ARC }
            ?.let { edge -> arcLabelAnchor(edge, dp(28f) / worldScale) }
            ?: PointF(measurement.anchorX, measurement.anchorY)
    else -> PointF(measurement.anchorX, measurement.anchorY)
}

/**
 * Returns null when no face uses any of the edges. Face areas come from the solve record when one
 * exists, and otherwise from the absolute signed canvas area.
 */
fun PropertySurveyView.faceExteriorDimensionAnchor(
    edgeIds: List<String>,
    midpoint: PointF,
    unitX: Float,
    unitY: Float,
    offset: Float
): PointF? {
    // Solved face areas are read only when the solve record's status is "solved"; otherwise the
    // map is empty.
    val areas = draft.solveRecord
        ?.takeIf { it.status == "solved" }
        ?.faces
        .orEmpty()
        .associate { it.faceId to it.areaSquareMeters }
    // The selector compares containment first. Because false sorts before true, maxWithOrNull
    // favours faces that contain the midpoint and compares areas only among equals.
    val worldPoint = ResultFramePoint(midpoint.x.toDouble(), midpoint.y.toDouble())
    // Prefer a face containing the midpoint, then the largest face; the anchor is mirrored to the outside.
    return Topology.faces(draft)
        .filter { face -> face.edges.any { it.id in edgeIds } }
        .map { face -> face to ResultFaceGeometry.canvasBoundaryPoints(face) }
        .maxWithOrNull(
            compareBy<Pair<TopologyFace, List<ResultFramePoint>>> { (_, boundary) ->
                ResultFaceGeometry.contains(boundary, worldPoint)
            }.thenBy { (face, _) ->
                areas[face.id] ?: abs(face.signedCanvasArea)
            }
        )
        ?.let { (_, boundary) -> ResultFaceGeometry.labelPoint(boundary) }
        ?.let { selectedLabelPoint ->
            val normalScale = max(1.0, offset.toDouble())
            // The probe segment runs along the given unit direction, at least one unit to each
            // side of the midpoint.
            val inward = ResultFaceGeometry.inwardDimensionPoint(
                ResultFaceSegment(
                    edgeIds.joinToString("+"),
                    ResultFramePoint(
                        worldPoint.x - unitX * normalScale,
                        worldPoint.y - unitY * normalScale
                    ),
                    ResultFramePoint(
                        worldPoint.x + unitX * normalScale,
                        worldPoint.y + unitY * normalScale
                    )
                ),
                selectedLabelPoint,
                offset.toDouble()
            )
            // Reflection 2·midpoint − inward. Example: midpoint (10, 0) and inward point (10, 5)
            // give (10, −5), the same distance on the opposite side.
            PointF(
                (worldPoint.x * 2.0 - inward.x).toFloat(),
                (worldPoint.y * 2.0 - inward.y).toFloat()
            )
        }
}

/**
 * Chord midpoint shifted by offset along the left-hand normal (−dy, dx)/length. Example: nodes
 * (0,0) and (10,0) with offset 2 give (5, 2). A missing node yields (0,0). The length floor of
 * 0.001 keeps a zero-length edge at its midpoint.
 */
fun PropertySurveyView.edgeLabelAnchor(edge: DraftEdge, offset: Float): PointF {
    val start = node(edge.startNodeId) ?: return PointF()
    val end = node(edge.endNodeId) ?: return PointF()
    val dx = end.x - start.x
    val dy = end.y - start.y
    val length = hypot(dx, dy).coerceAtLeast(0.001f)
    val normalX = -dy / length
    val normalY = dx / length
    return PointF((start.x + end.x) / 2f + normalX * offset, (start.y + end.y) / 2f + normalY * offset)
}

/**
 * The curve point used is the quadratic at parameter 0.5, (start + 2·control + end)/4. An edge
 * with only one control coordinate, or a curve whose midpoint coincides with the chord midpoint,
 * uses the straight-edge rule instead.
 */
fun PropertySurveyView.arcLabelAnchor(edge: DraftEdge, offset: Float): PointF {
    val start = node(edge.startNodeId) ?: return PointF()
    val end = node(edge.endNodeId) ?: return PointF()
    val control = edge.controlX?.let { PointF(it, edge.controlY ?: return@let null) }
        ?: return edgeLabelAnchor(edge, offset)
    // Midpoint of the quadratic curve, pushed away from the chord midpoint.
    val curveMidX = (start.x + 2f * control.x + end.x) / 4f
    val curveMidY = (start.y + 2f * control.y + end.y) / 4f
    val chordMidX = (start.x + end.x) / 2f
    val chordMidY = (start.y + end.y) / 2f
    val dx = curveMidX - chordMidX
    val dy = curveMidY - chordMidY
    val length = hypot(dx, dy)
    if (length <= 0.001f) return edgeLabelAnchor(edge, offset)
    return PointF(curveMidX + (dx / length) * offset, curveMidY + (dy / length) * offset)
}

/**
 * Walks a chain end to end and returns the point halfway along its total length, with the unit
 * direction there. The walk starts at the node of the first edge that is not shared with the
 * second edge; a lone edge starts at its start node. A gap between edges, a missing node or a zero
 * total length gives null.
 */
fun PropertySurveyView.chainPathMidpoint(chain: List<DraftEdge>): ChainPathMidpoint? {
    val first = chain.firstOrNull() ?: return null
    val second = chain.getOrNull(1)
    var startId = if (second == null) {
        first.startNodeId
    } else {
        when {
            first.startNodeId == second.startNodeId || first.startNodeId == second.endNodeId -> first.endNodeId
            first.endNodeId == second.startNodeId || first.endNodeId == second.endNodeId -> first.startNodeId
            else -> return null
        }
    }
    data class Segment(val from: PointF, val to: PointF, val length: Float)
    val segments = mutableListOf<Segment>()
    for (edge in chain) {
        val endId = when (startId) {
            edge.startNodeId -> edge.endNodeId
            edge.endNodeId -> edge.startNodeId
            else -> return null
        }
        val startNode = node(startId) ?: return null
        val endNode = node(endId) ?: return null
        val length = hypot(endNode.x - startNode.x, endNode.y - startNode.y)
        /**
         * Zero-length pieces are skipped so they never divide below, but startId still advances
         * past them.
         */
        if (length > 0.0001f) segments += Segment(PointF(startNode.x, startNode.y), PointF(endNode.x, endNode.y), length)
        startId = endId
    }
    val totalLength = segments.sumOf { it.length.toDouble() }.toFloat()
    if (totalLength <= 0.0001f) return null
    val half = totalLength / 2f
    var travelled = 0f
    // Example: pieces of length 3 and 5 give half = 4. The first fails 4 ≤ 3, travelled becomes 3,
    // and the second gives fraction (4−3)/5 = 0.2. The last piece always returns, with the
    // fraction clamped to 0..1 against rounding.
    segments.forEachIndexed { index, segment ->
        if (half <= segment.length + travelled || index == segments.lastIndex) {
            val fraction = ((half - travelled) / segment.length).coerceIn(0f, 1f)
            val dx = segment.to.x - segment.from.x
            val dy = segment.to.y - segment.from.y
            return ChainPathMidpoint(
                PointF(segment.from.x + dx * fraction, segment.from.y + dy * fraction),
                dx / segment.length,
                dy / segment.length
            )
        }
        travelled += segment.length
    }
    return null
}

/**
 * Both ids must be LINE edges, and the same id returns a one-element list. Several shortest runs
 * are settled by the traced points. The result is null when nothing connects, when a tie meets
 * fewer than two trace points, or when the winner is not clearly ahead.
 */
fun PropertySurveyView.continuousEdgePath(
    firstId: String,
    lastId: String,
    trace: List<PointF>
): List<DraftEdge>? {
    val first = draft.edges.firstOrNull { it.id == firstId && it.kind == EdgeKind.LINE } ?: return null
    val last = draft.edges.firstOrNull { it.id == lastId && it.kind == EdgeKind.LINE } ?: return null
    if (first.id == last.id) return listOf(first)
    val lines = draft.edges.filter { it.kind == EdgeKind.LINE }
    // Breadth-first search over connected line edges, collecting every shortest path to the last edge.
    data class State(val edge: DraftEdge, val path: List<DraftEdge>)
    val queue = ArrayDeque<State>()
    queue.add(State(first, listOf(first)))
    // bestDepth lets an edge be enqueued again at an equal depth, so every shortest path survives,
    // not just the first found. Once targetDepth is set, longer paths are dropped.
    val bestDepth = mutableMapOf(first.id to 1)
    val completions = mutableListOf<List<DraftEdge>>()
    var targetDepth = Int.MAX_VALUE
    while (queue.isNotEmpty()) {
        val state = queue.removeFirst()
        if (state.path.size > targetDepth) continue
        if (state.edge.id == last.id) {
            targetDepth = state.path.size
            completions += state.path
            continue
        }
        val endpoints = setOf(state.edge.startNodeId, state.edge.endNodeId)
        val pathIds = state.path.map { it.id }
        // Candidates share an endpoint with the current edge. Edges already on the path are
        // excluded, so a path never reuses an edge.
        val candidates = lines.filter {
            it.id !in pathIds && (it.startNodeId in endpoints || it.endNodeId in endpoints)
        }
        for (candidate in candidates) {
            val depth = state.path.size + 1
            if (depth <= bestDepth[candidate.id].let { it ?: Int.MAX_VALUE }) {
                bestDepth[candidate.id] = depth
                queue.add(State(candidate, state.path + candidate))
            }
        }
    }
    // Paths made of the same edges in a different order count as one.
    val shortest = completions.filter { it.size == targetDepth }.distinctBy { path -> path.map { it.id }.sorted() }
    if (shortest.size == 1) return shortest.single()
    if (shortest.isEmpty() || trace.size < 2) return null
    // Mean distance of the traced points to the path; ambiguous paths need a clear winner.
    fun score(path: List<DraftEdge>): Float = trace.map { point ->
        path.minOf { edge -> edgeDistance(edge, point.x, point.y) }
    }.average().toFloat()
    // The leader must score at least 6 dp on screen, converted to world units, below the
    // runner-up; a closer pair returns null.
    val ranked = shortest.sortedBy(::score)
    val leading = ranked.first()
    val second = ranked.getOrNull(1) ?: return leading
    return leading.takeIf { score(second) - score(leading) >= dp(6f) / worldScale }
}

/**
 * Linear search by id; null when no node has it.
 */
fun PropertySurveyView.node(id: String): DraftNode? = draft.nodes.firstOrNull { it.id == id }

/**
 * Without a target edge it uses the normal snap radius through nodeAtOrCreate. With one, only a
 * node within 1.5 dp on screen is reused; otherwise a new node is added exactly at p.
 */
fun PropertySurveyView.nodeAtSnapPoint(p: PointF, targetEdgeId: String?): DraftNode {
    targetEdgeId ?: return nodeAtOrCreate(p)
    nearestNode(p.x, p.y, dp(1.5f) / worldScale)?.let { return it }
    return DraftNode(x = p.x, y = p.y).also(draft.nodes::add)
}

/**
 * Replaces a LINE edge with consecutive pieces through the given nodes, ordered by their
 * projection parameter t along the edge. Only nodes strictly inside the edge are used, with
 * endpoints and duplicates dropped. Unknown ids, non-line or degenerate edges, or no interior
 * nodes leave the draft unchanged.
 */
fun PropertySurveyView.splitLineEdgeAt(edgeId: String, splitNodes: List<DraftNode>) {
    val index = draft.edges.indexOfFirst { it.id == edgeId }
    if (index < 0) return
    val edge = draft.edges[index]
    if (edge.kind != EdgeKind.LINE) return
    val start = node(edge.startNodeId) ?: return
    val end = node(edge.endNodeId) ?: return
    val dx = end.x - start.x
    val dy = end.y - start.y
    val denominator = dx * dx + dy * dy
    if (denominator <= 0.00001f) return
    // The epsilon is the smaller of 0.0001 and 0.0001 world units expressed as a fraction of the
    // edge length.
    val endpointEpsilon = min(0.0001f, 0.0001f / kotlin.math.sqrt(denominator))
    val ordered = splitNodes
        .map { it to ((it.x - start.x) * dx + (it.y - start.y) * dy) / denominator }
        .filter { (node, t) ->
            node.id != start.id && node.id != end.id && t > endpointEpsilon && t < 1f - endpointEpsilon
        }
        .distinctBy { it.first.id }
        .sortedBy { it.second }
    if (ordered.isEmpty()) return

    // Example: split nodes at t = 0.7 and 0.3 give the order start, 0.3, 0.7, end, so three
    // pieces. Each piece copies the direction hint, style and colour, and gets its own copy of the
    // measurement ids. The pieces are inserted at the old index, so edge order is kept.
    val nodeIds = listOf(edge.startNodeId) + ordered.map { it.first.id } + edge.endNodeId
    val replacements = nodeIds.zipWithNext { from, to ->
        DraftEdge(
            startNodeId = from,
            endNodeId = to,
            kind = EdgeKind.LINE,
            directionHint = edge.directionHint,
            lineStyle = edge.lineStyle,
            color = edge.color,
            measurementIds = edge.measurementIds.toMutableList()
        )
    }
    draft.edges.removeAt(index)
    draft.edges.addAll(index, replacements)

    // A right-angle constraint moves to the first piece that touches its node. If no piece touches
    // it, the constraint is removed.
    draft.rightAngleConstraints
        .filter { it.edgeAId == edgeId || it.edgeBId == edgeId }
        .forEach { constraint ->
            val replacement = replacements.firstOrNull {
                it.startNodeId == constraint.nodeId || it.endNodeId == constraint.nodeId
            }
            if (replacement == null) {
                draft.rightAngleConstraints.removeAll { it.id == constraint.id }
            } else {
                if (constraint.edgeAId == edgeId) constraint.edgeAId = replacement.id
                if (constraint.edgeBId == edgeId) constraint.edgeBId = replacement.id
            }
        }

    draft.measurements
        .filter { edgeId in it.edgeIds }
        .forEach { measurement ->
            if (measurement.kind == "control" && measurement.targetEdgeId == edgeId) {
                // For a control measurement targeting this edge, the selected node is projected
                // onto the old line. If a split node lies within 1.5 dp on screen of that foot,
                // the measurement becomes a two-node one with no target. Otherwise it targets the
                // piece nearest the foot.
                val selected = measurement.nodeIds.singleOrNull()?.let { node(it) } ?: return@forEach
                val t = ((selected.x - start.x) * dx + (selected.y - start.y) * dy) / denominator
                val foot = PointF(start.x + dx * t, start.y + dy * t)
                val projected = ordered.firstOrNull {
                    hypot((it.first.x - foot.x).toDouble(), (it.first.y - foot.y).toDouble()) <= dp(1.5f) / worldScale
                }?.first
                if (projected != null) {
                    measurement.nodeIds = mutableListOf(selected.id, projected.id)
                    measurement.edgeIds.clear()
                    measurement.targetEdgeId = null
                } else {
                    val replacement = replacements.minByOrNull { edgeDistance(it, foot.x, foot.y) } ?: return@forEach
                    measurement.edgeIds = mutableListOf(replacement.id)
                    measurement.targetEdgeId = replacement.id
                }
                return@forEach
            }
            // Other measurements have the old id replaced in place by every piece, and become
            // "chain" once they list more than one edge.
            val position = measurement.edgeIds.indexOf(edgeId)
            val previous = measurement.edgeIds.getOrNull(position - 1)?.let { id ->
                draft.edges.firstOrNull { it.id == id }
            }
            val next = measurement.edgeIds.getOrNull(position + 1)?.let { id ->
                draft.edges.firstOrNull { it.id == id }
            }
            // Keep the replacement pieces in the chain's travel direction.
            val forward = when {
                previous != null && (previous.startNodeId == edge.startNodeId || previous.endNodeId == edge.startNodeId) -> true
                previous != null && (previous.startNodeId == edge.endNodeId || previous.endNodeId == edge.endNodeId) -> false
                next != null && (next.startNodeId == edge.endNodeId || next.endNodeId == edge.endNodeId) -> true
                next != null && (next.startNodeId == edge.startNodeId || next.endNodeId == edge.startNodeId) -> false
                else -> true
            }
            // The previous edge is checked first: touching the old start means forward and
            // touching the old end means reversed. The next edge is checked the same way. With no
            // neighbour, the pieces stay forward.
            val orderedReplacements = if (forward) replacements else replacements.asReversed()
            measurement.edgeIds.removeAt(position)
            measurement.edgeIds.addAll(position, orderedReplacements.map { it.id })
            if (measurement.edgeIds.size > 1) measurement.kind = "chain"
        }

    // Relations anchored to the old edge move to the piece nearest their stored endpoint and are
    // marked unresolved.
    draft.relations.forEach { relation ->
        if (relation.fromEdgeId == edgeId) {
            relation.fromEdgeId = replacements.minByOrNull { edgeDistance(it, relation.fromX, relation.fromY) }?.id
            relation.resolved = false
        }
        if (relation.toEdgeId == edgeId) {
            relation.toEdgeId = replacements.minByOrNull { edgeDistance(it, relation.toX, relation.toY) }?.id
            relation.resolved = false
        }
    }
    // View state follows the split: the input target is cleared, and the preview, selection and
    // gesture sets get the piece ids in place of the old id. The selection list keeps the old id's
    // position.
    if (inputTargetEdgeId == edgeId) inputTargetEdgeId = null
    if (edgeId in dimensionPreviewEdgeIds) {
        dimensionPreviewEdgeIds = dimensionPreviewEdgeIds - edgeId + replacements.map { it.id }
    }
    if (edgeId in sketchSelectedEdgeIds) {
        val selectedIndex = sketchSelectedEdgeIds.indexOf(edgeId)
        sketchSelectedEdgeIds.removeAt(selectedIndex)
        sketchSelectedEdgeIds.addAll(selectedIndex, replacements.map { it.id })
    }
    if (edgeId in gestureTargetEdgeIds) {
        gestureTargetEdgeIds = gestureTargetEdgeIds - edgeId + replacements.map { it.id }
    }
}

/**
 * Reuses the nearest node within the snap-enter radius, converted from screen dp to world units by
 * worldScale. Otherwise it appends a new node at p.
 */
fun PropertySurveyView.nodeAtOrCreate(p: PointF): DraftNode {
    nearestNode(p.x, p.y, dp(nodeSnapEnterDp()) / worldScale)?.let { return it }
    return DraftNode(x = p.x, y = p.y).also(draft.nodes::add)
}

/**
 * maxDistance is in world units. The result is null when there are no nodes or the nearest one is
 * farther than maxDistance.
 */
fun PropertySurveyView.nearestNode(x: Float, y: Float, maxDistance: Float): DraftNode? =
    draft.nodes.minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }
        ?.takeIf { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) <= maxDistance }

fun PropertySurveyView.nearestNodeExcluding(
    x: Float,
    y: Float,
    maxDistance: Float,
    excludedIds: Set<String>
): DraftNode? = draft.nodes
    .filterNot { it.id in excludedIds }
    .minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }
    ?.takeIf { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) <= maxDistance }

/**
 * Snaps to the interior of a LINE edge. The point is projected onto each line, projections within
 * 5 dp on screen of either end are rejected, and only those within thresholdDp remain. The closest
 * wins unless the runner-up is within 1.25 dp of it.
 */
fun PropertySurveyView.nearestLineInteriorSnap(
    point: PointF,
    excludedEdgeIds: Set<String> = emptySet(),
    thresholdDp: Float
): EdgeSnapCandidate? {
    val threshold = dp(thresholdDp) / worldScale
    val endpointGuard = dp(5f) / worldScale
    val candidates = draft.edges.asSequence()
        .filter { it.kind == EdgeKind.LINE && it.id !in excludedEdgeIds }
        .mapNotNull { edge ->
            val start = node(edge.startNodeId) ?: return@mapNotNull null
            val end = node(edge.endNodeId) ?: return@mapNotNull null
            val dx = end.x - start.x
            val dy = end.y - start.y
            val squaredLength = dx * dx + dy * dy
            if (squaredLength <= 0.00001f) return@mapNotNull null
            val length = kotlin.math.sqrt(squaredLength)
            val parameter = ((point.x - start.x) * dx + (point.y - start.y) * dy) / squaredLength
            val guard = endpointGuard / length
            if (parameter <= guard || parameter >= 1f - guard) return@mapNotNull null
            val projection = PointF(start.x + dx * parameter, start.y + dy * parameter)
            val distance = hypot(point.x - projection.x, point.y - projection.y)
            if (distance > threshold) return@mapNotNull null
            EdgeSnapCandidate(edge, projection, distance, parameter)
        }
        .sortedBy { it.distance }
        .take(2)
        .toList()
    val best = candidates.firstOrNull() ?: return null
    val runnerUp = candidates.getOrNull(1)
    // Two lines about equally close: the snap is ambiguous.
    if (runnerUp != null && runnerUp.distance - best.distance <= dp(1.25f) / worldScale) return null
    return best
}

/**
 * Any edge kind, measured with edgeDistance. The result is null when no edge lies within
 * maxDistance.
 */
fun PropertySurveyView.nearestEdge(x: Float, y: Float, maxDistance: Float): DraftEdge? =
    draft.edges.minByOrNull { edgeDistance(it, x, y) }
        ?.takeIf { edgeDistance(it, x, y) <= maxDistance }

/**
 * Hit-tests labels in screen space. The world query point and maxDistance are scaled to pixels,
 * and each label position comes from measurementDisplayAnchors when present, else from
 * measurementAnchor mapped to screen.
 */
fun PropertySurveyView.nearestMeasurement(x: Float, y: Float, maxDistance: Float): Measurement? {
    val screen = worldToScreen(x, y)
    val distance = maxDistance * worldScale
    return draft.measurements.minByOrNull { measurement ->
        val anchor = measurementDisplayAnchors[measurement.id]
            ?: measurementAnchor(measurement).let { worldToScreen(it.x, it.y) }
        hypot((anchor.x - screen.x).toDouble(), (anchor.y - screen.y).toDouble())
    }?.takeIf { measurement ->
        val anchor = measurementDisplayAnchors[measurement.id]
            ?: measurementAnchor(measurement).let { worldToScreen(it.x, it.y) }
        hypot((anchor.x - screen.x).toDouble(), (anchor.y - screen.y).toDouble()) <= distance
    }
}

/**
 * Returns an edge only when exactly one lies within maxDistance; zero or several give null.
 */
fun PropertySurveyView.uniqueEdgeNear(x: Float, y: Float, maxDistance: Float): DraftEdge? =
    draft.edges.filter { edgeDistance(it, x, y) <= maxDistance }.singleOrNull()

/**
 * Uses the same screen-space test as nearestMeasurement, but returns null unless exactly one label
 * is in range.
 */
fun PropertySurveyView.uniqueMeasurementNear(x: Float, y: Float, maxDistance: Float): Measurement? {
    val screen = worldToScreen(x, y)
    val distance = maxDistance * worldScale
    return draft.measurements.filter { measurement ->
        val anchor = measurementDisplayAnchors[measurement.id]
            ?: measurementAnchor(measurement).let { worldToScreen(it.x, it.y) }
        hypot((anchor.x - screen.x).toDouble(), (anchor.y - screen.y).toDouble()) <= distance
    }.singleOrNull()
}

/**
 * Takes screen coordinates. A structure is a candidate only if the point lies inside its screen
 * bounds for maxDistance; among the candidates, the one with the nearest anchor wins.
 */
fun PropertySurveyView.nearestStructureAtScreen(x: Float, y: Float, maxDistance: Float): StructureAssignment? {
    val anchors = structureDisplayAnchors()
    return draft.structures.mapNotNull { structure ->
        val anchor = anchors[structure.id] ?: worldToScreen(structure.anchorX, structure.anchorY)
        val bounds = structureScreenBounds(structure, anchor, maxDistance)
        if (!bounds.contains(x, y)) return@mapNotNull null
        structure to hypot((anchor.x - x).toDouble(), (anchor.y - y).toDouble())
    }.minByOrNull { it.second }?.first
}

/**
 * Takes a world point and a world distance and compares them in screen pixels against each
 * displayed anchor. It returns a structure only when exactly one is in range.
 */
fun PropertySurveyView.uniqueStructureNear(x: Float, y: Float, maxDistance: Float): StructureAssignment? {
    val screen = worldToScreen(x, y)
    val distance = maxDistance * worldScale
    val anchors = structureDisplayAnchors()
    return draft.structures.filter { structure ->
        val anchor = anchors[structure.id] ?: worldToScreen(structure.anchorX, structure.anchorY)
        hypot((anchor.x - screen.x).toDouble(), (anchor.y - screen.y).toDouble()) <= distance
    }.singleOrNull()
}

/**
 * Binds a measurement to one edge as a confirmed segment. Its id is removed from every edge, and
 * its anchor goes to the edge midpoint offset along the left-hand normal. The edge's measurement
 * list is replaced by this single id.
 */
fun PropertySurveyView.attachMeasurementToEdge(measurement: Measurement, edge: DraftEdge) {
    val s = node(edge.startNodeId) ?: return
    val e = node(edge.endNodeId) ?: return
    val mx = (s.x + e.x) / 2f
    val my = (s.y + e.y) / 2f
    val dx = e.x - s.x
    val dy = e.y - s.y
    val length = hypot(dx, dy).coerceAtLeast(0.001f)
    val offset = dimensionLabelWorldOffset()
    draft.edges.forEach { it.measurementIds.remove(measurement.id) }
    measurement.edgeIds.clear()
    measurement.edgeIds.add(edge.id)
    measurement.anchorX = mx - dy / length * offset
    measurement.anchorY = my + dx / length * offset
    measurement.kind = "segment"
    measurement.confirmed = true
    edge.measurementIds.clear()
    edge.measurementIds.add(measurement.id)
}

fun PropertySurveyView.refreshStructureLinks() {
    DraftDeletionPolicy.repairStructureLinks(draft)
}

/**
 * Returns the distance in world units, or Float.MAX_VALUE when a node is missing, so such an edge
 * never wins a nearest search. Lines, and arcs without a full control point, use the straight
 * segment.
 */
fun PropertySurveyView.edgeDistance(e: DraftEdge, x: Float, y: Float): Float {
    val s = node(e.startNodeId) ?: return Float.MAX_VALUE
    val t = node(e.endNodeId) ?: return Float.MAX_VALUE
    val control = e.controlX?.let { PointF(it, e.controlY ?: return@let null) }
    if (e.kind != EdgeKind.ARC || control == null) return pointToSegmentDistance(x, y, s.x, s.y, t.x, t.y)
    // Approximate the quadratic arc with 20 straight pieces.
    var previous = PointF(s.x, s.y)
    var best = Float.MAX_VALUE
    // Samples B(t) = (1−t)²·s + 2(1−t)t·c + t²·e at t = 0.05, 0.10 … 1.0 and measures to each
    // chord between samples.
    for (index in 1..20) {
        val progress = index / 20f
        val omp = 1f - progress
        val point = PointF(
            omp * omp * s.x + 2f * omp * progress * control.x + progress * progress * t.x,
            omp * omp * s.y + 2f * omp * progress * control.y + progress * progress * t.y
        )
        best = min(best, pointToSegmentDistance(x, y, previous.x, previous.y, point.x, point.y))
        previous = point
    }
    return best
}

/**
 * Projects onto the line through a and b and clamps the parameter to 0..1, so the nearest point
 * stays on the segment. A near-zero segment is treated as the point a.
 */
fun PropertySurveyView.pointToSegmentDistance(
    x: Float,
    y: Float,
    ax: Float,
    ay: Float,
    bx: Float,
    by: Float
): Float {
    val dx = bx - ax
    val dy = by - ay
    val len = dx * dx + dy * dy
    val t = if (len <= 0.00001f) 0f else (((x - ax) * dx + (y - ay) * dy) / len).coerceIn(0f, 1f)
    return hypot((x - (ax + t * dx)).toDouble(), (y - (ay + t * dy)).toDouble()).toFloat()
}

/**
 * First removes nodes that no edge uses. A targeted control measurement then needs exactly one
 * node and an existing LINE target, and an untargeted one needs exactly two nodes. Other
 * measurement kinds are kept.
 */
fun PropertySurveyView.removeUnusedNodes() {
    draft.nodes.removeAll { node -> draft.edges.none { it.startNodeId == node.id || it.endNodeId == node.id } }
    val retainedNodeIds = draft.nodes.mapTo(mutableSetOf()) { it.id }
    // Control measurements lose their meaning once their nodes or target line are gone.
    draft.measurements.removeAll { measurement ->
        if (measurement.kind != "control") return@removeAll false
        if (measurement.nodeIds.any { it !in retainedNodeIds }) return@removeAll true
        when {
            measurement.targetEdgeId != null -> measurement.nodeIds.size != 1 ||
                draft.edges.none { it.id == measurement.targetEdgeId && it.kind == EdgeKind.LINE }
            else -> measurement.nodeIds.size != 2
        }
    }
}

/**
 * Groups LINE edges into connected components by breadth-first search. A qualifying component is
 * walked from an edge's start node, never stepping straight back, which lists its nodes in loop
 * order. The loop is dropped if any node in it is missing.
 */
fun PropertySurveyView.closedCycles(): List<List<DraftNode>> {
    val edgesLeft = draft.edges.filter { it.kind == EdgeKind.LINE }.toMutableSet()
    val cycles = mutableListOf<List<DraftNode>>()
    while (edgesLeft.isNotEmpty()) {
        val start = edgesLeft.first()
        val component = mutableSetOf<DraftEdge>()
        val queue = ArrayDeque<String>()
        queue.add(start.startNodeId)
        val visited = mutableSetOf<String>()
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (!visited.add(id)) continue
            edgesLeft.filter { it.startNodeId == id || it.endNodeId == id }.forEach { edge ->
                component.add(edge)
                queue.add(if (edge.startNodeId == id) edge.endNodeId else edge.startNodeId)
            }
        }
        edgesLeft.removeAll(component)
        // A simple cycle has at least three nodes, each touching exactly two edges.
        if (visited.size < 3 || visited.any { id -> component.count { it.startNodeId == id || it.endNodeId == id } != 2 }) continue
        val ordered = mutableListOf<DraftNode>()
        var currentId = component.first().startNodeId
        var previousId: String? = null
        repeat(visited.size) {
            node(currentId)?.let(ordered::add)
            val next = component.firstOrNull { edge ->
                val other = if (edge.startNodeId == currentId) edge.endNodeId else edge.startNodeId
                (edge.startNodeId == currentId || edge.endNodeId == currentId) && other != previousId
            }
            if (next != null) {
                previousId = currentId
                currentId = if (next.startNodeId == currentId) next.endNodeId else next.startNodeId
            }
        }
        if (ordered.size == visited.size) cycles.add(ordered)
    }
    return cycles
}

/**
 * Intersects segment A→B with C→D using parameter t on AB and u on CD. It returns null for
 * near-parallel segments or when either parameter falls outside 0..1, so touching endpoints count.
 * Example: (0,0)→(2,0) and (1,−1)→(1,1) give t = u = 0.5 and the point (1, 0).
 */
fun PropertySurveyView.segmentIntersection(
    ax: Float,
    ay: Float,
    bx: Float,
    by: Float,
    cx: Float,
    cy: Float,
    dx: Float,
    dy: Float
): PointF? {
    val rx = bx - ax
    val ry = by - ay
    val sx = dx - cx
    val sy = dy - cy
    val denom = rx * sy - ry * sx
    if (abs(denom) < 0.0001f) return null
    val qx = cx - ax
    val qy = cy - ay
    val t = (qx * sy - qy * sx) / denom
    val u = (qx * ry - qy * rx) / denom
    if (t !in 0f..1f || u !in 0f..1f) return null
    return PointF(ax + t * rx, ay + t * ry)
}

/**
 * screenToWorld and worldToScreen invert each other for the same worldScale and origin.
 */
fun PropertySurveyView.screenToWorld(x: Float, y: Float): PointF =
    PointF((x - worldOriginX) / worldScale, (y - worldOriginY) / worldScale)

fun PropertySurveyView.worldToScreen(x: Float, y: Float): PointF =
    PointF(worldOriginX + x * worldScale, worldOriginY + y * worldScale)

/**
 * While a survey field is active and surveyVisibleBottom is set, the panel area below that line,
 * less 8 dp, is taken off the visible height before scroll is clamped. Example: panel bottom 1000,
 * 8 dp = 8 px and visible bottom 700 hide 292 px.
 */
fun PropertySurveyView.clampPanelScroll(contentHeight: Float, visibleHeight: Float) {
    panelScrollContentHeight = contentHeight.coerceAtLeast(0f)
    val occlusion = surveyVisibleBottom?.takeIf { activeSurveyField != null }
        ?.let { (panelRect.bottom - dp(8f) - it).coerceAtLeast(0f) } ?: 0f
    panelScrollVisibleHeight = (visibleHeight - occlusion).coerceAtLeast(0f)
    panelMaxScroll = SurveyLayoutPolicy.maximumScroll(panelScrollContentHeight, panelScrollVisibleHeight)
    panelScroll = panelScroll.coerceIn(0f, panelMaxScroll)
}

/**
 * These helpers share one paint and reset style, colour and path effect each time, so a path
 * effect set by an earlier draw is cleared.
 */
fun PropertySurveyView.fill(canvas: Canvas, r: RectF, color: Int) {
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.pathEffect = null
    canvas.drawRect(r, paint)
}

fun PropertySurveyView.fillRound(canvas: Canvas, r: RectF, radius: Float, color: Int) {
    paint.style = Paint.Style.FILL
    paint.color = color
    paint.pathEffect = null
    canvas.drawRoundRect(r, radius, radius, paint)
}

/**
 * Draws the shadow first: a copy shifted 3 dp down in black at alpha 22, then the card on top.
 */
fun PropertySurveyView.drawNeutralSurface(canvas: Canvas, bounds: RectF, radius: Float) {
    fillRound(
        canvas,
        RectF(bounds.left, bounds.top + dp(3f), bounds.right, bounds.bottom + dp(3f)),
        radius,
        Color.argb(22, 0, 0, 0)
    )
    fillRound(canvas, bounds, radius, panelCard)
}

fun PropertySurveyView.drawFilledButton(
    canvas: Canvas,
    bounds: RectF,
    label: String,
    size: Float = dp(11f)
) {
    // The corner radius is 34% of the height, capped at 10 dp. The baseline sits 0.36 of the text
    // size below the centre.
    fillRound(canvas, bounds, minOf(dp(10f), bounds.height() * 0.34f), Color.rgb(47, 47, 47))
    text(canvas, label, bounds.centerX(), bounds.centerY() + size * 0.36f, Color.WHITE, size, true, center = true)
}

fun PropertySurveyView.strokeRound(canvas: Canvas, r: RectF, radius: Float, color: Int, width: Float) {
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = width
    paint.pathEffect = null
    canvas.drawRoundRect(r, radius, radius, paint)
}

fun PropertySurveyView.line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = width
    paint.pathEffect = null
    canvas.drawLine(x1, y1, x2, y2, paint)
}

/**
 * UI text is at least 14 dp and 2 dp larger than requested, then multiplied by the system font
 * scale. Example where dp(1) = 1 px: a requested 11 becomes max(13, 14) = 14, and 18.2 at a 1.3
 * font scale.
 */
fun PropertySurveyView.uiTextSize(requested: Float): Float =
    max(requested + dp(2f), dp(14f)) * resources.configuration.fontScale

/**
 * Measures with a bold paint at the same size text() uses, with the wrap width floored at 24 dp.
 */
fun PropertySurveyView.wrappedUiText(value: String, availableWidth: Float, size: Float): List<String> {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = uiTextSize(size)
        typeface = Typeface.DEFAULT_BOLD
    }
    return PaperTextLayout.wrap(value, paint, availableWidth.coerceAtLeast(dp(24f)))
}

/**
 * Only SKETCH scales drawing lengths with zoom; every other module draws at factor 1.
 */
fun PropertySurveyView.drawingScaleFactor(): Float =
    if (workspaceModule == WorkspaceModule.SKETCH) {
        SketchDrawingScalePolicy.factor(worldScale, density)
    } else {
        1f
    }

fun PropertySurveyView.drawingScreenLength(value: Float): Float =
    value * drawingScaleFactor()

/**
 * Adds 1 dp to the base size before applying the drawing scale.
 */
fun PropertySurveyView.drawingFontSize(baseSize: Float): Float =
    drawingScreenLength(baseSize + dp(1f))

fun PropertySurveyView.dimensionLabelTextSize(): Float =
    dp(12f)

/**
 * The label offset in world units is dp(12) divided by density.
 */
fun PropertySurveyView.dimensionLabelWorldOffset(): Float =
    dp(12f) / density

/**
 * Bold text uses sans-serif bold and regular text uses sans-serif-medium. center takes precedence
 * over alignRight.
 */
fun PropertySurveyView.text(
    canvas: Canvas,
    value: String,
    x: Float,
    y: Float,
    color: Int,
    size: Float,
    bold: Boolean = false,
    alignRight: Boolean = false,
    center: Boolean = false
) {
    textPaint.color = color
    textPaint.textSize = uiTextSize(size)
    textPaint.typeface = Typeface.create(if (bold) "sans-serif" else "sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
    textPaint.textAlign = if (center) Paint.Align.CENTER else if (alignRight) Paint.Align.RIGHT else Paint.Align.LEFT
    canvas.drawText(value, x, y, textPaint)
}

fun PropertySurveyView.drawingText(
    canvas: Canvas,
    value: String,
    x: Float,
    y: Float,
    color: Int,
    size: Float,
    bold: Boolean = false,
    alignRight: Boolean = false,
    center: Boolean = false,
    minimumDrawingSize: Boolean = false
) {
    textPaint.color = color
    // Drawing text scales with the sketch zoom. UI text does not, and a label drawn with
    // minimumDrawingSize never shrinks below its unscaled size.
    textPaint.textSize = if (minimumDrawingSize) maxOf(drawingFontSize(size), size) else drawingFontSize(size)
    textPaint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    textPaint.textAlign = if (center) Paint.Align.CENTER else if (alignRight) Paint.Align.RIGHT else Paint.Align.LEFT
    canvas.drawText(value, x, y, textPaint)
}

/**
 * Both stylus and eraser tools count as pen tools.
 */
fun PropertySurveyView.penTool(toolType: Int): Boolean =
    toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER
