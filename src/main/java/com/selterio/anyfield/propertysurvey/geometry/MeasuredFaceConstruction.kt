/*
 * Reconstructs metric 2D coordinates for the named vertices of a sketched face from measured
 * distances, right angles, parallel or perpendicular edge relations and measured length totals,
 * using the screen sketch only to pick orientation and sides. solve first groups edges into
 * direction families. Then, for each starting distance in a priority order, it lays that pair
 * along its sketch direction and runs a bounded depth-first search that places one vertex at a
 * time. Each vertex's candidates come from candidatesFor, which intersects circles and lines.
 * residualError both prunes and scores placements, and simpleBoundary rejects self-crossing
 * outlines. The Result carries the lowest-error layout, or null with conflict, ambiguity and the
 * vertices that could not be placed.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object MeasuredFaceConstruction {
    /**
     * Tolerance for degenerate lengths, tangency and near-zero orientation tests.
     */
    private const val EPS = 1e-8

    data class Point(val x: Double, val y: Double) {
        operator fun plus(p: Point) = Point(x + p.x, y + p.y)
        operator fun minus(p: Point) = Point(x - p.x, y - p.y)
        operator fun times(k: Double) = Point(x * k, y * k)
        fun length() = hypot(x, y)
        /**
         * Rotates 90 degrees counterclockwise, so (1, 0) becomes (0, 1).
         */
        fun perpendicular() = Point(-y, x)
    }

    data class Edge(val id: String, val a: String, val b: String)
    /**
     * tolerance is the allowed absolute deviation: residualError rejects a residual above
     * tolerance + EPS, and tolerantCircleIntersections stretches radii by at most this much.
     */
    data class Distance(val a: String, val b: String, val length: Double, val tolerance: Double)
    data class Angle(val center: String, val a: String, val b: String)
    data class DirectionRelation(val firstEdge: String, val secondEdge: String, val perpendicular: Boolean)
    /**
     * A total is checked only once every listed edge exists and both of its endpoints are placed.
     */
    data class Total(val edges: List<String>, val length: Double, val tolerance: Double)

    /**
     * coordinates is null when no layout was found or the best one is ambiguous; unresolved is the
     * smallest set of unplaced vertices seen during the search.
     */
    data class Result(
        val coordinates: Map<String, Point>?,
        val unresolved: Set<String>,
        val conflict: Boolean,
        val ambiguous: Boolean = false,
    )

    /**
     * screenCenter is the sketch position of the center, used to decide which of two intersection
     * points matches the sketch.
     */
    private data class Circle(
        val center: Point,
        val radius: Double,
        val tolerance: Double,
        val screenCenter: Point,
    )

    /**
     * Points on this line are anchor + unit * t; screenAnchor is kept alongside, but the placement
     * code here reads only anchor and unit.
     */
    private data class Line(val anchor: Point, val unit: Point, val screenAnchor: Point)

    fun solve(
        screen: Map<String, Point>,
        edges: List<Edge>,
        distances: List<Distance>,
        angles: List<Angle>,
        relations: List<DirectionRelation>,
        totals: List<Total>,
    ): Result {
        val edgeById = edges.associateBy { it.id }
        /**
         * Maps each vertex to the edges touching it, so candidatesFor can find placed neighbours
         * and edge directions.
         */
        val incident = mutableMapOf<String, MutableList<Edge>>()
        edges.forEach {
            incident.getOrPut(it.a) { mutableListOf() }.add(it)
            incident.getOrPut(it.b) { mutableListOf() }.add(it)
        }
        /**
         * Relations are stored in both directions so the breadth-first walk below can reach a
         * family from any member.
         */
        val directionEdges = mutableMapOf<String, MutableList<Pair<String, Boolean>>>()
        for (relation in relations) {
            directionEdges.getOrPut(relation.firstEdge) { mutableListOf() }
                .add(relation.secondEdge to relation.perpendicular)
            directionEdges.getOrPut(relation.secondEdge) { mutableListOf() }
                .add(relation.firstEdge to relation.perpendicular)
        }
        // For each edge, every edge reachable through direction relations, flagged when it ends up perpendicular to it
        val directionFamilies = edges.associate { edge ->
            val family = linkedMapOf(edge.id to false)
            val queue = ArrayDeque<String>().apply { add(edge.id) }
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                for ((next, perpendicular) in directionEdges[current].orEmpty()) {
                    if (next !in family) {
                        // The flag is XORed along the path, so two perpendicular steps give
                        // parallel: A⊥B and B⊥C leave C flagged false relative to A. The first
                        // path found decides the flag, and a contradicting cycle is not detected
                        // here.
                        family[next] = family.getValue(current) xor perpendicular
                        queue.add(next)
                    }
                }
            }
            edge.id to family
        }

        /**
         * Shrinks as deeper partial placements are reached, so it ends as the fewest unresolved
         * vertices seen across all starts.
         */
        var maxResolved = screen.keys.toSet()
        var conflict = false
        var bestCoordinates: Map<String, Point>? = null
        var bestError = Double.POSITIVE_INFINITY
        var bestAmbiguous = false

        /**
         * Starts are tried in this order. First come distances whose vertex pair forms an edge
         * with direction partners, so that its direction fixes other edges. Ties go to the
         * smallest tolerance, then the longest length.
         */
        for (initialDistance in distances.sortedWith(
            compareByDescending<Distance> { distance ->
                edges.any {
                    setOf(it.a, it.b) == setOf(distance.a, distance.b) &&
                        directionFamilies.getValue(it.id).size > 1
                }
            }.thenBy { it.tolerance }.thenByDescending { it.length },
        )) {
            // The start pair goes at the origin along the sketch direction at the measured length.
            // For sketch (0,0) to (3,4) with length 10, b lands at (6,8). Coincident sketch points
            // skip this start.
            val firstDirection = (screen.getValue(initialDistance.b) - screen.getValue(initialDistance.a)).unit() ?: continue
            val initial = linkedMapOf(
                initialDistance.a to Point(0.0, 0.0),
                initialDistance.b to firstDirection * initialDistance.length,
            )
            var visited = 0
            var budgetExceeded = false
            val completed = mutableListOf<Pair<Map<String, Point>, Double>>()

            // Depth-first placement of the remaining vertices, bounded by a visit and solution budget
            fun search(coordinates: Map<String, Point>) {
                visited++
                if (visited > 512 || completed.size >= 8) {
                    budgetExceeded = true
                    return
                }
                if (screen.size - coordinates.size < maxResolved.size) maxResolved = screen.keys - coordinates.keys
                if (coordinates.size == screen.size) {
                    // A complete placement must satisfy every hard constraint. A self-crossing
                    // outline marks conflict instead of being kept.
                    val error = residualError(distances, angles, relations, totals, screen, edgeById, coordinates)
                    if (error != null) {
                        if (!simpleBoundary(coordinates, edges)) conflict = true else completed.add(coordinates to error)
                    }
                    return
                }
                // Vertices with no determining constraint yet get null from candidatesFor and drop
                // out. The rest are ordered by their best candidate error, then by fewest
                // candidates.
                val candidates = (screen.keys - coordinates.keys).mapNotNull { vertex ->
                    candidatesFor(distances, angles, incident, screen, directionFamilies, edgeById, relations, totals, vertex, coordinates)
                        ?.let { vertex to it }
                }.sortedWith(compareBy<Pair<String, List<Pair<Point, Double>>>> { it.second.firstOrNull()?.second ?: Double.POSITIVE_INFINITY }.thenBy { it.second.size })
                // No constrained vertex is left, so this branch simply ends without flagging a
                // conflict.
                if (candidates.isEmpty()) return
                // A constrained vertex with no valid point means the measurements contradict each
                // other here.
                val branch = candidates.firstOrNull { it.second.isNotEmpty() } ?: run { conflict = true; return }
                for ((point, _) in branch.second) search(coordinates + (branch.first to point))
            }

            // The start pair itself may already break another constraint on the same two vertices.
            if (residualError(distances, angles, relations, totals, screen, edgeById, initial) != null) search(initial)
            if (budgetExceeded) return Result(null, maxResolved, false, true)
            val localBest = completed.minByOrNull { it.second }
            if (localBest != null) {
                // Another completed layout with essentially the same error but a vertex more than
                // 1e-5 away makes this start ambiguous.
                val locallyAmbiguous = completed.any { (coordinates, error) ->
                    error <= localBest.second + 1e-12 && screen.keys.any { vertex ->
                        (coordinates.getValue(vertex) - localBest.first.getValue(vertex)).length() > 0.00001
                    }
                }
                // Only a strictly better error replaces the best layout found over earlier starts.
                if (localBest.second < bestError) {
                    bestCoordinates = localBest.first
                    bestError = localBest.second
                    bestAmbiguous = locallyAmbiguous
                }
                // An exact, unambiguous fit ends the search without trying the remaining starts.
                if (bestError < 1e-16 && !bestAmbiguous) return Result(bestCoordinates, emptySet(), false)
            }
        }
        return Result(if (bestAmbiguous) null else bestCoordinates, maxResolved, conflict, bestAmbiguous)
    }

    /**
     * Returns null for vectors no longer than EPS, which callers treat as degenerate.
     */
    private fun Point.unit(): Point? = length().takeIf { it > EPS }?.let { this * (1.0 / it) }

    /**
     * Splits a gap between two tolerances, giving the first at most half. For gap 3 with
     * tolerances 1 and 4 it gives (1, 2). With tolerances 2 and 1 the second overflows, giving (2,
     * 1). A gap beyond both tolerances returns null.
     */
    private fun distribute(gap: Double, first: Double, second: Double): Pair<Double, Double>? = when {
        gap <= EPS -> 0.0 to 0.0
        gap > first + second + EPS -> null
        else -> {
            val a = min(first, 0.5 * gap)
            val b = gap - a
            val adjustedA: Double
            val adjustedB: Double
            if (b > second) { adjustedA = gap - second; adjustedB = second } else { adjustedA = a; adjustedB = b }
            if (adjustedA > first + EPS || adjustedB > second + EPS) null else adjustedA to adjustedB
        }
    }

    /**
     * Makes two circles meet by adjusting radii within tolerance before intersecting them. Circles
     * too far apart both grow. When one circle sits inside the other, the larger shrinks and the
     * smaller grows. Concentric circles give nothing.
     */
    private fun tolerantCircleIntersections(first: Circle, second: Circle): List<Point> {
        val center = second.center - first.center
        val distance = center.length()
        if (distance <= EPS) return emptyList()
        var firstRadius = first.radius
        var secondRadius = second.radius
        when {
            distance > first.radius + second.radius + EPS -> {
                val split = distribute(distance - first.radius - second.radius, first.tolerance, second.tolerance)
                    ?: return emptyList()
                firstRadius += split.first
                secondRadius += split.second
            }
            distance < kotlin.math.abs(first.radius - second.radius) - EPS -> {
                val firstLarger = first.radius >= second.radius
                val large = if (firstLarger) first.radius else second.radius
                val small = if (firstLarger) second.radius else first.radius
                val largeTolerance = if (firstLarger) first.tolerance else second.tolerance
                val smallTolerance = if (firstLarger) second.tolerance else first.tolerance
                // The larger circle's share is capped below its radius so its adjusted radius
                // stays positive.
                val split = distribute(large - small - distance, min(largeTolerance, large - EPS), smallTolerance)
                    ?: return emptyList()
                if (firstLarger) { firstRadius -= split.first; secondRadius += split.second }
                else { secondRadius -= split.first; firstRadius += split.second }
            }
        }
        return circleIntersections(first.center, firstRadius, second.center, secondRadius)
    }

    /**
     * Uses the first family member whose endpoints are both placed, the edge itself coming first.
     * For a perpendicular member it rotates that member's direction by 90 degrees.
     */
    private fun edgeDirection(
        families: Map<String, Map<String, Boolean>>,
        edges: Map<String, Edge>,
        edge: Edge,
        coordinates: Map<String, Point>,
    ): Point? {
        for ((otherId, perpendicular) in families.getValue(edge.id)) {
            val other = edges.getValue(otherId)
            val a = coordinates[other.a] ?: continue
            val b = coordinates[other.b] ?: continue
            val direction = (b - a).unit() ?: continue
            return if (perpendicular) direction.perpendicular() else direction
        }
        return null
    }

    /**
     * Returns the sum of squared distance and total residuals over placed vertices, or null on any
     * hard violation. Angles must be right within a dot product of 1e-7 and turn the same way as
     * the sketch. Parallel relations must be collinear and point the same way as the sketch.
     * Angles and relations add nothing to the sum.
     */
    private fun residualError(
        distances: List<Distance>,
        angles: List<Angle>,
        relations: List<DirectionRelation>,
        totals: List<Total>,
        screen: Map<String, Point>,
        edges: Map<String, Edge>,
        coordinates: Map<String, Point>,
    ): Double? {
        var error = 0.0
        for (distance in distances) {
            val a = coordinates[distance.a] ?: continue
            val b = coordinates[distance.b] ?: continue
            val residual = ((b - a).length() - distance.length).absoluteValue
            if (residual > distance.tolerance + EPS) return null
            error += residual * residual
        }
        for (angle in angles) {
            val center = coordinates[angle.center] ?: continue
            val a = coordinates[angle.a] ?: continue
            val b = coordinates[angle.b] ?: continue
            // Coincident points make the angle undefined, which counts as a violation.
            val first = (a - center).unit() ?: return null
            val second = (b - center).unit() ?: return null
            if (kotlin.math.abs(dot(first, second)) > 1e-7) return null
            val screenTurn = cross(
                screen.getValue(angle.a) - screen.getValue(angle.center),
                screen.getValue(angle.b) - screen.getValue(angle.center),
            )
            if (kotlin.math.abs(screenTurn) > EPS && screenTurn * cross(first, second) < 0.0) return null
        }
        // Only parallel relations are checked directly; perpendicular ones take effect through the
        // direction families used in edgeDirection.
        for (relation in relations.filter { !it.perpendicular }) {
            val firstEdge = edges.getValue(relation.firstEdge)
            val secondEdge = edges.getValue(relation.secondEdge)
            val firstA = coordinates[firstEdge.a] ?: continue
            val firstB = coordinates[firstEdge.b] ?: continue
            val secondA = coordinates[secondEdge.a] ?: continue
            val secondB = coordinates[secondEdge.b] ?: continue
            val firstDirection = (firstB - firstA).unit() ?: return null
            val secondDirection = (secondB - secondA).unit() ?: return null
            if (kotlin.math.abs(cross(firstDirection, secondDirection)) > 1e-7) return null
            val screenDirection = dot(
                screen.getValue(firstEdge.b) - screen.getValue(firstEdge.a),
                screen.getValue(secondEdge.b) - screen.getValue(secondEdge.a),
            )
            if (kotlin.math.abs(screenDirection) > EPS && screenDirection * dot(firstDirection, secondDirection) < 0.0) return null
        }
        for (total in totals) {
            val actualLengths = total.edges.mapNotNull { edgeId ->
                edges[edgeId] ?: return@mapNotNull null
                val edge = edges[edgeId]!!
                val a = coordinates[edge.a] ?: return@mapNotNull null
                val b = coordinates[edge.b] ?: return@mapNotNull null
                (b - a).length()
            }
            if (actualLengths.size != total.edges.size) continue
            val residual = (actualLengths.sum() - total.length).absoluteValue
            if (residual > total.tolerance + EPS) return null
            error += residual * residual
        }
        return error
    }

    /**
     * True when the sketch orientation is near zero, when the point lies on the line, or when the
     * point is on the side whose sign matches orientation.
     */
    private fun sameSide(a: Point, b: Point, point: Point, orientation: Double): Boolean {
        if (kotlin.math.abs(orientation) < EPS) return true
        val value = cross(b - a, point - a)
        return kotlin.math.abs(value) < EPS || orientation * value > 0.0
    }

    /**
     * Returns null when the vertex has no pair of constraints to intersect. Otherwise it returns
     * valid points sorted by residual error, which may be empty.
     */
    private fun candidatesFor(
        distances: List<Distance>,
        angles: List<Angle>,
        incident: Map<String, List<Edge>>,
        screen: Map<String, Point>,
        families: Map<String, Map<String, Boolean>>,
        edges: Map<String, Edge>,
        relations: List<DirectionRelation>,
        totals: List<Total>,
        vertex: String,
        coordinates: Map<String, Point>,
    ): List<Pair<Point, Double>>? {
        val circles = mutableListOf<Circle>()
        var hasConstraint = false
        for (distance in distances) {
            // Each distance to a placed vertex puts this vertex on a circle around it.
            val other = when (vertex) { distance.a -> distance.b; distance.b -> distance.a; else -> null } ?: continue
            coordinates[other]?.let { circles.add(Circle(it, distance.length, distance.tolerance, screen.getValue(other))) }
        }
        // A right angle at the vertex puts it on the circle over the opposite side (Thales)
        for (angle in angles.filter { it.center == vertex }) {
            val a = coordinates[angle.a] ?: continue
            val b = coordinates[angle.b] ?: continue
            circles.add(Circle((a + b) * 0.5, (b - a).length() * 0.5, 0.0, (screen.getValue(angle.a) + screen.getValue(angle.b)) * 0.5))
        }

        val lines = mutableListOf<Line>()
        // Each placed neighbour whose edge has a known direction gives a line through that
        // neighbour.
        for (edge in incident[vertex].orEmpty()) {
            val otherId = if (edge.a == vertex) edge.b else edge.a
            val anchor = coordinates[otherId] ?: continue
            edgeDirection(families, edges, edge, coordinates)?.let { lines.add(Line(anchor, it, screen.getValue(otherId))) }
        }

        val points = mutableListOf<Point>()
        for (first in circles.indices) for (second in first + 1 until circles.size) {
            val a = circles[first]; val b = circles[second]
            if ((b.center - a.center).length() <= EPS) continue
            hasConstraint = true
            // Of two circle intersections, only the one on the same side of the centre line as the
            // sketch vertex is kept.
            val orientation = cross(b.screenCenter - a.screenCenter, screen.getValue(vertex) - a.screenCenter)
            for (point in tolerantCircleIntersections(a, b)) {
                if (sameSide(a.center, b.center, point, orientation)) points.add(point)
            }
        }
        for (first in lines.indices) for (second in first + 1 until lines.size) {
            val a = lines[first]; val b = lines[second]
            val orientation = cross(a.unit, b.unit)
            if (kotlin.math.abs(orientation) <= EPS) continue
            hasConstraint = true
            // Solves anchorA + t·unitA lying on line B: t = cross(anchorB − anchorA, unitB) /
            // cross(unitA, unitB). Parallel lines were skipped above.
            points.add(a.anchor + a.unit * (cross(b.anchor - a.anchor, b.unit) / orientation))
        }
        for (line in lines) for (circle in circles) {
            hasConstraint = true
            val relative = circle.center - line.anchor
            val projection = dot(relative, line.unit)
            // projection is the foot of the centre along the line, and squaredDistance is the
            // squared distance from centre to line.
            val squaredDistance = dot(relative, relative) - projection * projection
            // A line missing the circle within tolerance is treated as tangent
            var radius = sqrt(max(0.0, squaredDistance))
            // For centre distance 5.05, radius 5 and tolerance 0.1, the radius becomes 5.05, the
            // discriminant is zero, and only the foot point is added.
            if (!(radius > circle.radius && radius - circle.radius <= circle.tolerance + EPS)) radius = circle.radius
            val discriminant = radius * radius - squaredDistance
            if (discriminant >= -EPS) {
                val root = sqrt(max(0.0, discriminant))
                points.add(line.anchor + line.unit * (projection - root))
                if (root > EPS) points.add(line.anchor + line.unit * (projection + root))
            }
        }
        // A single circle or a single line cannot fix the point.
        if (!hasConstraint) return null

        val valid = mutableListOf<Pair<Point, Double>>()
        candidate@ for (point in points) {
            // Near-duplicates within 1e-7 from different constraint pairs are kept once.
            if (valid.any { (it.first - point).length() < 1e-7 }) continue
            val error = residualError(distances, angles, relations, totals, screen, edges, coordinates + (vertex to point)) ?: continue
            val neighbors = incident[vertex].orEmpty().map { if (it.a == vertex) it.b else it.a }
            // For every ordered pair of placed neighbours, the point must lie on the same side of
            // their line as the sketch vertex does.
            for (left in neighbors) for (right in neighbors) {
                if (left == right || left !in coordinates || right !in coordinates) continue
                val orientation = cross(screen.getValue(right) - screen.getValue(left), screen.getValue(vertex) - screen.getValue(left))
                if (!sameSide(coordinates.getValue(left), coordinates.getValue(right), point, orientation)) continue@candidate
            }
            valid.add(point to error)
        }
        return valid.sortedBy { it.second }
    }

    private fun dot(a: Point, b: Point) = a.x * b.x + a.y * b.y
    private fun cross(a: Point, b: Point) = a.x * b.y - a.y * b.x

    /**
     * projection is the distance from a to the chord midpoint. For a=(0,0) r5 and b=(8,0) r5,
     * projection is 4, height is 9, and offset is 3, giving (4,3) and (4,−3). A tangent meeting
     * returns one point.
     */
    fun circleIntersections(a: Point, radiusA: Double, b: Point, radiusB: Double): List<Point> {
        val delta = b - a
        val d = delta.length()
        if (d <= EPS || d > radiusA + radiusB + EPS || d < kotlin.math.abs(radiusA - radiusB) - EPS) return emptyList()
        val projection = (radiusA * radiusA - radiusB * radiusB + d * d) / (2 * d)
        val height = radiusA * radiusA - projection * projection
        if (height < -EPS) return emptyList()
        val direction = delta * (1.0 / d)
        val base = a + direction * projection
        val offset = sqrt(max(0.0, height))
        if (offset <= EPS) return listOf(base)
        val perpendicular = direction.perpendicular() * offset
        return listOf(
            base + perpendicular,
            base - perpendicular,
        )
    }

    /**
     * Rejects a layout only when two edges with no shared endpoint cross strictly. Touching or
     * collinear contact passes.
     */
    private fun simpleBoundary(coordinates: Map<String, Point>, edges: List<Edge>): Boolean {
        if (coordinates.size == 2) return true
        for (first in edges.indices) for (second in first + 1 until edges.size) {
            val a = edges[first]
            val b = edges[second]
            if (setOf(a.a, a.b).intersect(setOf(b.a, b.b)).isNotEmpty()) continue
            val pa = coordinates.getValue(a.a)
            val pb = coordinates.getValue(a.b)
            val pc = coordinates.getValue(b.a)
            val pd = coordinates.getValue(b.b)
            val first = cross(pb - pa, pc - pa)
            val second = cross(pb - pa, pd - pa)
            val third = cross(pd - pc, pa - pc)
            val fourth = cross(pd - pc, pb - pc)
            if (first * second < -EPS && third * fourth < -EPS) return false
        }
        return true
    }
}
