/*
 * Extension functions on PropertySurveyView that run the editing lifecycle of a house draft:
 * snapshot undo and redo, change propagation, settlement solving, writing solved geometry back
 * into the sketch, checks, completion and autosave. Edits go through mutate or mutateSurvey, which
 * record an undo snapshot, run the change, then call dirty. dirty prunes stale references, clears
 * derived results as asked, bumps editEpoch and schedules a delayed save. Settlement and saving
 * work on JSON copies asynchronously, and their callbacks compare a token or saved epoch against
 * current state to discard stale results.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.PointF
import com.selterio.anyfield.propertysurvey.application.WorkspaceTaskToken
import com.selterio.anyfield.propertysurvey.geometry.ArcGeometry
import com.selterio.anyfield.propertysurvey.geometry.DraftDeletionPolicy
import com.selterio.anyfield.propertysurvey.geometry.ResultFaceGeometry
import com.selterio.anyfield.propertysurvey.geometry.ResultFramePoint
import com.selterio.anyfield.propertysurvey.geometry.SettlementWorkflowPolicy
import com.selterio.anyfield.propertysurvey.geometry.SolveRecordPolicy
import com.selterio.anyfield.propertysurvey.geometry.StructureAnnotationLayout
import com.selterio.anyfield.propertysurvey.geometry.Topology
import com.selterio.anyfield.propertysurvey.model.CompletionSnapshot
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.HistoryEntry
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.MetricPoint
import java.security.MessageDigest
import kotlin.math.hypot

/**
 * Default path for sketch edits: the undo entry is flagged to invalidate the solve, and dirty with
 * defaults clears the solve record, completion and result validity.
 */
internal fun PropertySurveyView.mutate(block: () -> Unit) {
    recordUndo()
    block()
    dirty()
    invalidate()
}

/**
 * For survey-field edits that keep the solve record: the undo entry carries invalidatesSolve =
 * false, so undoing or redoing it also leaves the solve record alone, while completion and result
 * artifacts are still invalidated.
 */
internal fun PropertySurveyView.mutateSurvey(block: () -> Unit) {
    recordUndo(invalidatesSolve = false)
    block()
    dirty(invalidateDerived = true, invalidateSolve = false)
    invalidate()
}

/**
 * Must run before the change so the snapshot holds the prior state; the history is capped at 60
 * entries, so the 61st push drops the oldest, and any new edit empties redo.
 */
internal fun PropertySurveyView.recordUndo(invalidatesSolve: Boolean = true) {
    undo += HistoryEntry(host.encode(draft), invalidatesSolve)
    if (undo.size > 60) undo.removeFirst()
    redo.clear()
}

/**
 * Input, pending gestures, marker and sketch selection are cleared first so nothing keeps pointing
 * at elements of the draft about to be replaced.
 */
internal fun PropertySurveyView.undo() {
    if (undo.isEmpty()) return
    host.clearCanvasInput()
    cancelPendingGestureAction(); pendingStrokeChoice = null; selectedMarkerId = null
    clearSketchSelection()
    // The redo entry copies the flag of the entry being undone, so redoing reapplies the same
    // solve invalidation.
    redo += HistoryEntry(host.encode(draft), undo.last().invalidatesSolve)
    val previous = undo.removeLast()
    draft = host.decode(previous.snapshot)
    // invalidateDerived keeps its default of true, so completion and result artifacts are always
    // invalidated; the solve record is dropped only when the entry says so.
    dirty(invalidateSolve = previous.invalidatesSolve)
    invalidate()
}

/**
 * Mirror of undo: the current state moves onto the undo stack with the redo entry's flag before
 * the redo snapshot is decoded.
 */
internal fun PropertySurveyView.redo() {
    if (redo.isEmpty()) return
    host.clearCanvasInput()
    cancelPendingGestureAction(); pendingStrokeChoice = null; selectedMarkerId = null
    clearSketchSelection()
    undo += HistoryEntry(host.encode(draft), redo.last().invalidatesSolve)
    val next = redo.removeLast()
    draft = host.decode(next.snapshot)
    dirty(invalidateSolve = next.invalidatesSolve)
    invalidate()
}

