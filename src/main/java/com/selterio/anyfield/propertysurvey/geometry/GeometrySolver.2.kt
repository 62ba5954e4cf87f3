package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MeasurementAdjustment
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.SolveDiagnostic
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SolvedFace

object GeometrySolver {

    /**
     * Solves a house draft: infers edge lengths, solves face by face, aligns the
     * solved faces and builds the resulting record.
     */
    fun solve(draft: HouseDraft, toleranceMeters: Double, lengthDigits: Int? = null, areaDigits: Int? = null): SolveRecord {
        // Invalid tolerance throws instead of returning a record.
        require(toleranceMeters.isFinite() && toleranceMeters >= 0) { "尺寸容差必须为非负有限值" }
        val faces = Topology.faces(draft)
        if (faces.isEmpty()) {
            return SolveRecord(
                sourceRevision = draft.revision,
                status = "underconstrained",
                summary = "尚未形成闭合房屋面",
                orderedMessages = mutableListOf("至少需要一个无歧义的闭合轮廓"),
                solverVersion = "formal-constraints-13",
                toleranceMeters = toleranceMeters,
                lengthDecimalPlaces = lengthDigits ?: -1,
                areaDecimalPlaces = areaDigits ?: -1
            )
        }
        val solvedFaces = ArrayList<SolvedFace>()
        // Any exception becomes a conflict record. One that is not a SolveFailure gets the kind
        // "direction_conflict" and no edge or measurement ids.
        val inferredLengths = runCatching {
            inferGloballyDeterminedEdgeLengths(draft, faces, toleranceMeters)
        }.getOrElse { error ->
            val failure = error as? SolveFailure
            return SolveRecord(
                sourceRevision = draft.revision,
                status = "conflict",
                summary = "现有直角与方向条件存在冲突",
                orderedMessages = mutableListOf(error.message ?: "直角与方向条件冲突"),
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
                lengthDecimalPlaces = lengthDigits ?: -1,
                areaDecimalPlaces = areaDigits ?: -1
            )
        }
        val lengths = inferredLengths.values
        val inferredEdges = LinkedHashSet<String>()
        val internalPoints = mutableMapOf<String, MetricPoint>()
        val faceMessages = mutableMapOf<Int, String>()
        val faceDiagnostics = mutableMapOf<Int, SolveDiagnostic>()
        // Faces are tried in face-id order, so the results and message order do not depend on the
        // order Topology returns. The maps below are keyed by list index, not id.
        var activeFaces = faces.indices.sortedBy { faces[it].id }.toMutableList()

        // 房屋面一次只加入一个，局部闭合后立即回代尺寸，以便通过共用边传播。
        do {
            // Each pass retries every unsolved face. A pass that solves nothing adds no new
            // lengths, so a further pass would fail the same way and the loop stops.
            var solvedInPass = false
            val iterator = activeFaces.iterator()
            while (iterator.hasNext()) {
                val index = iterator.next()
                val face = faces[index]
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
                    // Points are rebuilt from a fresh local alignment of every face solved so far.
                    // If that alignment throws, the map stays empty rather than keeping
                    // coordinates from the previous subset.
                    internalPoints.clear()
                    localFaces?.let { aligned ->
                        aligned.flatMap { it.vertices }.forEach {
                            internalPoints[it.sourceNodeId] = MetricPoint(it.xMeters, it.yMeters)
                        }
                    }
                    solved.edgeAdjustments.forEach {
                        // The adopted value overwrites any earlier inferred length, so later faces
                        // sharing this edge are solved against it.
                        lengths[it.edgeId] = it.adoptedMeters
                        inferredEdges += it.edgeId
                    }
                    // A face that failed in an earlier pass and now succeeds drops its stale
                    // message and diagnostic.
                    faceMessages.remove(index)
                    faceDiagnostics.remove(index)
                    iterator.remove()
                    solvedInPass = true
                }.onFailure { error ->
                    val message = error.message ?: "解算失败"
                    // The face number is one-based: index 0 is shown as "房屋面 1".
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

        val adjustments = ArrayList<MeasurementAdjustment>()
        val aligned = runCatching { alignAndValidateFaces(draft, solvedFaces, toleranceMeters, adjustments) }
            .getOrElse { error ->
                val failure = error as? SolveFailure
                // A missing positioning dimension is reported as underconstrained. Every other
                // alignment failure counts as a conflict.
                val controlRequired = failure?.kind == "positioning_control_required"
                return SolveRecord(
                    sourceRevision = draft.revision,
                    status = if (controlRequired) "underconstrained" else "conflict",
                summary = if (controlRequired) {
                    "局部尺寸已求解，但小面位置还缺少定位尺"
                } else {
                    "局部尺寸已求解，但共边或跨面条件冲突"
                },
                orderedMessages = mutableListOf(error.message ?: "共边校验失败"),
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
                lengthDecimalPlaces = lengthDigits ?: -1,
                areaDecimalPlaces = areaDigits ?: -1
                )
            }
        // Only faces still unsolved after the loop contribute messages.
        val messages = activeFaces.mapNotNull { faceMessages[it] }.toMutableList()
        val diagnostics = activeFaces.mapNotNull { faceDiagnostics[it] }.toMutableList()
        val status = when {
            messages.isEmpty() -> "solved"
            // A conflict is detected either from the diagnostic kind or from the message text.
            // Anything else left unsolved is underconstrained.
            diagnostics.any { it.kind.contains("conflict") } -> "conflict"
            messages.any { it.contains("冲突") || it.contains("超过") } -> "conflict"
            else -> "underconstrained"
        }
        // Area rounding happens after nested net areas are applied, so the subtraction uses
        // unrounded values.
        val resultFaces = applyNestedFaceNetAreas(faces, aligned).map { solved ->
            if (areaDigits != null) {
                solved.copy(areaSquareMeters = MetricPrecision.round(solved.areaSquareMeters, areaDigits))
            } else {
                solved
            }
        }
        return SolveRecord(
            sourceRevision = draft.revision,
            status = status,
            summary = when (status) {
                "solved" -> "${solvedFaces.size} 个房屋面已由实测值唯一闭合"
                else -> if (solvedFaces.isNotEmpty()) {
                    "已解算 ${solvedFaces.size} / ${faces.size} 个房屋面，其余局部仍需补充条件"
                } else {
                    "测量条件尚不能生成正式工作图"
                }
            },
            orderedMessages = messages,
            resultFaces = resultFaces,
            diagnostics = diagnostics,
            solverVersion = "formal-constraints-13",
            toleranceMeters = toleranceMeters,
            adjustments = adjustments,
            lengthDecimalPlaces = lengthDigits ?: -1,
            areaDecimalPlaces = areaDigits ?: -1
        )
    }

}
