/*
 * Turns a drawn house sketch (nodes, line and arc edges, confirmed measurements and right-angle
 * marks) into metric coordinates, edge lengths and areas for each closed face. solve first derives
 * edge lengths that the whole drawing fixes, then solves faces in repeated passes; each solved
 * face feeds its adopted lengths and locally aligned coordinates back, so a face that fails in one
 * pass can succeed in the next. A face is closed along two axes of a per-face basis, or passed to
 * a distance construction when it has controls or several slanted edges. The solved faces are then
 * joined into components, placed and checked against every measurement and right angle. Every
 * error is thrown as a SolveFailure, and solve turns it into a diagnostic of the returned record.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.EdgeAdjustment
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.MeasurementAdjustment
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import com.selterio.anyfield.propertysurvey.model.SolveDiagnostic
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.SolvedVertex
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

object GeometrySolver {
    /**
     * Version tag of the solving rules; solve writes an equal literal into each record's
     * solverVersion.
     */
    const val ENGINE_VERSION = "formal-constraints-13"
    private const val AXIS_DOMINANCE = 10.0f
    private const val DEFAULT_TOLERANCE_METERS = 0.05
    private const val NUMERIC_LENGTH_EPS_METERS = 1e-6

    /**
     * Every solver error goes through this helper. It throws a SolveFailure that carries a kind
     * string plus deduplicated edge and measurement ids. The Nothing return type lets callers use
     * it after ?: or as a branch without a dummy value. solve and the per-face failure handler
     * read kind and ids back to build a SolveDiagnostic.
     */
    private fun fail(
        kind: String,
        message: String,
        edgeIds: Collection<String> = emptyList(),
        measurementIds: Collection<String> = emptyList(),
    ): Nothing = throw SolveFailure(kind, edgeIds.toSet(), measurementIds.toSet(), message)

    /**
     * Returns the one distinct confirmed segment value bound to exactly this edge, together with
     * the ids of all matching measurements. Repeated equal values collapse through distinct, so
     * two records of 3.20 are accepted. Values of 3.20 and 3.25 fail with conflicting_length even
     * when they lie within tolerance. With no match the result is null and an empty id list.
     */
    private fun measuredSegment(draft: HouseDraft, edgeId: String): Pair<Double?, List<String>> {
        val measurements = draft.measurements.filter {
            // List equality means a measurement counts only when its edge list is exactly this
            // single id; segment records that name several edges are ignored.
            it.confirmed && it.valueMeters != null && it.kind == "segment" && it.edgeIds == listOf(edgeId)
        }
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

    /**
     * Combines a length inherited from already solved faces with the edge's own measurement. The
     * inherited value wins, and a measurement that differs from it by more than tolerance fails.
     * Example: inherited 4.00, measured 4.03, tolerance 0.05 gives 4.00. A measured 4.10 throws
     * conflicting_length. With nothing inherited, the measurement alone is returned, or null.
     */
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
        return inherited ?: measured
    }

    /**
     * Finds the chord length for a face formed by an arc and its chord from three sources. The
     * first is the chord's own resolved length. The second is the summed lengths of the straight
     * path that joins the chord's endpoints through other edges. The third is a single confirmed
     * chain total over exactly that path. Any two of these that are present must agree within
     * tolerance. The result prefers the chord's own value, then the chain, then the summed path.
     */
    private fun resolvedSharedChordLength(
        draft: HouseDraft,
        chord: DraftEdge,
        inheritedLengths: Map<String, Double>,
        tolerance: Double,
    ): Double? {
        val parent = resolvedEdge(inheritedLengths, tolerance, draft, chord)
        // The chord is excluded so that the search cannot return the chord itself; a null path
        // leaves both the summed value and the chain check empty.
        val coveringPath = ArcChordPolicy.straightLinePath(
            draft = draft,
            startNodeId = chord.startNodeId,
            endNodeId = chord.endNodeId,
            excludedEdgeIds = setOf(chord.id),
        )
        val coveringEdgeIds = coveringPath?.map { it.id }.orEmpty()
        // The sum exists only when every edge of the covering path resolves; one unknown edge
        // makes the whole sum null rather than a partial total.
        val children = coveringPath
            ?.map { resolvedEdge(inheritedLengths, tolerance, draft, it) }
            ?.takeIf { values -> values.all { it != null } }
            ?.filterNotNull()
            ?.sum()
        val chainMeasurements = if (coveringEdgeIds.isEmpty()) {
            emptyList()
        } else {
            // A chain qualifies only when it names exactly the covering path's edges, in any
            // order; a chain over a longer or shorter run is ignored here.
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
        // A chain total takes precedence over the summed segments, but both are still compared
        // below when both exist.
        val covered = chain ?: children
        if (children != null && chain != null && abs(children - chain) > tolerance) {
            fail(
                "conflicting_length",
                "共边各段长度之和与总长冲突",
                coveringEdgeIds,
                chainMeasurements.map { it.id },
            )
        }
        // Example: chord resolved to 6.00 and path total 6.08 with tolerance 0.05 fails, and the
        // diagnostic names the chord together with every path edge.
        if (parent != null && covered != null && abs(parent - covered) > tolerance) {
            fail(
                "conflicting_length",
                "圆弧弦长与共边已解算长度冲突",
                listOf(chord.id) + coveringEdgeIds,
                chainMeasurements.map { it.id },
            )
        }
        return parent ?: covered
    }

    /**
     * Derives edge lengths that the whole drawing fixes, before any face is solved, by repeating
     * two rules until a round adds nothing. A chain with exactly one unknown edge gives that
     * edge's length. A face with exactly one unknown edge on an axis gives that edge's length from
     * the rule that signed projections must close. Each round that reports a change has added a
     * new key, so the loop ends after at most one round per edge. Only derived lengths are
     * returned, each with a text saying where it came from.
     */
    private fun inferGloballyDeterminedEdgeLengths(
        draft: HouseDraft,
        faces: List<TopologyFace>,
        tolerance: Double,
    ): GlobalInference {
        // All known lengths: direct segment measurements plus everything derived so far.
        val inferred = linkedMapOf<String, Double>()
        // Only the lengths derived by this inference.
        val accepted = linkedMapOf<String, Double>()
        // Edge id to the human-readable source text; solve passes it on as the note shown for
        // inherited edges.
        val provenance = linkedMapOf<String, String>()
        val directSegments = draft.measurements.filter {
            it.confirmed && it.kind == "segment" && it.valueMeters != null && it.edgeIds.size == 1
        }
        directSegments.forEach { measurement ->
            val value = measurement.valueMeters ?: return@forEach
            // putIfAbsent keeps the first listed value when an edge has several records, and
            // non-positive values are never seeded. Conflicts between duplicates are left to the
            // per-face checks.
            if (value > 0.0) inferred.putIfAbsent(measurement.edgeIds.single(), value)
        }

        var changed: Boolean
        do {
            changed = false

            draft.measurements.filter {
                it.confirmed && it.kind == "chain" && it.valueMeters != null && it.edgeIds.size >= 2
            }.forEach { measurement ->
                val missing = measurement.edgeIds.distinct().filterNot(inferred::containsKey)
                if (missing.size != 1) return@forEach
                val total = measurement.valueMeters ?: return@forEach
                // Example: a chain of 10.0 over edges a, b and c with a = 3.0 and b = 4.0 already
                // known leaves c = 3.0.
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
                // faceRightAngles and constrainedAxes may throw right_angle_conflict here; the
                // exception escapes the loop and solve reports it as a conflict record.
                val rightAngles = faceRightAngles(draft, face)
                if (rightAngles.isEmpty()) continue
                val basis = chooseFaceBasis(face, rightAngles)
                // The axes are seeded from the face's first confirmed right angle, which is also
                // the corner that chooseFaceBasis aligns the basis to.
                val axes = constrainedAxes(draft, face, rightAngles, rightAngles.firstOrNull(), basis)
                // A face is skipped unless every edge, an arc by its chord, has an H or V axis;
                // otherwise the closure sum below would miss that edge's projection and give a
                // wrong length.
                if (face.edges.any { axes[it.id] != 'H' && axes[it.id] != 'V' }) continue
                // On each axis the signed lengths of the face's edges must add up to zero for the
                // outline to close. The sign of each edge comes from the drawn direction projected
                // onto that basis axis.
                listOf('H', 'V').forEach { axis ->
                    val terms = face.edges.mapIndexedNotNull { index, edge ->
                        if (axes[edge.id] != axis) return@mapIndexedNotNull null
                        val from = face.nodes[index]
                        val to = face.nodes[(index + 1) % face.nodes.size]
                        val signedProjection = if (axis == 'H') {
                            (to.x - from.x) * basis.ux + (to.y - from.y) * basis.uy
                        } else {
                            (to.x - from.x) * basis.vx + (to.y - from.y) * basis.vy
                        }
                        // A projection of exactly zero counts as positive; the sign only has to be
                        // consistent for one edge within the same closure sum.
                        edge.id to if (signedProjection >= 0f) 1 else -1
                    }
                    val unknown = terms.filterNot { inferred.containsKey(it.first) }
                    // Only an axis with exactly one unknown edge yields a value; with none the
                    // axis is only checked later by the face solve, and with two or more nothing
                    // is derived.
                    if (unknown.size != 1) return@forEach
                    val known = terms.filter { inferred.containsKey(it.first) }
                        .sumOf { (id, sign) -> sign * inferred.getValue(id) }
                    // Solving known + sign × x = 0 gives x = −known / sign. Example: a rectangle
                    // whose top edge runs +6.0 and whose bottom edge is unknown with sign −1 gives
                    // known = 6.0 and x = −6.0 / −1 = 6.0.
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
        // Infinite, NaN and nearly zero or negative results are refused silently, so a chain whose
        // known parts exceed its total derives nothing here. The per-face chain inference reports
        // that case as chain_conflict.
        if (value.isInfinite() || value.isNaN() || value <= 1e-8) return false
        val previous = inferred[edgeId]
        if (previous != null) {
            // An existing value is never overwritten; true here means only that the new value
            // agrees with it within tolerance.
            return abs(previous - value) <= tolerance
        }
        // inferred drives the next rounds of the loop, while accepted and provenance are what
        // solve receives, so directly measured seeds never appear in the result.
        inferred[edgeId] = value
        accepted[edgeId] = value
        provenance[edgeId] = source
        return true
    }

    /**
     * Solves a house draft: infers edge lengths, solves face by face, aligns the
     * solved faces and builds the resulting record.
     */
    fun solve(draft: HouseDraft, toleranceMeters: Double, lengthDigits: Int? = null, areaDigits: Int? = null): SolveRecord {
        // Invalid tolerance is rejected with IllegalArgumentException before any work, so it
        // escapes solve instead of becoming a record.
        require(toleranceMeters.isFinite() && toleranceMeters >= 0) { "尺寸容差必须为非负有限值" }
        val faces = Topology.faces(draft)
        // A drawing without a closed face returns an underconstrained record at once; −1 in the
        // digit fields means that no rounding was requested.
        if (faces.isEmpty()) {
            return SolveRecord(
                inputRevision = draft.revision,
                status = "underconstrained",
                message = "尚未形成闭合房屋面",
                issues = mutableListOf("至少需要一个无歧义的闭合轮廓"),
                solverVersion = "formal-constraints-13",
                toleranceMeters = toleranceMeters,
                lengthDigits = lengthDigits ?: -1,
                areaDigits = areaDigits ?: -1
            )
        }
        val solvedFaces = ArrayList<SolvedFace>()
        // runCatching turns any exception from the inference, not only SolveFailure, into a
        // conflict record. A plain exception falls back to the direction_conflict kind. The return
        // inside the inline getOrElse returns from solve itself.
        val inferredLengths = runCatching {
            inferGloballyDeterminedEdgeLengths(draft, faces, toleranceMeters)
        }.getOrElse { error ->
            val failure = error as? SolveFailure
            return SolveRecord(
                inputRevision = draft.revision,
                status = "conflict",
                message = "现有直角与方向条件存在冲突",
                issues = mutableListOf(error.message ?: "直角与方向条件冲突"),
                diagnostics = mutableListOf(
                    SolveDiagnostic(
                        kind = failure?.kind ?: "direction_conflict",
                        message = error.message ?: "直角与方向条件冲突",
                        edgeIds = failure?.edgeIds?.toMutableList() ?: mutableListOf(),
                        measurementIds = failure?.measurementIds?.toMutableList() ?: mutableListOf()
                    )
                ),
                solverVersion = "formal-constraints-13",
                toleranceMeters = toleranceMeters,
                lengthDigits = lengthDigits ?: -1,
                areaDigits = areaDigits ?: -1
            )
        }
        // This is the same LinkedHashMap that holds the inference values, so writing adopted
        // lengths into it below also changes what later faces inherit.
        val lengths = inferredLengths.values
        // Edges adopted by a solved face; they reach solveFace as settled ids, which keeps their
        // lengths fixed in later faces instead of adjustable.
        val inferredEdges = LinkedHashSet<String>()
        // Coordinates of nodes of the faces solved so far, rebuilt after each success and passed
        // to later faces as settled coordinates for controls and straight totals that reach
        // outside the face.
        val internalPoints = mutableMapOf<String, MetricPoint>()
        val faceMessages = mutableMapOf<Int, String>()
        val faceDiagnostics = mutableMapOf<Int, SolveDiagnostic>()
        // Faces are tried in order of face id, so the sequence of passes and the first face of
        // each component do not depend on the topology order.
        var activeFaces = faces.indices.sortedBy { faces[it].id }.toMutableList()

        // 房屋面一次只加入一个，局部闭合后立即回代尺寸，以便通过共用边传播。
        do {
            var solvedInPass = false
            val iterator = activeFaces.iterator()
            while (iterator.hasNext()) {
                val index = iterator.next()
                val face = faces[index]
                // solveFace wraps its own exceptions in a Result, so a failing face only records a
                // message and the loop goes on with the next one.
                solveFace(
                    draft,
                    face,
                    toleranceMeters,
                    lengths,
                    inferredLengths.bases,
                    inferredEdges,
                    internalPoints
                ).onSuccess { solved ->
                    solvedFaces += solved
                    // 每次正式添加房屋面后只对当前子集做局部闭合。
                    val localFaces = runCatching { locallyAlignedFaces(solvedFaces).first }.getOrNull()
                    // Cleared before refilling because each alignment rebuilds every face's
                    // position from scratch, so coordinates from an earlier frame must not mix
                    // with the new ones.
                    internalPoints.clear()
                    localFaces?.let { aligned ->
                        aligned.flatMap { it.vertices }.forEach {
                            internalPoints[it.sourceNodeId] = MetricPoint(it.xMeters, it.yMeters)
                        }
                    }
                    // Adopted lengths are pushed into the shared map and marked settled, so
                    // neighbouring faces inherit them as fixed values in the next attempts.
                    solved.edgeAdjustments.forEach {
                        lengths[it.edgeId] = it.adoptedMeters
                        inferredEdges += it.edgeId
                    }
                    // A face that failed earlier and now succeeds drops its old message and
                    // diagnostic, so only faces still unsolved are reported.
                    faceMessages.remove(index)
                    faceDiagnostics.remove(index)
                    iterator.remove()
                    solvedInPass = true
                }.onFailure { error ->
                    val message = error.message ?: "解算失败"
                    // The message numbers the face by its position in the topology list plus one,
                    // not by its id.
                    faceMessages[index] = "房屋面 ${index + 1}：$message"
                    val failure = error as? SolveFailure
                    faceDiagnostics[index] = SolveDiagnostic(
                        faceId = face.id,
                        kind = failure?.kind ?: "general",
                        message = message,
                        edgeIds = failure?.edgeIds?.toMutableList() ?: mutableListOf(),
                        measurementIds = failure?.measurementIds?.toMutableList() ?: mutableListOf()
                    )
                }
            }
        } while (solvedInPass && activeFaces.isNotEmpty())

        // alignAndValidateFaces appends a measurement adjustment for every confirmed measurement
        // it can recheck; the list ends up in the record only if alignment succeeds.
        val adjustments = ArrayList<MeasurementAdjustment>()
        // An alignment failure discards all solved faces from the record. A missing positioning
        // control counts as underconstrained, and any other failure counts as a conflict.
        val aligned = runCatching { alignAndValidateFaces(draft, solvedFaces, toleranceMeters, adjustments) }
            .getOrElse { error ->
                val failure = error as? SolveFailure
                val controlRequired = failure?.kind == "positioning_control_required"
                return SolveRecord(
                    inputRevision = draft.revision,
                    status = if (controlRequired) "underconstrained" else "conflict",
                message = if (controlRequired) {
                    "局部尺寸已求解，但小面位置还缺少定位尺"
                } else {
                    "局部尺寸已求解，但共边或跨面条件冲突"
                },
                issues = mutableListOf(error.message ?: "共边校验失败"),
                diagnostics = mutableListOf(
                    SolveDiagnostic(
                        kind = failure?.kind ?: "shared_geometry_conflict",
                        message = error.message ?: "共边校验失败",
                        edgeIds = failure?.edgeIds?.toMutableList() ?: mutableListOf(),
                        measurementIds = failure?.measurementIds?.toMutableList() ?: mutableListOf()
                    )
                ),
                solverVersion = "formal-constraints-13",
                toleranceMeters = toleranceMeters,
                lengthDigits = lengthDigits ?: -1,
                areaDigits = areaDigits ?: -1
                )
            }
        // Only faces that are still active report messages and diagnostics; maps may still hold
        // entries for indices that were removed after success.
        val messages = activeFaces.mapNotNull { faceMessages[it] }.toMutableList()
        val diagnostics = activeFaces.mapNotNull { faceDiagnostics[it] }.toMutableList()
        // The status falls back to conflict when a diagnostic kind contains "conflict", or when a
        // message contains either of two fixed conflict or exceedance words. Any other unsolved
        // face leaves the drawing underconstrained.
        val status = when {
            messages.isEmpty() -> "solved"
            diagnostics.any { it.kind.contains("conflict") } -> "conflict"
            messages.any { it.contains("冲突") || it.contains("超过") } -> "conflict"
            else -> "underconstrained"
        }
        // Nested areas are subtracted first and rounded afterwards, so each rounding applies to
        // the net value.
        val resultFaces = applyNestedFaceNetAreas(faces, aligned).map { solved ->
            if (areaDigits != null) {
                solved.copy(areaSquareMeters = MetricPrecision.round(solved.areaSquareMeters, areaDigits))
            } else {
                solved
            }
        }
        return SolveRecord(
            inputRevision = draft.revision,
            status = status,
            message = when (status) {
                "solved" -> "${solvedFaces.size} 个房屋面已由实测值唯一闭合"
                else -> if (solvedFaces.isNotEmpty()) {
                    "已解算 ${solvedFaces.size} / ${faces.size} 个房屋面，其余局部仍需补充条件"
                } else {
                    "测量条件尚不能生成正式工作图"
                }
            },
            issues = messages,
            faces = resultFaces,
            diagnostics = diagnostics,
            solverVersion = "formal-constraints-13",
            toleranceMeters = toleranceMeters,
            measurementAdjustments = adjustments,
            lengthDigits = lengthDigits ?: -1,
            areaDigits = areaDigits ?: -1
        )
    }

    /**
     * Finds for each solved face its direct parent and subtracts the children's gross areas from
     * it. The parent is the solved face with the smallest canvas area that is larger by more than
     * 0.001, contains the child's label point and contains every child node. Example: a parent of
     * 100 m² with a child of 20 m² reports 80 m². A grandchild reduces only its own parent.
     * Results are floored at zero.
     */
    private fun applyNestedFaceNetAreas(
        topologyFaces: List<TopologyFace>,
        solvedFaces: List<SolvedFace>,
    ): List<SolvedFace> {
        val solvedById = solvedFaces.associateBy(SolvedFace::faceId)
        val topologyById = topologyFaces.associateBy { it.id }
        val childrenByParent = mutableMapOf<String, MutableList<String>>()
        solvedFaces.forEach { face ->
            val topologyFace = topologyById[face.faceId] ?: return@forEach
            // A face without a label point never becomes a child, so its area is never subtracted
            // from an enclosing face.
            val labelPoint = Topology.labelPoint(topologyFace) ?: return@forEach
            // The parent is the smallest larger face that fully encloses this one.
            val parent = solvedFaces.asSequence()
                .mapNotNull { topologyById[it.faceId] }
                .filter { parentCandidate ->
                    parentCandidate.id != topologyFace.id &&
                        parentCandidate.signedCanvasArea > topologyFace.signedCanvasArea + 0.001 &&
                        Topology.contains(parentCandidate, labelPoint.x, labelPoint.y) &&
                        topologyFace.nodes.all { node -> Topology.contains(parentCandidate, node.x, node.y) }
                }
                .minByOrNull { it.signedCanvasArea }
                ?: return@forEach
            childrenByParent.getOrPut(parent.id) { mutableListOf() }.add(topologyFace.id)
        }

        // The input order is kept; each face is copied with its net area, and child ids that are
        // not solved add nothing.
        return solvedFaces.map { face ->
            val childArea = childrenByParent[face.faceId].orEmpty()
                .sumOf { childId -> solvedById[childId]?.areaSquareMeters ?: 0.0 }
            face.copy(areaSquareMeters = (face.areaSquareMeters - childArea).coerceAtLeast(0.0))
        }.toMutableList()
    }

    /**
     * Groups solved faces into connected components through shared node ids and moves each face
     * rigidly into its component's frame. The first face of a component stays where it is. Every
     * later face is rotated and shifted, never scaled, so that its shared vertices land on the
     * points already placed. A mismatch above 1e-5 m throws shared_geometry_conflict. Aligned
     * faces come back in placement order along with the component face and node sets.
     */
    private fun locallyAlignedFaces(faces: List<SolvedFace>): Pair<List<SolvedFace>, List<Component>> {
        val remaining = faces.toMutableList()
        val independentFaces = mutableListOf<SolvedFace>()
        val components = mutableListOf<Component>()

        // Each outer round starts a new component with no placed points, so faces that share no
        // node with earlier ones form separate components.
        while (remaining.isNotEmpty()) {
            val sharedPoints = mutableMapOf<String, MetricPoint>()
            val componentFaceIds = mutableSetOf<String>()

            do {
                val next = if (sharedPoints.isEmpty()) {
                    remaining.first()
                } else {
                    // The next face is the one with the most already placed vertices; when no
                    // remaining face touches the component, the break closes it.
                    remaining.maxByOrNull { face -> face.vertices.count { it.sourceNodeId in sharedPoints } }
                        ?.takeIf { face -> face.vertices.any { it.sourceNodeId in sharedPoints } }
                        ?: break
                }
                // With no placed vertex (first face of a component) both rotation and translation
                // stay identity.
                val anchored = next.vertices.filter { it.sourceNodeId in sharedPoints }
                val anchor = anchored.firstOrNull()

                // Rotation is derived from the anchor and the farthest other already placed vertex.
                var rotationCos = 1.0
                var rotationSin = 0.0
                var farVertex = anchored
                    .filter { it != anchor }
                    .maxByOrNull { hypot(it.xMeters - anchor!!.xMeters, it.yMeters - anchor.yMeters) }
                // Rotation needs two shared vertices. With a single shared vertex the face keeps
                // its own orientation and is only shifted.
                if (anchor != null && farVertex != null) {
                    val previous = sharedPoints.getValue(anchor.sourceNodeId)
                    val farPrevious = sharedPoints.getValue(farVertex.sourceNodeId)
                    val dx = farVertex.xMeters - anchor.xMeters
                    val dy = farVertex.yMeters - anchor.yMeters
                    val previousDx = farPrevious.x - previous.x
                    val previousDy = farPrevious.y - previous.y
                    val currentLength = hypot(dx, dy)
                    val previousLength = hypot(previousDx, previousDy)
                    // The two shared vertices must be equally far apart in both frames, within
                    // 1e-5 m; otherwise a rigid motion cannot match them.
                    if (currentLength <= 1e-09 ||
                        abs(currentLength - previousLength) > 1e-05
                    ) {
                        fail(
                            "shared_geometry_conflict",
                            "相邻面共边长度不一致；不能通过拉伸或移动共点拼接",
                            next.edgeAdjustments.map(EdgeAdjustment::edgeId),
                        )
                    }
                    // Cosine and sine come from the dot and cross products of the face vector with
                    // the placed vector. Example: face vector (1, 0) against placed vector (0, 1)
                    // gives cos 0 and sin 1, a 90° counterclockwise turn.
                    rotationCos = (dx * previousDx + dy * previousDy) / (currentLength * previousLength)
                    rotationSin = (dx * previousDy - dy * previousDx) / (currentLength * previousLength)
                }

                val preliminaryTransform = { vertex: SolvedVertex ->
                    MetricPoint(
                        x = rotationCos * vertex.xMeters - rotationSin * vertex.yMeters,
                        y = rotationSin * vertex.xMeters + rotationCos * vertex.yMeters,
                    )
                }
                // The translation is the placed anchor minus the rotated anchor, so the anchor
                // lands exactly on its placed point.
                val translation = if (anchor == null) {
                    MetricPoint(0.0, 0.0)
                } else {
                    val previous = sharedPoints.getValue(anchor.sourceNodeId)
                    MetricPoint(
                        previous.x - anchor.xMeters * rotationCos + anchor.yMeters * rotationSin,
                        previous.y - anchor.xMeters * rotationSin - anchor.yMeters * rotationCos,
                    )
                }
                val placed = next.vertices.map { vertex ->
                    val rotated = preliminaryTransform(vertex)
                    MetricPoint(rotated.x + translation.x, rotated.y + translation.y)
                }

                // Shared points beyond the two used for the rotation must also fall within 1e-5 m
                // of where they were placed, or the faces cannot be joined.
                val aligned = next.vertices.mapIndexed { index, vertex ->
                    val point = placed[index]
                    val existing = sharedPoints[vertex.sourceNodeId]
                    if (existing != null && hypot(existing.x - point.x, existing.y - point.y) > 1e-05) {
                        fail(
                            "shared_geometry_conflict",
                            "相邻面多个共点不能同时重合，请复核共边及辅助线",
                            next.edgeAdjustments.map(EdgeAdjustment::edgeId),
                        )
                    }
                    // The first placement of a node is kept; later faces are only checked against
                    // it.
                    sharedPoints.putIfAbsent(vertex.sourceNodeId, point)
                    SolvedVertex(vertex.sourceNodeId, point.x, point.y)
                }.toMutableList()
                independentFaces += next.copy(vertices = aligned)
                componentFaceIds += next.faceId
                remaining.remove(next)
            } while (remaining.isNotEmpty())

            components += Component(componentFaceIds, sharedPoints.keys)
        }
        return independentFaces to components
    }

    /**
     * Gives the solved faces their final coordinates and rechecks them against the drawing. Faces
     * are aligned into components, and each component is placed at its drawn centroid and turned
     * along a reference edge. Components are then shifted by cross-component control measurements,
     * starting from the largest. Every confirmed measurement is rechecked against the result and
     * recorded in adjustments. The draft-wide right angles are validated last.
     */
    private fun alignAndValidateFaces(
        draft: HouseDraft,
        faces: List<SolvedFace>,
        tolerance: Double,
        adjustments: MutableList<MeasurementAdjustment>,
    ): List<SolvedFace> {
        val localAligned = locallyAlignedFaces(faces)
        var alignedFaces = localAligned.first
        val components = localAligned.second
        val originalNodes = draft.nodes.associateBy { node -> node.id }
        // When several faces share an edge, the first face's adjustment for that edge is used.
        val adjustmentsByEdge = faces
            .flatMap { face -> face.edgeAdjustments }
            .distinctBy { edge -> edge.edgeId }
            .associateBy { edge -> edge.edgeId }
        // Median canvas units per metre over the edges with an adopted length.
        val primaryScale = draft.edges.mapNotNull { edge ->
            val adjustment = adjustmentsByEdge[edge.id] ?: return@mapNotNull null
            val start = originalNodes[edge.startNodeId] ?: return@mapNotNull null
            val end = originalNodes[edge.endNodeId] ?: return@mapNotNull null
            if (adjustment.adoptedMeters <= 1e-8) return@mapNotNull null
            hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble()) / adjustment.adoptedMeters
        }.sorted().let { scales -> scales.getOrNull(scales.size / 2) ?: 14.0 }
            .coerceIn(4.0, 80.0)

        // When a node occurs in several faces the last copy wins; after local alignment those
        // copies agree within 1e-5 m.
        val solvedByNode = alignedFaces.flatMap { face -> face.vertices }
            .associate { vertex -> vertex.sourceNodeId to MetricPoint(vertex.xMeters, vertex.yMeters) }
        val repairedNodes = LinkedHashMap<String, MetricPoint>()
        // Put each component back at its drawn position, turned so that its reference edge follows the drawing.
        for (component in components) {
            val componentNodeIds = component.nodeIds.filter { nodeId -> nodeId in solvedByNode && nodeId in originalNodes }
            if (componentNodeIds.isEmpty()) continue
            // Centroids are taken over the same nodes in both frames, so each component's metric
            // centroid is moved onto its drawn centroid.
            val currentCenterX = componentNodeIds.map { nodeId -> solvedByNode.getValue(nodeId).x }.average()
            val currentCenterY = componentNodeIds.map { nodeId -> solvedByNode.getValue(nodeId).y }.average()
            // Canvas coordinates are divided by the scale, and y is negated so that the drawn
            // positions use the same orientation as the metric frame.
            val originalCenterX = componentNodeIds.map { nodeId -> originalNodes.getValue(nodeId).x / primaryScale }.average()
            val originalCenterY = componentNodeIds.map { nodeId -> -originalNodes.getValue(nodeId).y / primaryScale }.average()
            // The reference edge is chosen among line edges inside the component. Edges with a
            // horizontal or vertical direction hint come first, then longer adopted or solved
            // lengths, then longer drawn lengths in canvas units.
            val referenceEdge = draft.edges.asSequence()
                .filter { edge -> edge.kind == EdgeKind.LINE && edge.startNodeId in componentNodeIds && edge.endNodeId in componentNodeIds }
                .mapNotNull { edge ->
                    val solvedStart = solvedByNode[edge.startNodeId] ?: return@mapNotNull null
                    val solvedEnd = solvedByNode[edge.endNodeId] ?: return@mapNotNull null
                    val originalStart = originalNodes[edge.startNodeId] ?: return@mapNotNull null
                    val originalEnd = originalNodes[edge.endNodeId] ?: return@mapNotNull null
                    val solvedLength = hypot(solvedEnd.x - solvedStart.x, solvedEnd.y - solvedStart.y)
                    val targetMeters = hypot((originalEnd.x - originalStart.x).toDouble(), (originalEnd.y - originalStart.y).toDouble())
                    if (solvedLength <= 1e-9 || targetMeters <= 1e-9) return@mapNotNull null
                    Triple(edge, adjustmentsByEdge[edge.id]?.adoptedMeters ?: solvedLength, targetMeters)
                }
                .maxWithOrNull(
                    compareBy<Triple<DraftEdge, Double, Double>> { segment ->
                        when (segment.first.directionHint) {
                            "水平", "垂直" -> 1
                            else -> 0
                        }
                    }.thenBy { segment -> segment.second }
                        .thenBy { segment -> segment.third },
                )
            // Without a usable reference edge the first node and the node drawn farthest from it
            // serve as the axis.
            val anchorStartNodeId = referenceEdge?.first?.startNodeId ?: componentNodeIds.first()
            val anchorEndNodeId = referenceEdge?.first?.endNodeId ?: (componentNodeIds.maxByOrNull { nodeId ->
                val original = originalNodes.getValue(anchorStartNodeId)
                val candidate = originalNodes.getValue(nodeId)
                hypot((candidate.x - original.x).toDouble(), (candidate.y - original.y).toDouble())
            } ?: anchorStartNodeId)
            val currentStart = solvedByNode.getValue(anchorStartNodeId)
            val currentEnd = solvedByNode.getValue(anchorEndNodeId)
            val originalStart = originalNodes.getValue(anchorStartNodeId)
            val originalEnd = originalNodes.getValue(anchorEndNodeId)
            val currentAxis = currentEnd.x - currentStart.x to currentEnd.y - currentStart.y
            val originalAxis = (originalEnd.x - originalStart.x) / primaryScale to -(originalEnd.y - originalStart.y) / primaryScale
            val originalLength = hypot(originalAxis.first, originalAxis.second)
            // A hinted reference edge is snapped to the pure x or y axis with its drawn sign and
            // scaled drawn length; other edges keep their drawn direction.
            val targetAxis = when (referenceEdge?.first?.directionHint) {
                "水平" -> (if (originalAxis.first >= 0.0) originalLength else -originalLength) to 0.0
                "垂直" -> 0.0 to (if (originalAxis.second >= 0.0) originalLength else -originalLength)
                else -> originalAxis
            }
            val currentLength = hypot(currentAxis.first, currentAxis.second)
            val targetLength = hypot(targetAxis.first, targetAxis.second)
            // Cosine and sine turn the solved axis onto the target axis; a degenerate axis on
            // either side leaves the component unturned.
            val cosine = if (currentLength <= 1e-9 || targetLength <= 1e-9) {
                1.0
            } else {
                (currentAxis.first * targetAxis.first + currentAxis.second * targetAxis.second) /
                    (currentLength * targetLength)
            }
            val sine = if (currentLength <= 1e-9 || targetLength <= 1e-9) {
                0.0
            } else {
                (currentAxis.first * targetAxis.second - currentAxis.second * targetAxis.first) /
                    (currentLength * targetLength)
            }
            // Each node is turned about the solved centroid and moved onto the drawn centroid.
            // Lengths and angles inside the component are kept.
            for (nodeId in componentNodeIds) {
                val point = solvedByNode.getValue(nodeId)
                val relativeX = point.x - currentCenterX
                val relativeY = point.y - currentCenterY
                repairedNodes[nodeId] = MetricPoint(
                    x = originalCenterX + cosine * relativeX - sine * relativeY,
                    y = originalCenterY + sine * relativeX + cosine * relativeY,
                )
            }
        }
        // Maps each node to the index of its component; a node belongs to one component because
        // shared nodes merge faces.
        val componentByNode = components.flatMapIndexed { index, component ->
            component.nodeIds.map { nodeId -> nodeId to index }
        }.toMap()
        val edgeById = draft.edges.associateBy { edge -> edge.id }
        // Component weight is the summed absolute canvas area of its faces; it decides which
        // component stays fixed first.
        val componentArea = components.map { component ->
            component.faceIds.sumOf { faceId -> abs(Topology.faces(draft).firstOrNull { face -> face.id == faceId }?.signedCanvasArea ?: 0.0) }
        }
        // Only confirmed controls whose two sides resolve to different components can position one
        // component against another.
        val controlEdges = draft.measurements.filter { measurement ->
            measurement.kind == "control" && measurement.confirmed && measurement.valueMeters != null &&
                sourceComponent(componentByNode, measurement) != null &&
                targetComponent(componentByNode, edgeById, measurement) != null &&
                sourceComponent(componentByNode, measurement) != targetComponent(componentByNode, edgeById, measurement)
        }
        // Place the components one by one, starting with the largest, using controls that tie them to placed ones.
        val fixed = mutableSetOf(componentArea.indices.maxByOrNull { index -> componentArea[index] } ?: 0)
        while (fixed.size < components.size) {
            // The next component to place is the first unfixed one tied by a control to a
            // component already fixed.
            val componentIndex = components.indices.firstOrNull { index ->
                index !in fixed && controlEdges.any { measurement ->
                    val first = sourceComponent(componentByNode, measurement)
                    val second = targetComponent(componentByNode, edgeById, measurement)
                    (first == index && second in fixed) || (second == index && first in fixed)
                }
            }
            // When no unfixed component is tied to a fixed one, the largest unfixed component is
            // fixed at its drawn position without any shift.
            if (componentIndex == null) {
                fixed += components.indices
                    .filter { index -> index !in fixed }
                    .maxByOrNull { index -> componentArea[index] } ?: break
                continue
            }
            val candidateControls = controlEdges.filter { measurement ->
                val first = sourceComponent(componentByNode, measurement)
                val second = targetComponent(componentByNode, edgeById, measurement)
                (first == componentIndex && second in fixed) || (second == componentIndex && first in fixed)
            }
            val gradients = candidateControls.mapNotNull { measurement ->
                controlGradient(repairedNodes, edgeById, componentByNode, measurement, componentIndex)
            }
            // Placement needs two gradients whose cross product exceeds 0.08, that is directions
            // more than about 4.6° apart. One control, or only parallel ones, leaves the component
            // free to slide along the other direction and falls through to the failure below.
            if (gradients.any { first -> gradients.any { second -> abs(first.x * second.y - first.y * second.x) > 0.08 } }) {
                // Shift the component along the control gradients until the controls are met.
                repeat(120) {
                    var vectorX = 0.0
                    var vectorY = 0.0
                    var count = 0
                    for (measurement in candidateControls) {
                        val gradient = controlGradient(repairedNodes, edgeById, componentByNode, measurement, componentIndex) ?: continue
                        // An edge target measures the perpendicular distance to the infinite line
                        // through the edge; a two-node control measures the straight distance.
                        val current = if (measurement.targetEdgeId != null) {
                            val point = repairedNodes[measurement.nodeIds.single()] ?: continue
                            val edge = edgeById[measurement.targetEdgeId] ?: continue
                            val start = repairedNodes[edge.startNodeId] ?: continue
                            val end = repairedNodes[edge.endNodeId] ?: continue
                            val edgeX = end.x - start.x
                            val edgeY = end.y - start.y
                            val denominator = edgeX * edgeX + edgeY * edgeY
                            if (denominator <= 1e-12) continue
                            val factor = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / denominator
                            hypot(point.x - (start.x + edgeX * factor), point.y - (start.y + edgeY * factor))
                        } else {
                            val start = repairedNodes[measurement.nodeIds[0]] ?: continue
                            val end = repairedNodes[measurement.nodeIds[1]] ?: continue
                            hypot(start.x - end.x, start.y - end.y)
                        }
                        val target = measurement.valueMeters!!
                        val error = target - current
                        vectorX += gradient.x * error
                        vectorY += gradient.y * error
                        count++
                    }
                    // A step where no control can be evaluated is skipped, and the remaining steps
                    // still run.
                    if (count == 0) return@repeat
                    val updateX = vectorX / count * 0.86
                    val updateY = vectorY / count * 0.86
                    components[componentIndex].nodeIds.forEach { nodeId ->
                        repairedNodes[nodeId]?.let { point ->
                            repairedNodes[nodeId] = MetricPoint(point.x + updateX, point.y + updateY)
                        }
                    }
                }
                // After the fixed number of steps the component counts as placed whatever residual
                // remains; the measurement recheck below catches residuals above tolerance.
                fixed += componentIndex
                continue
            }
            fail(
                "positioning_control_required",
                "该小面已有定位尺，但位置仍可移动；请再增加一条方向不同的定位尺",
                candidateControls.flatMap { measurement -> measurement.edgeIds },
                candidateControls.map { measurement -> measurement.id },
            )
        }

        // Recheck every confirmed measurement against the solved coordinates.
        val solvedEdgeLengths = draft.edges.asSequence()
            .filter { edge -> adjustmentsByEdge.containsKey(edge.id) }
            .mapNotNull { edge ->
                distance(repairedNodes, edge.startNodeId, edge.endNodeId)?.let { length -> edge.id to length }
            }.toMap()
        // Measurements that cannot be evaluated yield null and are skipped. This covers other
        // kinds, missing coordinates, arc targets and segments over edges without an adopted
        // length.
        for (measurement in draft.measurements.filter { measurement -> measurement.confirmed && measurement.valueMeters != null }) {
            val actual = when (measurement.kind) {
                "control" -> if (measurement.targetEdgeId != null) {
                    val result = pointToEdgeDistance(repairedNodes, edgeById, measurement)
                    val ratio = result?.second
                    // A perpendicular foot outside the target edge by more than about 1e-6 of its
                    // length fails, because the measured distance would then reach the edge's
                    // extension instead of the edge.
                    if (ratio != null && ratio !in -1e-6..1.000001) {
                        fail(
                            "measurement_conflict",
                            "定位尺垂足不在所选边内，请改选目标边或连接真实拐点",
                            measurement.edgeIds,
                            listOf(measurement.id),
                        )
                    }
                    result?.first
                } else {
                    measurement.nodeIds.takeIf { ids -> ids.size == 2 }?.let { ids ->
                        distance(repairedNodes, ids[0], ids[1])
                    }
                }
                "segment", "chain" -> {
                    // A segment or chain is compared with the sum of straight distances between
                    // the solved endpoints of its edges.
                    measurement.edgeIds.takeIf { edgeIds -> edgeIds.isNotEmpty() && edgeIds.all(solvedEdgeLengths::containsKey) }
                        ?.sumOf { edgeId -> solvedEdgeLengths.getValue(edgeId) }
                }
                else -> null
            } ?: continue

            // The extra 1e-6 keeps a value sitting exactly on the tolerance from failing through
            // rounding.
            if (abs(actual - measurement.valueMeters!!) > tolerance + 1e-6) {
                val label = when (measurement.kind) {
                    "control" -> "定位尺"
                    "chain" -> "路径总长"
                    else -> "边长"
                }
                val difference = actual - measurement.valueMeters!!
                fail(
                    "measurement_conflict",
                    "全图复核：$label 实测 ${String.format("%.3f", measurement.valueMeters)} m，" +
                        "闭合坐标为 ${String.format("%.3f", actual)} m，差 ${String.format("%+.3f", difference)} m，" +
                        "超过容差 ${String.format("%.3f", tolerance)} m",
                    measurement.edgeIds,
                    listOf(measurement.id),
                )
            }
            // An agreement within 1e-6 keeps the measured value, so float noise is not reported as
            // a change. Every checked measurement gets an adjustment record, even with zero
            // difference.
            val adoptedMeters = if (abs(actual - measurement.valueMeters!!) <= 1e-6) measurement.valueMeters!! else actual
            adjustments += MeasurementAdjustment(
                measurement.id,
                measurement.valueMeters!!,
                adoptedMeters,
                adoptedMeters - measurement.valueMeters!!,
                "由闭合坐标复核；定位尺优先，原始实测记录保留",
            )
        }

        // Confirmed right angles from the whole drawing, not only within one face, are rechecked
        // so that corners across joined faces are checked too.
        val rightAnglePairs = draft.rightAngleConstraints
            .filter { constraint -> constraint.confirmed }
            .filterNot { constraint ->
                RightAngleConstraintPolicy.isStraightContinuation(
                    draft,
                    constraint.nodeId,
                    constraint.edgeAId,
                    constraint.edgeBId,
                )
            }
            .mapNotNull { constraint ->
                val faceIdA = otherEndpoint(draft, constraint, constraint.edgeAId) ?: return@mapNotNull null
                val faceIdB = otherEndpoint(draft, constraint, constraint.edgeBId) ?: return@mapNotNull null
                FaceRightAngle(
                    constraint.nodeId,
                    constraint.edgeAId,
                    constraint.edgeBId,
                    faceIdA,
                    faceIdB,
                )
            }
        validateRightAngles(repairedNodes, rightAnglePairs)

        // Every vertex takes its repaired coordinate; the local alignment frame only served to
        // build the components.
        val finalFaces = alignedFaces.map { face ->
            face.copy(
                vertices = face.vertices.map { vertex ->
                    val point = repairedNodes.getValue(vertex.sourceNodeId)
                    SolvedVertex(vertex.sourceNodeId, point.x, point.y)
                }.toMutableList(),
            )
        }.toMutableList()
        return finalFaces
    }

    /**
     * For an edge target, the edge counts only when both endpoints lie in one component; otherwise
     * the second node's component is used, or null when there is no second node.
     */
    private fun targetComponent(
        components: Map<String, Int>,
        edgesById: Map<String, DraftEdge>,
        value: Measurement
    ): Int? {
        value.targetEdgeId?.let {
            val edge = edgesById[it] ?: return null
            val start = components[edge.startNodeId]
            val end = components[edge.endNodeId]
            return if (start != null && end != null && start == end) start else null
        }
        return value.nodeIds.getOrNull(1)?.let { components[it] }
    }

    /**
     * The first node of a measurement defines its source side.
     */
    private fun sourceComponent(components: Map<String, Int>, value: Measurement): Int? {
        return value.nodeIds.firstOrNull()?.let { components[it] }
    }

    /**
     * Returns the unit normal from the target edge's line to the measured node. The direction is
     * flipped when the moving component holds the edge instead of the node, so moving along it
     * always lengthens the distance.
     */
    private fun pointToEdgeGradient(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        components: Map<String, Int>,
        value: Measurement,
        targetComponent: Int
    ): ControlGradient? {
        val pointId = value.nodeIds.singleOrNull() ?: return null
        val point = points[pointId] ?: return null
        val edgeId = value.targetEdgeId ?: return null
        val edge = edgesById[edgeId] ?: return null
        val start = points[edge.startNodeId] ?: return null
        val end = points[edge.endNodeId] ?: return null
        val edgeX = end.x - start.x
        val edgeY = end.y - start.y
        val edgeLengthSquared = edgeX * edgeX + edgeY * edgeY
        if (edgeLengthSquared <= 1e-12) return null
        val parameter = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / edgeLengthSquared
        val projectionX = start.x + edgeX * parameter
        val projectionY = start.y + edgeY * parameter
        var deltaX = point.x - projectionX
        var deltaY = point.y - projectionY
        val distance = hypot(deltaX, deltaY)
        // A node lying on the line gives no direction, and the control is not used for that step.
        if (distance <= 1e-09) return null
        // The gradient is flipped when the measured node is not in the target component.
        val sign = if (sourceComponent(components, value) == targetComponent) 1.0 else -1.0
        deltaX *= sign
        deltaY *= sign
        return ControlGradient(deltaX / distance, deltaY / distance)
    }

    /**
     * For a two-node control, returns the unit vector pointing from the node on the other side
     * toward the node in the moving component. Moving along it lengthens the control, whichever
     * side the measurement listed first.
     */
    private fun controlGradient(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        components: Map<String, Int>,
        value: Measurement,
        targetComponent: Int
    ): ControlGradient? {
        if (value.targetEdgeId != null) return pointToEdgeGradient(points, edgesById, components, value, targetComponent)
        if (value.nodeIds.size != 2) return null
        val source = points[if (sourceComponent(components, value) == targetComponent) value.nodeIds[1] else value.nodeIds[0]] ?: return null
        val target = points[if (sourceComponent(components, value) == targetComponent) value.nodeIds[0] else value.nodeIds[1]] ?: return null
        val deltaX = target.x - source.x
        val deltaY = target.y - source.y
        val distance = hypot(deltaX, deltaY)
        if (distance <= 1e-09) return null
        return ControlGradient(deltaX / distance, deltaY / distance)
    }

    /**
     * Null when either node has no repaired coordinate, which makes the recheck skip that
     * measurement.
     */
    private fun distance(
        points: LinkedHashMap<String, MetricPoint>,
        firstId: String,
        secondId: String
    ): Double? {
        val first = points[firstId] ?: return null
        val second = points[secondId] ?: return null
        return hypot(second.x - first.x, second.y - first.y)
    }

    // Returns the distance from the measured node to the line edge and the projection parameter along it.
    private fun pointToEdgeDistance(
        points: LinkedHashMap<String, MetricPoint>,
        edgesById: Map<String, DraftEdge>,
        value: Measurement
    ): Pair<Double, Double>? {
        val pointId = value.nodeIds.singleOrNull() ?: return null
        val point = points[pointId] ?: return null
        val edgeId = value.targetEdgeId ?: return null
        val edge = edgesById[edgeId] ?: return null
        // Arc targets give null, so point-to-arc controls are neither rechecked nor used for
        // positioning.
        if (edge.kind != EdgeKind.LINE) return null
        val start = points[edge.startNodeId] ?: return null
        val end = points[edge.endNodeId] ?: return null
        val edgeX = end.x - start.x
        val edgeY = end.y - start.y
        val edgeLengthSquared = edgeX * edgeX + edgeY * edgeY
        if (edgeLengthSquared <= 1e-12) return null
        val parameter = ((point.x - start.x) * edgeX + (point.y - start.y) * edgeY) / edgeLengthSquared
        return hypot(
            point.x - (start.x + edgeX * parameter),
            point.y - (start.y + edgeY * parameter)
        ) to parameter
    }

    /**
     * Returns the edge's endpoint opposite the constraint's corner. It is null when the edge is
     * missing or does not touch the corner.
     */
    private fun otherEndpoint(
        draft: HouseDraft,
        constraint: RightAngleConstraint,
        targetEdgeId: String
    ): String? {
        val edge = draft.edges.firstOrNull { it.id == targetEdgeId } ?: return null
        return when (constraint.nodeId) {
            edge.startNodeId -> edge.endNodeId
            edge.endNodeId -> edge.startNodeId
            else -> null
        }
    }

    // Solves one topology face: it checks the arc and length measurements, derives the directed
    // edges, and either solves the face directly or hands it to the distance-constrained solver.

    private fun solveFace(
        draft: HouseDraft,
        face: TopologyFace,
        tolerance: Double,
        inheritedLengths: Map<String, Double>,
        preInferredBasis: Map<String, String>,
        settledEdgeIds: Set<String>,
        settledCoordinates: Map<String, MetricPoint>,
    ): Result<SolvedFace> = runCatching {
        // The chord length found below goes into this copy only, so it never leaks into the shared
        // inherited map.
        val lengths = inheritedLengths.toMutableMap()
        val arcEdges = face.edges.filter { it.kind == EdgeKind.ARC }
        if (arcEdges.isNotEmpty()) {
            // Every arc of the face needs a confirmed sagitta or arc-length record bound to that
            // edge alone before solving starts.
            val arcMeasurements = draft.measurements.filter { measurement ->
                measurement.confirmed && measurement.valueMeters != null &&
                    measurement.kind in setOf("arc_sagitta", "arc_length") &&
                    measurement.edgeIds.size == 1 &&
                    measurement.edgeIds.single() in arcEdges.map { it.id }
            }
            val measuredArcEdgeIds = arcMeasurements.flatMapTo(LinkedHashSet()) { it.edgeIds }
            val unmeasuredArcs = arcEdges.filter { it.id !in measuredArcEdgeIds }
            if (unmeasuredArcs.isNotEmpty()) {
                fail(
                    "arc_measurement_required",
                    "\u5706\u5f27\u8fb9\u9700\u8981\u8865\u5f55\u5f27\u9ad8\u6216\u5f27\u957f\u540e\u624d\u80fd\u8fdb\u5165\u6b63\u5f0f\u89e3\u7b97",
                    unmeasuredArcs.map { it.id },
                )
            }
            // A face made of one arc and its chord needs the chord length from a solved neighbour.
            if (face.nodes.size == 2 && face.edges.size == 2) {
                val chord = face.edges.firstOrNull { it.kind == EdgeKind.LINE }
                val chordLength = chord?.let { resolvedSharedChordLength(draft, it, inheritedLengths, tolerance) }
                if (chord == null || chordLength == null) {
                    fail(
                        "arc_chord_length_required",
                        "\u5706\u5f27\u5b9e\u6d4b\u503c\u5df2\u4fdd\u5b58\uff1b\u8fd8\u9700\u5f55\u5165\u5f26\u957f\uff0c\u6216\u8ba9\u5f26\u4e0e\u5df2\u89e3\u7b97\u8fb9\u51c6\u786e\u5171\u8fb9",
                        face.edges.map { it.id },
                        arcMeasurements.map { it.id },
                    )
                }
                // The chord enters as an inherited length, which the edge loop below adopts for
                // this face.
                lengths[chord.id] = chordLength
            }
        }

        // With no confirmed right angle the axis map is empty, every edge becomes diagonal, and
        // the face goes to the distance construction.
        val rightAngles = faceRightAngles(draft, face)
        val basis = chooseFaceBasis(face, rightAngles)
        val axes = constrainedAxes(draft, face, rightAngles, rightAngles.firstOrNull(), basis)
        val directed = ArrayList<DirectedEdge>()
        // Edge i runs from node i to node i + 1, wrapping to the first node, so directions follow
        // the face's node order.
        for (index in face.nodes.indices) {
            val from = face.nodes[index]
            val to = face.nodes[(index + 1) % face.nodes.size]
            val edge = face.edges.getOrNull(index) ?: fail("topology", "\u62d3\u6251\u8fb9\u4e22\u5931")
            val dx = to.x - from.x
            val dy = to.y - from.y
            // Components of the edge along the basis axes.
            val u = basis.ux * dx + basis.uy * dy
            val v = dx * basis.vx + dy * basis.vy
            // Edges without an axis, arcs included, become diagonal 'D' and receive closure sign
            // 0.
            val axis = axes[edge.id] ?: 'D'
            // Zero projections count as positive. The u and v signs are kept for every edge
            // because diagonals use both while H and V edges use one.
            val uSign = if (u >= 0f) 1 else -1
            val vSign = if (v >= 0f) 1 else -1
            val sign = when (axis) {
                'H' -> uSign
                'V' -> vSign
                else -> 0
            }
            directed += DirectedEdge(edge.id, from.id, to.id, axis, sign, uSign, vSign)
        }

        val adopted = LinkedHashMap<String, Double>()
        val measured = LinkedHashMap<String, Double?>()
        val notes = LinkedHashMap<String, String>()
        for (edge in directed) {
            val segmentMeasurements = draft.measurements.filter {
                it.confirmed && it.kind == "segment" && it.edgeIds.size == 1 &&
                    it.edgeIds.first() == edge.edgeId && it.valueMeters != null
            }
            // Different values for one edge fail here even within tolerance, so only one reading
            // per edge can be adopted.
            if (segmentMeasurements.mapNotNull { it.valueMeters }.distinct().size > 1) {
                fail(
                    "conflicting_length",
                    "\u8fb9 ${edge.edgeId.take(8)} \u5b58\u5728\u76f8\u4e92\u51b2\u7a81\u7684\u591a\u4e2a\u5b9e\u6d4b\u503c",
                    listOf(edge.edgeId),
                    segmentMeasurements.map { it.id },
                )
            }
            val measuredValue = segmentMeasurements.lastOrNull()?.valueMeters
            val inherited = lengths[edge.edgeId]
            measured[edge.edgeId] = measuredValue
            // An inherited length wins over this face's own measurement, provided the two agree
            // within tolerance. Its note reuses the global provenance when the length was
            // pre-inferred.
            if (inherited != null) {
                if (measuredValue != null && abs(measuredValue - inherited) > tolerance) {
                    fail(
                        "conflicting_length",
                        "\u5171\u4eab\u8fb9 ${edge.edgeId.take(8)} \u7684\u5b9e\u6d4b\u503c\u4e0e\u5df2\u89e3\u7b97\u5c40\u90e8\u51b2\u7a81",
                        listOf(edge.edgeId),
                        segmentMeasurements.map { it.id },
                    )
                }
                adopted[edge.edgeId] = inherited
                notes[edge.edgeId] = preInferredBasis[edge.edgeId]
                    ?: "\u6cbf\u7528\u5df2\u89e3\u7b97\u76f8\u90bb\u5c40\u90e8\u7684\u5171\u4eab\u8fb9\u91c7\u7528\u503c"
            } else if (measuredValue != null) {
                // A zero or negative measurement cannot be adopted and fails before any closure is
                // attempted.
                if (measuredValue <= 0.0) {
                    fail(
                        "invalid_length",
                        "\u8fb9 ${edge.edgeId.take(8)} \u7684\u8fb9\u957f\u5fc5\u987b\u5927\u4e8e 0",
                        listOf(edge.edgeId),
                        segmentMeasurements.map { it.id },
                    )
                }
                adopted[edge.edgeId] = measuredValue
            }
        }

        val faceEdgeIds = directed.mapTo(LinkedHashSet()) { it.edgeId }
        // Chains that cross into neighbouring faces can now fill the face's last unknown edge,
        // using both adopted and inherited lengths.
        inferResolvableChainLengths(draft, faceEdgeIds, adopted, lengths, notes)
        // Pre-inferred lengths stay adjustable unless their edge is already settled.
        val fixedEdgeIds = lengths.keys.filterTo(LinkedHashSet()) {
            it in settledEdgeIds || !preInferredBasis.containsKey(it)
        }

        // A two-node control lying entirely inside the face sends the face to the distance
        // construction even when every edge is axis-aligned.
        val hasControl = draft.measurements.any { measurement ->
            measurement.kind == "control" && measurement.confirmed && measurement.valueMeters != null &&
                measurement.nodeIds.size == 2 &&
                measurement.nodeIds.all { nodeId -> face.nodes.any { it.id == nodeId } }
        }
        if (hasControl) {
            return@runCatching solveDistanceConstrainedFace(
                draft, face, directed, basis, measured, adopted, notes, fixedEdgeIds,
                rightAngles, tolerance, settledCoordinates,
            )
        }

        // Two or more diagonals cannot be closed along two axes alone, so they also go to the
        // distance construction.
        if (directed.count { it.axis == 'D' } >= 2) {
            return@runCatching solveDistanceConstrainedFace(
                draft, face, directed, basis, measured, adopted, notes, fixedEdgeIds,
                rightAngles, tolerance, settledCoordinates,
            )
        }

        val diagonalComponents: Map<String, Pair<Double, Double>> = when (directed.count { it.axis == 'D' }) {
            0 -> {
                // An axis needs at least one adopted length or a chain measurement touching it.
                val missingAxes = listOf('H', 'V').filter { axis ->
                    val axisEdgeIds = directed.filter { it.axis == axis }.mapTo(LinkedHashSet()) { it.edgeId }
                    // An axis without edges is never missing; one with edges needs an adopted
                    // length or a chain touching any of them.
                    axisEdgeIds.isNotEmpty() && axisEdgeIds.none { it in adopted } &&
                        draft.measurements.none { measurement ->
                            measurement.confirmed && measurement.valueMeters != null &&
                                measurement.kind == "chain" &&
                                measurement.edgeIds.any { it in axisEdgeIds }
                        }
                }
                if (missingAxes.isNotEmpty()) {
                    val axisNames = missingAxes.map { if (it == 'H') "\u5bbd\u5ea6" else "\u9ad8\u5ea6" }
                    val missingEdgeIds = directed.filter { it.axis in missingAxes }.map { it.edgeId }
                    fail(
                        "missing_length",
                        if (missingAxes.size == 2) {
                            "\u8fd9\u4e2a\u76f4\u89d2\u9762\u8fd8\u7f3a\u5c11\u5bbd\u5ea6\u548c\u9ad8\u5ea6\u5404 1 \u4e2a\u72ec\u7acb\u5b9e\u6d4b\u5c3a\u5bf8\uff1b\u73b0\u6709\u5b9a\u4f4d\u5c3a\u53ea\u786e\u5b9a\u4f4d\u7f6e\uff0c\u4e0d\u80fd\u4ee3\u66ff\u9762\u672c\u8eab\u7684\u8fb9\u957f"
                        } else {
                            "\u8fd9\u4e2a\u76f4\u89d2\u9762\u8fd8\u7f3a\u5c11${axisNames.single()}\u65b9\u5411 1 \u4e2a\u72ec\u7acb\u5b9e\u6d4b\u5c3a\u5bf8\uff1b\u73b0\u6709\u5b9a\u4f4d\u5c3a\u53ea\u786e\u5b9a\u4f4d\u7f6e\uff0c\u4e0d\u80fd\u4ee3\u66ff\u9762\u672c\u8eab\u7684\u8fb9\u957f"
                        },
                        missingEdgeIds,
                    )
                }
                // The two axes are solved independently, each closing its own signed sum.
                solveAxis('H', directed, measured, adopted, notes, fixedEdgeIds, draft, tolerance)
                solveAxis('V', directed, measured, adopted, notes, fixedEdgeIds, draft, tolerance)
                emptyMap()
            }
            // The single diagonal's u and v magnitudes come back keyed by edge id for the
            // coordinate walk below.
            1 -> solveSingleDiagonal(directed, measured, adopted, notes, draft, tolerance)
            else -> {
                val diagonals = directed.filter { it.axis == 'D' }
                fail(
                    "missing_geometry",
                    "\u591a\u6761\u659c\u8fb9\u4ec5\u51ed\u8fb9\u957f\u4e0d\u80fd\u552f\u4e00\u786e\u5b9a\uff0c\u9700\u8981\u8865\u5f55\u89d2\u5ea6\u3001\u5bf9\u89d2\u7ebf\u6216\u5750\u6807",
                    diagonals.map { it.edgeId },
                    measurementIdsForEdges(draft, diagonals.map { it.edgeId }.toSet()),
                )
            }
        }

        // Every edge must have an adopted length by now. An existing note wins; otherwise the note
        // depends on whether the edge was measured and whether the adopted value moved.
        val adjustments = directed.map { edge ->
            val measuredValue = measured[edge.edgeId]
            val adoptedValue = adopted[edge.edgeId] ?: fail(
                "missing_length",
                "\u8fb9 ${edge.edgeId.take(8)} \u7f3a\u5c11\u5c3a\u5bf8",
                listOf(edge.edgeId),
            )
            val note = notes[edge.edgeId] ?: if (measuredValue == null) {
                "\u7531\u540c\u8f74\u95ed\u5408\u5173\u7cfb\u552f\u4e00\u63a8\u5bfc"
            } else if (abs(adoptedValue - measuredValue) > 1e-09) {
                "\u95ed\u5408\u5dee\u5728\u5bb9\u5dee\u5185\uff0c\u8c03\u6574\u672b\u8fb9"
            } else {
                "\u91c7\u7528\u73b0\u573a\u5b9e\u6d4b\u503c"
            }
            EdgeAdjustment(
                edge.edgeId,
                measuredValue,
                adoptedValue,
                if (measuredValue == null) 0.0 else adoptedValue - measuredValue,
                note,
            )
        }.toMutableList()

        // Walk the boundary in basis coordinates and map each start node back to world axes.
        val vertices = ArrayList<SolvedVertex>()
        // The walk accumulates basis coordinates u and v. Each start node is mapped back with x =
        // ux·u − vx·v and y = −uy·u + vy·v. Example with the canvas basis: a 6 × 3 rectangle drawn
        // clockwise on screen gives (0,0), (6,0), (6,−3), (0,−3).
        var u = 0.0
        var v = 0.0
        for (edge in directed) {
            vertices += SolvedVertex(edge.fromNodeId, basis.ux * u - basis.vx * v, -basis.uy * u + basis.vy * v)
            val length = adopted.getValue(edge.edgeId)
            // Subtracting along V flips the drawn direction, so metric y runs opposite to canvas
            // y.
            when (edge.axis) {
                'H' -> u += edge.sign * length
                'V' -> v -= edge.sign * length
                else -> {
                    val offset = diagonalComponents.getValue(edge.edgeId)
                    u += edge.xSign * offset.first
                    v -= edge.ySign * offset.second
                }
            }
        }
        // Both sums must return to zero within 1e-6 m, or the face fails with closure_error and
        // every edge is named.
        if (abs(u) > 1e-06 || abs(v) > 1e-06) {
            val edgeIds = directed.map { it.edgeId }
            fail(
                "closure_error",
                "\u5185\u90e8\u9519\u8bef\uff1a\u6c42\u89e3\u5750\u6807\u672a\u95ed\u5408",
                edgeIds,
                measurementIdsForEdges(draft, edgeIds.toSet()),
            )
        }
        // Solving by axes already makes the marked edges perpendicular; the check guards against a
        // basis that differs from the right-angle corner.
        validateRightAngles(vertices.associate { it.sourceNodeId to MetricPoint(it.xMeters, it.yMeters) }, rightAngles)
        SolvedFace(face.id, vertices, adjustments, areaWithCircularArcs(draft, face, vertices, adopted))
    }

    // Propagates horizontal/vertical axis assignments from the basis lock across right angles,
    // bump pairs and collinear neighbours until nothing changes.
    private fun constrainedAxes(
        draft: HouseDraft,
        face: TopologyFace,
        rightAngles: List<FaceRightAngle>,
        basisLock: FaceRightAngle?,
        basis: SolveBasis,
    ): Map<String, Char> {
        // Without a right angle there is nothing to anchor the axes, so every edge stays diagonal.
        if (basisLock == null) return emptyMap()
        // The first right angle fixes edge A as horizontal and edge B as vertical; all other
        // assignments follow from these two.
        val axes = linkedMapOf(basisLock.edgeAId to 'H', basisLock.edgeBId to 'V')
        var changed: Boolean
        do {
            changed = false
            // Each confirmed right angle forces its two edges onto opposite axes, and two edges
            // already on the same axis throw right_angle_conflict.
            for (angle in rightAngles) {
                val axisA = axes[angle.edgeAId]
                val axisB = axes[angle.edgeBId]
                if (axisA != null && axisB != null && axisA == axisB) {
                    fail(
                        "right_angle_conflict",
                        "\u76f4\u89d2\u7ea6\u675f\u65b9\u5411\u53d1\u751f\u51b2\u7a81\uff0c\u8bf7\u68c0\u67e5\u8be5\u89d2\u9644\u8fd1\u7684\u76f4\u89d2\u6807\u8bb0",
                        listOf(angle.edgeAId, angle.edgeBId),
                    )
                }
                if (axisA != null && axisB == null) {
                    axes[angle.edgeBId] = oppositeAxis(axisA)
                    changed = true
                } else if (axisA == null && axisB != null) {
                    axes[angle.edgeAId] = oppositeAxis(axisB)
                    changed = true
                }
            }
            // The pairs found for a rectangular bump must share an axis; opposite assignments
            // throw.
            for ((first, second) in rectangularBumpParallelPairs(draft, face, rightAngles)) {
                val axisA = axes[first]
                val axisB = axes[second]
                if (axisA != null && axisB == null) {
                    axes[second] = axisA
                    changed = true
                } else if (axisA == null && axisB != null) {
                    axes[first] = axisB
                    changed = true
                } else if (axisA != null && axisB != null && axisA != axisB) {
                    fail(
                        "right_angle_conflict",
                        "\u9644\u63a5\u5c0f\u9762\u4e0e\u603b\u8fb9\u5206\u6bb5\u7684\u65b9\u5411\u5173\u7cfb\u51b2\u7a81\uff0c\u8bf7\u68c0\u67e5\u76f4\u89d2\u6807\u8bb0",
                        listOf(first, second),
                    )
                }
            }
            // Each loop round assigns at least one new edge or ends, so the loop stops after at
            // most one round per edge.
            val unresolved = face.edges.filter { it.kind == EdgeKind.LINE && !axes.containsKey(it.id) }
            for (edge in unresolved) {
                // An edge inherits the axis of adjacent, collinear constrained edges when they all agree.
                val inferred = face.edges.asSequence()
                    .filter { it.kind == EdgeKind.LINE && axes.containsKey(it.id) }
                    .filter { sharesNode(edge.startNodeId, edge.endNodeId, it.startNodeId, it.endNodeId) }
                    .filter { collinearInBasis(face, edge.id, it.id, basis) }
                    .mapNotNull { axes[it.id] }
                    .toSet()
                if (inferred.size == 1) {
                    axes[edge.id] = inferred.single()
                    changed = true
                }
            }
        } while (changed)
        return axes
    }

    // For a four-sided all-line face attached to a chained measurement, pairs each shared edge
    // with its opposite edge when both ends of the opposite edge carry right angles on it.
    private fun rectangularBumpParallelPairs(
        draft: HouseDraft,
        face: TopologyFace,
        rightAngles: List<FaceRightAngle>,
    ): List<Pair<String, String>> {
        // Only a four-sided face made purely of line edges qualifies.
        if (face.edges.size != 4 || face.edges.any { it.kind != EdgeKind.LINE }) return emptyList()
        val faceEdgeIds = face.edges.mapTo(LinkedHashSet()) { it.id }
        // Edge use is counted over every topology face, so an edge used by two or more faces
        // counts as shared.
        val edgeUseCounts = Topology.faces(draft)
            .flatMap { topologyFace -> topologyFace.edges.map { it.id } }
            .groupingBy { it }
            .eachCount()
        return face.edges.mapIndexedNotNull { index, edge ->
            if ((edgeUseCounts[edge.id] ?: 0) < 2) return@mapIndexedNotNull null
            // The shared edge must belong to a confirmed chain that also runs along an edge
            // outside this face.
            val chained = draft.measurements.any { measurement ->
                measurement.confirmed && measurement.valueMeters != null && measurement.kind == "chain" &&
                    edge.id in measurement.edgeIds && measurement.edgeIds.any { it !in faceEdgeIds }
            }
            if (!chained) return@mapIndexedNotNull null
            // In a four-sided face the edge two steps on is the opposite side.
            val opposite = face.edges[(index + 2) % face.edges.size]
            // Both ends of the opposite edge must carry a right angle on that edge, which makes
            // the shared edge and its opposite parallel.
            val cornered = setOf(opposite.startNodeId, opposite.endNodeId).all { nodeId ->
                rightAngles.any { it.nodeId == nodeId && opposite.id in setOf(it.edgeAId, it.edgeBId) }
            }
            // Pairs are deduplicated as unordered sets, so (a, b) and (b, a) appear once.
            if (cornered) edge.id to opposite.id else null
        }.distinctBy { setOf(it.first, it.second) }
    }

    /**
     * True when the two edges have any endpoint in common.
     */
    private fun sharesNode(a1: String, a2: String, b1: String, b2: String): Boolean =
        a1 == b1 || a1 == b2 || a2 == b1 || a2 == b2

    // True when both edges, expressed in the solve basis, point along the same line (parallel, non-degenerate).
    private fun collinearInBasis(face: TopologyFace, firstId: String, secondId: String, basis: SolveBasis): Boolean {
        val first = face.edges.firstOrNull { it.id == firstId } ?: return false
        val second = face.edges.firstOrNull { it.id == secondId } ?: return false
        val nodesById = face.nodes.associateBy { it.id }

        fun vector(edge: DraftEdge): Pair<Float, Float>? {
            val start = nodesById[edge.startNodeId] ?: return null
            val end = nodesById[edge.endNodeId] ?: return null
            val dx = end.x - start.x
            val dy = end.y - start.y
            // The edge vector is projected onto the basis u and v axes.
            return (basis.ux * dx + basis.uy * dy) to (dx * basis.vx + dy * basis.vy)
        }

        val a = vector(first) ?: return false
        val b = vector(second) ?: return false
        val cross = abs(a.first * b.second - a.second * b.first)
        val dot = abs(a.first * b.first + a.second * b.second)
        // The cross product must stay below 1e-4 of the dot product, about 1e-4 rad, so both same
        // and opposite directions count. The dot threshold rejects zero-length and perpendicular
        // edges.
        return dot > 0.0001f && cross <= dot * 0.0001f
    }

    // Solves one face under distance constraints: it gathers the straight and chain measurements that touch
    // the face, builds the direction and distance relations, runs the construction, reports any conflict or
    // missing input, and returns the solved face with its adjusted edge lengths.
    private fun solveDistanceConstrainedFace(
        draft: HouseDraft,
        face: TopologyFace,
        directed: List<DirectedEdge>,
        basis: SolveBasis,
        originals: Map<String, Double?>,
        adopted: MutableMap<String, Double>,
        inferredBasis: Map<String, String>,
        lockedEdgeIds: Set<String>,
        rightAngles: List<FaceRightAngle>,
        tolerance: Double,
        settledCoordinates: Map<String, MetricPoint>,
    ): SolvedFace {
        val faceNodeIds = face.nodes.map { it.id }.toSet()
        val faceEdgeIds = face.edges.map { it.id }.toSet()
        // Every straight chain in the drawing is tried; the filter keeps those reaching this face
        // whose nodes are all either in the face or settled.
        val allStraightTotals = draft.measurements.mapNotNull { straightMeasuredTotal(draft, it) }
        val straightTotals = allStraightTotals.filter { total ->
            face.nodes.size >= 3 &&
                total.endpoints.isNotEmpty() &&
                total.endpoints.any { it in faceNodeIds } &&
                total.nodeIds.all { it in faceNodeIds || it in settledCoordinates }
        }
        // Edges of straight totals that lie outside the face join the construction so that their
        // straight line can be enforced.
        val solveEdges = (face.edges + straightTotals.flatMap { it.edges }).distinctBy { it.id }
        val constructionEdges = solveEdges.map { MeasuredFaceConstruction.Edge(it.id, it.startNodeId, it.endNodeId) }
        // A control counts when both nodes lie in the face, or when exactly one does and at least
        // one node has settled coordinates.
        val controls = draft.measurements.filter {
            it.kind == "control" && it.confirmed && it.valueMeters != null && it.targetEdgeId == null &&
                it.nodeIds.size == 2 && (
                    it.nodeIds.all(faceNodeIds::contains) ||
                        it.nodeIds.count(faceNodeIds::contains) == 1 && it.nodeIds.any(settledCoordinates::containsKey)
                    )
        }
        // Settled nodes outside the face that controls or straight totals reach.
        val knownNodeIds = (controls.flatMap { it.nodeIds } + straightTotals.flatMap { it.nodeIds })
            .filter { it !in faceNodeIds && settledCoordinates.containsKey(it) }
            .toSet()
        // Face nodes that already have coordinates serve as anchors for the outside nodes.
        val settledFaceNodeIds = faceNodeIds.filter(settledCoordinates::containsKey)
        controls.forEach {
            val value = it.valueMeters!!
            // Controls are checked before construction because a non-positive or non-finite
            // distance cannot be met.
            if (value.isInfinite() || value.isNaN() || value <= 0.0) {
                fail("invalid_length", "辅助线长度必须大于 0", measurementIds = listOf(it.id))
            }
        }
        // Right angles become perpendicular direction relations (true), while collinear neighbours
        // and straight totals add parallel ones (false).
        val directionRelations = rightAngles.map {
            MeasuredFaceConstruction.DirectionRelation(it.edgeAId, it.edgeBId, true)
        }.toMutableList()
        for (firstIndex in face.edges.indices) {
            for (secondIndex in firstIndex + 1 until face.edges.size) {
                val first = face.edges[firstIndex]
                val second = face.edges[secondIndex]
                if (first.kind == EdgeKind.LINE &&
                    second.kind == EdgeKind.LINE &&
                    sharesNode(first.startNodeId, first.endNodeId, second.startNodeId, second.endNodeId) &&
                    collinearInBasis(face, first.id, second.id, basis)
                ) {
                    directionRelations += MeasuredFaceConstruction.DirectionRelation(first.id, second.id, false)
                }
            }
        }
        straightTotals.forEach { total ->
            total.edges.zipWithNext().forEach { (first, second) ->
                directionRelations += MeasuredFaceConstruction.DirectionRelation(first.id, second.id, false)
            }
        }
        // A straight total adds a distance between its two ends, since its edges lie on one line.
        val distances = mutableListOf<MeasuredFaceConstruction.Distance>()
        straightTotals.forEach { total ->
            distances += MeasuredFaceConstruction.Distance(
                total.endpoints[0],
                total.endpoints[1],
                total.measurement.valueMeters!!,
                tolerance,
            )
        }
        // Chains over two or more face edges become total constraints; one that also forms a
        // straight open path adds an end-to-end distance.
        val chainMeasurements = draft.measurements.filter {
            it.confirmed && it.kind == "chain" && it.valueMeters != null &&
                it.edgeIds.size > 1 && it.edgeIds.all(faceEdgeIds::contains)
        }
        val totals = chainMeasurements.map { measurement ->
            val selectedEdges = face.edges.filter { it.id in measurement.edgeIds }
            val nodeUse = selectedEdges.flatMap { listOf(it.startNodeId, it.endNodeId) }.groupingBy { it }.eachCount()
            val openEnds = nodeUse.filterValues { it == 1 }.keys.toList()
            // An open path needs collinear consecutive edges, exactly two ends, and no node used
            // more than twice.
            val isOpenPath = selectedEdges.zipWithNext().all { (first, second) ->
                collinearInBasis(face, first.id, second.id, basis)
            } && openEnds.size == 2 && nodeUse.values.all { it <= 2 }
            if (isOpenPath && straightTotals.none { it.measurement.id == measurement.id }) {
                distances += MeasuredFaceConstruction.Distance(
                    openEnds[0],
                    openEnds[1],
                    measurement.valueMeters!!,
                    tolerance,
                )
            }
            MeasuredFaceConstruction.Total(measurement.edgeIds.distinct(), measurement.valueMeters!!, tolerance)
        }.toMutableList()
        // Straight totals whose edge set is not already a face-chain total are added, so each such
        // measurement becomes a total once.
        straightTotals
            .filter { total -> totals.none { it.edges.toSet() == total.measurement.edgeIds.toSet() } }
            .forEach { total ->
                totals += MeasuredFaceConstruction.Total(total.measurement.edgeIds.distinct(), total.measurement.valueMeters!!, tolerance)
            }
        // Edges that are neither measured nor locked can absorb the closure error.
        val unmeasuredEdgeIds = directed.asSequence()
            .filter { originals[it.edgeId] == null && it.edgeId !in lockedEdgeIds }
            .map { it.edgeId }
            .toSet()
        val mixedConstruction = unmeasuredEdgeIds.isNotEmpty()
        // The solve runs with measured lengths locked only when some edge is neither measured nor
        // locked. If that attempt yields no coordinates, or was skipped, it reruns without
        // locking them.
        val firstAttempt = if (mixedConstruction) {
            constructDistanceConstrainedFace(
                directed,
                controls,
                knownNodeIds,
                distances,
                solveEdges,
                face,
                constructionEdges,
                rightAngles,
                directionRelations,
                totals,
                adopted,
                originals,
                lockedEdgeIds,
                tolerance,
                settledCoordinates,
                settledFaceNodeIds,
                faceEdgeIds,
                draft,
                lockMeasured = true,
            )
        } else {
            null
        }
        // Records whether the locked attempt succeeded; this selects the note for measured edges
        // below.
        val hasCoordinates = firstAttempt?.coordinates != null
        val result = if (firstAttempt?.coordinates != null) {
            firstAttempt
        } else {
            constructDistanceConstrainedFace(
                directed,
                controls,
                knownNodeIds,
                distances,
                solveEdges,
                face,
                constructionEdges,
                rightAngles,
                directionRelations,
                totals,
                adopted,
                originals,
                lockedEdgeIds,
                tolerance,
                settledCoordinates,
                settledFaceNodeIds,
                faceEdgeIds,
                draft,
                lockMeasured = false,
            )
        }
        val solvedCoordinates = result.coordinates
        // Without coordinates the first matching cause is reported: ambiguity, conflict, an
        // unrecorded auxiliary line, a missing edge length, then missing geometry.
        if (solvedCoordinates == null) {
            val affectedEdges = directed
                .filter { it.fromNodeId in result.unresolved || it.toNodeId in result.unresolved }
                .map { it.edgeId }
            if (result.ambiguous) {
                fail(
                    "ambiguous_geometry",
                    "已录实测边长保持不变，但仍存在多个符合条件的位置；请补一条能区分位置的辅助线",
                    affectedEdges,
                    controls.map { it.id },
                )
            }
            if (result.conflict) {
                // The kind names right angles whenever the face has any, since the message then
                // also asks to review them.
                val kind = if (rightAngles.isEmpty()) "control_conflict" else "right_angle_conflict"
                val message = if (rightAngles.isEmpty()) {
                    "已录实测值不会自动改动；边长与辅助线不能在容差内同时闭合，请复核冲突记录"
                } else {
                    "已确认直角不会调整，已录实测值也不会自动改动；现有条件无法在容差内同时成立，请复核冲突记录或直角标记"
                }
                fail(kind, message, affectedEdges.ifEmpty { faceEdgeIds.toList() }, measurementIdsForEdges(draft, faceEdgeIds) + controls.map { it.id })
            }
            // Drawn controls that are unconfirmed or lack a value and touch an unresolved node are
            // reported as needing a length.
            val unresolvedAuxiliary = draft.measurements.filter {
                it.kind == "control" &&
                    (!it.confirmed || it.valueMeters == null) &&
                    it.nodeIds.size == 2 &&
                    it.nodeIds.all(faceNodeIds::contains) &&
                    it.nodeIds.any(result.unresolved::contains)
            }
            if (unresolvedAuxiliary.isNotEmpty()) {
                fail(
                    "control_length_required",
                    "已画辅助线尚未录入长度；请点选高亮辅助线，输入实测长度后再解算",
                    affectedEdges,
                    unresolvedAuxiliary.map { it.id },
                )
            }
            val unresolvedEdges = directed.filter { it.edgeId !in adopted && it.edgeId in affectedEdges }
            if (unresolvedEdges.isNotEmpty()) {
                fail(
                    "missing_length",
                    "高亮未测边尚不能唯一推导；请先确认相关角度，或补一个独立实测边长；不能直接量取时再加辅尺（高亮边数不代表缺测数量）",
                    edgeIds = unresolvedEdges.map { it.edgeId },
                )
            }
            fail(
                "missing_geometry",
                "边长均已记录，但仍不能固定全部非直角节点；请增加辅助线连接图中提示的节点",
                affectedEdges,
                controls.map { it.id },
            )
        }
        val metricCoordinates = solvedCoordinates.mapValues { (_, point) -> MetricPoint(point.x, point.y) }
        validateRightAngles(metricCoordinates, rightAngles)
        // Adopted lengths are read from the constructed coordinates. A measured edge off by more
        // than tolerance + 1e-8, or any edge of nearly zero length, fails. A value within 1e-6 of
        // the measurement snaps back to it.
        val adjustments = directed.map { edge ->
            val start = solvedCoordinates.getValue(edge.fromNodeId)
            val end = solvedCoordinates.getValue(edge.toNodeId)
            val length = end.minus(start).length()
            val original = originals[edge.edgeId]
            if (length <= 1e-8 || (original != null && abs(length - original) > tolerance + 1e-8)) {
                fail("conflicting_length", "边长调整超过容差", listOf(edge.edgeId), measurementIdsForEdges(draft, setOf(edge.edgeId)))
            }
            val solvedLength = if (original != null && abs(length - original) <= 1e-6) original else length
            adopted[edge.edgeId] = solvedLength
            EdgeAdjustment(
                edgeId = edge.edgeId,
                originalMeters = original,
                adoptedMeters = solvedLength,
                differenceMeters = if (original == null) 0.0 else solvedLength - original,
                basis = inferredBasis[edge.edgeId] ?: if (original == null) {
                    "由已确认直角和实测距离交会唯一推导长度及角度"
                } else if (abs(solvedLength - original) > 1e-8) {
                    "未测边无法独立吸收闭合差；实测长度在容差内调整"
                } else if (hasCoordinates) {
                    "采用现场实测值；闭合差优先由未实测边吸收"
                } else {
                    "采用现场实测值；角度由辅助线三角网或圆交点唯一确定"
                },
            )
        }.toMutableList()
        // The construction starts from canvas coordinates, so y is negated to match the
        // orientation of the axis-solved faces.
        val screenVertices = face.nodes.map { node ->
            val point = solvedCoordinates.getValue(node.id)
            SolvedVertex(node.id, point.x, -point.y)
        }.toMutableList()
        return SolvedFace(face.id, screenVertices, adjustments, areaWithCircularArcs(draft, face, screenVertices, adopted))
    }

    // Collects every distance constraint of the face (edge lengths, measurements, anchors to
    // external nodes, neighbouring draft edges) and runs the measured face construction.
    private fun constructDistanceConstrainedFace(
        directedEdges: List<DirectedEdge>,
        nodeMeasurements: List<Measurement>,
        externalNodeIds: Set<String>,
        extraDistances: List<MeasuredFaceConstruction.Distance>,
        draftEdges: List<DraftEdge>,
        face: TopologyFace,
        constructionEdges: List<MeasuredFaceConstruction.Edge>,
        rightAngles: List<FaceRightAngle>,
        directionRelations: List<MeasuredFaceConstruction.DirectionRelation>,
        totals: List<MeasuredFaceConstruction.Total>,
        edgeLengths: Map<String, Double>,
        lockedLengths: Map<String, Double?>,
        tightEdgeIds: Set<String>,
        tolerance: Double,
        metricPoints: Map<String, MetricPoint>,
        anchorNodeIds: List<String>,
        faceEdgeIds: Set<String>,
        draft: HouseDraft,
        lockMeasured: Boolean,
    ): MeasuredFaceConstruction.Result {
        // Edge distances get a tolerance of zero for measured edges in the locked attempt, 1e-7
        // for locked ids and the general tolerance otherwise. Edges without a length add no
        // distance.
        val distances = directedEdges.mapNotNull { edge ->
            edgeLengths[edge.edgeId]?.let { length ->
                val edgeTolerance = if (lockMeasured && lockedLengths[edge.edgeId] != null) {
                    0.0
                } else if (edge.edgeId in tightEdgeIds) {
                    1e-7
                } else {
                    tolerance
                }
                MeasuredFaceConstruction.Distance(edge.fromNodeId, edge.toNodeId, length, edgeTolerance)
            }
        }.toMutableList()
        nodeMeasurements.forEach { measurement ->
            distances += MeasuredFaceConstruction.Distance(
                measurement.nodeIds[0],
                measurement.nodeIds[1],
                measurement.valueMeters!!,
                tolerance,
            )
        }
        // External nodes stay fixed relative to the anchors.
        externalNodeIds.forEach { nodeId ->
            val point = metricPoints.getValue(nodeId)
            // Each outside node is tied to every anchor at its current distance, so with no
            // anchors outside nodes are unconstrained.
            anchorNodeIds.forEach { anchorId ->
                val anchor = metricPoints.getValue(anchorId)
                distances += MeasuredFaceConstruction.Distance(
                    nodeId,
                    anchorId,
                    hypot(point.x - anchor.x, point.y - anchor.y),
                    1e-7,
                )
            }
        }
        distances += extraDistances
        // Edges outside the face keep their current metric length.
        draftEdges.filter { it.id !in faceEdgeIds }.forEach { edge ->
            val start = metricPoints[edge.startNodeId]
            val end = metricPoints[edge.endNodeId]
            // Outside edges are tied only when both endpoints have settled coordinates.
            if (start != null && end != null) {
                distances += MeasuredFaceConstruction.Distance(
                    edge.startNodeId,
                    edge.endNodeId,
                    hypot(end.x - start.x, end.y - start.y),
                    1e-7,
                )
            }
        }
        // Starting positions are the drawn canvas coordinates of face nodes and reachable outside
        // nodes.
        val points = face.nodes
            .associate { it.id to MeasuredFaceConstruction.Point(it.x.toDouble(), it.y.toDouble()) }
            .toMutableMap()
        externalNodeIds.forEach { nodeId ->
            val node = draft.nodes.firstOrNull { it.id == nodeId }
            if (node != null) {
                points[nodeId] = MeasuredFaceConstruction.Point(node.x.toDouble(), node.y.toDouble())
            }
        }
        // Right angles pass their corner and outer node ids as angle constraints, next to the
        // edge, distance, direction and total lists.
        return MeasuredFaceConstruction.solve(
            points,
            constructionEdges,
            distances,
            rightAngles.map { MeasuredFaceConstruction.Angle(it.nodeId, it.outerAId, it.outerBId) },
            directionRelations,
            totals,
        )
    }

    /**
     * Accepts a chain only when its distinct line edges form one simple path whose nodes lie on
     * the straight segment between its two ends and advance along it. It returns the edges in path
     * order from the first end.
     */
    private fun straightMeasuredTotal(draft: HouseDraft, measurement: Measurement): StraightMeasuredTotal? {
        if (!measurement.confirmed || measurement.kind != "chain") return null
        val target = measurement.valueMeters ?: return null
        if (target <= 0.0 || measurement.edgeIds.size < 2) return null
        // A repeated edge id disqualifies the chain instead of being collapsed.
        if (measurement.edgeIds.distinct().size != measurement.edgeIds.size) return null
        val edgeById = draft.edges.associateBy { it.id }
        // The inline map lets return null leave the whole function when an edge id is unknown.
        val selected = measurement.edgeIds.map { edgeById[it] ?: return null }
        if (selected.any { it.kind != EdgeKind.LINE }) return null

        val degree = selected
            .flatMap { listOf(it.startNodeId, it.endNodeId) }
            .groupingBy { it }
            .eachCount()
        val endpointIds = degree
            .filterValues { it == 1 }
            .keys
            .toList()
        // Exactly two ends and no node of degree above two; branches and closed loops are
        // rejected.
        if (endpointIds.size != 2 || degree.values.any { it !in 1..2 }) return null

        val nodeById = draft.nodes.associateBy { it.id }
        val start = nodeById[endpointIds[0]] ?: return null
        val end = nodeById[endpointIds[1]] ?: return null
        val dx = (end.x - start.x).toDouble()
        val dy = (end.y - start.y).toDouble()
        val lengthSquared = dx * dx + dy * dy
        // Ends at the same drawn point give no direction, and the chain is rejected.
        if (lengthSquared < 1e-8) return null
        // Position of each node along the start-end segment; nodes off the line reject the chain.
        val parameters = degree.keys.associateWith { nodeId ->
            val node = nodeById[nodeId] ?: return null
            val vx = (node.x - start.x).toDouble()
            val vy = (node.y - start.y).toDouble()
            val t = (vx * dx + vy * dy) / lengthSquared
            val perpendicular = abs(vx * dy - vy * dx)
            // |cross| ≤ L²·1e-4 keeps each node within L·1e-4 of the line; for a span of 200
            // canvas units that is 0.02 units. The parameter t may exceed [0, 1] only by 1e-4.
            if (perpendicular > lengthSquared * 1e-4 || t !in -1e-4..1.0001) return null
            t
        }
        val remaining = selected.toMutableList()
        val ordered = mutableListOf<DraftEdge>()
        var current = endpointIds[0]
        // At each node exactly one unused edge must continue the path, and the position along the
        // line must strictly increase.
        while (remaining.isNotEmpty()) {
            val edge = remaining
                .filter { it.startNodeId == current || it.endNodeId == current }
                .singleOrNull()
                ?: return null
            val next = if (edge.startNodeId == current) edge.endNodeId else edge.startNodeId
            if (parameters.getValue(next) <= parameters.getValue(current) + 1e-8) return null
            ordered += edge
            remaining.remove(edge)
            current = next
        }
        // The walk must finish at the second end, or the edges do not form a single path.
        if (current != endpointIds[1]) return null
        return StraightMeasuredTotal(
            measurement,
            ordered,
            degree.keys,
            endpointIds,
        )
    }

    /**
     * Picks the u and v axes used to classify edges. The first right angle wins when it has a
     * usable leg. Otherwise each edge direction is tried as u, and it replaces the canvas axes
     * only when it clearly explains more edges.
     */
    private fun chooseFaceBasis(face: TopologyFace, rightAngles: List<FaceRightAngle>): SolveBasis {
        val baseline = SolveBasis(1f, 0f, 0f, 1f, false)
        val nodes = face.nodes
        val directions = nodes.indices.mapNotNull { index ->
            val first = nodes[index]
            val second = nodes[(index + 1) % nodes.size]
            val dx = (second.x - first.x).toFloat()
            val dy = (second.y - first.y).toFloat()
            val length = hypot(dx, dy)
            if (length <= 1e-4f) null else dx / length to dy / length
        }
        // Fewer than two non-degenerate edges leave nothing to compare, so the canvas axes apply.
        if (directions.size < 2) return baseline
        // u points from the corner toward the first leg's far node, and v = (−uy, ux) is u turned
        // by 90°.
        rightAngles.firstOrNull()?.let { angle ->
            val corner = nodes.firstOrNull { it.id == angle.nodeId } ?: return@let
            val outerA = nodes.firstOrNull { it.id == angle.outerAId } ?: return@let
            val dx = (outerA.x - corner.x).toFloat()
            val dy = (outerA.y - corner.y).toFloat()
            val length = hypot(dx, dy)
            if (length > 1e-4f) {
                val ux = dx / length
                val uy = dy / length
                return SolveBasis(ux, uy, -uy, ux, true)
            }
        }

        data class Evaluation(
            val basis: SolveBasis,
            val classified: Int,
            val uCount: Int,
            val vCount: Int,
            val perpendicularError: Float,
        )

        // Counts the directions aligned with either axis of the basis and sums their deviation.
        fun evaluate(basis: SolveBasis): Evaluation {
            var uCount = 0
            var vCount = 0
            var residual = 0f
            directions.forEach { (dx, dy) ->
                val u = abs(dx * basis.ux + dy * basis.uy)
                val v = abs(dx * basis.vx + dy * basis.vy)
                // A component ten times the other puts the edge within about 5.7° of that axis.
                // Off-axis parts add to the residual, and an unclassified edge adds 1.
                if (u >= v * 10f) {
                    uCount += 1
                    residual += v
                } else if (v >= u * 10f) {
                    vCount += 1
                    residual += u
                } else {
                    residual += 1f
                }
            }
            return Evaluation(basis, uCount + vCount, uCount, vCount, residual)
        }
        val alternatives = directions.mapNotNull { (ux, uy) ->
            evaluate(SolveBasis(ux, uy, -uy, ux, true))
        }
        // The most classified edges win, and ties go to the smallest residual.
        val best = alternatives
            .sortedWith(compareByDescending<Evaluation> { it.classified }.thenBy { it.perpendicularError })
            .first()
        val fallback = evaluate(baseline)
        // Example: five edges need at least four classified, more than the canvas axes manage,
        // with both axes used. A rectangle drawn at 30° classifies 4 against 0 and switches to the
        // local basis.
        val requiredClassified = (directions.size - 1).coerceAtLeast(2)
        return if (
            best.classified > fallback.classified &&
            best.classified >= requiredClassified &&
            best.uCount > 0 &&
            best.vCount > 0
        ) {
            best.basis
        } else {
            baseline
        }
    }

    /**
     * Confirmed right angles whose two edges both belong to the face, minus those the policy
     * treats as straight continuations. A corner outside the face throws. The same edge pair at
     * the same node is kept once, in any order.
     */
    private fun faceRightAngles(
        draft: HouseDraft,
        face: TopologyFace,
    ): List<FaceRightAngle> {
        val edgeIds = face.edges.mapTo(LinkedHashSet()) { it.id }
        val nodeIds = face.nodes.mapTo(LinkedHashSet()) { it.id }
        return draft.rightAngleConstraints
            .asSequence()
            .filter { it.confirmed && it.edgeAId in edgeIds && it.edgeBId in edgeIds }
            .filterNot {
                RightAngleConstraintPolicy.isStraightContinuation(
                    draft = draft,
                    nodeId = it.nodeId,
                    edgeAId = it.edgeAId,
                    edgeBId = it.edgeBId,
                )
            }
            .map { constraint ->
                val edgeA = face.edges.first { it.id == constraint.edgeAId }
                val edgeB = face.edges.first { it.id == constraint.edgeBId }
                if (constraint.nodeId !in nodeIds) {
                    fail(
                        "right_angle_conflict",
                        "直角确认不属于当前闭合面，请删除该确认后重新打勾",
                        listOf(edgeA.id, edgeB.id),
                    )
                }
                FaceRightAngle(
                    nodeId = constraint.nodeId,
                    edgeAId = edgeA.id,
                    edgeBId = edgeB.id,
                    outerAId = otherNodeId(constraint, edgeA.id, edgeA.startNodeId, edgeA.endNodeId),
                    outerBId = otherNodeId(constraint, edgeB.id, edgeB.startNodeId, edgeB.endNodeId),
                )
            }
            .distinctBy { setOf(it.edgeAId, it.edgeBId) to it.nodeId }
            .toList()
    }

    // Returns the edge endpoint opposite the constraint's corner node.
    private fun otherNodeId(
        constraint: RightAngleConstraint,
        edgeId: String,
        startNodeId: String,
        endNodeId: String,
    ): String = when (constraint.nodeId) {
        startNodeId -> endNodeId
        endNodeId -> startNodeId
        else -> fail(
            "right_angle_conflict",
            "直角确认引用的节点与边不相连，请删除该确认后重新打勾",
            listOf(edgeId),
        )
    }

    /**
     * Every angle whose three nodes have coordinates must have a cosine within 1e-6 of zero, about
     * 6e-5° from square. A zero-length leg yields cosine 1 and fails.
     */
    private fun validateRightAngles(
        coordinates: Map<String, MetricPoint>,
        rightAngles: List<FaceRightAngle>,
    ) {
        rightAngles.forEach { angle ->
            val vertex = coordinates[angle.nodeId] ?: return@forEach
            val outerA = coordinates[angle.outerAId] ?: return@forEach
            val outerB = coordinates[angle.outerBId] ?: return@forEach
            val ux = outerA.x - vertex.x
            val uy = outerA.y - vertex.y
            val vx = outerB.x - vertex.x
            val vy = outerB.y - vertex.y
            val denominator = hypot(ux, uy) * hypot(vx, vy)
            val cosine = if (denominator <= 1e-9) {
                1.0
            } else {
                (ux * vx + uy * vy) / denominator
            }
            if (abs(cosine) > 1e-6) {
                fail(
                    "right_angle_conflict",
                    "已确认直角无法与现有边长和辅助线同时成立；直角不会调整，请复核其他条件",
                    listOf(angle.edgeAId, angle.edgeBId),
                )
            }
        }
    }

    /**
     * Closes a face with exactly one diagonal edge. Chains on each axis are applied first. Then at
     * most one unknown length may remain, and if the diagonal is unknown nothing else may be. The
     * diagonal's u and v magnitudes, and any unknown edge, come from the two closure sums.
     */
    private fun solveSingleDiagonal(
        directed: List<DirectedEdge>,
        originals: Map<String, Double?>,
        adopted: MutableMap<String, Double>,
        inferredBasis: MutableMap<String, String>,
        draft: HouseDraft,
        tolerance: Double,
    ): Map<String, Pair<Double, Double>> {
        val diagonal = directed.single { it.axis == 'D' }
        val horizontal = directed.filter { it.axis == 'H' }
        val vertical = directed.filter { it.axis == 'V' }
        inferAxisChains(horizontal, adopted, inferredBasis, draft)
        inferAxisChains(vertical, adopted, inferredBasis, draft)
        val horizontalUnknown = horizontal.filterNot { adopted.containsKey(it.edgeId) }
        val verticalUnknown = vertical.filterNot { adopted.containsKey(it.edgeId) }
        val diagonalLength = adopted[diagonal.edgeId]
        val unknown = horizontalUnknown + verticalUnknown
        if (
            horizontalUnknown.size > 1 ||
            verticalUnknown.size > 1 ||
            (horizontalUnknown.isNotEmpty() && verticalUnknown.isNotEmpty()) ||
            (diagonalLength == null && unknown.isNotEmpty())
        ) {
            fail(
                "missing_length",
                "待定边闭合还缺少独立边长，当前条件不能唯一确定",
                unknown.map { it.edgeId } + if (diagonalLength == null) listOf(diagonal.edgeId) else emptyList(),
            )
        }

        // Unknown edges count as 0 in the fixed sums; the case checks guarantee at most one such
        // edge, handled in its branch.
        val xFixed = horizontal.sumOf { it.sign * (adopted[it.edgeId] ?: 0.0) }
        val yFixed = vertical.sumOf { it.sign * (adopted[it.edgeId] ?: 0.0) }
        val diagonalX: Double
        val diagonalY: Double
        // With the diagonal unknown, both components come from closure. Example: H edges +8 and −5
        // give xFixed 3, so the diagonal needs u = −3; V closure needing 4 gives a length of 5.
        if (diagonalLength == null) {
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            val inferredLength = hypot(diagonalX, diagonalY)
            if (inferredLength <= 0.0) failImpossibleLength(directed, draft)
            adopted[diagonal.edgeId] = inferredLength
            inferredBasis[diagonal.edgeId] = "由正交边闭合关系唯一推导待定边长度和方向"
        } else if (horizontalUnknown.isNotEmpty()) {
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            // A vertical span longer than the diagonal by more than tolerance fails. Within
            // tolerance the horizontal part becomes 0 and fails just after.
            if (diagonalY > diagonalLength + tolerance) failImpossibleLength(directed, draft)
            diagonalX = sqrt((diagonalLength * diagonalLength - diagonalY * diagonalY).coerceAtLeast(0.0))
            if (diagonalX <= 1e-8) failImpossibleLength(directed, draft)
            val unknownEdge = horizontalUnknown.single()
            // Example: diagonal 5 with vertical part 3 gives 4; with xFixed +10, diagonal xSign −1
            // and unknown sign −1 the unknown edge is −(10 − 4) / −1 = 6.
            val unknownH = -(xFixed + diagonal.xSign * diagonalX) / unknownEdge.sign
            if (unknownH <= 0.0) {
                fail(
                    "closure_error",
                    "待定边方向与水平边长关系冲突，无法闭合",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            adopted[unknownEdge.edgeId] = unknownH
            inferredBasis[unknownEdge.edgeId] = "由待定边实测值和正交闭合关系唯一推导"
            inferredBasis[diagonal.edgeId] = "采用现场实测值；方向由正交边闭合关系唯一确定"
        } else if (verticalUnknown.isNotEmpty()) {
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            if (diagonalX > diagonalLength + tolerance) failImpossibleLength(directed, draft)
            diagonalY = sqrt((diagonalLength * diagonalLength - diagonalX * diagonalX).coerceAtLeast(0.0))
            if (diagonalY <= 1e-8) failImpossibleLength(directed, draft)
            val unknownEdge = verticalUnknown.single()
            val unknownV = -(yFixed + diagonal.ySign * diagonalY) / unknownEdge.sign
            if (unknownV <= 0.0) {
                fail(
                    "closure_error",
                    "待定边方向与垂直边长关系冲突，无法闭合",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            adopted[unknownEdge.edgeId] = unknownV
            inferredBasis[unknownEdge.edgeId] = "由待定边实测值和正交闭合关系唯一推导"
            inferredBasis[diagonal.edgeId] = "采用现场实测值；方向由正交边闭合关系唯一确定"
        } else {
            // With everything known, the computed diagonal must match its measurement within
            // tolerance. Example: parts 3 and 4 give 5.00; a measured 5.03 with tolerance 0.05
            // passes and 5.00 is adopted.
            diagonalX = componentForDirection(directed, draft, -xFixed, diagonal.xSign, "水平")
            diagonalY = componentForDirection(directed, draft, -yFixed, diagonal.ySign, "垂直")
            val calculatedLength = hypot(diagonalX, diagonalY)
            val gap = abs(calculatedLength - diagonalLength)
            if (gap > tolerance) {
                fail(
                    "closure_error",
                    "待定边与正交边形成的闭合差 ${"%.3f".format(gap)} m 超过容差 ${"%.3f".format(tolerance)} m",
                    directed.map { it.edgeId },
                    measurementIdsForEdges(draft, directed.map { it.edgeId }.toSet()),
                )
            }
            if (gap > 1e-9) adopted[diagonal.edgeId] = calculatedLength
            inferredBasis[diagonal.edgeId] = if (gap > 1e-9) {
                "方向由正交闭合关系唯一确定；闭合差在容差内调整待定边采用值"
            } else {
                "采用现场实测值；方向由正交边闭合关系唯一确定"
            }
        }
        // Only magnitudes are returned; the coordinate walk applies the diagonal's own drawn
        // signs.
        return mapOf(diagonal.edgeId to (diagonalX to diagonalY))
    }

    /**
     * Returns the magnitude of a loop component along one axis. Fails when the sketch
     * direction of the pending edge (given by [expectedSign]) contradicts the component's sign.
     */
    private fun componentForDirection(
        edges: List<DirectedEdge>,
        draft: HouseDraft,
        component: Double,
        expectedSign: Int,
        axisName: String,
    ): Double {
        // A near-zero component needs no direction, so it never conflicts with the drawing.
        // Example: component −3 with expected sign +1 fails.
        if (abs(component) <= 1e-08) return 0.0
        if (expectedSign * component < 0.0) {
            fail(
                "closure_error",
                "待定边按草图方向无法与${axisName}边闭合，请检查边的连接方向或补充定位条件",
                edges.map { it.edgeId },
                measurementIdsForEdges(draft, edges.map { it.edgeId }.toSet()),
            )
        }
        return abs(component)
    }

    private fun failImpossibleLength(edges: List<DirectedEdge>, draft: HouseDraft): Nothing {
        fail(
            "closure_error",
            "待定边边长小于正交方向需要跨越的距离，无法闭合",
            edges.map { it.edgeId },
            measurementIdsForEdges(draft, edges.map { it.edgeId }.toSet()),
        )
    }

    /**
     * Fills edges from chains that lie wholly within one axis's edges, repeating until no chain
     * has exactly one unknown edge. Each success adds a key, so the loop ends. A remainder of zero
     * or less fails chain_conflict.
     */
    private fun inferAxisChains(
        edges: List<DirectedEdge>,
        adopted: MutableMap<String, Double>,
        inferredBasis: MutableMap<String, String>,
        draft: HouseDraft,
    ) {
        if (edges.isEmpty()) return
        val edgeIds = edges.map { it.edgeId }.toSet()
        val chainMeasurements = draft.measurements.filter { measurement ->
            measurement.confirmed &&
                measurement.kind == "chain" &&
                measurement.valueMeters != null &&
                measurement.edgeIds.size >= 2 &&
                measurement.edgeIds.all { it in edgeIds }
        }
        do {
            var progressed = false
            chainMeasurements.forEach { measurement ->
                val unknown = measurement.edgeIds.distinct().filter { it !in adopted }
                if (unknown.size == 1) {
                    val distinctEdgeIds = measurement.edgeIds.distinct()
                    val remaining = measurement.valueMeters!! - distinctEdgeIds.sumOf { adopted[it] ?: 0.0 }
                    if (remaining <= 0.0) {
                        fail("chain_conflict", "总长 ${measurement.rawText} 与已有分段尺寸冲突", distinctEdgeIds, listOf(measurement.id))
                    }
                    adopted[unknown.first()] = remaining
                    inferredBasis[unknown.first()] = "由总长 ${measurement.rawText} m 扣除其余分段唯一推导"
                    progressed = true
                }
            }
        } while (progressed)
    }

    /**
     * Infer the single unresolved face segment of a chain measurement once every adopted
     * or inherited length has been subtracted from the chain's total.
     */
    private fun inferResolvableChainLengths(
        draft: HouseDraft,
        faceEdgeIds: Set<String>,
        adopted: MutableMap<String, Double>,
        inheritedLengths: Map<String, Double>,
        inferredBasis: MutableMap<String, String>,
    ) {
        // Chains only need to touch the face; their outside edges count through inherited lengths.
        val chainMeasurements = draft.measurements.filter { measurement ->
            measurement.confirmed &&
                measurement.kind == "chain" &&
                measurement.valueMeters != null &&
                measurement.edgeIds.size >= 2 &&
                measurement.edgeIds.any { it in faceEdgeIds }
        }
        do {
            var progressed = false
            chainMeasurements.forEach { measurement ->
                val distinctEdgeIds = measurement.edgeIds.distinct()
                val unknown = distinctEdgeIds.filter { resolvedLength(adopted, inheritedLengths, it) == null }
                // The single unknown must be a face edge; a chain whose only gap lies in another
                // face is left for that face.
                if (unknown.size == 1 && unknown.single() in faceEdgeIds) {
                    val remaining = measurement.valueMeters!! -
                        distinctEdgeIds.sumOf { resolvedLength(adopted, inheritedLengths, it) ?: 0.0 }
                    if (remaining <= 0.0) {
                        fail("chain_conflict", "总长 ${measurement.rawText} 与已有分段尺寸冲突", distinctEdgeIds, listOf(measurement.id))
                    }
                    adopted[unknown.single()] = remaining
                    inferredBasis[unknown.single()] = "由跨相邻面的总长 ${measurement.rawText} m 扣除其余已解算分段唯一推导"
                    progressed = true
                }
            }
        } while (progressed)
    }

    /**
     * A length adopted in this face takes precedence over an inherited one.
     */
    private fun resolvedLength(
        adopted: Map<String, Double>,
        inheritedLengths: Map<String, Double>,
        edgeId: String,
    ): Double? = adopted[edgeId] ?: inheritedLengths[edgeId]

    /**
     * Threshold for deciding whether an adjusted measurement gets the least-squares note.
     */
    private val CONSISTENCY_TOLERANCE = 1e-9
    /**
     * Builds linear equations over the edge lengths of one axis for LinearMetricAdjustment. The
     * signed closure and the locked edges go in the first list. Measurements, chains and lengths
     * filled from chains go in the second. The resulting values are written into adopted with a
     * note per edge.
     */
    private fun solveAxis(
        axis: Char, edges: List<DirectedEdge>, original: Map<String, Double?>,
        adopted: MutableMap<String, Double>,
        inferenceBasis: MutableMap<String, String>,
        locked: Set<String>, draft: HouseDraft, tolerance: Double
    ) {
        val set = edges.filter { it.axis == axis }
        if (set.isEmpty()) return
        val ids = set.map { it.edgeId }.toSet()
        val chains = draft.measurements.filter { m ->
            m.confirmed && m.kind == "chain" && m.valueMeters != null &&
                m.edgeIds.size >= 2 && m.edgeIds.all { it in ids }
        }
        // Closure row: signs times lengths sum to zero. Example: two H edges with signs +1 and −1
        // give u1 − u2 = 0.
        val adjustmentEquations = mutableListOf(
            LinearMetricAdjustment.Equation(DoubleArray(set.size) { set[it].sign.toDouble() }, 0.0))
        val adjustments = mutableListOf<LinearMetricAdjustment.Equation>()
        val inferenceTargets = mutableListOf<LinearMetricAdjustment.Equation>()
        set.forEachIndexed { i, edge ->
            val row = DoubleArray(set.size)
            row[i] = 1.0
            if (edge.edgeId in locked)
                adjustmentEquations += LinearMetricAdjustment.Equation(row, adopted.getValue(edge.edgeId))
            // Each measured length is an adjustable observation and also a target for the first
            // attempt.
            original[edge.edgeId]?.let {
                val equation = LinearMetricAdjustment.Equation(row, it)
                adjustments += equation; inferenceTargets += equation
            }
        }
        chains.forEach { c ->
            val row = DoubleArray(set.size) { if (c.edgeIds.contains(set[it].edgeId)) 1.0 else 0.0 }
            adjustments += LinearMetricAdjustment.Equation(row, c.valueMeters!!)
        }
        // Unmeasured, unlocked edges that already have an adopted length outside any chain keep it
        // as an observation.
        set.forEachIndexed { i, e ->
            val id = e.edgeId
            if (original[id] == null && id !in locked && adopted.containsKey(id)
                && chains.none { id in it.edgeIds }) {
                val row = DoubleArray(set.size); row[i] = 1.0
                adjustments += LinearMetricAdjustment.Equation(row, adopted.getValue(id))
            }
        }
        // Edges that are neither measured nor locked; when any exist, the first attempt also
        // passes the measured lengths in the first list.
        val measuredSet = set.filter { original[it.edgeId] == null && it.edgeId !in locked }
        val preferDerived = measuredSet.isNotEmpty()
        // First try keeping the measured lengths fixed so that unmeasured edges absorb the closure error.
        val derived = if (preferDerived) {
            LinearMetricAdjustment.solve(set.size, adjustmentEquations + inferenceTargets, adjustments, tolerance)
        } else null
        val derivedSolved = derived?.values != null
        val solution = derived
            ?.takeIf { it.values != null }
            ?: LinearMetricAdjustment.solve(set.size, adjustmentEquations, adjustments, tolerance)
        // With no values, an underconstrained result fails missing_length and names the edges not
        // yet adopted, or all axis edges. Any other failure is reported as closure_error.
        val values = solution.values ?: run {
            if (solution.underconstrained) {
                val directionText = if (axis == 'H') "水平方向" else "垂直方向"
                fail("missing_length", "${directionText}缺少独立尺寸或可解的总长关系",
                    set.filter { it.edgeId !in adopted }
                        .map { it.edgeId }
                        .ifEmpty { ids.toList() })
            }
            val directionText = if (axis == 'H') "水平" else "垂直"
            fail("closure_error", "${directionText}闭合差分配后仍超过容差 ${"%.3f".format(tolerance)} m；已确认直角不会调整", ids, measurementIdsForEdges(draft, ids))
        }
        // Non-finite or nearly zero results fail. Values within 1e-6 of a measurement snap back to
        // it, and the note tells whether a measurement moved, was kept by the first attempt, or an
        // edge was derived.
        values.forEachIndexed { i, measured ->
            if (measured.isInfinite() || measured.isNaN() || measured <= 1e-8)
                fail("closure_error", "现有尺寸不能形成正长度闭合边", ids,
                    measurementIdsForEdges(draft, ids))
            val edge = set[i]
            val originalValue = original[edge.edgeId]
            val value = if (originalValue != null && abs(measured - originalValue) <= 1e-6)
                originalValue else measured
            adopted[edge.edgeId] = value
            if (originalValue != null && abs(value - originalValue) > CONSISTENCY_TOLERANCE)
                inferenceBasis[edge.edgeId] =
                    "没有可由未测边独立吸收的解；同轴实测长度与总长联合最小二乘平差 ${"%.3f".format(value - originalValue)} m"
            else if (originalValue != null && derivedSolved)
                inferenceBasis[edge.edgeId] = "采用现场实测值；闭合差优先由未实测边吸收"
            else if (originalValue == null && edge.edgeId !in inferenceBasis)
                inferenceBasis[edge.edgeId] = if (chains.any { edge.edgeId in it.edgeIds })
                    "由总长及同轴闭合关系唯一推导" else "由同轴闭合关系唯一推导"
        }
    }

    /**
     * Collects the confirmed, valued measurements touching any given edge, controls included, for
     * diagnostics.
     */
    private fun measurementIdsForEdges(draft: HouseDraft, edgeIds: Set<String>): List<String> =
        draft.measurements
            .filter { it.valueMeters != null && it.confirmed && it.edgeIds.any(edgeIds::contains) }
            .map { it.id }

    /**
     * Takes the polygon area of the solved vertices and adds or subtracts each arc's circular
     * segment. The segment comes from the adopted chord and the last confirmed sagitta or
     * arc-length record. The sign follows the side of the chord on which the drawn bulge point
     * lies. The total is floored at zero.
     */
    private fun areaWithCircularArcs(
        draft: HouseDraft,
        face: TopologyFace,
        vertices: List<SolvedVertex>,
        adoptedChordLengths: Map<String, Double>
    ): Double {
        var area = polygonArea(vertices)
        for (index in face.edges.indices) {
            val edge = face.edges[index]; val nextIndex = index + 1
            if (edge.kind == EdgeKind.ARC) {
                val chord = adoptedChordLengths[edge.id] ?: fail(
                    "arc_chord_length_required", "圆弧端点间的弦长尚未确定", listOf(edge.id))
                val measurement = draft.measurements.lastOrNull {
                    it.confirmed && it.valueMeters != null && it.edgeIds == listOf(edge.id) &&
                        it.kind in setOf("arc_sagitta", "arc_length")
                } ?: fail("arc_measurement_required",
                    "圆弧边需要补录弧高或弧长后才能进入正式解算", listOf(edge.id))
                val metric = when (measurement.kind) {
                    "arc_sagitta" -> ArcGeometry.fromSagitta(chord, measurement.valueMeters!!)
                    "arc_length" -> ArcGeometry.fromArcLength(chord, measurement.valueMeters!!)
                    else -> null
                } ?: fail("arc_measurement_conflict",
                    if (measurement.kind == "arc_length") "弧长必须大于已确定的弦长，请复核数值"
                    else "弧高必须大于 0，请复核数值",
                    listOf(edge.id), listOf(measurement.id))
                val arcStart = face.nodes[index]; val arcEnd = face.nodes[nextIndex % face.nodes.size]
                val bulge = edge.controlX ?: fail("arc_geometry", "圆弧缺少弧顶方向，请重新绘制", listOf(edge.id))
                val bulgeY = edge.controlY ?: fail("arc_geometry", "圆弧缺少弧顶方向，请重新绘制", listOf(edge.id))
                // The cross product of the canvas chord with the vector to the bulge point picks
                // the side: negative adds the segment, otherwise it is subtracted.
                val side = (arcEnd.x - arcStart.x) * (bulgeY - arcStart.y) -
                    (arcEnd.y - arcStart.y) * (bulge - arcStart.x)
                area += if (side < 0f) metric.segmentAreaSquareMeters
                    else -metric.segmentAreaSquareMeters
            }
        }
        return max(0.0, area)
    }

    /**
     * Shoelace formula. Example: (0,0), (4,0), (4,−3), (0,−3) sums to −24, giving 12 m².
     */
    private fun polygonArea(vertices: List<SolvedVertex>): Double {
        var sum = 0.0
        for (i in vertices.indices) {
            val a = vertices[i]; val b = vertices[(i + 1) % vertices.size]
            sum += a.xMeters * b.yMeters - b.xMeters * a.yMeters
        }
        return max(0.0, abs(sum) / 2.0)
    }

    /**
     * One face edge in traversal order. Axis is 'H', 'V' or 'D'. sign is the closure sign on that
     * axis, 0 for diagonals. xSign and ySign give the drawn direction along u and v.
     */
    private data class DirectedEdge(
        val edgeId: String,
        val fromNodeId: String,
        val toNodeId: String,
        val axis: Char,
        val sign: Int,
        val xSign: Int,
        val ySign: Int
    )

    /**
     * Unit u and v axes in canvas coordinates; v is u turned by 90° whenever it comes from an
     * edge. local is true for axes taken from the face and false for the canvas axes.
     */
    internal data class SolveBasis(
        val ux: Float,
        val uy: Float,
        val vx: Float,
        val vy: Float,
        val local: Boolean
    )

    /**
     * Extends IllegalStateException so that runCatching and getOrElse in the solve flow catch it
     * and read its kind and ids.
     */
    private class SolveFailure(
        val kind: String,
        val edgeIds: Set<String> = emptySet(),
        val measurementIds: Set<String> = emptySet(),
        message: String
    ) : IllegalStateException(message)

    /**
     * values holds only derived lengths and is then mutated by solve as faces adopt lengths; bases
     * holds their source texts.
     */
    private data class GlobalInference(val values: LinkedHashMap<String, Double>, val bases: LinkedHashMap<String, String>)
    /**
     * Coordinates in metres.
     */
    private data class MetricPoint(val x: Double, val y: Double)

    /** Unit direction in which a component moves to lengthen a control measurement. */
    private data class ControlGradient(val x: Double, val y: Double)

    /**
     * edges are ordered from endpoints[0] along the line; nodeIds holds every path node, both ends
     * included.
     */
    internal data class StraightMeasuredTotal(
        val measurement: Measurement,
        val edges: List<DraftEdge>,
        val nodeIds: Set<String>,
        val endpoints: List<String>
    )

    // 'H' is horizontal, 'V' is vertical
    private fun oppositeAxis(axis: Char): Char =
        if (axis == 'H') 'V' else 'H'

    /**
     * Face ids and node ids of faces joined through shared nodes by the local alignment.
     */
    private data class Component(val faceIds: MutableSet<String>, val nodeIds: MutableSet<String>)
    /**
     * A confirmed corner with its two edges and the far endpoints of those edges, which the angle
     * checks use as the legs.
     */
    private data class FaceRightAngle(
        val nodeId: String,
        val edgeAId: String,
        val edgeBId: String,
        val outerAId: String,
        val outerBId: String
    )
}
