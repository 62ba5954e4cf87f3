package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.selterio.anyfield.propertysurvey.geometry.RightAngleConstraintPolicy
import com.selterio.anyfield.propertysurvey.geometry.SolveFeedbackPolicy
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind

fun PropertySurveyView.drawAuxiliaryMeasurements(canvas: Canvas) {
    // Solve results only count when settlement feedback is shown; otherwise every derived set
    // below is empty and all lines draw plainly.
    val suppressedDiagnostics = if (showSettlementFeedback) draft.solveRecord?.diagnostics.orEmpty() else emptyList()
    val adoptedLengths = if (showSettlementFeedback) {
        draft.solveRecord?.measurementAdjustments.orEmpty()
            .associate { it.measurementId to it.adoptedMeters }
    } else {
        emptyMap()
    }
    val suppressedMeasurements = if (showSettlementFeedback) {
        SolveFeedbackPolicy.measurementIdsNeedingReview(suppressedDiagnostics)
    } else {
        emptySet()
    }
    val asymmetricMeasurements = suppressedDiagnostics.asSequence()
        .filter { it.kind == "positioning_control_required" }
        .flatMap { it.measurementIds.asSequence() }
        .toSet()
    draft.measurements.filter { it.kind == "control" }.forEach { control ->
        val endpoints = auxiliaryEndpoints(control) ?: return@forEach
        val first = worldToScreen(endpoints.first.x, endpoints.first.y)
        val second = worldToScreen(endpoints.second.x, endpoints.second.y)
        val suppressed = control.id in suppressedMeasurements
        val asymmetricPositioning = control.id in asymmetricMeasurements
        // The highlight is time-limited and checked only when drawing.
        val highlighted = control.id == inputTargetMeasurementId && System.currentTimeMillis() < inputTargetHighlightUntil
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(
            when {
                highlighted -> 2.6f
                suppressed || asymmetricPositioning -> 2.0f
                else -> 1.35f
            },
        )
        // Colour gives priority to suppressed, then asymmetric, then highlight, while stroke width
        // puts highlight first.
        val lineColor = when {
            suppressed -> Color.rgb(190, 62, 58)
            asymmetricPositioning -> Color.rgb(181, 91, 0)
            highlighted -> selectionColor
            else -> Color.BLACK
        }
        paint.color = lineColor
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(7f), dp(5f)), 0f)
        canvas.drawLine(first.x, first.y, second.x, second.y, paint)
        // The paint is shared, so clear the dash before the filled endpoint dots.
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        canvas.drawCircle(first.x, first.y, dp(2.4f), paint)
        canvas.drawCircle(second.x, second.y, dp(2.4f), paint)

        // 标签画在辅助线的测量锚点处，颜色与线一致。
        val lineAnchor = measurementAnchor(control)
        val mid = worldToScreen(lineAnchor.x, lineAnchor.y)
        // The formatted length is used only for a confirmed control with a parsed value; otherwise
        // the raw text is shown.
        val value = control.valueMeters?.toDouble()?.takeIf { control.confirmed }
            ?.let { formatLength(it) } ?: control.rawText
        // Blank raw text always shows the placeholder, even if an adopted length exists.
        val label = if (control.rawText.isBlank()) {
            "辅 ？"
        } else {
            // A solver-adopted length overrides the entered value.
            val adopted = adoptedLengths[control.id]
                ?.let { formatLength(it) } ?: value
            // The "！" suffix takes precedence over the hint to add one more line.
            val asymmetricHint = if (asymmetricPositioning) " · 再加1条" else ""
            "辅 $adopted${if (suppressed) "！" else asymmetricHint}"
        }
        textPaint.textSize = drawingFontSize(dp(11.5f))
        textPaint.typeface = Typeface.create("sans", Typeface.BOLD)
        drawingText(
            canvas, label, mid.x, mid.y + drawingScreenLength(dp(1f)), lineColor, dp(11.5f), true,
            minimumDrawingSize = true,
        )
    }

    // 建议补测的辅助线
    suggestedAuxiliaryNodes()?.let { (firstId, secondId) ->
        val startNode = node(firstId) ?: return@let
        // The suggestion is skipped if either node no longer exists.
        val endNode = node(secondId) ?: return@let
        val first = worldToScreen(startNode.x, startNode.y)
        val second = worldToScreen(endNode.x, endNode.y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = auxiliaryColor
        paint.pathEffect = DashPathEffect(floatArrayOf(dp(8f), dp(5f)), 0f)
        canvas.drawLine(first.x, first.y, second.x, second.y, paint)
        // The paint is shared, so clear the dash before the filled endpoint dots.
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        canvas.drawCircle(first.x, first.y, dp(4f), paint)
        canvas.drawCircle(second.x, second.y, dp(4f), paint)
        drawingText(
            canvas, "点击录入辅尺", (first.x + second.x) / 2f, (first.y + second.y) / 2f - drawingScreenLength(dp(9f)),
            auxiliaryColor, dp(10.5f), true, minimumDrawingSize = true,
        )
    }
}