/**
 * invalidateSolve defaults to invalidateDerived, so dirty() clears everything, while
 * dirty(invalidateDerived = false, invalidateSolve = false) only prunes references, bumps the
 * epoch and schedules a save.
 */
internal fun PropertySurveyView.dirty(invalidateDerived: Boolean = true, invalidateSolve: Boolean = invalidateDerived) {
    host.operatorDraftInput(draft)
    // Each call increments editEpoch; async settlement and save callbacks compare against it to
    // tell whether their input is still current.
    editEpoch += 1L
    val edgeIds = draft.edges.mapTo(mutableSetOf()) { it.id }
    val nodesById = draft.edges.associateBy { it.id }
    // Drops right-angle constraints whose edges no longer exist or whose node is not an endpoint
    // of both edges, such as after a deletion or an undo.
    draft.rightAngleConstraints.removeAll { constraint ->
        val a = nodesById[constraint.edgeAId]
        val b = nodesById[constraint.edgeBId]
        a == null || b == null ||
            constraint.nodeId !in setOf(a.startNodeId, a.endNodeId) ||
            constraint.nodeId !in setOf(b.startNodeId, b.endNodeId)
    }
    sketchSelectedEdgeIds.retainAll(edgeIds)
    sketchSelectedStructureIds.retainAll(draft.structures.mapTo(mutableSetOf()) { it.id })
    refreshStructureLinks()
    if (invalidateDerived) {
        if (invalidateSolve) {
            draft.solveRecord = null
            // An error message from the last settlement stays visible; only a non-error status is
            // cleared.
            if (!settlementStatusIsError) { settlementStatusMessage = null; showSettlementFeedback = false }
        }
        // The notice is shown only when the draft was complete before this change; any derived
        // invalidation then returns it to draft status.
        if (draft.workStatus == "complete") host.notify("内容已修改，本栋完成状态已失效")
        draft.workStatus = "draft"
        draft.completion = null
        // The current result artifact and the version entry with the same file name are both
        // marked invalid.
        draft.resultArtifact?.let { artifact ->
            artifact.valid = false
            draft.resultVersions.firstOrNull { it.fileName == artifact.fileName }?.valid = false
        }
    }
    saved = false; lastSaveError = null
    // Debounce: each call cancels the pending save and reposts it, so a burst of edits saves once,
    // 450 ms after the last.
    handler.removeCallbacks(saveRunnable)
    handler.postDelayed(saveRunnable, 450L)
    invalidate()
}

/**
 * Status and transient hints are reset first. Normalizing measurements may call dirty(), which
 * clears the solve record, so the reuse check below sees the normalized draft.
 */
