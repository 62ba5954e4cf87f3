/*
 * Splits straight edges of a house draft where newly added ones cross others, reusing an existing
 * node near each crossing or appending a new one to the draft. Split requests are collected per
 * edge and passed to the callback only after every pair is examined.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs
import kotlin.math.hypot

object LineIntersectionPolicy {
    /**
     * Returns the number of crossing pairs found, not the number of edges split; edges of any kind
     * other than LINE are ignored.
     */
    fun splitCrossings(
        draft: HouseDraft,
        addedEdgeIds: Set<String>,
        mergeTolerance: Float = 0.001f,
        splitEdge: (edgeId: String, throughNodes: List<DraftNode>) -> Unit
    ): Int {
        val nodes = draft.nodes.associateBy { it.id }
        val edges = draft.edges.filter { it.kind == EdgeKind.LINE }
        val nodesBySplitEdge = mutableMapOf<String, MutableList<DraftNode>>()
        // Unordered pairs, so two added edges are tested against each other once.
        val checkedPairs = mutableSetOf<Set<String>>()
        var updates = 0
        edges.filter { it.id in addedEdgeIds }.forEach { added ->
            edges.filter { it.id != added.id }.forEach { other ->
                val pair = setOf(added.id, other.id)
                if (!checkedPairs.add(pair)) return@forEach
                val sharedEndpoint = setOf(added.startNodeId, added.endNodeId)
                    .intersect(setOf(other.startNodeId, other.endNodeId))
                if (sharedEndpoint.isNotEmpty()) return@forEach
                val a = nodes[added.startNodeId] ?: return@forEach
                val b = nodes[added.endNodeId] ?: return@forEach
                val c = nodes[other.startNodeId] ?: return@forEach
                val d = nodes[other.endNodeId] ?: return@forEach
                val rx = (b.x - a.x).toDouble()
                val ry = (b.y - a.y).toDouble()
                val sx = (d.x - c.x).toDouble()
                val sy = (d.y - c.y).toDouble()
                // Cross product of the two directions; comparing it with the product of the
                // lengths makes the parallel test independent of segment size.
                val denominator = rx * sy - ry * sx
                val crossScale = hypot(rx, ry) * hypot(sx, sy)
                // Parallel or degenerate segments have no single crossing point
                if (abs(denominator) <= crossScale * 1e-8) return@forEach
                val qpx = (c.x - a.x).toDouble()
                val qpy = (c.y - a.y).toDouble()
                // Example: a=(0,0), b=(2,0), c=(1,-1), d=(1,1) give denominator 4 and t=u=0.5, a
                // crossing at (1,0).
                val t = (qpx * sy - qpy * sx) / denominator
                val u = (qpx * ry - qpy * rx) / denominator
                // The slack lets touches at an endpoint count as crossings.
                if (!(-1e-8 <= t && t <= 1.0 + 1e-8 && -1e-8 <= u && u <= 1.0 + 1e-8)) return@forEach
                // Nodes created for earlier crossings in this call are candidates below, so
                // crossings at one point share a node.
                val x = (a.x + rx * t).toFloat()
                val y = (a.y + ry * t).toFloat()
                // Reuse the nearest existing node when it lies within the merge tolerance
                val node = draft.nodes
                    .minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }
                    ?.takeIf { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) <= mergeTolerance }
                    ?: DraftNode(x = x, y = y).also { draft.nodes.add(it) }
                // Only an interior parameter splits that edge.
                if (t > 1e-8 && t < 1.0 - 1e-8) {
                    nodesBySplitEdge.getOrPut(added.id) { mutableListOf() }.add(node)
                }
                if (u > 1e-8 && u < 1.0 - 1e-8) {
                    nodesBySplitEdge.getOrPut(other.id) { mutableListOf() }.add(node)
                }
                updates++
            }
        }
        // Through-nodes arrive in discovery order, not sorted along the edge.
        nodesBySplitEdge.forEach { (edgeId, throughNodes) ->
            splitEdge(edgeId, throughNodes.distinctBy { it.id })
        }
        return updates
    }
}
