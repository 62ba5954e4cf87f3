package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import com.selterio.anyfield.propertysurvey.geometry.ResultDimensionLayout
import com.selterio.anyfield.propertysurvey.geometry.SolveFeedbackPolicy
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode

/**
 * This returns null when the node is neither end of the edge.
 */
private fun oppositeNode(node: DraftNode, v: PropertySurveyView, edge: DraftEdge) = if (node.id == edge.startNodeId) v.node(edge.endNodeId) else if (node.id == edge.endNodeId) v.node(edge.startNodeId) else null

fun PropertySurveyView.drawMeasurements(canvas: Canvas) {
    // Only a record with status "solved" gives adjusted values and result labels. Review marks
    // come from diagnostics of any record.
    val solved = draft.solveRecord?.takeIf { it.status == "solved" }
    val adoptedBySolve = solved?.measurementAdjustments.orEmpty()
        .associate { it.measurementId to it.adoptedMeters }
    val edgeAdjustmentsBySolve = solved?.faces.orEmpty().flatMap { it.edgeAdjustments }.associateBy { it.edgeId }
    val settlementReviewIds = if (showSettlementFeedback) {
        SolveFeedbackPolicy.measurementIdsNeedingReview(draft.solveRecord?.diagnostics.orEmpty())
    } else emptySet()
    val resultDimensionLabels = solved?.let { solvedDimensionLabels(it) }.orEmpty()
    val resultDimensionEdgeIds = resultDimensionLabels.flatMap { it.edgeIds }.toSet()
    // Measurements already shown by a solved result label are not drawn again.
    val labeledMeasurementIds = draft.measurements.filter { measurement ->
        when {
            measurement.kind == "segment" && measurement.edgeIds.size == 1 ->
                measurement.edgeIds.single() in resultDimensionEdgeIds
            measurement.kind == "arc_length" ->
                resultDimensionLabels.any { it.edgeIds == measurement.edgeIds }
            // Chain labels match when they have the same size and the same edge set, in any order.
            // Arc lengths need the exact ordered list.
            measurement.kind == "chain" ->
                resultDimensionLabels.any { label ->
                    label.edgeIds.size == measurement.edgeIds.size &&
                        label.edgeIds.toSet() == measurement.edgeIds.toSet()
                }
            else -> false
        }
    }.map { it.id }.toSet()
    // Control measurements are never drawn. Chains sort first, so other labels paint over them
    // where they overlap.
    draft.measurements
        .filter { it.kind != "control" && it.id !in labeledMeasurementIds }
        .sortedBy { if (it.kind == "chain") 0 else 1 }
        .forEach { measurement ->
            val anchor = measurementAnchor(measurement)
            val screenAnchor = worldToScreen(anchor.x, anchor.y)
            val edge = measurement.edgeIds.singleOrNull()?.let { id -> draft.edges.firstOrNull { it.id == id } }
            val start = edge?.let { node(it.startNodeId) }
            val end = edge?.let { node(it.endNodeId) }
            // This stays null unless every chain edge id resolves, so a chain with a missing edge
            // gets rotation 0.
            val chainEdges = if (measurement.kind == "chain") {
                measurement.edgeIds.mapNotNull { id -> draft.edges.firstOrNull { it.id == id } }
                    .takeIf { it.size == measurement.edgeIds.size }
            } else null
            val parallelChainDirection = if (chainEdges == null) null else chainPathMidpoint(chainEdges)
            // A single resolved edge sets the direction first, then the chain path. Otherwise the
            // text stays level.
            val rotation = when {
                start != null && end != null -> ResultDimensionLayout.canvasTextRotationDegrees((end.x - start.x).toDouble(), (end.y - start.y).toDouble())
                parallelChainDirection != null -> ResultDimensionLayout.canvasTextRotationDegrees(parallelChainDirection.unitX.toDouble(), parallelChainDirection.unitY.toDouble())
                else -> 0f
            }
            val flashing = measurement.id in gestureTargetMeasurementIds && gestureFlashOn()
            val reviewRecommended = measurement.id in settlementReviewIds
            val linked = measurement.id == inputTargetMeasurementId ||
                measurement.edgeIds.any { it == inputTargetEdgeId || it in sketchSelectedEdgeIds }
            val adjustment = measurement.edgeIds.singleOrNull()?.let { edgeAdjustmentsBySolve[it] }
            // The formatted value is used only when it is confirmed and non-null. Otherwise the
            // typed raw text is shown.
            val confirmedKey = measurement.valueMeters
                ?.takeIf { measurement.confirmed }
                ?.let { formatLength(it) }
                ?: measurement.rawText
            val text = when (measurement.kind) {
                "arc_length" -> "弧长 $confirmedKey"
                "arc_sagitta" -> "弧高 $confirmedKey"
                "chain" -> {
                    val adoptedKey = adoptedBySolve[measurement.id]?.let { formatLength(it) } ?: confirmedKey
                    SketchDimensionLabelPolicy.value("chain", adoptedKey)
                }
                else -> adjustment?.let { formatLength(it.adoptedMeters) } ?: confirmedKey
            } + if (reviewRecommended) "！" else ""
            val emphasizedForeground = flashing || reviewRecommended
            // Size favours linked over emphasis, but colour favours emphasis over linked.
            val labelSize = dimensionLabelTextSize() * when {
                linked -> 1.2f
                emphasizedForeground -> 1.08f
                else -> 1f
            }
            textPaint.textSize = drawingFontSize(labelSize)
            textPaint.typeface = Typeface.create(
                "sans-serif",
                if (linked || emphasizedForeground) Typeface.BOLD else Typeface.NORMAL,
            )
            // This stores the unrotated screen anchor, not the rotated text position.
            measurementDisplayAnchors[measurement.id] = screenAnchor
            val foregroundColor = if (emphasizedForeground) Color.rgb(190, 48, 45)
                else if (linked) selectionColor else Color.BLACK
            // Save and restore keep each label's rotation from leaking into the next one.
            canvas.save()
            canvas.rotate(rotation, screenAnchor.x, screenAnchor.y)
            drawingText(canvas, text, screenAnchor.x, screenAnchor.y, foregroundColor, size = labelSize, bold = linked || emphasizedForeground, center = true)
            canvas.restore()
        }
}
