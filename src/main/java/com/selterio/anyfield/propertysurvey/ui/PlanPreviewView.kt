/*
 * Draws the result workspace of the survey view and runs the flows that create, restore and clear
 * result versions. It covers the toolbar, a 2D plan preview, a 3D preview and lists of issues, and
 * it starts work on the host for generation, restore and delete. Every function here is an
 * extension on PropertySurveyView and shares its paint, path, textPaint and buttonHits list. Each
 * draw pass adds the hit rectangle and action string of every tappable control it paints. Both
 * previews need a solve record whose status is "solved" and a non-null compiledFrame, and either
 * returns false when one is missing. Each async task is guarded by a WorkspaceTaskToken, so only
 * one generation and one version operation can be in flight. A completion is dropped when its
 * token has been replaced, or when the house was deleted or the draft moved on since the task
 * began.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.selterio.anyfield.propertysurvey.application.WorkspaceTaskToken
import com.selterio.anyfield.propertysurvey.geometry.CadFrameParser
import com.selterio.anyfield.propertysurvey.geometry.FloorPlanSheetPlanner
import com.selterio.anyfield.propertysurvey.geometry.R2007Line
import com.selterio.anyfield.propertysurvey.geometry.R2007Polyline
import com.selterio.anyfield.propertysurvey.geometry.R2007Text
import com.selterio.anyfield.propertysurvey.geometry.ResultBoundaryFace
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionFace
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLayout
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceSegment
import com.selterio.anyfield.propertysurvey.geometry.ResultFrameBounds
import com.selterio.anyfield.propertysurvey.geometry.ResultFrameLayoutEngine
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.ResultLandBoundaryLayout
import com.selterio.anyfield.propertysurvey.geometry.SolveRecordPolicy
import com.selterio.anyfield.propertysurvey.geometry.StructureFloorRanges
import com.selterio.anyfield.propertysurvey.geometry.ThreeDProjectionPolicy
import com.selterio.anyfield.propertysurvey.geometry.ThreeDVisibilityPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.geometry.TopologyFace
import com.selterio.anyfield.propertysurvey.model.ArtifactRecord
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.StructureAssignment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.roundToInt

/**
 * Paints the toolbar band below the top bar, with a hairline at its bottom edge. Buttons appear
 * only in the RESULT module. Each button call returns the x where the next button starts, so they
 * are laid out left to right starting 14dp in.
 */
internal fun PropertySurveyView.drawArtifactToolbar(canvas: Canvas) {
    val rect = RectF(0f, topHeight, width.toFloat(), topHeight + toolsHeight)
    fill(canvas, rect, toolbarBg); line(canvas, rect.left, rect.bottom, rect.right, rect.bottom, uiHairlineColor, dp(1f))
    var x = dp(14f)
    if (workspaceModule == PropertySurveyView.WorkspaceModule.RESULT) {
        val solved = draft.solveRecord?.status == "solved"
        // Pixel width divided by density gives dp. For example, 1080px at density 3 is 360dp,
        // which is under 620, so the share button shrinks to a 48dp minimum instead of 72dp.
        val compact = width / density < 620f
        // Share needs a valid artifact, the 2D and 3D toggles a solved record, the history a version.
        x = drawArtifactToolbarAction(x, rect, canvas, "分享", "share_result", false, draft.resultArtifact?.valid == true, if (compact) 48f else 72f, true)
        x = drawArtifactToolbarAction(x, rect, canvas, "二维", "result_2d", !resultThreeDimensional, solved, 48f, false)
        x = drawArtifactToolbarAction(x, rect, canvas, "三维", "result_3d", resultThreeDimensional, solved, 48f, false)
        x = drawArtifactToolbarAction(x, rect, canvas, "修改记录", "revision_history", false, draft.resultVersions.isNotEmpty(), 48f, false)
    }
}

/**
 * Lays out one toolbar button at x. Its width is the larger of minWidth dp and the label width
 * plus 22dp of padding. A primary button gets a filled rounded pill, and an active, enabled,
 * non-primary button gets an underline. Only enabled buttons are added to buttonHits, so a
 * disabled button is drawn but ignores taps. Returns the button's right edge plus a 7dp gap.
 */
private fun PropertySurveyView.drawArtifactToolbarAction(
    x: Float,
    rect: RectF,
    canvas: Canvas,
    label: String,
    action: String,
    active: Boolean,
    enabled: Boolean,
    minWidth: Float,
    primary: Boolean,
): Float {
    // The text size is set before measureText so that the measured width matches the label as it
    // is later drawn.
    textPaint.textSize = uiTextSize(dp(11f))
    val width = maxOf(dp(minWidth), textPaint.measureText(label) + dp(22f))
    val control = RectF(x, rect.top + dp(6f), x + width, rect.bottom - dp(6f))
    if (primary) {
        // An enabled primary button gets a near-black fill (0x1F per channel) with white text. A
        // disabled one gets a pale grey fill (0xEE) with grey text.
        val value = if (enabled) 0x1F else 0xEE
        fillRound(canvas, control, dp(11f), Color.rgb(value, value, value))
    }
    if (active && enabled && !primary) {
        line(canvas, control.left + dp(9f), control.bottom - dp(1f), control.right - dp(9f), control.bottom - dp(1f), Color.BLACK, dp(1.6f))
    }
    // The first button starts exactly at 14dp, so this test puts a separator hairline before every
    // button except the first.
    if (x > dp(14f)) {
        line(canvas, control.left - dp(3.5f), control.top + dp(8f), control.left - dp(3.5f), control.bottom - dp(8f), uiHairlineColor, dp(0.55f))
    }
    text(
        canvas,
        label,
        control.centerX(),
        control.centerY() + dp(4f),
        if (primary && enabled) Color.WHITE else if (enabled) Color.BLACK else Color.rgb(91, 98, 95),
        dp(11f),
        primary || active,
        center = true,
    )
    if (enabled) buttonHits += PropertySurveyView.ButtonHit(control, action)
    return control.right + dp(7f)
}

/**
 * Clips to canvasRect, paints it white and insets the drawing area by 28dp horizontally and 24dp
 * vertically. It then takes one of three branches: the 3D preview (with a placeholder message when
 * that returns false), the 2D preview when the current artifact is valid, or a stack of tappable
 * issue cards. The floor pager is drawn after restore, so the clip does not apply to it.
 */
internal fun PropertySurveyView.drawResultWorkspace(canvas: Canvas) {
    canvas.save(); canvas.clipRect(canvasRect); fill(canvas, canvasRect, Color.WHITE)
    val available = RectF(
        canvasRect.left + dp(28f),
        canvasRect.top + dp(24f),
        canvasRect.right - dp(28f),
        canvasRect.bottom - dp(24f),
    )
    if (resultThreeDimensional) {
        if (!drawThreeDimensionalResultPreview(canvas, available)) {
            text(
                canvas,
                "手稿完全解算并填写结构后可查看三维",
                available.centerX(),
                available.centerY(),
                Color.rgb(112, 121, 116),
                dp(13f),
                false,
                center = true,
            )
        }
    } else if (draft.resultArtifact?.valid == true) {
        drawTransformedResultPreview(canvas, available)
    } else {
        // An artifact can be invalid even when no generation issue is found. In that case a single
        // fallback card is shown, so the list is never empty.
        val issues = resultGenerationIssues().ifEmpty { listOf("房产平面图尚未生成，请返回草图检查并校正") }
        var top = available.top
        issues.forEachIndexed { index, issue ->
            val lines = wrappedUiText(issue, available.width() - dp(52f), dp(13f))
            val spacing = uiTextSize(dp(13f)) * 1.45f
            // A card is at least 56dp tall. Otherwise it is its line count times the line spacing
            // plus 24dp, so three wrapped lines take 3 × spacing + 24dp.
            val rect = RectF(
                available.left,
                top,
                available.right,
                top + maxOf(dp(56f), lines.size * spacing + dp(24f)),
            )
            fillRound(canvas, rect, dp(12f), Color.rgb(247, 247, 247))
            lines.forEachIndexed { row, value ->
                text(canvas, value, rect.left + dp(14f), rect.top + dp(16f) + spacing * (row + .75f), Color.DKGRAY, dp(13f))
            }
            text(canvas, "›", rect.right - dp(16f), rect.centerY() + dp(5f), Color.DKGRAY, dp(18f), center = true)
            // Each card's action carries its index into the issue list, in the order that
            // resultGenerationIssues returned it.
            buttonHits += PropertySurveyView.ButtonHit(rect, "result_issue:$index")
            // Cards stack with a 10dp gap, and there is no check against available.bottom. Cards
            // past the bottom of canvasRect are cut off by the clip that is still active here.
            top = rect.bottom + dp(10f)
        }
    }
    canvas.restore()
    // The pager appears only in the 2D view, in per-floor layout mode, and only when there is more
    // than one floor scene.
    if (!resultThreeDimensional && template.resultLayout.mode == "perFloor" && floorPlanScenes.size > 1) {
        val center = canvasRect.centerX()
        val top = canvasRect.bottom - dp(44f)
        // Three buttons, each 80dp wide, are placed on an 84dp pitch. Relative to the center they
        // span -126..-46, -42..38 and 42..122 dp. The middle one only shows the page number, such
        // as "2/3", and registers no hit.
        listOf(
            "上一页" to "floor_previous",
            "${floorPlanPage + 1}/${floorPlanScenes.size}" to "floor_page",
            "下一页" to "floor_next",
        ).forEachIndexed { index, (label, action) ->
            val rect = RectF(
                center - dp(126f) + dp(84f) * index,
                top,
                center - dp(46f) + index * dp(84f),
                top + dp(36f),
            )
            fill(canvas, rect, Color.WHITE)
            strokeRound(canvas, rect, dp(4f), Color.BLACK, dp(.7f))
            text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(12f), center = true)
            if (action != "floor_page") buttonHits += PropertySurveyView.ButtonHit(rect, action)
        }
    }
}

