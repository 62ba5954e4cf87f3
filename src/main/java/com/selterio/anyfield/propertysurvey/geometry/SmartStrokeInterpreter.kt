/*
 * Classifies a freehand stroke as a line, single arc, circle or polyline, or rejects it with null.
 * interpret thins the input, then tries the closed-curve detector, the single-arc detector, a
 * straight-line test on the raw endpoints, and finally a simplified polyline with gap cleanup,
 * corner checks and a self-intersection test. Results carry vertices plus maps keyed by segment
 * index (arc through-points and "水平"/"垂直" axis hints) and corner vertex indices. forceInterpret
 * skips detection and builds the requested kind directly, and boundedQuadraticControl turns an arc
 * through-point into a quadratic Bézier control point; the object keeps no state between calls.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object SmartStrokeInterpreter {
    data class Point(val x: Float, val y: Float)

    /**
     * Segment i runs from vertices[i] to vertices[i + 1], and both arcThroughPoints and
     * segmentDirectionHints use that segment index; correctedCornerIndices holds vertex indices.
     */
    data class Result(
        val vertices: List<Point>,
        val correctedCornerIndices: Set<Int>,
        val arcThroughPoints: Map<Int, Point> = emptyMap(),
        val segmentDirectionHints: Map<Int, String> = emptyMap(),
        val kind: StrokeKind,
        val confidence: Float = 1f,
    )
    enum class StrokeKind { LINE, ARC, POLYLINE, CIRCLE }

    /**
     * 将自由笔迹解释为作图形状；无法识别时返回 null。
     */
    fun interpret(
        input: List<Point>,
        simplifyTolerance: Float,
        minimumSegment: Float,
        minimumSpan: Float,
        closeTolerance: Float,
        rightAngleToleranceDegrees: Float = 16f,
        axisToleranceDegrees: Float = 15f,
        arcMinimumSag: Float = 10f,
        arcMinimumSagRatio: Float = 0.055f,
        arcMaximumTurnDegrees: Float = 65f,
        arcMaximumSagRatio: Float = 0.75f,
        arcMaximumPathRatio: Float = 2.0f,
        maximumVertices: Int = 14,
    ): Result? {
        if (input.size < 2) return null
        // 只保留与上一个保留点相距足够远的点。
        val sampled = mutableListOf<Point>()
        for (point in input) {
            val previous = sampled.lastOrNull()
            // Thins jitter: with simplifyTolerance 10, a point within 1.8 of the last kept point
            // is dropped, so the last input point itself may be discarded.
            if (previous == null || distance(previous, point) >= simplifyTolerance * 0.18f) {
                sampled += point
            }
        }
        if (sampled.size < 2) return null
        // Span is the bounding-box diagonal, e.g. width 30 and height 40 give 50.
        val span = hypot(
            (sampled.maxOf { it.x } - sampled.minOf { it.x }).toDouble(),
            (sampled.maxOf { it.y } - sampled.minOf { it.y }).toDouble(),
        ).toFloat()
        if (span < minimumSpan) return null

        val pathLength = sampled.zipWithNext().sumOf { distance(it.first, it.second).toDouble() }.toFloat()
        val start = sampled.first()
        val end = sampled.last()
        val startEndDistance = distance(start, end)

        // The circle test runs first, so a stroke it accepts never reaches the arc or line tests.
        detectClosedCurve(sampled, pathLength, span, simplifyTolerance, minimumSpan, closeTolerance)?.let {
            return it
        }
        detectSingleArc(
            sampled,
            pathLength,
            simplifyTolerance,
            minimumSegment,
            closeTolerance,
            arcMinimumSag,
            arcMinimumSagRatio,
            arcMaximumTurnDegrees,
            arcMaximumSagRatio,
            arcMaximumPathRatio,
        )?.let { return it }

        // 足够直的长笔迹直接取原始首尾端点作为直线。
        if (startEndDistance >= minimumSegment) {
            // Largest distance of any sampled point from the segment joining the first and last
            // samples.
            val maximumLineDistance = sampled.maxOf { point ->
                distanceToSegment(point, start, end)
            }
            // Allowed deviation grows with length, e.g. tolerance 10 and chord 300 give max(28,
            // 36) = 36.
            val lineTolerance = max(simplifyTolerance * 2.8f, startEndDistance * 0.12f)
            val straightLength = max(startEndDistance, 0.001f)
            val pathRatio = pathLength / straightLength
            if (pathRatio <= 1.55f && maximumLineDistance <= lineTolerance) {
                // The absolute deltas fold the direction into 0..90 degrees, so one comparison per
                // axis suffices.
                val angle = Math.toDegrees(
                    atan2(abs(end.y - start.y).toDouble(), abs(end.x - start.x).toDouble()),
                ).toFloat()
                val direction = when {
                    angle <= axisToleranceDegrees -> "水平"
                    // E.g. an 80° chord with a 15° tolerance is 10° from vertical and gets the
                    // "垂直" hint.
                    90f - angle <= axisToleranceDegrees -> "垂直"
                    else -> null
                }
                // Signed perpendicular distance of each interior point from the chord line; the
                // sign tells which side the point lies on.
                val normalResiduals = sampled.drop(1).dropLast(1).map { point ->
                    ((point.x - start.x) * (end.y - start.y) -
                        (point.y - start.y) * (end.x - start.x)) / startEndDistance
                }
                // Residuals below max(1, 0.8% of the chord) are ignored when judging which side
                // dominates.
                val meaningfulSagThreshold = max(1f, startEndDistance * 0.008f)
                val meaningfulResiduals = normalResiduals.filter { abs(it) >= meaningfulSagThreshold }
                // Share of meaningful residuals on the majority side, e.g. 8 on one side and 2 on
                // the other give 0.8; no meaningful residuals give 0.
                val dominantSide = meaningfulResiduals.groupingBy { it >= 0f }
                    .eachCount()
                    .values
                    .maxOrNull()
                    ?.toFloat()
                    ?.div(max(meaningfulResiduals.size, 1))
                    ?: 0f
                val overallArcEvidence = maximumLineDistance / startEndDistance
                // A bowed stroke is still returned as a line here, only with lower confidence.
                val looksCurved = overallArcEvidence >= 0.04f && dominantSide >= 0.75f
                return Result(
                    vertices = listOf(start, end),
                    correctedCornerIndices = emptySet(),
                    // 接近水平/垂直的直线带方向提示；明显弯曲的笔迹降低置信度。
                    segmentDirectionHints = direction?.let { mapOf(0 to it) } ?: emptyMap(),
                    kind = StrokeKind.LINE,
                    confidence = if (looksCurved) 0.66f else 0.94f,
                )
            }
        }

        val rawVertices = simplify(sampled, simplifyTolerance).toMutableList()
        // The vertex limit is checked again after gap removal, because removal only shrinks the
        // list.
        if (rawVertices.size < 2 || rawVertices.size > maximumVertices) return null

        val minimumGap = minimumSegment * 0.58f
        var index = 1
        // Interior vertices touching a short edge are removed; index stays put after a removal so
        // the vertex that slides into place is rechecked, and the two endpoints are never removed.
        while (index < rawVertices.lastIndex) {
            if (
                distance(rawVertices[index - 1], rawVertices[index]) < minimumGap ||
                distance(rawVertices[index], rawVertices[index + 1]) < minimumGap
            ) {
                rawVertices.removeAt(index)
            } else {
                index += 1
            }
        }
        if (rawVertices.size < 2 || rawVertices.size > maximumVertices) return null

        // At least four vertices are needed to call it closed, and the last vertex is snapped
        // exactly onto the first.
        val closed = rawVertices.size >= 4 && distance(rawVertices.first(), rawVertices.last()) <= closeTolerance
        if (closed) rawVertices[rawVertices.lastIndex] = rawVertices.first()

        // 任何过短的边都视为抖动，放弃识别。
        val hasShortVertex = rawVertices.zipWithNext().any { distance(it.first, it.second) < minimumGap }
        // The gap loop never checks edges between two kept endpoints, so short edges can survive
        // it and are caught here.
        if (hasShortVertex) return null

        if (rawVertices.size != 2) {
            // Turns are measured only at interior vertices, so for a closed outline the seam
            // corner is not checked.
            val turns = (1 until rawVertices.lastIndex).map { index ->
                turnDegrees(rawVertices[index - 1], rawVertices[index], rawVertices[index + 1])
            }
            val hasUsefulCorner = turns.any { it >= 28f }
            if (!hasUsefulCorner) return null

            // Near-collinear vertices (under 14°) and near reversals (over 172°) both reject the
            // stroke.
            if (turns.any { it < 14f || it > 172f }) return null
            if (selfIntersects(rawVertices, closed)) return null
        } else {
            // 两点直线若明显短于实际路径，视为抖动，放弃识别。
            val straightDistance = distance(rawVertices.first(), rawVertices.last())
            // E.g. a straight distance of 100 with a path of 160 gives ratio 1.6, which is
            // rejected as jitter.
            if (straightDistance < minimumSegment || pathLength / max(straightDistance, 0.001f) > 1.5f) {
                return null
            }
        }

        // Insertion order is kept, so corner indices come out in vertex order.
        val correctedCorners = linkedSetOf<Int>()
        val segmentDirectionHints = mutableMapOf<Int, String>()
        // 标注接近水平/垂直的边，并记录接近直角的拐点。
        rawVertices.zipWithNext().forEachIndexed { segmentIndex, (from, to) ->
            val dx = to.x - from.x
            val dy = to.y - from.y

            val segmentLength = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (segmentLength > 0.0001f) {
                val angle = Math.toDegrees(atan2(abs(dy).toDouble(), abs(dx).toDouble())).toFloat()
                when {
                    angle <= axisToleranceDegrees -> segmentDirectionHints[segmentIndex] = "水平"
                    90f - angle <= axisToleranceDegrees -> segmentDirectionHints[segmentIndex] = "垂直"
                }
            }

            // The turn is measured at vertex segmentIndex, between the incoming and outgoing
            // segments, so a corner index is a vertex index.
            if (segmentIndex > 0) {
                val previous = rawVertices[segmentIndex - 1]
                val px = from.x - previous.x
                val py = from.y - previous.y
                val turn = angleDegrees(px, py, dx, dy)
                if (abs(turn - 90f) <= rightAngleToleranceDegrees) {
                    correctedCorners += segmentIndex
                    // getOrPut keeps an existing horizontal or vertical hint and adds "垂直" only
                    // when the outgoing segment has none.
                    segmentDirectionHints.getOrPut(segmentIndex) { "垂直" }
                }
            }
        }
        if (closed) {
            rawVertices[rawVertices.lastIndex] = rawVertices.first()
        }

        // Only two surviving vertices make a LINE; anything longer is a POLYLINE, closed or open.
        return Result(
            vertices = rawVertices,
            correctedCornerIndices = correctedCorners,
            segmentDirectionHints = segmentDirectionHints,
            kind = if (rawVertices.size == 2) StrokeKind.LINE else StrokeKind.POLYLINE,
        )
    }

    /** 识别单段近似圆弧，返回首尾端点与弧上经过点。 */
    private fun detectSingleArc(
        points: List<Point>,
        pathLength: Float,
        simplifyTolerance: Float,
        minimumSegment: Float,
        closeTolerance: Float,
        minimumSag: Float,
        minimumSagRatio: Float,
        maximumTurnDegrees: Float,
        maximumSagRatio: Float,
        maximumPathRatio: Float,
    ): Result? {
        val start = points.first()
        val end = points.last()
        val dx = end.x - start.x
        val dy = end.y - start.y
        val chord = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val span = hypot(
            (points.maxOf { it.x } - points.minOf { it.x }).toDouble(),
            (points.maxOf { it.y } - points.minOf { it.y }).toDouble(),
        ).toFloat()
        // Rejects chords that are too short, chords under 22% of the span (the stroke wanders far
        // from its chord) and paths too long for the chord; a semicircle's path is about 1.57
        // chords, under the default 2.0.
        if (
            chord < max(6f, min(minimumSegment, closeTolerance) * 0.55f) ||
            chord < span * 0.22f ||
            pathLength / chord > maximumPathRatio
        ) {
            return null
        }
        // 在弦的中段范围内查找离弦最远的笔迹点，保留凸出方向。
        var sagPoint: Point? = null
        var sagT = 0f
        var sagOffset = 0f
        points.drop(1).dropLast(1).forEach { point ->
            val t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / (chord * chord)
            val offset = ((point.x - start.x) * dy - (point.y - start.y) * dx) / chord
            // Only points between 8% and 92% of the chord are eligible, so hooks near the ends
            // cannot become the sag point.
            if (t in 0.08f..0.92f && abs(offset) > abs(sagOffset)) {
                sagPoint = point
                sagT = t
                sagOffset = offset
            }
        }
        // E.g. minimumSag 10, chord 200 and ratio 0.055 need a sag of at least max(12.5, 11) =
        // 12.5 and at most 0.75 × 200 = 150.
        if (
            abs(sagOffset) < max(minimumSag * 1.25f, chord * minimumSagRatio) ||
            abs(sagOffset) / chord > maximumSagRatio
        ) {
            return null
        }
        // 转角集中在少数点上的笔迹更像折角，不当作圆弧。
        val curvature = curvatureProfile(points, maximumTurnDegrees)
        if (
            curvature.isCorner &&
            curvature.concentration > 0.86f
        ) {
            return null
        }

        // 再检查整体残差。若较多点落在弦的另一侧，形状更像 S 型而不是圆弧。
        val chordLength = chord
        fun residual(point: Point): Float =
            ((point.x - start.x) * dy - (point.y - start.y) * dx) / chordLength
        val sign = if (sagOffset >= 0) 1f else -1f
        // E.g. chord 200 with minimumSag 10 ignores residuals up to max(2, 1.2) = 2.
        val threshold = max(minimumSag * 0.20f, chordLength * 0.006f)
        val nonTrivial = points.drop(1).dropLast(1).filter { abs(residual(it)) > threshold }
        val sameSide = nonTrivial.count { residual(it) * sign > 0f }
        // At least 75% of the non-trivial residuals must share the sag side, e.g. 7 of 10 gives 28
        // < 30 and is rejected.
        if (nonTrivial.isEmpty() || sameSide * 4 < nonTrivial.size * 3) return null
        // 沿弦方向回退过多的笔迹不是单段圆弧。
        val progress = points.map {
            ((it.x - start.x) * dx + (it.y - start.y) * dy) / (chord * chord)
        }
        // A step counts as backtracking when t falls by more than 0.025; more than one such step
        // per five points rejects the stroke.
        if (progress.zipWithNext().count { (currentT, nextT) -> nextT + 0.025f < currentT } * 5 > progress.size) {
            return null
        }

        // Guards the case where no interior point fell in the middle band of the chord.
        val controlPoint = sagPoint ?: return null
        if (sagT !in 0.08f..0.92f) return null

        val sameSideRatio = sameSide.toFloat() / nonTrivial.size.toFloat()
        // The worst signal decides: concentrated curvature or a weaker one-sided majority gives
        // 0.66, moderate concentration gives 0.76, otherwise 0.92.
        val confidence = when {
            curvature.concentration > 0.55f || sameSideRatio < 0.82f -> 0.66f
            curvature.concentration > 0.44f -> 0.76f
            else -> 0.92f
        }
        return Result(
            vertices = listOf(start, end),
            correctedCornerIndices = emptySet(),
            arcThroughPoints = mapOf(0 to controlPoint),
            kind = StrokeKind.ARC,
            confidence = confidence,
        )
    }

    /**
     * 识别首尾接近、路径长度与包围盒尺寸相称的闭合曲线，输出由四段弧构成的圆形。
     */
    private fun detectClosedCurve(
        points: List<Point>,
        pathLength: Float,
        span: Float,
        simplifyTolerance: Float,
        minimumSpan: Float,
        closeTolerance: Float,
    ): Result? {
        if (span < minimumSpan) return null
        val endpointDistance = distance(points.first(), points.last())
        // A circle of diameter d has a bounding-box diagonal of about 1.41d and a circumference of
        // about 3.14d, roughly 2.22 spans, which lies inside the accepted 2.15 to 5.2 range.
        if (
            endpointDistance > max(closeTolerance, span * 0.16f) ||
            pathLength !in span * 2.15f..span * 5.2f
        ) {
            return null
        }
        val width = points.maxOf { it.x } - points.minOf { it.x }
        val height = points.maxOf { it.y } - points.minOf { it.y }
        // Rejects flat strokes before the division and keeps the aspect ratio between 0.28 and
        // 3.6.
        if (min(width, height) <= 0.001f || width / height !in 0.28f..3.6f) return null
        // A coarser tolerance of at least 2.5% of the span keeps only dominant corners for the
        // polygon test.
        val closedOutline = simplify(points, max(simplifyTolerance, span * 0.025f))
            .toMutableList()
        if (
            closedOutline.size > 2 &&
            distance(closedOutline.first(), closedOutline.last()) <=
            max(closeTolerance, span * 0.16f)
        ) {
            closedOutline[closedOutline.lastIndex] = closedOutline.first()
        }

        // 去掉重复的闭合点，只保留各顶点。
        if (closedOutline.size > 2 && closedOutline.first() == closedOutline.last()) {
            closedOutline.removeAt(closedOutline.lastIndex)
        }
        // 有三个以上明显拐角的轮廓更像多边形，不当作圆。
        if (closedOutline.size in 3..6) {
            val cornerLikeCount = closedOutline.indices.count { index ->
                val previous = closedOutline[(index - 1 + closedOutline.size) % closedOutline.size]
                val current = closedOutline[index]
                val next = closedOutline[(index + 1) % closedOutline.size]
                turnDegrees(previous, current, next) >= 58f
            }
            if (cornerLikeCount >= 3) return null
        }

        // 33 samples evenly spaced by arc length give four quarters of 8 steps each, with each
        // arc's through-point at the quarter's midpoint (samples 4, 12, 20, 28).
        val resampled = resampleByPath(points, 33).toMutableList()
        // resampleByPath can return a list of another size for tiny or zero-length input, so any
        // such result is rejected.
        if (resampled.size != 33) return null
        // 首尾用同一点闭合成环。
        resampled[resampled.lastIndex] = resampled.first()
        val vertices = listOf(resampled[0], resampled[8], resampled[16], resampled[24], resampled[32])
        val corners = mapOf(0 to resampled[4], 1 to resampled[12], 2 to resampled[20], 3 to resampled[28])
        // Confidence 0.92 needs an end gap of at most 8% of the span.
        val endpointGapRatio = distance(points.first(), points.last()) / span.coerceAtLeast(0.001f)
        return Result(
            vertices = vertices,
            correctedCornerIndices = emptySet(),
            arcThroughPoints = corners,
            kind = StrokeKind.CIRCLE,
            confidence = if (endpointGapRatio <= 0.08f) 0.92f else 0.68f,
        )
    }

    /** 按指定的形状类型强制解释笔迹。 */
    fun forceInterpret(
        input: List<Point>,
        kind: StrokeKind,
        simplifyTolerance: Float,
        maximumVertices: Int = 14,
    ): Result? {
        if (input.size < 2) return null
        val start = input.first()
        val end = input.last()
        // Only LINE and ARC need distinct endpoints; POLYLINE and CIRCLE may start and end at the
        // same point.
        if (kind in setOf(StrokeKind.LINE, StrokeKind.ARC) && distance(start, end) <= 0.001f) {
            return null
        }
        return when (kind) {
            StrokeKind.LINE -> Result(listOf(start, end), emptySet(), kind = StrokeKind.LINE)
            StrokeKind.ARC -> {
                val dx = end.x - start.x
                val dy = end.y - start.y
                val chord = distance(start, end)
                // Picks the interior point farthest from the infinite chord line, anywhere along
                // the stroke; with only two input points there is none and null is returned.
                val sag = input.drop(1).dropLast(1).maxByOrNull {
                    abs(((it.x - start.x) * dy - (it.y - start.y) * dx) / chord)
                } ?: return null
                Result(
                    listOf(start, end),
                    emptySet(),
                    arcThroughPoints = mapOf(0 to sag),
                    kind = StrokeKind.ARC,
                )
            }
            StrokeKind.POLYLINE -> {
                // The tolerance starts at 0.5 or more and grows by 1.35× until the vertex limit is
                // met or it reaches 8× simplifyTolerance; if 8× is at most the starting value, the
                // loop never runs.
                var tolerance = max(simplifyTolerance, 0.5f)
                var vertices = simplify(input, tolerance)
                while (
                    vertices.size > maximumVertices &&
                    tolerance < simplifyTolerance * 8f
                ) {
                    tolerance *= 1.35f
                    vertices = simplify(input, tolerance)
                }
                // A polyline needs a middle vertex, so the point farthest from the start–end
                // segment is inserted as an apex.
                if (vertices.size < 3) {
                    val apex = input.drop(1).dropLast(1).maxByOrNull {
                        distanceToSegment(it, start, end)
                    } ?: return null
                    vertices = listOf(start, apex, end)
                }
                if (vertices.size > maximumVertices) return null
                Result(vertices, emptySet(), kind = StrokeKind.POLYLINE)
            }
            StrokeKind.CIRCLE -> {
                val resampled = resampleByPath(input, 33).toMutableList()
                if (resampled.size != 33) return null
                resampled[resampled.lastIndex] = resampled.first()
                Result(
                    listOf(
                        resampled[0],
                        resampled[8],
                        resampled[16],
                        resampled[24],
                        resampled[32],
                    ),
                    emptySet(),
                    arcThroughPoints = mapOf(
                        0 to resampled[4],
                        1 to resampled[12],
                        2 to resampled[20],
                        3 to resampled[28],
                    ),
                    kind = StrokeKind.CIRCLE,
                )
            }
        }
    }

    /**
     * A quadratic Bézier passes at t = 0.5 halfway between the chord midpoint and its control
     * point, so a control at twice the sag puts the curve's midpoint at the same signed distance
     * as the sag point, on the chord's perpendicular bisector.
     */
    fun boundedQuadraticControl(
        start: Point,
        end: Point,
        maximumSagPoint: Point,
    ): Point {
        val dx = end.x - start.x
        val dy = end.y - start.y
        // A degenerate chord has no normal, so the sag point itself is returned.
        if (dx * dx + dy * dy <= 0.000001f) return maximumSagPoint
        val chord = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val sag = ((maximumSagPoint.x - start.x) * dy - (maximumSagPoint.y - start.y) * dx) / chord
        val normalX = dy / chord
        val normalY = -dx / chord
        return Point(
            x = (start.x + end.x) / 2f + normalX * sag * 2f,
            y = (start.y + end.y) / 2f + normalY * sag * 2f,
        )
    }

    /**
     * Ramer–Douglas–Peucker: keeps the endpoints and recursively splits at the point farthest from
     * their segment while that distance exceeds epsilon.
     */
    private fun simplify(points: List<Point>, epsilon: Float): List<Point> {
        if (points.size <= 2) return points
        val start = points.first()
        val end = points.last()
        var worstIndex = -1
        var worstDistance = -1f
        for (index in 1 until points.lastIndex) {
            val value = distanceToSegment(points[index], start, end)
            if (value > worstDistance) {
                worstDistance = value
                worstIndex = index
            }
        }
        return if (worstDistance <= epsilon || worstIndex < 0) {
            listOf(start, end)
        } else {
            val left = simplify(points.subList(0, worstIndex + 1), epsilon)
            val right = simplify(points.subList(worstIndex, points.size), epsilon)
            // The split point ends the left half and starts the right half, so it is dropped once
            // to avoid a duplicate.
            left.dropLast(1) + right
        }
    }

    private data class CurvatureProfile(
        val concentration: Float,
        val isCorner: Boolean,
    )

    private fun curvatureProfile(
        points: List<Point>,
        maximumTurnDegrees: Float,
    ): CurvatureProfile {
        val resampled = resampleByPath(points, 25)
        /**
         * Fewer than 9 samples only happens when resampleByPath returned a short input unchanged,
         * which counts as no corner.
         */
        if (resampled.size < 9) return CurvatureProfile(0f, false)
        // 轻度加权平滑以抑制细小抖动。
        val smoothed = resampled.mapIndexed { index, _ ->
            if (index == 0 || index == resampled.lastIndex) return@mapIndexed resampled[index]
            var wx = 0f
            var wy = 0f
            var wt = 0f
            for (sampleIndex in (index - 2).coerceAtLeast(0)..(index + 2).coerceAtMost(resampled.lastIndex)) {
                val control = resampled[sampleIndex]
                val weight = (3 - abs(sampleIndex - index)).toFloat()
                wx += control.x * weight
                wy += control.y * weight
                wt += weight
            }
            Point(wx / wt, wy / wt)
        }
        /**
         * Turns near the ends are skipped because smoothing is weaker there, and turns under 1°
         * are dropped as noise.
         */
        val angles = (2..smoothed.lastIndex - 2).map { index ->
            angleDegrees(
                smoothed[index].x - smoothed[index - 1].x,
                smoothed[index].y - smoothed[index - 1].y,
                smoothed[index + 1].x - smoothed[index].x,
                smoothed[index + 1].y - smoothed[index].y,
            )
        }.filter { it >= 1f }
        if (angles.size < 3) return CurvatureProfile(0f, false)
        val total = angles.sum().coerceAtLeast(0.001f)
        val windowSize = angles.size.coerceAtMost(5)
        /**
         * The largest sum over up to five consecutive turns divided by the total turn, e.g. 81 of
         * 90 degrees in one window gives 0.9.
         */
        val concentration = angles.windowed(windowSize).maxOf { it.sum() } / total
        // 尖角：转角集中且最大转角很大，或总转角较大且高度集中。
        val isCorner = (angles.maxOrNull() ?: 0f) > maximumTurnDegrees &&
            concentration > 0.48f ||
            total >= 24f && concentration > 0.70f
        return CurvatureProfile(concentration, isCorner)
    }

    private fun resampleByPath(points: List<Point>, targetCount: Int): List<Point> {
        if (points.size <= 2 || targetCount <= 2) return points
        // Cumulative path length at each input point; the first entry is 0.
        val lengths = MutableList(points.size) { 0f }
        for (index in 1 until points.size) {
            lengths[index] = lengths[index - 1] + distance(points[index - 1], points[index])
        }
        val total = lengths.last()
        if (total <= 0.0001f) return listOf(points.first(), points.last())
        val result = mutableListOf<Point>()
        var segment = 1
        for (target in 0 until targetCount) {
            // Target k lies at total·k/(n−1), so the first and last samples land on the stroke's
            // endpoints.
            val distanceOnPath = total * target.toFloat() / (targetCount - 1).toFloat()
            // Targets increase, so the segment pointer only moves forward and the whole pass is
            // linear.
            while (segment < lengths.lastIndex && lengths[segment] < distanceOnPath) {
                segment += 1
            }
            val previous = segment - 1
            val start = points[previous]
            val end = points[segment]
            val segmentLength = lengths[segment] - lengths[previous]
            // Zero-length segments from duplicate points take the segment start instead of
            // dividing by zero.
            val t = if (segmentLength <= 0.0001f) {
                0f
            } else {
                (distanceOnPath - lengths[previous]) / segmentLength
            }
            result += Point(
                x = start.x + (end.x - start.x) * t,
                y = start.y + (end.y - start.y) * t,
            )
        }
        return result
    }

    private fun distanceToSegment(point: Point, start: Point, end: Point): Float {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared <= 0.000001f) return distance(point, start)
        // The projection is clamped to the segment, so points beyond either end measure to the
        // nearest endpoint.
        val t = (((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared)
            .coerceIn(0f, 1f)
        return hypot(
            (point.x - start.x - dx * t).toDouble(),
            (point.y - start.y - dy * t).toDouble(),
        ).toFloat()
    }

    /**
     * Turn between the path's incoming and outgoing directions: 0 means straight on, 180 means a
     * reversal.
     */
    private fun turnDegrees(a: Point, b: Point, c: Point): Float {
        return angleDegrees(b.x - a.x, b.y - a.y, c.x - b.x, c.y - b.y)
    }

    private fun angleDegrees(ax: Float, ay: Float, bx: Float, by: Float): Float {
        val lengths = hypot(ax.toDouble(), ay.toDouble()) * hypot(bx.toDouble(), by.toDouble())
        if (lengths <= 0.000001) return 0f
        // Unsigned angle between 0 and 180; the clamp keeps rounding from pushing the cosine
        // outside acos's domain.
        return Math.toDegrees(acos(((ax * bx + ay * by) / lengths).coerceIn(-1.0, 1.0))).toFloat()
    }

    private fun selfIntersects(vertices: List<Point>, closed: Boolean): Boolean {
        val segments = vertices.zipWithNext()
        for (first in segments.indices) {
            // Adjacent segments share a vertex and are skipped by starting at first + 2.
            for (second in first + 2 until segments.size) {
                // In a closed outline the first and last segments meet at the seam, so that pair
                // is also skipped.
                if (closed && first == 0 && second == segments.lastIndex) continue
                if (properIntersection(
                        segments[first].first,
                        segments[first].second,
                        segments[second].first,
                        segments[second].second,
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun properIntersection(
        a1: Point,
        a2: Point,
        b1: Point,
        b2: Point,
    ): Boolean {
        fun cross(origin: Point, p: Point, q: Point) =
            (p.x - origin.x) * (q.y - origin.y) - (p.y - origin.y) * (q.x - origin.x)
        val d1 = cross(a1, a2, b1)
        val d2 = cross(a1, a2, b2)
        val d3 = cross(b1, b2, a1)
        val d4 = cross(b1, b2, a2)
        // Strict sign tests count only crossings; touching at an endpoint or collinear overlap
        // does not count.
        return d1 * d2 < 0f && d3 * d4 < 0f
    }

    private fun distance(a: Point, b: Point): Float {
        return hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
    }
}