internal fun PropertySurveyView.runSettlement(showResult: Boolean) {
    settlementStatusMessage = null; settlementStatusIsError = false; showSettlementFeedback = false
    sketchTransientHint = null; sketchTransientHintUntil = 0L
    normalizeConfirmedMeasurementsForTemplate()
    if (showResult) {
        // Only a user-visible settlement refuses to start while any closed face lacks a structure
        // entry.
        val unstructured = SettlementWorkflowPolicy.missingStructureFaceIds(draft)
        if (unstructured.isNotEmpty()) {
            val message = "校正失败：还有 ${unstructured.size} 个闭合面未输入结构"
            showSettlementFeedback = true
            settlementStatusMessage = message; settlementStatusIsError = true
            host.notify(message); invalidate(); return
        }
    }
    // When the stored record is still reusable for this draft and template, success is reported
    // without solving again; the non-null assertion relies on reusable implying a record exists.
    if (showResult && SolveRecordPolicy.reusable(draft, template)) {
        val current = draft.solveRecord!!
        val total = current.faces.sumOf { it.areaSquareMeters }
        settlementStatusMessage =
            "校正成功：${current.faces.size} 个闭合面 · ${MetricPrecision.format(total, template.areaDigits)}㎡"
        settlementStatusIsError = false; host.recordOperation("correction.completed"); host.syncProject(draft); invalidate(); return
    }
    // Only one settlement runs at a time; calls made while a task is pending return without
    // effect.
    if (settlementTaskToken != null) return
    flushSave()
    // The solver gets a JSON round-trip copy, so edits made during solving cannot change its
    // input.
    val snapshot = HouseDraft.fromJson(draft.toJson())
    val projectId = draft.projectId
    val recordId = draft.surveyRecordId
    val epoch = editEpoch
    // The token captures project, record, current editEpoch and a fresh generation number.
    val token = WorkspaceTaskToken(projectId, recordId, epoch, ++workspaceTaskGeneration).also { settlementTaskToken = it }
    settlementStatusMessage = "正在校正"; invalidate()
    host.runSettlementAsync(snapshot) { result ->
        if (settlementTaskToken != token) return@runSettlementAsync
        settlementTaskToken = null
        // If the house was deleted or the token rejects the current project, record or editEpoch,
        // meaning the draft changed during solving, the result is discarded and the user is asked
        // to run it again.
        if (houseDeleted || !token.accepts(draft.projectId, draft.surveyRecordId, editEpoch)) {
            settlementStatusMessage = "草图已修改，请重新校正"; settlementStatusIsError = true; invalidate(); return@runSettlementAsync
        }
        result.onSuccess { solved -> finishSettlement(solved, showResult) }
        result.onFailure {
            settlementStatusMessage = "校正失败：${it.message ?: "无法计算"}"; settlementStatusIsError = true
            host.notify(settlementStatusMessage!!); invalidate()
        }
    }
}

/**
 * Solved coordinates are written into the sketch only for a visible run that has movable faces or
 * solved arc edges. An undo entry is recorded first so the write-back can be undone.
 */
internal fun PropertySurveyView.finishSettlement(solved: SolveRecord, showResult: Boolean) {
    val faces = Topology.faces(draft)
    val lockedFaces = Topology.independentlyMovableFaceIds(faces, solved.faces.mapTo(mutableSetOf()) { it.faceId })
    // Arc edges on a solved face need their control points rebuilt from the measured arc.
    val geometryChanged = solved.faces.any { solvedFace ->
        faces.firstOrNull { it.id == solvedFace.faceId }?.edges?.any { it.kind == EdgeKind.ARC } == true
    }
    val shouldMutateSketch = showResult && (lockedFaces.isNotEmpty() || geometryChanged)
    if (shouldMutateSketch) {
        recordUndo()
        applySolvedGeometry(solved, lockedFaces)
    }
    // The record is stored after geometry is applied, and dirty runs without invalidation so the
    // fresh record survives while the change is still saved.
    draft.solveRecord = solved
    dirty(invalidateDerived = false, invalidateSolve = false)
    if (!showResult) return
    if (solved.status == "solved") {
        val total = solved.faces.sumOf { it.areaSquareMeters }
        settlementStatusMessage =
            "校正成功：${solved.faces.size} 个闭合面 · ${MetricPrecision.format(total, template.areaDigits)}㎡"
        settlementStatusIsError = false
        showSettlementFeedback = false
        host.recordOperation("correction.completed")
        host.syncProject(draft)
    } else {
        val firstDiagnostic = solved.diagnostics.firstOrNull()
        // On conflict the first diagnostic is shown; otherwise the auxiliary-line hint is
        // preferred when suggestedAuxiliaryNodes returns a value, else the first diagnostic.
        val detail = if (solved.status == "conflict") firstDiagnostic?.message
            else suggestedAuxiliaryNodes()?.let { "已录实测值保持固定；请量取图中橙色辅助线来固定剩余节点" } ?: firstDiagnostic?.message
        // A partial solve reports progress, for example 2 / 3 faces; with no solved face the
        // message is labelled as conflict or insufficient conditions, with a generic fallback.
        settlementStatusMessage = if (solved.faces.isNotEmpty())
            "校正失败：已解算 ${solved.faces.size} / ${faces.size} 个面；${detail ?: "请检查图中 ？ 标记"}"
        else detail?.let { "${if (solved.status == "conflict") "条件冲突" else "条件不足"}：$it" }
            ?: "校正失败：暂不能闭合，请检查图中 ？ 标记"
        settlementStatusIsError = true; showSettlementFeedback = true; host.recordOperation("correction.failed")
    }
    invalidate()
}