/**
 * Applies the user's pan offset first, then scales around the center of available. Because
 * available is inset evenly from canvasRect, that center is the same one that zoomResultTwoD
 * passes as the scale center. The finally block makes sure that save and restore stay paired even
 * if drawing throws.
 */
internal fun PropertySurveyView.drawTransformedResultPreview(canvas: Canvas, available: RectF): Boolean {
    canvas.save()
    canvas.translate(resultTwoDOffsetX, resultTwoDOffsetY)
    canvas.scale(resultTwoDZoom, resultTwoDZoom, available.centerX(), available.centerY())
    try {
        return drawGeneratedResultPreview(canvas, available)
    } finally {
        canvas.restore()
    }
}

/**
 * Puts the 2D viewport back to identity. Clearing lastResultTwoDPinchSpan means the next pinch
 * starts measuring its span from scratch rather than from an old gesture.
 */
internal fun PropertySurveyView.resetResultTwoDViewport() {
    resultTwoDZoom = 1f
    resultTwoDOffsetX = 0f
    resultTwoDOffsetY = 0f
    lastResultTwoDPinchSpan = null
}

/**
 * Hands the current zoom and offsets to ResultTwoDInteractionPolicy.zoomAt and copies the three
 * returned values back. The canvasRect center is passed because drawTransformedResultPreview
 * scales around that same point.
 */
internal fun PropertySurveyView.zoomResultTwoD(rawFactor: Float, pivotX: Float, pivotY: Float) {
    val next = ResultTwoDInteractionPolicy.zoomAt(
        ResultTwoDInteractionPolicy.State(resultTwoDZoom, resultTwoDOffsetX, resultTwoDOffsetY),
        rawFactor,
        pivotX,
        pivotY,
        canvasRect.centerX(),
        canvasRect.centerY(),
    )
    resultTwoDZoom = next.zoom
    resultTwoDOffsetX = next.offsetX
    resultTwoDOffsetY = next.offsetY
}

/**
 * Builds a block model from the solved faces and draws it. For each solved face, and for each
 * confirmed structure on that face, the face boundary is extruded from the structure's bottom
 * height to its top height. This gives one wall quad per boundary edge plus a roof polygon, and
 * records a wall-dimension candidate per segment. The projected model is fitted into available and
 * painted back to front by average depth, and then the optional edge-length labels are drawn. Any
 * exception makes it return false, which makes the caller show the placeholder message. The view
 * toggles are drawn only when the model was drawn.
 */