/** 转角标记：已确认直角约束的转角画直角符号，其余转角画角弧，并登记可点击区域。 */
fun PropertySurveyView.drawCornerAngleMarks(canvas: Canvas) {
    val checked = mutableSetOf<String>()
    Topology.faces(draft).forEach { face ->
        face.nodes.indices.forEach { index ->
            val node = face.nodes[index]
            // Index 0 wraps to the last edge, which is taken as the edge entering this node.
            val prev = face.edges[(index - 1 + face.edges.size) % face.edges.size]
            val next = face.edges[index]
            if (prev.kind != EdgeKind.LINE || next.kind != EdgeKind.LINE) return@forEach
            // 共线的连续直线不画转角标记。
            if (RightAngleConstraintPolicy.isStraightContinuation(draft, node.id, prev.id, next.id)) return@forEach
            // Key on the node plus the unordered edge pair, so a corner reached from two faces is
            // drawn and registered for hits only once.
            val key = node.id + ":" + listOf(prev.id, next.id).sorted().joinToString(":")
            if (!checked.add(key)) return@forEach
            // 该转角是否已有确认的直角约束。
            val constrainedRight = draft.rightAngleConstraints.any {
                it.confirmed && it.nodeId == node.id &&
                    setOf(it.edgeAId, it.edgeBId) == setOf(prev.id, next.id)
            }

            // 沿该边离开顶点的另一端节点。
            fun outer(edge: DraftEdge): DraftNode? {
                if (edge.startNodeId == node.id) return this@drawCornerAngleMarks.node(edge.endNodeId)
                if (edge.endNodeId == node.id) return this@drawCornerAngleMarks.node(edge.startNodeId)
                return null
            }

            // Returns null when the edge does not touch this node, and the corner is then skipped.
            val nodeA = outer(prev) ?: return@forEach
            val nodeB = outer(next) ?: return@forEach
            val vNode = worldToScreen(node.x, node.y)
            val vA = worldToScreen(nodeA.x, nodeA.y)
            val vB = worldToScreen(nodeB.x, nodeB.y)
            val lenA = Math.hypot((vA.x - vNode.x).toDouble(), (vA.y - vNode.y).toDouble()).toFloat()
            val lenB = Math.hypot((vB.x - vNode.x).toDouble(), (vB.y - vNode.y).toDouble()).toFloat()
            // Skip when either neighbour is within 4 dp on screen, which avoids dividing by a
            // near-zero length.
            if (lenA < dp(4f) || lenB < dp(4f)) return@forEach
            val unitAx = (vA.x - vNode.x) / lenA; val unitAy = (vA.y - vNode.y) / lenA
            val unitBx = (vB.x - vNode.x) / lenB; val unitBy = (vB.y - vNode.y) / lenB
            val arcRadius = dp(9f)
            val amplifiedMidX = vNode.x + (unitAx + unitBx) * arcRadius * 0.72f
            val amplifiedMidY = vNode.y + (unitAy + unitBy) * arcRadius * 0.72f
            val midWorld = screenToWorld(amplifiedMidX, amplifiedMidY)
            // 角平分线方向的试探点落在面内时标记朝内，否则朝反方向。
            val sign = if (Topology.contains(face, midWorld.x, midWorld.y)) 1f else -1f
            // For perpendicular unit vectors this offset is the far corner of a square with side
            // arcRadius (length 9 × √2 ≈ 12.7 dp).
            val midX = (unitAx + unitBx) * sign * arcRadius
            val midY = (unitAy + unitBy) * sign * arcRadius
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1.6f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.MITER
            paint.color = if (constrainedRight) Color.rgb(28, 139, 99) else Color.rgb(32, 103, 178)
            path.reset()
            // With sign -1 the mark is drawn on the negated rays, in the angle opposite the
            // corner.
            path.moveTo(vNode.x + sign * unitAx * arcRadius, vNode.y + sign * unitAy * arcRadius)
            if (constrainedRight) {
                path.lineTo(vNode.x + midX, vNode.y + midY)
                path.lineTo(vNode.x + sign * unitBx * arcRadius, vNode.y + sign * unitBy * arcRadius)
                canvas.drawPath(path, paint)
            } else {
                val startAngle = Math.toDegrees(
                    Math.atan2((sign * unitAy).toDouble(), (sign * unitAx).toDouble()),
                ).toFloat()
                var sweep = Math.toDegrees(
                    Math.atan2((sign * unitBy).toDouble(), (sign * unitBx).toDouble()),
                ).toFloat() - startAngle
                // Fold the sweep into [-180, 180] so the arc takes the shorter way round; for
                // example, a start of 170° and an end of -170° give a raw -340°, which becomes
                // +20°.
                while (sweep > 180f) sweep -= 360f
                while (sweep < -180f) sweep += 360f
                canvas.drawArc(
                    RectF(vNode.x - arcRadius, vNode.y - arcRadius, vNode.x + arcRadius, vNode.y + arcRadius),
                    startAngle,
                    sweep,
                    false,
                    paint,
                )
            }
            // Restore the shared paint's cap so later strokes are not rounded.
            paint.strokeCap = Paint.Cap.BUTT
            // The 24 dp square hit target is centred at 0.72 of the mark offset, and it is added
            // whether or not the corner is constrained.
            val targetCenterX = vNode.x + midX * 0.72f
            val targetCenterY = vNode.y + 0.72f * midY
            rightAngleCandidateHits += PropertySurveyView.RightAngleCandidateHit(
                RectF(
                    targetCenterX - dp(12f),
                    targetCenterY - dp(12f),
                    targetCenterX + dp(12f),
                    targetCenterY + dp(12f),
                ),
                node.id,
                prev.id,
                next.id,
            )
        }
    }
}
