/*
 * Finds the closed regions (faces) enclosed by a house draft's nodes and edges, and answers
 * questions about them: which face holds a point, where its label should go, and which groups of
 * faces can move on their own. faces drops edges with a missing endpoint, then strips dangling
 * edges. It sorts each node's outgoing half-edges by angle and walks every half-edge to trace
 * boundaries, keeping only walks with positive signed area. faceAt, contains and labelPoint all
 * rebuild polygons through boundaryPoints, which turns arc edges into quadratic Bezier samples.
 * independentlyMovableFaceIds works only on the node sets of faces it is given.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import java.util.PriorityQueue
import kotlin.math.atan2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object Topology {
    /**
     * Groups faces that share any node id into connected components and returns every face of each
     * component whose members are all in solvedFaceIds. For example, with A{1,2,3}, B{3,4,5},
     * C{6,7,8} and solved {A,C}, A and B form one component that B blocks, so only C is returned.
     */
    fun independentlyMovableFaceIds(faces: Collection<TopologyFace>, solvedFaceIds: Set<String>): Set<String> {
        val facesById = faces.associate { it.id to it.nodes.map(DraftNode::id).toSet() }
        val unvisited = facesById.keys.toMutableSet()
        val movable = mutableSetOf<String>()
        while (unvisited.isNotEmpty()) {
            val component = mutableSetOf(unvisited.first())
            var grew: Boolean
            do {
                // The boundary is rebuilt on each pass from all member faces, so a face reached
                // through a chain of shared nodes still joins the component.
                val boundary = component.flatMap { facesById[it].orEmpty() }.toSet()
                val adjacent = unvisited.filter { id ->
                    id !in component && facesById[id].orEmpty().any { it in boundary }
                }
                component += adjacent
                grew = adjacent.isNotEmpty()
            } while (grew)
            unvisited -= component
            if (component.all { it in solvedFaceIds }) movable += component
        }
        return movable
    }

    fun faces(draft: HouseDraft): List<TopologyFace> {
        val nodeById = draft.nodes.associateBy { it.id }
        // Edges whose endpoints are not in the draft are ignored, so faces never refer to missing
        // nodes.
        val visibleEdges = draft.edges.filter {
            nodeById.containsKey(it.startNodeId) && nodeById.containsKey(it.endNodeId)
        }.distinctBy {
            // Line edges joining the same pair of nodes count only once.
            if (it.kind == EdgeKind.LINE) {
                // Sorting the pair makes A→B and B→A the same line. Arcs stay distinct by id,
                // because two arcs between the same nodes can enclose an area.
                listOf(it.startNodeId, it.endNodeId).sorted().let { pair -> "line:${pair[0]}:${pair[1]}" }
            } else {
                "edge:${it.id}"
            }
        }
        val edgesByNode = visibleEdges.flatMap { listOf(it.startNodeId to it, it.endNodeId to it) }
            .groupBy({ it.first }, { it.second })
        val remaining = visibleEdges.map { it.id }.toMutableSet()
        val degree = edgesByNode.mapValues { it.value.size }.toMutableMap()
        // Strip dangling edges: a node with a single edge cannot lie on a closed face boundary.
        val pending = ArrayDeque(degree.filterValues { it <= 1 }.keys)
        while (pending.isNotEmpty()) {
            edgesByNode[pending.removeFirst()].orEmpty().forEach { edge ->
                if (remaining.remove(edge.id)) {
                    listOf(edge.startNodeId, edge.endNodeId).forEach { nodeId ->
                        val left = degree.getValue(nodeId) - 1
                        degree[nodeId] = left
                        if (left == 1) pending.add(nodeId)
                    }
                }
            }
        }
        val cycleEdges = visibleEdges.filter { it.id in remaining }
        val outgoing = linkedMapOf<String, MutableList<HalfEdge>>()
        cycleEdges.forEach { edge ->
            outgoing.getOrPut(edge.startNodeId) { mutableListOf() } += HalfEdge(edge, true)
            outgoing.getOrPut(edge.endNodeId) { mutableListOf() } += HalfEdge(edge, false)
        }
        // Ties in angle fall back to edge id, so the walk order and the faces found come out the
        // same for the same input.
        outgoing.values.forEach { halfEdges ->
            halfEdges.sortWith(compareBy<HalfEdge> { departureAngle(nodeById, it) }.thenBy { it.edge.id })
        }
        // Each surviving edge gives two starting half-edges, one per direction, so both sides of
        // every edge are traced.
        val incoming = cycleEdges.flatMap { edge ->
            listOf(HalfEdge(edge, true), HalfEdge(edge, false))
        }
        val visited = mutableSetOf<Pair<String, Boolean>>()
        val faces = mutableListOf<TopologyFace>()
        incoming.forEach { start ->
            if (start.key in visited) return@forEach
            val orderedHalfEdges = mutableListOf<HalfEdge>()
            var current = start
            var closed = false
            // The walk is capped at twice the edge count plus two steps. The visited set also
            // stops any half-edge from being taken twice.
            for (step in 0..(cycleEdges.size * 2 + 2)) {
                if (current.key in visited) {
                    closed = current.key == start.key
                    break
                }
                visited += current.key
                orderedHalfEdges += current
                // Leave the target node along the half-edge sorted just before the twin of the incoming one.
                val around = outgoing[current.toId] ?: break
                val twinIndex = around.indexOfFirst { it.edge.id == current.edge.id && it.forward != current.forward }
                if (twinIndex < 0 || around.isEmpty()) break
                // Takes the half-edge just before the twin in angle order, wrapping around. For
                // example, with three half-edges at the node and the twin at index 0, the walk
                // leaves along index 2.
                val next = around[(twinIndex - 1 + around.size) % around.size]
                current = next
                if (current.key == start.key) {
                    closed = true
                    break
                }
            }
            // Two half-edges are enough, because two arcs between the same pair of nodes can bound
            // a face.
            val face = if (closed && orderedHalfEdges.size >= 2) {
                val ids = orderedHalfEdges.map { it.fromId }
                val uniqueNodeCount = ids.distinct().size
                // A walk that passes the same node twice is not a simple boundary, so it yields no face.
                val backtracksAtNode = ids.size > 2 && ids.distinct().size != ids.size
                if (uniqueNodeCount < 2 || backtracksAtNode) null else {
                    val faceNodes = ids.mapNotNull(nodeById::get)
                    val faceEdges = orderedHalfEdges.map { it.edge }
                    val area = signedArea(boundaryPoints(faceNodes, faceEdges))
                    // Walks with zero, tiny or negative signed area are dropped. These include
                    // degenerate loops and boundaries traced in the opposite orientation.
                    if (area > 0.001) {
                        // The id comes from sorted node ids, so the same region gets the same id
                        // wherever its walk started. Two-node faces add edge ids, so different arc
                        // pairs between the same nodes stay apart.
                        val stableKey = if (ids.size >= 3) {
                            ids.sorted().joinToString("|")
                        } else {
                            (ids.sorted() + faceEdges.map { it.id }.sorted()).joinToString("|")
                        }
                        TopologyFace("face-${stableKey.hashCode().toUInt().toString(16)}", faceNodes, faceEdges, area)
                    } else null
                }
            } else null
            if (face != null) faces += face
        }
        // The same face can be reached from several starting half-edges, and this keeps one per
        // id.
        return faces.distinctBy { it.id }
    }

    /**
     * forward means travelling from startNodeId to endNodeId. key identifies both the edge and its
     * direction in the visited set.
     */
    private data class HalfEdge(val edge: DraftEdge, val forward: Boolean) {
        val fromId: String get() = if (forward) edge.startNodeId else edge.endNodeId
        val toId: String get() = if (forward) edge.endNodeId else edge.startNodeId
        val key: Pair<String, Boolean> get() = edge.id to forward
    }

    /**
     * For an arc, the angle points at the control point. A quadratic Bezier leaves its start along
     * the tangent toward the control point, so this is its true starting direction.
     */
    private fun departureAngle(nodeById: Map<String, DraftNode>, half: HalfEdge): Double {
        val source = nodeById.getValue(half.fromId)
        val target = nodeById.getValue(half.toId)
        val targetX = half.edge.controlX?.takeIf { half.edge.kind == EdgeKind.ARC } ?: target.x
        val targetY = half.edge.controlY?.takeIf { half.edge.kind == EdgeKind.ARC } ?: target.y
        return atan2((targetY - source.y).toDouble(), (targetX - source.x).toDouble())
    }

    /**
     * Faces are rebuilt on every call. When faces are nested, the smallest one by absolute area
     * that contains the point wins.
     */
    fun faceAt(draft: HouseDraft, x: Float, y: Float): TopologyFace? =
        faces(draft).filter { contains(it, x, y) }.minByOrNull { abs(it.signedCanvasArea) }

    fun contains(face: TopologyFace, x: Float, y: Float): Boolean =
        pointInPolygon(boundaryPoints(face.nodes, face.edges), x, y)

    /**
     * Returns null when the boundary has fewer than three points, the bounding box is almost flat,
     * or the best point found lies outside the polygon.
     */
    fun labelPoint(face: TopologyFace): TopologyPoint? {
        val polygon = boundaryPoints(face.nodes, face.edges)
        if (polygon.size < 3) return null
        val minX = polygon.minOf { it.x }
        val minY = polygon.minOf { it.y }
        val maxX = polygon.maxOf { it.x }
        val maxY = polygon.maxOf { it.y }
        val width = maxX - minX
        val height = maxY - minY
        if (width <= 0.0001f || height <= 0.0001f) return null

        // Polylabel: searches for the interior point farthest from the polygon boundary.
        fun cell(x: Float, y: Float, half: Float): Cell {
            return Cell(x, y, half, signedBoundaryDistance(polygon, x, y))
        }

        val queue = PriorityQueue<Cell>(compareByDescending { it.potential })
        // The box is first tiled with square cells whose side is the shorter dimension. For
        // example, with a 10 by 4 box, cells of side 4 are centred at x offsets 2, 6 and 10 in one
        // row at y offset 2.
        val cellSize = minOf(width, height)
        var half = cellSize / 2f
        var x = minX
        while (x < maxX) {
            var y = minY
            while (y < maxY) {
                queue.add(cell(x + half, y + half, half))
                y += cellSize
            }
            x += cellSize
        }

        // The search starts from whichever of the centroid and the box centre lies deeper inside,
        // so a good answer exists before any cell is split.
        var best = maxOf(
            cell(polygonCentroid(polygon).x, polygonCentroid(polygon).y, 0f),
            cell((minX + maxX) / 2f, (minY + maxY) / 2f, 0f),
        ) { a, b -> a.distance.compareTo(b.distance) }
        // The tolerance is at least 0.05, or 1% of the shorter side when that is larger.
        val tolerance = max(0.05f, minOf(width, height) / 100f)
        while (queue.isNotEmpty()) {
            val candidate = queue.remove()
            if (candidate.distance > best.distance) best = candidate
            // A cell is skipped when even its best possible point cannot beat the current best by
            // more than the tolerance. Otherwise it is split into four quarters.
            if (candidate.potential - best.distance <= tolerance) continue
            half = candidate.half / 2f
            queue.add(cell(candidate.x - half, candidate.y - half, half))
            queue.add(cell(candidate.x + half, candidate.y - half, half))
            queue.add(cell(candidate.x - half, candidate.y + half, half))
            queue.add(cell(candidate.x + half, candidate.y + half, half))
        }
        return best.takeIf { it.distance >= 0f }?.let { TopologyPoint(it.x, it.y) }
    }

    /**
     * potential adds the half-diagonal (half times the square root of two) to the centre distance.
     * This gives an upper bound on the distance any point in the cell can reach, and the queue
     * uses it to take the most promising cell first.
     */
    private data class Cell(val x: Float, val y: Float, val half: Float, val distance: Float) {
        val potential: Float = distance + half * 1.41421356f
    }

    /**
     * Edge i is taken as the link from node i to node i+1, wrapping around. Each arc adds samples
     * for t from 0 to 11/12, and the next node supplies the end point.
     */
    private fun boundaryPoints(nodes: List<DraftNode>, edges: List<DraftEdge>): List<BoundaryPoint> {
        val points = mutableListOf<BoundaryPoint>()
        nodes.forEachIndexed { index, node ->
            val next = nodes[(index + 1) % nodes.size]
            val edge = edges.getOrNull(index)
            val controlX = edge?.controlX
            val controlY = edge?.controlY
            if (edge?.kind == com.selterio.anyfield.propertysurvey.model.EdgeKind.ARC && controlX != null && controlY != null) {
                // Quadratic Bezier flattened into 12 points.
                for (step in 0 until 12) {
                    val t = step / 12f
                    val inv = 1f - t
                    points += BoundaryPoint(
                        inv * inv * node.x + 2f * inv * t * controlX + t * t * next.x,
                        inv * inv * node.y + 2f * inv * t * controlY + t * t * next.y,
                    )
                }
            } else {
                points += BoundaryPoint(node.x, node.y)
            }
        }
        return points
    }

    /**
     * Shoelace formula, where the sign gives the winding direction of the points.
     */
    private fun signedArea(points: List<BoundaryPoint>): Double {
        var sum = 0.0
        points.indices.forEach { index ->
            val a = points[index]
            val b = points[(index + 1) % points.size]
            sum += a.x.toDouble() * b.y - b.x.toDouble() * a.y
        }
        return sum / 2.0
    }

    /**
     * Even-odd ray casting: each boundary crossing to the right of x flips the result.
     */
    private fun pointInPolygon(points: List<BoundaryPoint>, x: Float, y: Float): Boolean {
        var inside = false
        var j = points.lastIndex
        points.indices.forEach { i ->
            val a = points[i]
            val b = points[j]
            if ((a.y > y) != (b.y > y)) {
                val xAtY = (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x
                if (x < xAtY) inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun signedBoundaryDistance(points: List<BoundaryPoint>, x: Float, y: Float): Float {
        var minSquared = Float.POSITIVE_INFINITY
        var previous = points.last()
        points.forEach { current ->
            val dx = current.x - previous.x
            val dy = current.y - previous.y
            val lengthSquared = dx * dx + dy * dy
            // A segment of zero length is measured to its first endpoint, which avoids dividing by
            // zero.
            val t = if (lengthSquared <= 0.000001f) 0f else
                (((x - previous.x) * dx + (y - previous.y) * dy) / lengthSquared).coerceIn(0f, 1f)
            val projectedX = previous.x + t * dx
            val projectedY = previous.y + t * dy
            val distX = x - projectedX
            val distY = y - projectedY
            minSquared = minOf(minSquared, distX * distX + distY * distY)
            previous = current
        }
        val distance = sqrt(minSquared)
        // The distance is negative outside the polygon, so outside cells never become the best
        // choice.
        return if (pointInPolygon(points, x, y)) distance else -distance
    }

    /**
     * The sum of cross products is twice the area, so dividing by three times it gives the usual
     * 1/(6A) centroid factor. A near-zero area falls back to the average of the points.
     */
    private fun polygonCentroid(points: List<BoundaryPoint>): BoundaryPoint {
        var areaTimesSix = 0.0
        var cx = 0.0
        var cy = 0.0
        points.indices.forEach { index ->
            val a = points[index]
            val b = points[(index + 1) % points.size]
            val cross = a.x.toDouble() * b.y - b.x.toDouble() * a.y
            areaTimesSix += cross
            cx += (a.x + b.x) * cross
            cy += (a.y + b.y) * cross
        }
        if (abs(areaTimesSix) <= 0.000001) {
            return BoundaryPoint(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())
        }
        val denominator = 3.0 * areaTimesSix
        return BoundaryPoint((cx / denominator).toFloat(), (cy / denominator).toFloat())
    }

    private data class BoundaryPoint(val x: Float, val y: Float)
}