internal fun PropertySurveyView.drawThreeDimensionalResultPreview(canvas: Canvas, available: RectF): Boolean {
    return runCatching {
        val solve = draft.solveRecord?.takeIf { it.status == "solved" } ?: return@runCatching false
        val frame = compiledFrame ?: return@runCatching false
        val frameLayout = ResultFrameLayoutEngine.create(
            draft,
            solve,
            frame,
            template.resultDrawing,
        )
        // Only confirmed structures that are tied to a face take part. The filter guarantees that
        // the faceId!! in groupBy cannot be null.
        val structuresByFace = draft.structures
            .filter { it.confirmed && it.faceId != null }
            .groupBy { it.faceId!! }
        val drawFaces = mutableListOf<PropertySurveyView.ThreeDDrawFace>()
        val wallDimensionSegments = mutableListOf<PropertySurveyView.ThreeDWallDimensionCandidate>()
        val projection = ThreeDProjectionPolicy(
            resultThreeDYawDegrees,
            resultThreeDPitchDegrees,
        )
        solve.faces.forEach { face ->
            val segments = ResultFaceGeometry.segments(draft, face, frameLayout.globalVertices)
            val boundary = ResultFaceGeometry.boundaryPoints(segments)
            // A boundary with fewer than three points cannot enclose an area, so that face adds no
            // walls, roof or dimension candidates.
            if (boundary.size < 3) return@forEach
            val structures = structuresByFace[face.faceId].orEmpty()
            structures.forEach { structure ->
                val floor = StructureFloorRanges.parse(structure.floorText)
                // Heights are floor numbers times floorHeightMeters. For example, bottomLevel 0,
                // endFloor 3 and a 3.0m floor height give walls from 0 to 9m.
                val bottom = floor.bottomLevel * template.threeD.floorHeightMeters
                val top = floor.endFloor * template.threeD.floorHeightMeters
                // The structure type is matched on code, ignoring case. With no match, the block
                // uses a neutral grey and no texture. A blank texture path is treated the same as
                // none.
                val structureType = template.structures.firstOrNull {
                    it.code.equals(structure.standardCode, true)
                }
                val baseColor = structureType?.materialColor ?: Color.rgb(205, 207, 202)
                val textureAsset = structureType?.textureAsset?.takeIf { it.isNotBlank() }
                // The center is the plain average of the boundary vertices, not the area centroid.
                // Its depth at mid-height is the reference for every front-facing test of this
                // structure.
                val centerX = boundary.map { it.x }.average()
                val centerY = boundary.map { it.y }.average()
                val centerDepth = projection.project(
                    centerX,
                    centerY,
                    (bottom + top) / 2.0,
                ).depth
                segments.forEach { segment ->
                    val middle = ResultFaceGeometry.midpoint(segment)
                    // One candidate is recorded per segment per structure. A segment shared by two
                    // faces, or by two structures on one face, yields several candidates, and
                    // these are merged later by geometry key.
                    wallDimensionSegments += PropertySurveyView.ThreeDWallDimensionCandidate(
                        segment = segment,
                        solvedFace = face,
                        bottom = bottom,
                        top = top,
                        frontFacing = projection.project(
                            middle.x,
                            middle.y,
                            (bottom + top) / 2.0,
                        ).depth >= centerDepth - 1e-9,
                    )
                }
                for (index in boundary.indices) {
                    val start = boundary[index]
                    // The modulo closes the loop. With four boundary points, index 3 pairs with
                    // index 0.
                    val end = boundary[(index + 1) % boundary.size]
                    val sideMiddle = PropertySurveyView.ThreeDPoint(
                        (start.x + end.x) / 2.0,
                        (start.y + end.y) / 2.0,
                        (bottom + top) / 2.0,
                    )
                    // The corners are listed in the order bottom-start, bottom-end, top-end,
                    // top-start, so the path traces a quad that does not cross itself.
                    val corners = listOf(
                        PropertySurveyView.ThreeDPoint(start.x, start.y, bottom),
                        PropertySurveyView.ThreeDPoint(end.x, end.y, bottom),
                        PropertySurveyView.ThreeDPoint(end.x, end.y, top),
                        PropertySurveyView.ThreeDPoint(start.x, start.y, top),
                    )
                    // Dividers sit at each whole floor height above the bottom and strictly below
                    // the top. For a 0..9m block with 3m floors, lines are drawn at 3m and 6m. The
                    // 1mm margin stops float drift from adding a divider at the roof line.
                    val dividers = buildList {
                        var level = bottom + template.threeD.floorHeightMeters
                        while (level < top - .001) {
                            add(
                                PropertySurveyView.ThreeDPoint(start.x, start.y, level) to
                                    PropertySurveyView.ThreeDPoint(end.x, end.y, level),
                            )
                            level += template.threeD.floorHeightMeters
                        }
                    }
                    // Depth is the average of the four corner depths. It is the only key used to
                    // order faces for painting.
                    drawFaces += PropertySurveyView.ThreeDDrawFace(
                        points = corners,
                        depth = corners.map { projection.project(it.x, it.y, it.z).depth }.average(),
                        color = darken(baseColor, .82f),
                        textureAsset = textureAsset,
                        roof = false,
                        frontFacing = projection.project(sideMiddle.x, sideMiddle.y, sideMiddle.z).depth >=
                            centerDepth - 1e-9,
                        floorDividers = dividers,
                    )
                }
                val roofPoints = boundary.map { PropertySurveyView.ThreeDPoint(it.x, it.y, top) }
                // The roof sets no frontFacing, but the roof flag alone keeps it in the "no
                // through" filter. Adding 0.0001 to its depth sorts it after walls of equal
                // average depth, so it is painted over them.
                drawFaces += PropertySurveyView.ThreeDDrawFace(
                    points = roofPoints,
                    depth = roofPoints.map { projection.project(it.x, it.y, it.z).depth }.average() + .0001,
                    color = lighten(baseColor, 1.08f),
                    textureAsset = textureAsset,
                    roof = true,
                )
            }
        }
        // No confirmed structure produced a face, so nothing is drawn and the caller shows the
        // placeholder.
        if (drawFaces.isEmpty()) return@runCatching false
        val wallDimensionModel = wallDimensionSegments
        // In "no through" mode only roofs and front-facing walls are kept. Otherwise every face is
        // drawn, and hidden parts are covered only by painting order.
        val visibleFaces = if (resultThreeDNoThrough) {
            drawFaces.filter { it.roof || it.frontFacing }
        } else {
            drawFaces
        }
        // These unscaled projections set the bounding box that is fitted to the screen, so hidden
        // faces do not widen the fit.
        val rawPoints = visibleFaces.flatMap { it.points }.map { point ->
            projection.project(point.x, point.y, point.z).let { PointF(it.x.toFloat(), it.y.toFloat()) }
        }
        val left = rawPoints.minOf { it.x }
        val right = rawPoints.maxOf { it.x }
        val topY = rawPoints.minOf { it.y }
        val bottomY = rawPoints.maxOf { it.y }
        // The 0.1 floor keeps the scale finite when all points project onto a line or a single
        // point.
        val width = (right - left).coerceAtLeast(.1f)
        val height = (bottomY - topY).coerceAtLeast(.1f)
        // The model is fitted to 82% of the width and 78% of the height, then multiplied by the
        // user's zoom. For example, 800×600 available with 40×20 projected units gives min(656/40,
        // 468/20) = 16.4.
        val scale = minOf(
            available.width() * .82f / width,
            available.height() * .78f / height,
        ) * resultThreeDZoom
        // Maps a 3D point to the screen so that the center of the projected bounding box lands on
        // the center of available.
        fun projectForDrawing(point: PropertySurveyView.ThreeDPoint): PointF =
            projection.project(point.x, point.y, point.z).let { raw ->
                PointF(
                    available.centerX() + (raw.x.toFloat() - (left + right) / 2f) * scale,
                    available.centerY() + (raw.y.toFloat() - (topY + bottomY) / 2f) * scale,
                )
            }
        // Returns unscaled projection coordinates. Occlusion tests compare these against faces
        // built in the same unscaled space.
        fun rawProjection(point: PropertySurveyView.ThreeDPoint): PointF =
            projection.project(point.x, point.y, point.z).let {
                PointF(it.x.toFloat(), it.y.toFloat())
            }
        // Strokes a dimension polyline and adds a short tick, perpendicular to the line, at each
        // end.
        fun drawWallDimensionLine(
            points: List<PointF>,
            start: PointF,
            end: PointF,
            color: Int,
            strokeWidth: Float,
        ) {
            // Draws a 9dp tick across the line through `from`. It uses the unit normal (-dy,
            // dx)/length of the direction toward the neighboring sample. The 0.001 floor avoids
            // dividing by zero when the two points coincide.
            fun endTick(from: PointF, neighbor: PointF) {
                val dx = neighbor.x - from.x
                val dy = neighbor.y - from.y
                val length = maxOf(kotlin.math.hypot(dx, dy), .001f)
                val px = -dy / length
                val py = dx / length
                val half = dp(4.5f)
                canvas.drawLine(
                    from.x - px * half,
                    from.y - py * half,
                    from.x + px * half,
                    from.y + py * half,
                    paint,
                )
            }
            paint.style = Paint.Style.STROKE
            paint.color = color
            paint.strokeWidth = strokeWidth
            // The dash effect is cleared because the floor dividers drawn earlier leave paint
            // dashed otherwise.
            paint.pathEffect = null
            path.reset()
            points.forEachIndexed { index, point ->
                if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            canvas.drawPath(path, paint)
            // The start tick follows the second sample and the end tick follows the second-to-last
            // sample. With a single point, both getOrNull calls return null and no tick is drawn.
            points.getOrNull(1)?.let { endTick(start, it) }
            points.getOrNull(points.size - 2)?.let { endTick(end, it) }
        }
        // Faces are drawn in ascending depth order, so each later face covers the earlier ones
        // where they overlap.
        visibleFaces.sortedBy { it.depth }.forEach { face ->
            path.reset()
            face.points.forEachIndexed { index, point ->
                val projected = projectForDrawing(point)
                if (index == 0) path.moveTo(projected.x, projected.y) else path.lineTo(projected.x, projected.y)
            }
            path.close()
            // A texture is used only when the texture toggle is on and the asset decodes.
            // Otherwise the face is filled with its shaded flat color.
            val texture = if (resultUseTextures) face.textureAsset?.let { materialTexture(it) } else null
            paint.style = Paint.Style.FILL
            paint.shader = texture?.let {
                BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).also { shader ->
                    val tileScale = maxOf(.28f, density * .55f)
                    shader.setLocalMatrix(Matrix().apply {
                        setScale(tileScale, tileScale)
                    })
                }
            }
            // The paint color is white whenever a texture shader is set, and the face color
            // otherwise.
            paint.color = if (texture == null) face.color else Color.WHITE
            canvas.drawPath(path, paint)
            // The shader is cleared before the outline so that the edges are stroked in one solid
            // color.
            paint.shader = null
            paint.style = Paint.Style.STROKE
            // Roof outlines are drawn slightly heavier than wall outlines, 1.15dp against 0.85dp.
            paint.strokeWidth = dp(if (face.roof) 1.15f else .85f)
            paint.color = Color.argb(205, 58, 64, 61)
            canvas.drawPath(path, paint)
            if (face.floorDividers.isNotEmpty()) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(1.35f)
                paint.color = Color.rgb(112, 112, 108)
                paint.pathEffect = DashPathEffect(
                    floatArrayOf(dp(5f), dp(3f)),
                    0f,
                )
                face.floorDividers.forEach { (start, end) ->
                    val projectedStart = projectForDrawing(start)
                    val projectedEnd = projectForDrawing(end)
                    canvas.drawLine(
                        projectedStart.x,
                        projectedStart.y,
                        projectedEnd.x,
                        projectedEnd.y,
                        paint,
                    )
                }
                // The dash effect is removed so that the next face's outline and any later line
                // drawing are solid.
                paint.pathEffect = null
            }
        }
        if (resultShowThreeDDimensions) {
            // Occluder polygons are built only in "no through" mode, from the faces actually
            // drawn. Each vertex carries its unscaled x and y and its depth.
            val wallOcclusionFaces = if (resultThreeDNoThrough) {
                visibleFaces.map { face ->
                    ThreeDVisibilityPolicy.Face(
                        face.points.map { point ->
                            val raw = rawProjection(point)
                            ThreeDVisibilityPolicy.Vertex(
                                raw.x.toDouble(),
                                raw.y.toDouble(),
                                projection.project(point.x, point.y, point.z).depth,
                            )
                        },
                    )
                }
            } else {
                emptyList()
            }
            val visibleWallDimensions =
                if (!resultThreeDNoThrough) {
                    wallDimensionModel
                } else {
                    // A candidate is kept when it is front-facing and its test point is not
                    // covered by any drawn face. The test point sits half a floor above the
                    // bottom, clamped 18% of a floor inside the block. With 3m floors that is
                    // bottom+1.5m, clamped to [bottom+0.54, top-0.54]. coerceIn needs a non-empty
                    // range. A block shorter than 36% of a floor makes it throw, and runCatching
                    // then turns the whole preview into false.
                    wallDimensionModel.filter { candidate ->
                        candidate.frontFacing && run {
                            val desiredZ =
                                candidate.bottom + template.threeD.floorHeightMeters * .5
                            val margin = template.threeD.floorHeightMeters * .18
                            val z = desiredZ.coerceIn(
                                candidate.bottom + margin,
                                candidate.top - margin,
                            )
                            val middle = ResultFaceGeometry.midpoint(candidate.segment)
                            val raw = rawProjection(
                                PropertySurveyView.ThreeDPoint(middle.x, middle.y, z),
                            )
                            !ThreeDVisibilityPolicy.isOccluded(
                                raw.x.toDouble(),
                                raw.y.toDouble(),
                                projection.project(middle.x, middle.y, z).depth,
                                wallOcclusionFaces,
                            )
                        }
                    }
                }

            val dimensionTextHeight = dp(12f)
            val occupiedLabels = mutableListOf<RectF>()
            // Candidates that share one geometry key are labelled once. The label uses the
            // candidate from the solved face with the largest area, so a shared wall shows one
            // length.
            visibleWallDimensions
                .groupBy { ResultFaceGeometry.geometryKey(it.segment) }
                .values
                .forEach { geometryCandidates ->
                val candidate = geometryCandidates.maxByOrNull { it.solvedFace.areaSquareMeters }
                    ?: return@forEach
                // A segment whose edge has no adjustment on the chosen face gets no label.
                val adjustment = candidate.solvedFace.edgeAdjustments.firstOrNull {
                    it.edgeId == candidate.segment.edgeId
                } ?: return@forEach
                // The latest confirmed arc-length measurement on exactly this single edge, when it
                // has a value, takes the place of the adopted length.
                val arcMeasurement = draft.measurements.lastOrNull {
                    it.confirmed &&
                        it.kind == "arc_length" &&
                        it.edgeIds == listOf(candidate.segment.edgeId) &&
                        it.valueMeters != null
                }
                val wallValue = arcMeasurement?.valueMeters ?: adjustment.adoptedMeters
                val boundaryPoints = ResultFaceGeometry.boundaryPoints(listOf(candidate.segment))
                val middle = ResultFaceGeometry.midpoint(candidate.segment)
                // The label's height range covers all candidates on this edge. For example, a
                // 0..3m block and a 3..9m block with 3m floors give z = 1.5, clamped into [0.54,
                // 8.46].
                val spanBottom = geometryCandidates.minOfOrNull { it.bottom } ?: candidate.bottom
                val spanTop = geometryCandidates.maxOfOrNull { it.top } ?: candidate.top
                val desiredZ = candidate.bottom + template.threeD.floorHeightMeters * .5
                val margin = template.threeD.floorHeightMeters * .18
                val z = desiredZ.coerceIn(spanBottom + margin, spanTop - margin)
                val points = boundaryPoints.map { point ->
                    projectForDrawing(
                        PropertySurveyView.ThreeDPoint(point.x, point.y, z),
                    )
                }
                val projectedMiddle = projectForDrawing(
                    PropertySurveyView.ThreeDPoint(middle.x, middle.y, z),
                )
                // When boundaryPoints yields no samples, the raw segment endpoints at the same
                // height are used instead.
                val start = points.firstOrNull() ?: projectForDrawing(
                    PropertySurveyView.ThreeDPoint(
                        candidate.segment.start.x,
                        candidate.segment.start.y,
                        z,
                    ),
                )
                val end = points.lastOrNull() ?: projectForDrawing(
                    PropertySurveyView.ThreeDPoint(
                        candidate.segment.end.x,
                        candidate.segment.end.y,
                        z,
                    ),
                )
                // The rotation comes from the on-screen direction of the edge, so the text follows
                // the edge as it appears after projection.
                val labelRotation = ResultDimensionLayout.canvasTextRotationDegrees(
                    (end.x - start.x).toDouble(),
                    (end.y - start.y).toDouble(),
                )
                val label = MetricPrecision.format(wallValue, template.lengthDigits) + " m"
                textPaint.textSize = dimensionTextHeight
                // The label box is the text width plus 4dp on each side. It extends from 0.85 of
                // the text height above the wall midpoint to 0.65 below it.
                val labelBox = RectF(
                    projectedMiddle.x - textPaint.measureText(label) / 2f - dp(4f),
                    projectedMiddle.y - dimensionTextHeight * .85f,
                    projectedMiddle.x + textPaint.measureText(label) / 2f + dp(4f),
                    projectedMiddle.y + .65f * dimensionTextHeight,
                )
                // Shift the label upward, at most three steps, while it overlaps an earlier one.
                var labelShiftSteps = 0
                while (occupiedLabels.any { RectF.intersects(it, labelBox) } && labelShiftSteps < 3) {
                    labelBox.offset(0f, -dp(12f))
                    labelShiftSteps += 1
                }
                // A copy of the final box is stored, so each later label tests against where this
                // one was placed. The overlap tests ignore rotation.
                occupiedLabels += RectF(labelBox)
                // A wide, pale stroke is drawn first and a thin dark stroke on top, which keeps
                // the dimension line readable over textures and dark walls.
                drawWallDimensionLine(
                    points,
                    start,
                    end,
                    Color.argb(235, 255, 255, 250),
                    dp(3.2f),
                )
                drawWallDimensionLine(
                    points,
                    start,
                    end,
                    Color.argb(230, 25, 29, 27),
                    dp(1.05f),
                )
                // A label that was moved upward gets a thin leader back to the wall midpoint it
                // measures.
                if (labelShiftSteps > 0) {
                    line(
                        canvas,
                        projectedMiddle.x,
                        projectedMiddle.y,
                        labelBox.centerX(),
                        labelBox.centerY(),
                        Color.argb(210, 25, 29, 27),
                        dp(.8f),
                    )
                }
                canvas.save()
                // Rotating around the box center turns the background, border and text together,
                // keeping the label in line with the wall.
                canvas.rotate(labelRotation, labelBox.centerX(), labelBox.centerY())
                fillRound(canvas, labelBox, dp(3f), Color.argb(225, 255, 255, 250))
                strokeRound(canvas, labelBox, dp(3f), Color.argb(210, 35, 39, 37), dp(.7f))
                drawingText(
                    canvas,
                    label,
                    labelBox.centerX(),
                    labelBox.centerY() + dimensionTextHeight * .34f,
                    Color.rgb(20, 23, 22),
                    dimensionTextHeight,
                    bold = true,
                    center = true,
                )
                canvas.restore()
                }
        }
        // The view controls are drawn after the model and labels, so they sit on top of both.
        drawThreeDViewControls(canvas, available)
        true
    }.getOrDefault(false)
}