internal fun PropertySurveyView.normalizeConfirmedMeasurementsForTemplate() {
    // dirty() runs only when normalization changed something, which also clears the solve record.
    if (MetricPrecision.normalizeConfirmedMeasurements(draft, template.lengthDigits)) dirty()
}

/**
 * Every measurement that follows (scale, centroid, arc side, structure mapping) uses node
 * positions captured before any node moves.
 */
internal fun PropertySurveyView.applySolvedGeometry(solved: SolveRecord, movableFaceIds: Set<String>) {
    StructureAnnotationLayout.materialize(draft)
    val facesById = Topology.faces(draft).associateBy { it.id }
    val lockedResults = solved.faces.filter { it.faceId in movableFaceIds }.associateBy { it.faceId }
    val originalNodes = draft.nodes.associate { it.id to PointF(it.x, it.y) }
    // Side of the chord each arc bulges to, taken before any node moves.
    val arcControlSide = draft.edges.filter { it.kind == EdgeKind.ARC }.associate { edge ->
        val start = originalNodes[edge.startNodeId]; val end = originalNodes[edge.endNodeId]
        val side = if (start == null || end == null || edge.controlX == null || edge.controlY == null) -1f
            else (end.x - start.x) * (edge.controlY!! - start.y) - (end.y - start.y) * (edge.controlX!! - start.x)
        edge.id to if (side >= 0f) 1f else -1f
    }
    val structurePlacements = draft.structures.mapNotNull { structure ->
        val faceId = structure.faceId?.takeIf { it in lockedResults } ?: return@mapNotNull null
        Triple(structure.id, faceId, ResultFramePoint(structure.anchorX.toDouble(), structure.anchorY.toDouble()))
    }
    // putIfAbsent keeps the first face's coordinate for a node shared by several solved faces.
    val metricNodes = mutableMapOf<String, MetricPoint>()
    lockedResults.values.forEach { solvedFace ->
        solvedFace.vertices.forEach { metricNodes.putIfAbsent(it.sourceNodeId, MetricPoint(it.xMeters, it.yMeters)) }
    }
    if (metricNodes.isNotEmpty()) {
        val adjustments = lockedResults.values.flatMap { it.edgeAdjustments }.distinctBy { it.edgeId }
        // Median sketch-units-per-metre ratio over the adjusted edges.
        val scale = (adjustments.mapNotNull { adjustment ->
            val edge = draft.edges.firstOrNull { it.id == adjustment.edgeId } ?: return@mapNotNull null
            val a = originalNodes[edge.startNodeId] ?: return@mapNotNull null
            val b = originalNodes[edge.endNodeId] ?: return@mapNotNull null
            if (adjustment.adoptedMeters <= 0.0) null
            else hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) / adjustment.adoptedMeters
        }.sorted().let { ratios -> ratios.getOrNull(ratios.size / 2) } ?: 14.0).coerceIn(4.0, 40.0)
        val currentCenterX = metricNodes.keys.mapNotNull { originalNodes[it]?.x }.average()
        val currentCenterY = metricNodes.keys.mapNotNull { originalNodes[it]?.y }.average()
        val metricCenterX = metricNodes.values.map { it.x }.average()
        val metricCenterY = metricNodes.values.map { it.y }.average()
        // The offsets map the metric centroid onto the current sketch centroid, with y flipped.
        // For example, metric centroid (2,1), scale 10 and sketch centroid (100,200) give offsets
        // (80,210), and (2,1) maps back to (100,200).
        val offsetX = currentCenterX - metricCenterX * scale
        val offsetY = currentCenterY + metricCenterY * scale
        metricNodes.forEach { (nodeId, point) ->
            node(nodeId)?.let { it.x = (offsetX + point.x * scale).toFloat(); it.y = (offsetY - point.y * scale).toFloat() }
        }
    }
    // Each arc edge on a solved face is handled once, using the latest confirmed single-edge
    // sagitta or arc-length measurement and the solver's adopted chord length.
    solved.faces.asSequence()
        .mapNotNull { result -> facesById[result.faceId]?.let { it to result } }
        .flatMap { (face, result) -> face.edges.asSequence().filter { it.kind == EdgeKind.ARC }.map { it to result } }
        .distinctBy { it.first.id }
        .forEach { (edge, result) ->
            val adjustment = result.edgeAdjustments.firstOrNull { it.edgeId == edge.id } ?: return@forEach
            val evidence = draft.measurements.lastOrNull {
                it.confirmed && it.valueMeters != null && it.edgeIds == listOf(edge.id) && it.kind in setOf("arc_sagitta", "arc_length")
            } ?: return@forEach
            val metric = when (evidence.kind) {
                "arc_sagitta" -> ArcGeometry.fromSagitta(adjustment.adoptedMeters, evidence.valueMeters!!)
                "arc_length" -> ArcGeometry.fromArcLength(adjustment.adoptedMeters, evidence.valueMeters!!)
                else -> null
            } ?: return@forEach
            val start = node(edge.startNodeId) ?: return@forEach
            val end = node(edge.endNodeId) ?: return@forEach
            val dx = end.x - start.x; val dy = end.y - start.y
            val screenLength = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (screenLength <= 0.001f || adjustment.adoptedMeters <= 0.0) return@forEach
            // The metric sagitta is converted to sketch units by the ratio of the new screen chord
            // to the adopted metres.
            val sagitta = (metric.sagittaMeters / adjustment.adoptedMeters * screenLength).toFloat()
            val side = arcControlSide[edge.id] ?: -1f
            // The control point sits at the chord midpoint, offset along the normal (−dy,
            // dx)/length by twice the scaled sagitta. Multiplying by the stored side keeps the
            // cross-product sign, so the arc bulges to its original side.
            edge.controlX = (start.x + end.x) / 2f - dy / screenLength * side * 2f * sagitta
            edge.controlY = (start.y + end.y) / 2f + dx / screenLength * side * 2f * sagitta
        }
    // Each structure anchor is remapped from its face's pre-move vertices to the moved vertices;
    // nodes without an original position map onto themselves, and anchors are left in place when
    // mapping returns null.
    structurePlacements.forEach { (id, faceId, anchor) ->
        val sourceFace = facesById[faceId] ?: return@forEach
        val current = sourceFace.nodes.associate { node ->
            originalNodes[node.id]?.let { node.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble()) }
                ?: (node.id to ResultFramePoint(node.x.toDouble(), node.y.toDouble()))
        }
        val target = sourceFace.nodes.associate { it.id to ResultFramePoint(it.x.toDouble(), it.y.toDouble()) }
        val mapped = ResultFaceGeometry.mapPointBetweenVertexSets(
            sourceFace.nodes.map { it.id }, current, target, anchor.x, anchor.y
        ) ?: return@forEach
        draft.structures.firstOrNull { it.id == id }?.let {
            it.anchorX = mapped.x.toFloat()
            it.anchorY = mapped.y.toFloat()
        }
    }
}

