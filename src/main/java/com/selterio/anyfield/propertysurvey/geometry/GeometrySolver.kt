package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.math.abs

object GeometrySolver {
    const val ENGINE_VERSION = "formal-constraints-13"
    private const val AXIS_DOMINANCE = 10.0f
    private const val DEFAULT_TOLERANCE_METERS = 0.05
    private const val NUMERIC_LENGTH_EPS_METERS = 1e-6

    private fun fail(
        kind: String,
        message: String,
        edgeIds: Collection<String> = emptyList(),
        measurementIds: Collection<String> = emptyList(),
    ): Nothing = throw SolveFailure(kind, edgeIds.toSet(), measurementIds.toSet(), message)

    private fun measuredSegment(draft: HouseDraft, edgeId: String): Pair<Double?, List<String>> {
        val measurements = draft.measurements.filter {
            // Only measurements naming exactly this one edge count. Multi-edge segments are
            // ignored.
            it.confirmed && it.valueMeters != null && it.kind == "segment" && it.edgeIds == listOf(edgeId)
        }
        // Equal repeated values collapse to one. Any difference at all, with no tolerance, fails.
        val values = measurements.mapNotNull { it.valueMeters }.distinct()
        if (values.size > 1) {
            fail(
                "conflicting_length",
                "共享边 ${edgeId.take(8)} 存在相互冲突的多个实测值",
                listOf(edgeId),
                measurements.map { it.id },
            )
        }
        return values.singleOrNull() to measurements.map { it.id }
    }

    private fun resolvedEdge(
        inheritedLengths: Map<String, Double>,
        tolerance: Double,
        draft: HouseDraft,
        edge: DraftEdge,
    ): Double? {
        val inherited = inheritedLengths[edge.id]
        val (measured, measurementIds) = measuredSegment(draft = draft, edgeId = edge.id)
        if (inherited != null && measured != null && abs(inherited - measured) > tolerance) {
            fail(
                "conflicting_length",
                "共享边 ${edge.id.take(8)} 的实测值与已解算局部冲突",
                listOf(edge.id),
                measurementIds,
            )
        }
        // An inherited length takes precedence over a measurement that agrees within tolerance.
        return inherited ?: measured
    }

    private fun resolvedSharedChordLength(
        draft: HouseDraft,
        chord: DraftEdge,
        inheritedLengths: Map<String, Double>,
        tolerance: Double,
    ): Double? {
        val parent = resolvedEdge(inheritedLengths, tolerance, draft, chord)
        // The chord itself is excluded, so the path can only be made of other edges.
        val coveringPath = ArcChordPolicy.straightLinePath(
            draft = draft,
            startNodeId = chord.startNodeId,
            endNodeId = chord.endNodeId,
            forbiddenEdgeIds = setOf(chord.id),
        )
        val coveringEdgeIds = coveringPath?.map { it.id }.orEmpty()
        val children = coveringPath
            ?.map { resolvedEdge(inheritedLengths, tolerance, draft, it) }
            ?.takeIf { values -> values.all { it != null } }
            ?.filterNotNull()
            ?.sum()
        val chainMeasurements = if (coveringEdgeIds.isEmpty()) {
            emptyList()
        } else {
            draft.measurements.filter {
                it.confirmed &&
                    it.valueMeters != null &&
                    it.kind == "chain" &&
                    it.edgeIds.size == coveringEdgeIds.size &&
                    it.edgeIds.toSet() == coveringEdgeIds.toSet()
            }
        }
        val chainValues = chainMeasurements.mapNotNull { it.valueMeters }.distinct()
        if (chainValues.size > 1) {
            fail(
                "conflicting_length",
                "共边路径存在相互冲突的多个总长",
                coveringEdgeIds,
                chainMeasurements.map { it.id },
            )
        }
        val chain = chainValues.singleOrNull()
        // A measured chain total takes precedence over the sum of the parts.
        val covered = chain ?: children
        if (children != null && chain != null && abs(children - chain) > tolerance) {
            fail(
                "conflicting_length",
                "共边各段长度之和与总长冲突",
                coveringEdgeIds,
                chainMeasurements.map { it.id },
            )
        }
        if (parent != null && covered != null && abs(parent - covered) > tolerance) {
            fail(
                "conflicting_length",
                "圆弧弦长与共边已解算长度冲突",
                listOf(chord.id) + coveringEdgeIds,
                chainMeasurements.map { it.id },
            )
        }
        // The chord's own resolved length takes precedence over the covering path's length.
        return parent ?: covered
    }