/**
 * Draws three toggle buttons, for texture, edge-length labels and "no through", right-aligned at
 * the top of canvasRect. Each label shows its current state, an underline marks a toggle that is
 * on, and all three always register hits.
 */
internal fun PropertySurveyView.drawThreeDViewControls(canvas: Canvas, available: RectF) {
    val items = listOf(
        Triple(if (resultUseTextures) "纹理开" else "纹理关", "result_material", resultUseTextures),
        Triple(if (resultShowThreeDDimensions) "边长开" else "边长关", "result_3d_dimensions", resultShowThreeDDimensions),
        Triple(if (resultThreeDNoThrough) "不穿透" else "可穿透", "result_3d_no_through", resultThreeDNoThrough),
    )
    val gap = dp(5f)
    val controlHeight = dp(34f)
    // The text size is set inside the map so that every label is measured at the 12dp UI size.
    // Each width is at least 64dp.
    val widths = items.map { (label) ->
        textPaint.textSize = uiTextSize(dp(12f))
        maxOf(dp(64f), textPaint.measureText(label) + dp(22f))
    }
    // With three 64dp controls and two 5dp gaps, the row is 202dp wide, and its left edge is 210dp
    // from the right of canvasRect.
    val controlsWidth = widths.sum() + gap * (items.size - 1)
    var left = canvasRect.right - controlsWidth - dp(8f)
    val top = canvasRect.top + dp(7f)
    items.forEachIndexed { index, (label, action, pressed) ->
        val rect = RectF(left, top, left + widths[index], top + controlHeight)
        if (index > 0) {
            line(
                canvas,
                rect.left - gap / 2f,
                rect.top + dp(7f),
                rect.left - gap / 2f,
                rect.bottom - dp(7f),
                uiHairlineColor,
                dp(.7f),
            )
        }
        if (pressed) line(canvas, rect.left + dp(9f), rect.bottom - dp(1f), rect.right - dp(9f), rect.bottom - dp(1f), Color.BLACK, dp(1.4f))
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(12f), pressed, center = true)
        buttonHits += PropertySurveyView.ButtonHit(rect, action)
        left = rect.right + gap
    }
}

/**
 * Loads a texture once per asset path. A failed load is cached as null, so the asset is not read
 * again and the notice is posted at most once per path. containsKey is checked, rather than
 * testing the value for null, so that such a cached failure still counts as a hit.
 */
internal fun PropertySurveyView.materialTexture(assetPath: String): Bitmap? {
    if (materialTextureCache.containsKey(assetPath)) {
        return materialTextureCache[assetPath]
    }
    val bitmap = runCatching {
        // A null result from decodeByteArray is turned into an error. Read and decode failures
        // therefore both end up in onFailure.
        val bytes = host.templateAsset(assetPath)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("纹理文件无法解码")
    }.onFailure {
        // The notice is posted to the handler rather than shown at once, because this runs while
        // the view is drawing.
        handler.post { host.notify("结构纹理无法读取，暂用结构底色") }
    }.getOrNull()
    materialTextureCache[assetPath] = bitmap
    return bitmap
}