/**
 * dirty runs without invalidation, so the new status is saved without clearing the solve record or
 * completion.
 */
internal fun PropertySurveyView.runChecks(showResult: Boolean): List<String> {
    val issues = currentIssues(includeSolver = true)
    draft.workStatus = if (issues.isEmpty()) "checked" else "issues"
    dirty(invalidateDerived = false, invalidateSolve = false)
    if (showResult) if (issues.isEmpty()) host.notify("检查通过：测量条件可唯一生成工作图")
    else host.chooseAction("检查发现 ${issues.size} 项", issues) {}
    return issues
}

internal fun PropertySurveyView.currentIssues(includeSolver: Boolean): List<String> {
    val result = mutableListOf<String>()
    result += surveyFieldIssues()
    result += SurveyPhotoPolicy.issues(draft, template)
    val faces = Topology.faces(draft)
    if (faces.isEmpty()) result += "房屋结构线尚未形成闭合范围"
    // A dangling node has exactly one incident edge; nodes with no edges are not counted.
    val dangling = draft.nodes.count { node -> draft.edges.count { it.startNodeId == node.id || it.endNodeId == node.id } == 1 }
    if (dangling > 0) result += "还有 $dangling 个未连接端点"
    faces.forEachIndexed { index, face -> if (draft.structures.none { it.faceId == face.id && it.confirmed }) result += "房屋面 ${index + 1} 尚未填写结构楼层" }
    result += draft.structures.mapNotNull { parseStructure(it.rawText).issue }.distinct()
    val unbound = draft.structures.count { it.faceId == null }
    if (unbound > 0) result += "还有 $unbound 个结构标注尚未归入闭合范围"
    val orphanMeasurements = DraftDeletionPolicy.orphanedMeasurementIds(draft).size
    if (orphanMeasurements > 0) result += "还有 $orphanMeasurements 个尺寸尚未关联边线"
    val unresolved = draft.relations.count { !it.resolved }
    if (unresolved > 0) result += "还有 $unresolved 条指引关系未完成"
    if (includeSolver) {
        val solveRecord = draft.solveRecord
        // Solver issues are added only when the stored record cannot be reused. A solved but stale
        // record means rules changed; otherwise the record's own issues are used, or a prompt to
        // run the check.
        if (!SolveRecordPolicy.reusable(draft, template, solveRecord)) {
            result += when {
                solveRecord?.status == "solved" -> listOf("解算规则、容差或精度已变化，请重新解算")
                solveRecord != null -> solveRecord.issues ?: listOf("尚未执行测量闭合检查")
                else -> listOf("尚未执行测量闭合检查")
            }
        }
    }
    // Duplicate messages from different checks are collapsed.
    return result.distinct()
}

