package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionFace
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLabel
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLayout
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceSegment
import com.selterio.anyfield.propertysurvey.geometry.ResultFrameLayoutEngine
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.SolveFeedbackPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import kotlin.math.hypot

// Sketch canvas helpers: draw the dimension labels of solved faces, build those
// labels, normalise formal lengths and draw the settlement markers on edges that
// need attention.
internal fun PropertySurveyView.drawSolvedFaceDimensions(canvas: Canvas) {
    // Labels are drawn only for a record whose status is "solved".
    val record = draft.solveRecord?.takeIf { it.status == "solved" } ?: return
    val topologyFaces = Topology.faces(draft).associateBy { it.id }
    solvedDimensionLabels(record).forEach { label ->
        val solvedFace = record.faces.firstOrNull { it.faceId == label.faceId } ?: return@forEach
        val topologyFace = topologyFaces[label.faceId] ?: return@forEach
        val solvedPoints = solvedFace.vertices.associate {
            it.sourceNodeId to ResultFramePoint(it.xMeters, it.yMeters)
        }
        val topologyPoints = topologyFace.nodes.associate {
            it.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble())
        }
        // Maps a point from the label's frame into the drawn sketch frame.
        fun mapPoint(point: ResultFramePoint): ResultFramePoint? = ResultFaceGeometry.mapPointBetweenVertexSets(
            topologyFace.nodes.map(DraftNode::id),
            solvedPoints,
            topologyPoints,
            point.x,
            point.y,
            true,
        )
        // If any of the three points cannot be mapped into the sketch frame, this label is
        // skipped.
        val start = mapPoint(label.segment.start) ?: return@forEach
        val end = mapPoint(label.segment.end) ?: return@forEach
        val interior = mapPoint(label.interior) ?: return@forEach
        val facePoint = ResultFaceGeometry.inwardDimensionPoint(
            ResultFaceSegment(label.segment.edgeId, start, end, label.segment.bulge),
            interior,
            dimensionLabelWorldOffset().toDouble(),
        )
        val p = worldToScreen(facePoint.x.toFloat(), facePoint.y.toFloat())
        val rotation = ResultDimensionLayout.canvasTextRotationDegrees(end.x - start.x, end.y - start.y)
        val measuredEdgeIds = label.edgeIds.toSet()
        val measurement = draft.measurements.lastOrNull {
            // A single-edge label matches a segment or arc_length measurement with exactly the
            // same edge list. A multi-edge label matches a chain over the same edges in any order.
            // The last confirmed match wins.
            it.confirmed && it.valueMeters != null && if (label.edgeIds.size == 1) {
                it.edgeIds == label.edgeIds && it.kind in setOf("segment", "arc_length")
            } else {
                it.kind == "chain" &&
                    it.edgeIds.size == label.edgeIds.size &&
                    it.edgeIds.toSet() == measuredEdgeIds
            }
        }
        // The last adjustment recorded for the matched measurement takes precedence. Without a
        // matched measurement or adjustment, the label's own solved length is used.
        val value = measurement?.let { measured ->
            record.measurementAdjustments.lastOrNull { it.measurementId == measured.id }?.adoptedMeters
        } ?: label.valueMeters
        val source = SketchMeasurementStyle.source(measurement?.valueMeters, value)
        val text = SketchDimensionLabelPolicy.value(
            if (label.edgeIds.size > 1) "chain" else "segment",
            formatLength(label.valueMeters),
        )
        val textSize = dimensionLabelTextSize()
        // Each measurement's screen anchor is the last label drawn for it.
        measurement?.id?.let { measurementDisplayAnchors[it] = p }
        // Save and restore keep each label's rotation from affecting the labels drawn after it.
        canvas.save()
        canvas.rotate(rotation, p.x, p.y)
        drawingText(
            canvas,
            text,
            p.x,
            p.y,
            SketchMeasurementStyle.color(source),
            textSize,
            center = true,
        )
        canvas.restore()
    }
}

internal fun PropertySurveyView.solvedDimensionLabels(solved: SolveRecord): List<ResultDimensionLabel> {
    val globalVertices = ResultFrameLayoutEngine.assembleGlobalVertices(solved)
    val solvedFaces = solved.faces.mapNotNull { solvedFace ->
        val segments = runCatching {
            ResultFaceGeometry.segments(draft, solvedFace, globalVertices)
        }.getOrNull() ?: return@mapNotNull null
        ResultDimensionFace(
            solvedFace,
            segments,
            ResultFaceGeometry.boundaryPoints(segments),
        )
    }
    return ResultDimensionLayout.labels(draft, solvedFaces)
}

internal fun PropertySurveyView.formatLength(value: Double): String {
    return MetricPrecision.format(value, template.lengthDigits)
}

internal fun PropertySurveyView.normalizeFormalLength(raw: String): Pair<String, Double?> {
    // Unparseable or non-positive input keeps the raw text and yields a null value.
    val normalized = MetricPrecision.normalize(raw, template.lengthDigits)?.takeIf { it.value > 0.0 }
    return (normalized?.text ?: raw) to normalized?.value
}

internal fun PropertySurveyView.drawSettlementMarkers(canvas: Canvas) {
    if (!showSettlementFeedback) return
    val diagnostics = draft.solveRecord?.diagnostics.orEmpty()
    if (diagnostics.isEmpty()) return
    val reviewMeasurementIds = SolveFeedbackPolicy.measurementIdsNeedingReview(diagnostics)
    val reviewSegments = draft.measurements.filter {
        it.id in reviewMeasurementIds && it.kind == "segment"
    }
    val reviewEdgeIds = reviewSegments.flatMap { it.edgeIds }.toSet()
    // These are edges that carry a confirmed, valued single-edge segment measurement.
    val measuredSegmentIds = draft.measurements
        .asSequence()
        .filter {
            it.confirmed && it.valueMeters != null && it.kind == "segment" && it.edgeIds.size == 1
        }
        .map { it.edgeIds.single() }
        .toSet()
    // Edges already covered by a segment measurement under review get no marker here.
    val edgeIds = SolveFeedbackPolicy.edgeIdsNeedingAttention(diagnostics, measuredSegmentIds) - reviewEdgeIds
    val conflictEdges = diagnostics.asSequence()
        .filter(SolveFeedbackPolicy::isConflict)
        .flatMap { it.edgeIds.asSequence() }
        .toSet()
    edgeIds.forEach { edgeId ->
        val edge = draft.edges.firstOrNull { it.id == edgeId } ?: return@forEach
        val start = node(edge.startNodeId) ?: return@forEach
        val end = node(edge.endNodeId) ?: return@forEach
        val a = worldToScreen(start.x, start.y)
        val b = worldToScreen(end.x, end.y)
        val dx = b.x - a.x
        val dy = b.y - a.y
        // Clamped to 1 so an edge whose ends land on the same pixel does not divide by zero.
        val length = hypot(dx, dy).coerceAtLeast(1f)
        // Place the marker beside the edge midpoint, along the edge normal.
        val offset = dp(12f)
        // The normal is (-dy, dx) over the length. For example, a=(0,0), b=(30,40) and an offset
        // of 12 give a marker at (5.4, 27.2).
        val x = (a.x + b.x) / 2f - dy / length * offset
        val y = (a.y + b.y) / 2f + dx / length * offset
        // Conflicting edges show "！", all other flagged edges "？".
        val text = if (edge.id in conflictEdges) "！" else "？"
        drawingText(canvas, text, x, y + drawingScreenLength(dp(4.5f)), Color.BLACK, dp(14f), center = true, bold = true)
    }
}