/**
 * Multiplies each RGB channel by factor, rounds it and clamps it to 0..255. The result is opaque,
 * because Color.rgb sets no alpha. For example, 205 × 1.08 = 221.4 becomes 221.
 */
internal fun PropertySurveyView.lighten(color: Int, factor: Float): Int = Color.rgb(
    (Color.red(color) * factor).roundToInt().coerceIn(0, 255),
    (Color.green(color) * factor).roundToInt().coerceIn(0, 255),
    (Color.blue(color) * factor).roundToInt().coerceIn(0, 255),
)

/**
 * Takes the same path as lighten and relies on a factor below 1. For example, 205 × 0.82 = 168.1
 * becomes 168.
 */
internal fun PropertySurveyView.darken(color: Int, factor: Float): Int = lighten(color, factor)

/**
 * Draws one floor sheet in per-floor mode. The scene list is rebuilt only when the cache key
 * changes. The key is built from the draft identity and revision, the solve time, the template id
 * and version, and frame.hashCode(). A rebuild resets the page to 0. The current scene's bounds
 * are fitted with 10dp margins, and room is kept for the pager. Returns false when there is no
 * scene for the current page.
 */
@Suppress("DEPRECATION")
internal fun PropertySurveyView.drawFloorPlanPreview(
    canvas: Canvas,
    available: RectF,
    solved: SolveRecord,
    frame: JSONObject,
): Boolean {
    val key = "${draft.projectId}/${draft.houseId}/${draft.revision}/${solved.createdAt}/${template.id}/${template.version}/${frame.hashCode()}"
    if (floorPlanCacheKey != key) {
        floorPlanScenes = FloorPlanSheetPlanner.scenes(draft, solved, frame, template)
        floorPlanCacheKey = key
        floorPlanPage = 0
    }
    val scene = floorPlanScenes.getOrNull(floorPlanPage) ?: return false
    val bounds = scene.layout.bounds
    // With several pages, 40dp is held back for the pager, and the drawing is shifted up by half
    // of that.
    val pager = if (floorPlanScenes.size > 1) dp(40f) else 0f
    // For example, a 700×500 area with 35×20 bounds on a single page gives min(680/35, 480/20) =
    // 19.43.
    val scale = minOf(
        (available.width() - dp(20f)) / bounds.width.toFloat(),
        (available.height() - dp(20f) - pager) / bounds.height.toFloat(),
    )
    val left = available.centerX() - bounds.width.toFloat() * scale / 2f
    val bottom = available.centerY() + bounds.height.toFloat() * scale / 2f - pager / 2f
    val top = bottom - bounds.height.toFloat() * scale
    val right = bounds.width.toFloat() * scale + left
    fill(canvas, RectF(left, top, right, bottom), Color.WHITE)
    // A layer is looked up by name. An entity whose layer is missing falls back to color index 7,
    // and its line is not dashed.
    val layers = scene.layers.associateBy { it.name }
    scene.entities.forEach { entity ->
        val layerColor = layers[entity.layer]?.color ?: 7
        paint.color = CadPreviewColor.argb(layerColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(.65f)
        paint.pathEffect = if (layers[entity.layer]?.dashed == true) {
            DashPathEffect(floatArrayOf(dp(4f), dp(2f)), 0f)
        } else {
            null
        }
        when (entity) {
            is R2007Line -> {
                val start = floorPlanPoint(left, bounds, scale, bottom, entity.x1, entity.y1)
                val end = floorPlanPoint(left, bounds, scale, bottom, entity.x2, entity.y2)
                canvas.drawLine(start.x, start.y, end.x, end.y, paint)
            }
            is R2007Polyline -> {
                path.reset()
                val vertices = entity.vertices
                // A closed polyline has as many segments as vertices, with the last one wrapping
                // to index 0. An open polyline has one segment fewer.
                val segmentCount = if (entity.closed) vertices.size else vertices.size - 1
                for (index in 0 until segmentCount) {
                    val startVertex = vertices[index]
                    val endVertex = vertices[(index + 1) % vertices.size]
                    // Each segment is sampled through boundaryPoints with the start vertex's
                    // bulge, so arc segments come out as short chords. Only the first sample of
                    // the first segment starts the path, and every later sample continues it.
                    ResultFaceGeometry.boundaryPoints(listOf(
                        ResultFaceSegment(
                            "preview",
                            ResultFramePoint(startVertex.x, startVertex.y),
                            ResultFramePoint(endVertex.x, endVertex.y),
                            startVertex.bulge,
                        ),
                    )).forEachIndexed { sampleIndex, raw ->
                        val point = floorPlanPoint(left, bounds, scale, bottom, raw.x, raw.y)
                        if (index == 0 && sampleIndex == 0) {
                            path.moveTo(point.x, point.y)
                        } else {
                            path.lineTo(point.x, point.y)
                        }
                    }
                }
                if (entity.closed) path.close()
                // The stroke width is the polyline's constant width scaled to the screen, but
                // never less than 0.6dp.
                paint.strokeWidth = maxOf(dp(.6f), (entity.constantWidth * scale).toFloat())
                canvas.drawPath(path, paint)
            }
            is R2007Text -> {
                // When either alignment code is non-zero, text is placed at its alignment point if
                // one exists, and at its insertion point otherwise.
                val alignment = if (entity.horizontalAlignment != 0 || entity.verticalAlignment != 0) {
                    entity.alignmentX ?: entity.x
                } else {
                    entity.x
                }
                val alignedY = if (entity.horizontalAlignment != 0 || entity.verticalAlignment != 0) {
                    entity.alignmentY ?: entity.y
                } else {
                    entity.y
                }
                val point = floorPlanPoint(left, bounds, scale, bottom, alignment, alignedY)
                val textHeight = (entity.height * scale).toFloat()
                canvas.save()
                // The angle is negated because floorPlanPoint flips y, which reverses the sense of
                // rotation on screen.
                canvas.rotate(-entity.rotation.toFloat(), point.x, point.y)
                drawingText(
                    canvas,
                    entity.value,
                    point.x,
                    point.y + if (entity.verticalAlignment == 2) textHeight * .34f else 0f,
                    CadPreviewColor.argb(layerColor),
                    textHeight,
                    center = entity.horizontalAlignment == 1,
                    alignRight = entity.horizontalAlignment == 2,
                )
                canvas.restore()
            }
        }
    }
    paint.pathEffect = null
    return true
}

/**
 * Maps plan coordinates to the screen, with x growing right from left and y growing up from
 * bottom. For example, minY 10, y 15 and scale 20 put the point 100px above bottom.
 */
private fun PropertySurveyView.floorPlanPoint(
    left: Float,
    bounds: ResultFrameBounds,
    scale: Float,
    bottom: Float,
    x: Double,
    y: Double,
): PointF = PointF(
    (left + ((x - bounds.minX) * scale).toFloat()),
    (bottom - ((y - bounds.minY) * scale).toFloat()),
)

/**
 * Draws the single-sheet frame preview, or delegates to drawFloorPlanPreview in per-floor mode. It
 * builds the frame layout, fits its bounds with a 14dp margin and fills the paper. It then draws
 * face edges by role, structure annotations, edge-length labels and finally the frame's own JSON
 * objects. Any exception is reported once per distinct message and turns into false.
 */
internal fun PropertySurveyView.drawGeneratedResultPreview(canvas: Canvas, available: RectF): Boolean {
    val value = runCatching {
        val solve = draft.solveRecord?.takeIf { it.status == "solved" } ?: return@runCatching false
        val frame = compiledFrame ?: return@runCatching false
        if (template.resultLayout.mode == "perFloor") {
            return@runCatching drawFloorPlanPreview(canvas, available, solve, frame)
        }
        val frameLayout = ResultFrameLayoutEngine.create(
            draft,
            solve,
            frame,
            template.resultDrawing,
        )
        val bounds = frameLayout.bounds
        val margin = dp(14f)
        // The fit subtracts both margins before dividing. A 700px-wide area with a 14dp margin at
        // density 1 leaves 672px for the drawing.
        val scale = minOf(
            (available.width() - margin * 2f) / bounds.width.toFloat(),
            (available.height() - margin * 2f) / bounds.height.toFloat(),
        )
        val drawingWidth = bounds.width.toFloat() * scale + margin * 2f
        val drawingHeight = bounds.height.toFloat() * scale + margin * 2f
        val drawingRect = RectF(
            available.centerX() - drawingWidth / 2f,
            available.centerY() - drawingHeight / 2f,
            available.centerX() + drawingWidth / 2f,
            available.centerY() + drawingHeight / 2f,
        )
        fill(canvas, drawingRect, Color.rgb(252, 252, 248))
        // Plan y grows upward, so each point is measured up from the bottom margin of drawingRect.
        fun point(raw: ResultFramePoint) = PointF(
            drawingRect.left + margin + (raw.x - bounds.minX).toFloat() * scale,
            drawingRect.bottom - margin - (raw.y - bounds.minY).toFloat() * scale,
        )
        val fieldValues = ResultFrameLayoutEngine.fieldValues(
            draft,
            solve,
            frameLayout.scale,
            template,
        )
        // Bindings are checked before any geometry is drawn. If this throws, only the paper fill
        // has been drawn when the preview is abandoned.
        CadFrameParser.validateBindings(frame, fieldValues)
        val topologyById = Topology.faces(draft).associateBy { it.id }
        val previewFaces = solve.faces.map { solved ->
            val topology = topologyById.getValue(solved.faceId)
            val segments = ResultFaceGeometry.segments(
                draft,
                solved,
                frameLayout.globalVertices,
            )
            val structures = draft.structures.filter {
                it.faceId == solved.faceId && it.confirmed
            }
            PreviewFace(
                solved = solved,
                topology = topology,
                segments = segments,
                boundary = ResultFaceGeometry.boundaryPoints(segments),
                structures = structures,
                land = ResultLandBoundaryLayout.firstFloorLandFactor(
                    structures,
                    template,
                ) > 0.0,
                base = ResultLandBoundaryLayout.firstFloorBaseFactor(
                    structures,
                    template,
                ) > 0.0,
            )
        }
        // Every segment of every face is kept with its owner and grouped by geometry key. An edge
        // shared by two faces is then stroked once, using the first owner's segment.
        val segmentReferences = previewFaces.flatMap { face ->
            face.segments.map { PreviewSegmentRef(it, face) }
        }
        val geometryGroups = segmentReferences.groupBy {
            ResultFaceGeometry.geometryKey(it.segment)
        }
        val boundaryKeys = ResultLandBoundaryLayout.keys(previewFaces.map { face ->
            ResultBoundaryFace(
                face.solved.faceId,
                face.segments,
                face.boundary,
                face.land,
                face.base,
            )
        })
        val landBoundaryKeys = boundaryKeys.land
        val baseBoundaryKeys = boundaryKeys.base
        paint.style = Paint.Style.STROKE
        geometryGroups.forEach { (key, geometryReferences) ->
            val owner = geometryReferences.first()
            // Land boundary styling takes precedence over base boundary styling. Any edge that is
            // neither gets the structure color.
            paint.color = when {
                key in landBoundaryKeys -> CadPreviewColor.argb(template.resultDrawing.landColor)
                key in baseBoundaryKeys -> CadPreviewColor.argb(template.resultDrawing.baseColor)
                else -> CadPreviewColor.argb(template.resultDrawing.structureColor)
            }
            // The width is geometryWidthAt100 scaled by the frame scale over 100, capped at
            // maximumGeometryWidth, then multiplied by the screen scale, with a 0.65dp floor. For
            // example, 0.3 at frame scale 200 gives 0.6, which is capped to 0.5 if that is the
            // maximum.
            paint.strokeWidth = maxOf(
                dp(.65f),
                (template.resultDrawing.geometryWidthAt100 * frameLayout.scale / 100.0)
                    .coerceAtMost(template.resultDrawing.maximumGeometryWidth).toFloat() * scale,
            )
            // Land and base boundary edges are solid lines, and all other edges are dashed.
            paint.pathEffect = if (
                key in landBoundaryKeys || key in baseBoundaryKeys
            ) {
                null
            } else {
                DashPathEffect(floatArrayOf(dp(4f), dp(2.5f)), 0f)
            }
            drawResultSegment(canvas, drawingRect, margin, bounds, scale, owner.segment)
        }
        paint.pathEffect = null

        // Annotation text follows the same frame-scale rule as the geometry, with a 0.5px floor so
        // that the text size never reaches zero.
        val structureTextHeight =
            maxOf(
                (template.resultDrawing.structureTextHeightAt100 * frameLayout.scale / 100.0 * scale)
                    .toFloat(),
                .5f,
            )
        previewFaces.forEach { face ->
            face.structures.forEach { structure ->
                val label = frameLayout.annotations[structure.id] ?: return@forEach
                label.leaderTarget?.let { target ->
                    val start = point(label.anchor)
                    val end = point(target)
                    line(
                        canvas,
                        start.x,
                        start.y,
                        end.x,
                        end.y,
                        CadPreviewColor.argb(template.resultDrawing.annotationColor),
                        maxOf(dp(.55f), scale * .008f),
                    )
                }
                val anchor = point(label.anchor)
                // Adding 0.34 of the text height to the baseline roughly centers the text
                // vertically on the anchor.
                drawingText(
                    canvas,
                    structure.rawText,
                    anchor.x,
                    anchor.y + structureTextHeight * .34f,
                    CadPreviewColor.argb(template.resultDrawing.annotationColor),
                    structureTextHeight,
                    bold = true,
                    center = true,
                )
            }
        }
        val dimensionTextHeight = maxOf(
            (template.resultDrawing.dimensionTextHeightAt100 * frameLayout.scale / 100.0 * scale)
                .toFloat(),
            .5f,
        )
        // Each edge-length label is moved toward its face interior. The offset comes from
        // dimensionTextHeightAt100 in drawing units, so it scales with the frame rather than the
        // screen.
        ResultDimensionLayout.labels(draft, previewFaces.map { face ->
            ResultDimensionFace(face.solved, face.segments, face.boundary)
        }).forEach { label ->
            val segment = label.segment
            val inward = ResultFaceGeometry.inwardDimensionPoint(
                segment,
                label.interior,
                ResultFaceGeometry.dimensionCenterOffset(
                    template.resultDrawing.dimensionTextHeightAt100 * frameLayout.scale / 100.0,
                ),
            )
            val placed = point(inward)
            val startPoint = point(segment.start)
            val endPoint = point(segment.end)
            // The angle is computed from the on-screen endpoints, where y points down, so the text
            // lines up with the edge as drawn.
            val textRotation = ResultDimensionLayout.canvasTextRotationDegrees(
                (endPoint.x - startPoint.x).toDouble(),
                (endPoint.y - startPoint.y).toDouble(),
            )
            canvas.save()
            canvas.rotate(textRotation, placed.x, placed.y)
            drawingText(
                canvas,
                MetricPrecision.format(
                    label.valueMeters,
                    template.lengthDigits,
                ),
                placed.x,
                placed.y + dimensionTextHeight * .34f,
                CadPreviewColor.argb(template.resultDrawing.dimensionColor),
                dimensionTextHeight,
                center = true,
            )
            canvas.restore()
        }

        // The paint is reset for frame objects: dark color, thin stroke, round caps and joins, and
        // no dash left over from dashed edges.
        paint.style = Paint.Style.STROKE
        paint.color = Color.rgb(38, 43, 41)
        paint.strokeWidth = maxOf(dp(.55f), scale * .008f)
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.pathEffect = null
        val objects = frame.getJSONArray("objects")
        for (index in 0 until objects.length()) {
            val entity = objects.getJSONObject(index)
            // Each object sets its own color index, defaulting to 7.
            paint.color = CadPreviewColor.argb(entity.optInt("color", 7))
            when (entity.optString("kind")) {
                "line" -> {
                    val start = point(
                        frameLayout.transform(entity.getJSONArray("start")),
                    )
                    val end = point(
                        frameLayout.transform(entity.getJSONArray("end")),
                    )
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                }
                "polyline" -> {
                    val rawPoints = entity.getJSONArray("points")
                    path.reset()
                    var vertexIndex = 0
                    // "points" is a flat list of x,y pairs. Six values give three vertices, and a
                    // trailing odd value is ignored.
                    while (vertexIndex + 1 < rawPoints.length()) {
                        val projected = point(
                            frameLayout.transform(
                            JSONArray()
                                .put(rawPoints.getDouble(vertexIndex))
                                .put(rawPoints.getDouble(vertexIndex + 1)),
                            ),
                        )
                        if (vertexIndex == 0) path.moveTo(projected.x, projected.y)
                        else path.lineTo(projected.x, projected.y)
                        vertexIndex += 2
                    }
                    // A polyline is closed only when it is flagged closed. An empty point list
                    // leaves an empty path.
                    if (entity.optBoolean("closed")) path.close()
                    canvas.drawPath(path, paint)
                }
                "text", "attribute" -> {
                    // Invisible objects and empty strings are skipped with continue, which moves
                    // on to the next object in the loop.
                    if (entity.optBoolean("invisible")) continue
                    // An attribute shows the field value bound to its tag, or falls back to its
                    // own text when no value is bound.
                    val raw = if (entity.optString("kind") == "attribute") {
                        fieldValues[entity.optString("tag")] ?: entity.optString("text")
                    } else {
                        entity.optString("text")
                    }
                    if (raw.isEmpty()) continue
                    val horizontal = entity.optInt("hAlign", 0)
                    val vertical = entity.optInt("vAlign", 0)
                    // An aligned object is placed at "align" when present, and at "insert"
                    // otherwise.
                    val anchor =
                        if (horizontal != 0 || vertical != 0) {
                            if (entity.has("align")) {
                                entity.getJSONArray("align")
                            } else {
                                entity.getJSONArray("insert")
                            }
                        } else {
                            entity.getJSONArray("insert")
                        }
                    val projected = point(frameLayout.transform(anchor))
                    // The height defaults to 0.2 frame units and is scaled by the layout factor
                    // and the screen scale, with a 0.5px floor.
                    val height =
                        maxOf(
                            (entity.optDouble("height", .2) *
                                frameLayout.factor *
                                scale).toFloat(),
                            .5f,
                        )
                    textPaint.textSize = height
                    textPaint.color = CadPreviewColor.argb(entity.optInt("color", 7))
                    // The text style is found by matching the object's "style" name against the
                    // frame's textStyles array. When neither exists, style is null.
                    val style = frame.optJSONArray("textStyles")
                        ?.let { styles ->
                            (0 until styles.length())
                                .map { styles.getJSONObject(it) }
                                .firstOrNull {
                                    it.optString("name") == entity.optString("style")
                                }
                        }
                    // The typeface is chosen from substrings of the lowercased typeface and
                    // font-file names. Serif markers are checked before monospace ones, and
                    // anything else is drawn sans-serif.
                    val identity = ("${style?.optString("typeface").orEmpty()} " +
                        "${style?.optString("fontFile").orEmpty()}").lowercase()
                    val serif = identity.contains("宋") || identity.contains("simsun") ||
                        identity.contains("serif")
                    val monospace =
                        identity.contains("mono") || identity.contains("courier")
                    textPaint.typeface = Typeface.create(
                        when {
                            serif -> Typeface.SERIF
                            monospace -> Typeface.MONOSPACE
                            else -> Typeface.SANS_SERIF
                        },
                        Typeface.NORMAL,
                    )
                    // The width factor comes from the object first, then its style, then 1.0. It
                    // is floored at 0.05 so that the text never collapses.
                    textPaint.textScaleX = maxOf(
                        entity.optDouble(
                            "widthFactor",
                            style?.optDouble("widthFactor", 1.0) ?: 1.0,
                        ).toFloat(),
                        .05f,
                    )
                    // Horizontal codes 1, 3, 4 and 5 center the text, 2 right-aligns it, and any
                    // other code aligns left.
                    textPaint.textAlign = when (horizontal) {
                        1, 3, 4, 5 -> Paint.Align.CENTER
                        2 -> Paint.Align.RIGHT
                        else -> Paint.Align.LEFT
                    }
                    // Vertical code 2 lowers the baseline by 0.34 of the height and code 3 by the
                    // full height. Other codes keep the anchor as the baseline.
                    val y = when (vertical) {
                        2 -> projected.y + height * .34f
                        3 -> projected.y + height
                        else -> projected.y
                    }
                    canvas.save()
                    canvas.rotate(
                        -entity.optDouble("rotation", 0.0).toFloat(),
                        projected.x,
                        projected.y,
                    )
                    canvas.drawText(raw, projected.x, y, textPaint)
                    // textScaleX is set back to 1 because textPaint is shared with other UI text.
                    textPaint.textScaleX = 1f
                    canvas.restore()
                }
            }
        }
        true
    }
    value.exceptionOrNull()?.let { failure ->
        val message = "图框预览失败：${failure.message}"
        // The preview is redrawn often. Comparing against artifactMessage means an unchanged
        // failure message is shown only once.
        if (artifactMessage != message) {
            artifactMessage = message
            handler.post { host.notify(message) }
        }
    }
    return value.getOrDefault(false)
}

/**
 * Strokes one face segment using whatever paint settings the caller has set. It uses the same
 * screen mapping as point() in drawGeneratedResultPreview, and samples the segment so that arcs
 * come out as chords.
 */
private fun PropertySurveyView.drawResultSegment(
    canvas: Canvas,
    drawingRect: RectF,
    margin: Float,
    bounds: ResultFrameBounds,
    scale: Float,
    segment: ResultFaceSegment,
) {
    fun point(raw: ResultFramePoint) = PointF(
        drawingRect.left + margin + (raw.x - bounds.minX).toFloat() * scale,
        drawingRect.bottom - margin - (raw.y - bounds.minY).toFloat() * scale,
    )
    path.reset()
    ResultFaceGeometry.boundaryPoints(listOf(segment)).forEachIndexed { index, raw ->
        val projected = point(raw)
        if (index == 0) path.moveTo(projected.x, projected.y)
        else path.lineTo(projected.x, projected.y)
    }
    canvas.drawPath(path, paint)
}

/**
 * Fills the side panel, draws the title 18dp in from the left and adds a hairline 45dp below the
 * panel top.
 */
internal fun PropertySurveyView.drawArtifactPanel(canvas: Canvas, titleValue: String) {
    fill(canvas, panelRect, panelBg)
    text(canvas, titleValue, panelRect.left + dp(18f), panelRect.top + dp(31f), uiTextColor, dp(14f), true)
    line(canvas, panelRect.left, panelRect.top + dp(45f), panelRect.right, panelRect.top + dp(45f), uiHairlineColor, dp(1f))
    val checks = emptyList<Pair<String, Boolean>>()
    var y = panelRect.top + dp(76f)
    checks.forEach { (label, checked) ->
        paint.style = Paint.Style.FILL
        paint.color = if (checked) accent else Color.rgb(91, 99, 95)
        canvas.drawCircle(panelRect.left + dp(21f), y - dp(4f), dp(4f), paint)
        text(canvas, label, panelRect.left + dp(35f), y, Color.BLACK, dp(11f), checked)
        y += dp(37f)
    }
}

/**
 * Collects the reasons a result cannot be generated. These are a solve record that cannot be
 * reused, any topology face with no confirmed structure, and the first structure text that fails
 * to parse. An empty list means generation may start, and distinct drops repeated messages.
 */
internal fun PropertySurveyView.resultGenerationIssues(): List<String> {
    val issues = mutableListOf<String>()
    val solve = draft.solveRecord
    if (!SolveRecordPolicy.reusable(draft, template, solve)) {
        // A solved record that is not reusable means the solve rules or precision have changed.
        // Any other existing record reports its first issue, or a default message when it has
        // none. With no record at all, the default message is used.
        issues += when {
            solve?.status == "solved" -> "解算规则、容差或精度已变化，请重新解算"
            solve != null -> solve.issues?.firstOrNull() ?: "工作图尚未完全解算"
            else -> "工作图尚未完全解算"
        }
    }
    val faces = Topology.faces(draft)
    // One message covers every uncovered face, whatever their number.
    if (faces.any { face -> draft.structures.none { it.faceId == face.id && it.confirmed } }) issues += "还有闭合区域未挂接有效结构楼层"
    // Only the first structure parse issue is reported, even when several structures fail.
    issues += draft.structures.mapNotNull { parseStructure(it.rawText).issue }.firstOrNull()?.let { listOf(it) }.orEmpty()
    return issues.distinct()
}

/**
 * Starts background generation of the result drawing and returns whether it started. It refuses
 * while a generation is running or when issues remain. It saves, then hands the host a copy of the
 * draft made by a JSON round trip, so later edits do not reach the task. The token records the
 * project, survey record, edit epoch and a new generation number.
 */
internal fun PropertySurveyView.generateResultArtifact(): Boolean {
    if (resultTaskToken !== null) return false
    val issues = resultGenerationIssues()
    if (issues.isNotEmpty()) {
        artifactMessage = issues.first()
        invalidate(); return false
    }
    flushSave()
    val snapshot = HouseDraft.fromJson(draft.toJson())
    val projectId = draft.projectId
    val surveyRecordId = draft.surveyRecordId
    val epoch = editEpoch
    val token = WorkspaceTaskToken(
        projectId,
        surveyRecordId,
        epoch,
        ++workspaceTaskGeneration,
    )
    resultTaskToken = token
    artifactMessage = "正在生成房产平面图"
    invalidate()
    host.generateResultAsync(snapshot) { result ->
        if (resultTaskToken != token) return@generateResultAsync
        resultTaskToken = null
        // If the house was deleted, or the token no longer accepts the current project, record or
        // epoch, the output is discarded and the user is asked to generate again.
        if (houseDeleted || !token.accepts(
                draft.projectId,
                draft.surveyRecordId,
                editEpoch,
            )
        ) {
            artifactMessage = "资料已修改，请重新生成房产平面图"; invalidate(); return@generateResultAsync
        }
        result.onSuccess { record ->
            draft.resultVersions.forEach { it.valid = false }
            if (draft.resultVersions.none { it.fileName == record.fileName }) draft.resultVersions.add(record)
            finishResultGeneration(record)
        }
        result.onFailure { error ->
            val detail = generateSequence(error) { it.cause }
                .mapNotNull { it.message?.trim()?.takeIf(String::isNotEmpty) }
                .lastOrNull()
            artifactMessage = "房产平面图生成失败：${detail ?: error.javaClass.simpleName}"
            host.notify(artifactMessage!!)
            invalidate()
        }
    }
    return true
}

/**
 * Makes the record the current artifact, marks it checked and returns the 2D view to identity. The
 * status message lists at most five missing frame fields. With seven missing, five are named and
 * the other two are given as a count. The host is notified only when fields are missing.
 */
internal fun PropertySurveyView.finishResultGeneration(record: ArtifactRecord) {
    draft.resultArtifact = record
    record.checked = true
    resetResultTwoDViewport()
    val missingFrameLabels = ResultFrameLayoutEngine.missingSurveyFrameLabels(
        draft,
        template,
    )
    val message = if (missingFrameLabels.isEmpty()) {
        "房产平面图已生成，可目视检查或直接分享"
    } else {
        val listed = missingFrameLabels.take(5).joinToString("、")
        val more = missingFrameLabels.size - 5
        "房产平面图已生成；以下图框信息未填写，已留空：$listed${if (more > 0) "，另有 $more 项" else ""}"
    }
    artifactMessage = message
    if (missingFrameLabels.isNotEmpty()) post { host.notify(message) }
    dirty(false)
}

/**
 * Does nothing when there is no result page or the module is already open. If the page is
 * disabled, it only posts a notice. After switching modules, generation starts automatically when
 * no valid artifact exists and no issues block it. Otherwise the first issue becomes the status
 * message.
 */
internal fun PropertySurveyView.openResultWorkspace() {
    val target = workspacePages.firstOrNull { it.module == PropertySurveyView.WorkspaceModule.RESULT }
        ?: return
    if (!target.enabled) {
        host.notify("${target.title}当前需要会员权益"); return
    }
    if (workspaceModule == PropertySurveyView.WorkspaceModule.RESULT) return
    switchWorkspace(PropertySurveyView.WorkspaceModule.RESULT)
    if (!(draft.resultArtifact?.valid ?: false)) {
        val issues = resultGenerationIssues()
        if (issues.isEmpty()) generateResultArtifact()
        else {
            artifactMessage = issues.first()
            invalidate()
        }
    }
}

internal fun PropertySurveyView.showRevisionHistory() {
    // Versions are listed newest first. Each entry pairs a padded version number and a time with
    // its valid state, and the index chosen in the dialog maps back into this sorted list.
    val artifacts = draft.resultVersions.sortedByDescending { it.versionNumber }
    if (artifacts.isEmpty()) {
        host.notify("本栋尚未生成成果版本"); return
    }
    // The version number is padded to three digits, so 7 becomes V007, while 1234 stays V1234. The
    // time is formatted in the device's default time zone.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    host.chooseAction(
        "修改记录",
        artifacts.map { artifact ->
            "V${artifact.versionNumber.toString().padStart(3, '0')}  " +
                "${formatter.format(Date(artifact.createdAt))}  " +
                if (artifact.valid) "当前有效" else "已失效"
        },
    ) { index ->
        artifacts.getOrNull(index)?.let { showRevisionVersionActions(it) }
    }
}