    private fun inferGloballyDeterminedEdgeLengths(
        draft: HouseDraft,
        faces: List<TopologyFace>,
        tolerance: Double,
    ): GlobalInference {
        // All known lengths: direct segment measurements plus everything derived so far.
        val inferred = linkedMapOf<String, Double>()
        // Only the lengths derived by this inference.
        val accepted = linkedMapOf<String, Double>()
        val provenance = linkedMapOf<String, String>()
        val directSegments = draft.measurements.filter {
            it.confirmed && it.kind == "segment" && it.valueMeters != null && it.edgeIds.size == 1
        }
        directSegments.forEach { measurement ->
            val value = measurement.valueMeters ?: return@forEach
            // The first positive value for an edge wins. Conflicting direct values are not checked
            // here.
            if (value > 0.0) inferred.putIfAbsent(measurement.edgeIds.single(), value)
        }

        // Every accepted value adds a new key to `inferred`, so with finitely many edges the loop
        // ends. Derived lengths can unlock other chains and faces, so the loop repeats until
        // nothing new is found.
        var changed: Boolean
        do {
            changed = false

            draft.measurements.filter {
                it.confirmed && it.kind == "chain" && it.valueMeters != null && it.edgeIds.size >= 2
            }.forEach { measurement ->
                val missing = measurement.edgeIds.distinct().filterNot(inferred::containsKey)
                if (missing.size != 1) return@forEach
                val total = measurement.valueMeters ?: return@forEach
                val known = measurement.edgeIds.distinct().filter(inferred::containsKey)
                    .sumOf { inferred.getValue(it) }
                val id = missing.single()
                if (
                    acceptInferredLength(
                        inferred,
                        tolerance,
                        accepted,
                        provenance,
                        id,
                        total - known,
                        "由总长 ${measurement.rawText} m 扣除其余分段唯一推导",
                    )
                ) {
                    changed = true
                }
            }

            for (face in faces) {
                val rightAngles = faceRightAngles(draft, face)
                if (rightAngles.isEmpty()) continue
                val basis = chooseFaceBasis(face, rightAngles)
                val axes = constrainedAxes(draft, face, rightAngles, rightAngles.firstOrNull(), basis)
                // A face is skipped unless every straight edge has an H or V axis; otherwise the
                // closure sum below would miss that edge's projection and give a wrong length.
                if (face.edges.any { it.kind == EdgeKind.LINE && axes[it.id] != 'H' && axes[it.id] != 'V' }) continue
                listOf('H', 'V').forEach { axis ->
                    val terms = face.edges.mapIndexedNotNull { index, edge ->
                        if (edge.kind != EdgeKind.LINE || axes[edge.id] != axis) return@mapIndexedNotNull null
                        val from = face.nodes[index]
                        val to = face.nodes[(index + 1) % face.nodes.size]
                        val signedProjection = if (axis == 'H') {
                            (to.x - from.x) * basis.ux + (to.y - from.y) * basis.uy
                        } else {
                            (to.x - from.x) * basis.vx + (to.y - from.y) * basis.vy
                        }
                        // Each axis edge gets +1 or -1 from its projection on the face basis.
                        // Going round a closed face, the signed lengths on one axis add to zero.
                        // Example: H terms +4.0 and -x give x = -(4.0) / -1 = 4.0.
                        edge.id to if (signedProjection >= 0f) 1 else -1
                    }
                    val unknown = terms.filterNot { inferred.containsKey(it.first) }
                    if (unknown.size != 1) return@forEach
                    val known = terms.filter { inferred.containsKey(it.first) }
                        .sumOf { (id, sign) -> sign * inferred.getValue(id) }
                    val (id, sign) = unknown.single()
                    if (
                        acceptInferredLength(
                            inferred,
                            tolerance,
                            accepted,
                            provenance,
                            id,
                            -known / sign.toDouble(),
                            "由全图已确认直角闭合关系唯一推导",
                        )
                    ) {
                        changed = true
                    }
                }
            }
        } while (changed)
        return GlobalInference(accepted, provenance)
    }

    // A length already known only has to agree within tolerance; a new one is recorded with its source.
    private fun acceptInferredLength(
        inferred: LinkedHashMap<String, Double>,
        tolerance: Double,
        accepted: LinkedHashMap<String, Double>,
        provenance: LinkedHashMap<String, String>,
        edgeId: String,
        value: Double,
        source: String,
    ): Boolean {
        // Non-positive, NaN and infinite results are rejected. Example: chain total 5.0 minus
        // known 5.2 gives -0.2, which is dropped and leaves `changed` unset.
        if (value.isInfinite() || value.isNaN() || value <= 1e-8) return false
        val previous = inferred[edgeId]
        if (previous != null) {
            return abs(previous - value) <= tolerance
        }
        inferred[edgeId] = value
        accepted[edgeId] = value
        provenance[edgeId] = source
        return true
    }

}
