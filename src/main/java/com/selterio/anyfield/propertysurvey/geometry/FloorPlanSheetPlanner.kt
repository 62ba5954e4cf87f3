/*
 * Produces per-floor plan sheets. Confirmed structure assignments are grouped by floor, and
 * consecutive floors with the same face and standard pairs are optionally merged. The groups are
 * then placed onto the numbered viewports of a frame template, several per sheet. Each group is
 * drawn from a reduced draft and solve record that holds only its faces, plus faces nested inside
 * them. A first pass finds one shared scale for all panels. A second pass builds each sheet and
 * recentres every scene on the origin before combining it.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.StructureAssignment

import org.json.JSONObject

object FloorPlanSheetPlanner {
    /**
     * A group covering only floor 1 gets its own fixed title, a single other floor gets a
     * one-floor title, and a range is joined with an en dash.
     */
    data class Group(val start: Int, val end: Int, val assignments: List<StructureAssignment>) {
        val title: String
            get() = if (start == 1 && end == 1) "首层平面图" else if (start == end) "${start}层平面图" else "$start–${end}层平面图"
    }

    /**
     * Overlapping ranges are de-duplicated by the sorted set. Example: A covers floors 1–3 and B
     * covers floor 3, so floors 1 and 2 (only A) merge into group 1–2, and floor 3 (A and B)
     * starts a new group. A gap such as 3 then 5 never merges, because last.end + 1 must equal the
     * floor. With merge false, every floor is its own group.
     */
    fun groups(draft: HouseDraft, merge: Boolean = true): List<Group> {
        val usable = draft.structures.filter { it.confirmed && it.faceId != null }
        if (usable.isEmpty()) throw IllegalArgumentException("分层房产平面图需要已确认的结构楼层")
        val floors = usable.flatMap {
            val range = StructureFloorRanges.parse(it.floorText)
            if (range.endFloor > 200) throw IllegalArgumentException("楼层超过分层房产平面图支持范围（200层）")
            (range.startFloor..range.endFloor).toList()
        }.toSortedSet()
        val result = mutableListOf<Group>()
        floors.forEach { floor ->
            val assigns = usable.filter { floor in StructureFloorRanges.parse(it.floorText).let { r -> r.startFloor..r.endFloor } }
            val last = result.lastOrNull()
            // Consecutive floors with identical face/standard assignments share one plan
            if (merge && last != null && last.end + 1 == floor && signature(last.assignments) == signature(assigns)) result[result.lastIndex] = last.copy(end = floor)
            else result.add(Group(floor, floor, assigns))
        }
        return result
    }

    /**
     * A set is used, so the order and duplicates of pairs do not affect the comparison.
     */
    private fun signature(value: List<StructureAssignment>) = value.map { it.faceId to it.standardCode }.toSet()

    internal fun scenes(
        draft: HouseDraft,
        solved: SolveRecord,
        frame: JSONObject,
        template: ProjectTemplate
    ): List<ResultDxfWriter.Scene> {
        // A missing or empty viewport array is rejected before any layout work.
        val viewports = frame.optJSONArray("viewports") ?: throw IllegalArgumentException("分层图模板需要 ANYFIELD_VIEWPORT_1… 编号绘图区")
        if (viewports.length() <= 0) throw IllegalArgumentException("分层图模板需要 ANYFIELD_VIEWPORT_1… 编号绘图区")
        val viewportDefs = (0 until viewports.length()).map(viewports::getJSONObject)
        val planGroups = groups(draft, template.resultLayout.mergeEquivalentFloors)
        val faces = Topology.faces(draft)
        // All panels are drawn at the largest scale any single group needs
        val sharedScale = planGroups.mapIndexed { index, group ->
            val (groupDraft, groupSolved) = snapshot(faces, draft, solved, group)
            val panel = panelFrame(frame, viewportDefs[index % viewportDefs.size])
            ResultFrameLayoutEngine.create(groupDraft, groupSolved, panel, template.resultDrawing).scale
        }.max().toInt()
        // Example: a shared scale of 500 with a baseScale of 100 gives 5 mm per canvas unit, used
        // below to size the frame bounds.
        val mmPerCanvasUnit = sharedScale / frame.getDouble("baseScale")
        val sharedFields = ResultFrameLayoutEngine.fieldValues(draft, solved, sharedScale, template)
        return planGroups.chunked(viewportDefs.size).mapIndexed { sheetIndex, sheetGroups ->
            val sharedFrameObjects = sheetGroups.first()
            val firstPanel = panelFrame(frame, viewportDefs.first()).put("scaleMode", "固定").put("fixedScale", sharedScale)
            // Title slots past the last group on a partial sheet become empty. Example: 7 groups
            // on 3 viewports make 3 sheets, the last numbered "3/3".
            val fixedFields = sharedFields +
                viewportDefs.indices.associate { "分层标题${it + 1}" to sheetGroups.getOrNull(it)?.title.orEmpty() } +
                mapOf("页码" to "${sheetIndex + 1}/${planGroups.chunked(viewportDefs.size).size}")
            val (sharedDraft, sharedSolved) = snapshot(faces, draft, solved, sharedFrameObjects)
            val firstScene = ResultDxfWriter.scene(
                sharedDraft, sharedSolved, firstPanel, template, fieldOverrides = fixedFields
            )
            val frameObjects = frame.getJSONArray("objects")
            val groupLayers = (0 until frameObjects.length()).map { frameObjects.getJSONObject(it).getString("layer") }.toSet()
            val forbiddenLayers = setOf(
                template.resultDrawing.landLayer, template.resultDrawing.baseLayer,
                template.resultDrawing.structureLayer, template.resultDrawing.structureAnnotationLayer, template.resultDrawing.dimensionLayer
            )
            // The layer filter below separates frame from geometry, so a frame layer that matched
            // a geometry layer would bring the first scene's geometry in twice.
            if (groupLayers.intersect(forbiddenLayers).isNotEmpty()) throw IllegalArgumentException("图框与成果几何须使用不同图层")
            // Keep only the frame's own entities from the first scene; geometry comes from the per-panel scenes
            val combinedEntities = firstScene.entities.filter { it.layer in groupLayers }
                .map { translate(it, -firstScene.layout.centerX, -firstScene.layout.centerY) }
                .toMutableList()
            sheetGroups.forEachIndexed { flatIndex, group ->
                val (actualDraft, actualSolved) = snapshot(faces, draft, solved, group)
                val actualPanel = panelFrame(frame, viewportDefs[flatIndex])
                    .put("scaleMode", "固定").put("fixedScale", sharedScale)
                // includeFrame is false so each panel adds only its geometry, and the frame is not
                // repeated per viewport.
                val actual = ResultDxfWriter.scene(actualDraft, actualSolved, actualPanel, template, includeFrame = false)
                combinedEntities += actual.entities.map { translate(it, -actual.layout.centerX, -actual.layout.centerY) }
            }
            val localFrame = frameObjectsBounds(frame)
            // The sheet bounds come from the frame objects' raw coordinates scaled to world
            // millimetres, matching the recentred entities.
            val worldBounds = ResultFrameBounds().also {
                it.include(ResultFramePoint(localFrame.minX * mmPerCanvasUnit, localFrame.minY * mmPerCanvasUnit))
                it.include(ResultFramePoint(localFrame.maxX * mmPerCanvasUnit, localFrame.maxY * mmPerCanvasUnit))
            }
            ResultDxfWriter.Scene(
                firstScene.layout.copy(centerX = 0.0, centerY = 0.0, bounds = worldBounds), firstScene.layers, firstScene.styles, combinedEntities
            )
        }
    }
    private fun snapshot(
        faces: List<TopologyFace>, draft: HouseDraft, solved: SolveRecord, group: Group
    ): Pair<HouseDraft, SolveRecord> {
        val ids = group.assignments.mapNotNull(StructureAssignment::faceId).toMutableSet()
        // Every referenced face must have a solved counterpart, otherwise require throws.
        require(ids.all { id -> solved.faces.any { it.faceId == id } }) { "结构楼层引用了未校正的闭合面" }
        val geometryFaces = faces.filter { it.id in ids }
        // Faces lying entirely inside a selected, larger face are included as well
        val contained = faces.filter { candidate ->
            geometryFaces.any { parent -> parent.id != candidate.id && parent.signedCanvasArea > candidate.signedCanvasArea + 0.001 && candidate.nodes.all { Topology.contains(parent, it.x, it.y) } }
        }
        ids += contained.map { it.id }
        // The JSON round trip gives a separate draft, so clearing its structures leaves the
        // caller's draft untouched.
        val groupDraft = HouseDraft.fromJson(draft.toJson()).also {
            it.structures.clear()
            // Relabelling every assignment to floor 1 makes the group render as a single floor.
            it.structures.addAll(group.assignments.map { item -> item.copy(floorText = "1") })
        }
        // Only solved faces whose ids are selected or nested are kept, so nested ids without a
        // solved face simply drop out.
        val selected = solved.faces.filter { it.faceId in ids }
        return groupDraft to solved.copy(faces = selected.toMutableList())
    }

    private fun panelFrame(frame: JSONObject, viewport: JSONObject): JSONObject {
        // Example: a viewport with minX 10 and maxX 110 gives an inner width of 100 centred at 60.
        // All other frame settings are copied unchanged.
        return JSONObject(frame.toString())
            .put("innerWidth", viewport.getDouble("maxX") - viewport.getDouble("minX"))
            .put("innerHeight", viewport.getDouble("maxY") - viewport.getDouble("minY"))
            .put("viewportCenterX", (viewport.getDouble("minX") + viewport.getDouble("maxX")) / 2.0)
            .put("viewportCenterY", (viewport.getDouble("minY") + viewport.getDouble("maxY")) / 2.0)
    }

    private fun frameObjectsBounds(frame: JSONObject): ResultFrameBounds {
        val bounds = ResultFrameBounds()
        val objects = frame.getJSONArray("objects")
        for (index in 0 until objects.length()) {
            val item = objects.getJSONObject(index)
            // Point-like keys hold one x, y pair each, while points is a flat x, y list whose odd
            // trailing value is ignored.
            listOf("start", "end", "insert", "align").forEach { key ->
                item.optJSONArray(key)?.let { bounds.include(ResultFramePoint(it.getDouble(0), it.getDouble(1))) }
            }
            item.optJSONArray("points")?.let { points ->
                for (point in 0 until points.length() / 2) bounds.include(ResultFramePoint(points.getDouble(point * 2), points.getDouble(point * 2 + 1)))
            }
        }
        return bounds
    }

    /**
     * Every coordinate is shifted by the same offset, and null text alignment stays null.
     */
    internal fun translate(entity: R2007Entity, dx: Double, dy: Double): R2007Entity = when (entity) {
        is R2007Line -> entity.copy(x1 = entity.x1 + dx, y1 = entity.y1 + dy, x2 = entity.x2 + dx, y2 = entity.y2 + dy)
        is R2007Polyline -> entity.copy(vertices = entity.vertices.map { it.copy(x = it.x + dx, y = it.y + dy) })
        is R2007Text -> entity.copy(x = entity.x + dx, y = entity.y + dy, alignmentX = entity.alignmentX?.plus(dx), alignmentY = entity.alignmentY?.plus(dy))
    }
}