/**
 * Shows the actions for one version, chosen by index. The first three share the drawing, the hand
 * draft or the diagnostic package. The hand-draft and package shares pass a record.copy built from
 * that item's kind, file name and hash. Restore and clear each ask for confirmation before
 * running.
 */
internal fun PropertySurveyView.showRevisionVersionActions(record: ArtifactRecord) {
    val version = "V${record.versionNumber.toString().padStart(3, '0')}"
    host.chooseAction(
        version,
        listOf("分享房产平面图 DXF", "分享手稿 DXF", "分享完整诊断包", "恢复此版本", "清除此版本"),
    ) { action ->
        when (action) {
            0 -> host.shareArtifact(record)
            1 -> host.shareArtifact(
                record.copy(
                    "hand-draft-dxf",
                    record.handDraftFileName,
                    record.handDraftSha256,
                ),
            )
            2 -> host.shareArtifact(
                record.copy(
                    "diagnostic-package",
                    record.diagnosticFileName,
                    record.diagnosticSha256,
                ),
            )
            3 -> host.confirmAction(
                "恢复 $version？当前未生成成果的修改会被替换，后续版本仍保留。",
                "恢复",
            ) { confirmed ->
                if (confirmed) runVersionOperation(record, version, true)
            }
            4 -> host.confirmAction(
                "清除 $version 及其成对的手稿、房产平面图和诊断包？",
                "清除",
            ) { confirmed ->
                if (confirmed) runVersionOperation(record, version, false)
            }
        }
    }
}