internal fun PropertySurveyView.completeHouse() {
    val issues = runChecks(showResult = false)
    if (issues.isNotEmpty()) {
        host.chooseAction("暂时不能完成本栋", issues) {}
        return
    }
    // The checksum is the lowercase hex SHA-256 of the UTF-8 encoded draft, 64 characters, since
    // each byte is formatted as two digits.
    val bytes = MessageDigest.getInstance("SHA-256").digest(host.encode(draft).toByteArray(Charsets.UTF_8))
    val checksum = bytes.joinToString("") { "%02x".format(it) }
    draft.workStatus = "complete"
    draft.completion = CompletionSnapshot(draft.revision + 1, System.currentTimeMillis(), checksum)
    // No invalidation here, so the complete status persists; the next dirty call that invalidates
    // derived data reverts it to draft.
    dirty(invalidateDerived = false, invalidateSolve = false)
    host.notify("本栋已完成并冻结当前数据快照")
}

internal fun PropertySurveyView.saveNow() {
    // Skips when the house was deleted or a save for this exact editEpoch is already pending.
    if (houseDeleted) return
    if (pendingSaveEpoch == editEpoch) return
    val savedDraft = draft; val savedEpoch = editEpoch
    val copy = HouseDraft.fromJson(draft.toJson())
    pendingSaveEpoch = savedEpoch
    runCatching { host.saveAsync(copy) { result ->
        if (draft !== savedDraft || houseDeleted) return@saveAsync
        if (pendingSaveEpoch == savedEpoch) pendingSaveEpoch = null
        result.onSuccess {
            // Revision and timestamp only move forward.
            draft.revision = maxOf(draft.revision, it.revision)
            draft.updatedAt = maxOf(draft.updatedAt, it.updatedAt)
            // Saved state is updated only if no edit happened since this save began; otherwise the
            // debounced save covers the newer edits.
            if (savedEpoch == editEpoch) { saved = true; lastSaveError = null }
        }
        result.onFailure {
            if (savedEpoch == editEpoch) {
                saved = false
                lastSaveError = it.message ?: "未知错误"
                host.notify("保存失败：$lastSaveError")
            }
        }
        invalidate()
    } }.onSuccess { draft.revision = maxOf(draft.revision, it) }
        .onFailure { pendingSaveEpoch = null; lastSaveError = it.message ?: "未知错误"; saved = false; host.notify("保存失败：$lastSaveError") }
    invalidate()
}