/**
 * Restores or clears one version through the host, one operation at a time. The survey editor is
 * closed and the draft is saved and copied before the host gets it. A restore replaces the whole
 * draft and increments editEpoch, so any other task started before it is treated as stale. A clear
 * merges only the version list, the current artifact and the revision into the live draft.
 */
internal fun PropertySurveyView.runVersionOperation(
    record: ArtifactRecord,
    version: String,
    restore: Boolean,
) {
    // Returns at once while another version operation is running.
    if (versionTaskToken !== null) return
    host.closeSurveyEditor()
    flushSave()
    val snapshot = HouseDraft.fromJson(draft.toJson())
    val projectId = snapshot.projectId
    val surveyRecordId = snapshot.surveyRecordId
    val epoch = editEpoch
    val token = WorkspaceTaskToken(
        projectId,
        surveyRecordId,
        epoch,
        ++workspaceTaskGeneration,
    )
    versionTaskToken = token
    artifactMessage = if (restore) "正在恢复 $version" else "正在清除 $version"
    val callback: (Result<HouseDraft>) -> Unit = { result ->
        if (versionTaskToken == token) {
            versionTaskToken = null
            if (houseDeleted || !token.accepts(
                    draft.projectId,
                    draft.surveyRecordId,
                    editEpoch,
                )
            ) {
                // Ignore stale completion.
            } else {
                result.onSuccess { mutated ->
                    if (restore) {
                        // Replacing the draft and incrementing editEpoch makes the token of any
                        // pending generation stop accepting the draft.
                        draft = mutated
                        editEpoch++
                        clearSketchSelection()
                    } else {
                        draft.resultVersions.clear()
                        draft.resultVersions.addAll(mutated.resultVersions)
                        draft.resultArtifact = mutated.resultArtifact
                        // The revision never moves backward. Local 12 with a returned 11 stays at
                        // 12.
                        draft.revision = maxOf(draft.revision, mutated.revision)
                    }
                    saved = true
                    artifactMessage = if (restore) "$version 已恢复，成果文件校验通过" else "$version 已清除"
                }.onFailure { error ->
                    host.notify(error.message ?: "成果版本操作失败")
                    // On failure the host reports the error, and the in-progress status is cleared
                    // rather than left showing.
                    artifactMessage = null
                }
            }
            invalidate()
        }
    }
    if (restore) host.restoreResultVersionAsync(snapshot, record, callback)
    else host.deleteResultVersionAsync(snapshot, record, callback)
    // Redraws right away so that the in-progress message is visible before the callback arrives.
    invalidate()
}

/**
 * Offers three actions: run checks, toggle completion and show status. A complete house is
 * reopened as a draft with its completion cleared. A house that is not complete goes through
 * completeHouse.
 */
internal fun PropertySurveyView.showCheckAndCompletion() {
    val completeTitle = if (draft.workStatus == "complete") "重新打开本栋" else "完成本栋"
    host.chooseAction("检查与完成", listOf("检查当前房屋", completeTitle, "查看当前状态")) { index ->
        when (index) {
            0 -> runChecks(true)

            1 -> if (draft.workStatus == "complete") {
                draft.workStatus = "draft"
                draft.completion = null
                dirty(false)
                host.notify("本栋已重新打开")
            } else {
                completeHouse()
            }

            // Shows the current work status and revision. Any status without its own label is
            // shown as in progress.
            2 -> host.notify("状态：${when (draft.workStatus) { "checked" -> "检查通过"; "complete" -> "已完成"; "issues" -> "有待处理项"; else -> "作业中" }} · 修订 ${draft.revision}")
        }
    }
}

/**
 * Holds one solved face with its topology face, sampled segments, boundary and confirmed
 * structures. land and base are true when the first-floor land or base factor of those structures
 * is above zero.
 */
private data class PreviewFace(
    val solved: SolvedFace,
    val topology: TopologyFace,
    val segments: List<ResultFaceSegment>,
    val boundary: List<ResultFramePoint>,
    val structures: List<StructureAssignment>,
    val land: Boolean,
    val base: Boolean,
)

/**
 * Pairs a segment with its owning face, so that a shared edge still lists each face that owns it
 * after grouping by geometry key.
 */
private data class PreviewSegmentRef(
    val segment: ResultFaceSegment,
    val face: PreviewFace,
)
