/*
 * Fits a solved survey drawing into a configured drawing frame. The drawing's extent is taken from
 * face boundary points and structure annotation anchors. A scale is then chosen, either fixed or
 * automatic and rounded up to a step, and every frame object is grown into the layout bounds
 * through that scale and a shifted center. Frame attribute text comes from template bindings, and
 * a separate check lists required survey fields that bound attributes still lack. Survey binding
 * sources follow the form "<objectSectionId>.<fieldId>", and the object number field maps to the
 * house id.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.ResultDrawingStyle
import com.selterio.anyfield.propertysurvey.model.SolveRecord

import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONObject

object ResultFrameLayoutEngine {
    fun create(
        draft: HouseDraft,
        solved: SolveRecord,
        frame: JSONObject,
        style: ResultDrawingStyle = ResultDrawingStyle()
    ): ResultFrameLayout {
        require(solved.faces.isNotEmpty()) { "没有可排版的闭合区域" }
        // Keyed by source node id, so a node shared by several faces keeps the position of its
        // first occurrence.
        val vertices = assembleGlobalVertices(solved)
        val annotationPositions = StructureAnnotationLayout.solvedPositions(draft, solved, vertices)
        val points = solved.faces.flatMap { ResultFaceGeometry.boundaryPoints(draft, it, vertices) }
            .ifEmpty { vertices.values.toList() }
        val allPoints = points + annotationPositions.values.map { it.anchor }
        val minX = allPoints.minOf { it.x }
        val maxX = allPoints.maxOf { it.x }
        val minY = allPoints.minOf { it.y }
        val maxY = allPoints.maxOf { it.y }
        val worldCenterX = (minX + maxX) / 2.0
        val worldCenterY = (minY + maxY) / 2.0
        val baseScale = frame.optDouble("baseScale", 200.0)
        val innerWidth = frame.optDouble("innerWidth", 50.0)
        val innerHeight = frame.optDouble("innerHeight", 25.0)
        val scaleStep = frame.optInt("scaleStep", 50).also {
            require(it > 0) { "图框比例递增步长必须大于0" }
        }
        val scale = if (frame.optString("scaleMode", "自动") == "固定") {
            val fixed = frame.optInt("fixedScale", 200)
            // Example: an extent 120 m wide in a 50-unit inner width at base 200 needs 480, so a
            // fixed 1:200 is rejected.
            val requiredFixedScale = maxOf(
                (maxX - minX) / innerWidth * baseScale,
                (maxY - minY) / innerHeight * baseScale
            )
            require(fixed >= requiredFixedScale && fixed > 0) {
                "固定比例1:${fixed}不能容纳本栋房屋，请增加比例分母或选用自动比例"
            }
            fixed
        } else {
            // frameScale returns 0 for invalid parameters, which the require below rejects.
            frameScale(baseScale, innerWidth, innerHeight, maxX - minX, maxY - minY, scaleStep)
        }
        require(scale > 0) { "图框比例参数无效" }
        val finalAnnotationPositions = StructureAnnotationLayout.solvedPositions(draft, solved, vertices, scale, style)
        // The viewport offset is in frame units and becomes world metres via scale/baseScale: an
        // offset of 5 at 1:400 on base 200 shifts the center by 10 m.
        val centerX = worldCenterX - frame.optDouble("viewportCenterX", 0.0) * scale / baseScale
        val centerY = worldCenterY - frame.optDouble("viewportCenterY", 0.0) * scale / baseScale
        val layout = ResultFrameLayout(scale, scale.toDouble() / baseScale, centerX, centerY, vertices, ResultFrameBounds(), finalAnnotationPositions)
        // The drawing points go in as they are, while frame object coordinates below pass through
        // layout.transform first.
        allPoints.forEach(layout.bounds::include)
        val objects = frame.getJSONArray("objects")
        for (index in 0 until objects.length()) {
            val item = objects.getJSONObject(index)
            // Objects of any other kind add nothing to the bounds.
            when (item.optString("kind")) {
                "line" -> {
                    layout.bounds.include(layout.transform(item.getJSONArray("start")))
                    layout.bounds.include(layout.transform(item.getJSONArray("end")))
                }
                "polyline" -> {
                    val points = item.getJSONArray("points")
                    var index = 0
                    // Points are a flat x,y sequence; a trailing unpaired value is skipped.
                    while (index + 1 < points.length()) {
                        val sample = JSONArray().put(points.getDouble(index)).put(points.getDouble(index + 1))
                        layout.bounds.include(layout.transform(sample))
                        index += 2
                    }
                }
                "text", "attribute" -> {
                    layout.bounds.include(layout.transform(item.getJSONArray("insert")))
                    item.optJSONArray("align")?.let { layout.bounds.include(layout.transform(it)) }
                }
            }
        }
        return layout
    }

    // 取能容纳整张图纸的最小比例，并按步长向上取整。
    fun frameScale(
        baseScale: Double,
        innerWidth: Double,
        innerHeight: Double,
        drawingWidth: Double,
        drawingHeight: Double,
        scaleStep: Int = 50
    ): Int {
        // 0 serves as the invalid result, and create checks for it.
        if (baseScale <= 0.0 || innerWidth <= 0.0 || innerHeight <= 0.0 ||
            drawingWidth < 0.0 || drawingHeight < 0.0 || scaleStep <= 0
        ) return 0
        val requiredScale = maxOf(
            drawingWidth / innerWidth * baseScale,
            drawingHeight / innerHeight * baseScale
        )
        val step = scaleStep.toDouble()
        // Example: a required 430 with step 50 gives ceil(8.6)·50 = 450; a zero-size drawing still
        // gets one full step, 50.
        return (ceil(maxOf(step, requiredScale) / step) * step).toInt()
    }

    /**
     * Values are keyed by binding tag in binding order, so a repeated tag keeps the last binding's
     * value; an unknown source type or source throws.
     */
    fun fieldValues(draft: HouseDraft, solved: SolveRecord, scale: Int, template: ProjectTemplate): Map<String, String> {
        val result = linkedMapOf<String, String>()
        val metrics = ResultMetricEngine.evaluate(draft, solved, template)
        template.frameBindings.forEach { binding ->
            val raw = when (binding.sourceType) {
                "survey" -> if (binding.source == "${template.objectSectionId}.${template.objectNumberFieldId}") {
                    // The object number binding reads the house id rather than the field map.
                    draft.houseId
                } else if (binding.source.startsWith("${template.objectSectionId}.")) {
                    draft.houseFields[binding.source.removePrefix("${template.objectSectionId}.")].orEmpty()
                } else error("未知图框调查字段：${binding.source}")
                "metric" -> metrics[binding.source].orEmpty()
                "system" -> when (binding.source) {
                    "drawing.scale" -> "1:$scale"
                    "drawing.baseScale" -> scale.toString()
                    "drawing.page" -> "1/1"
                    in (1..20).map { "drawing.floorTitle.$it" } -> ""
                    else -> error("未知图框系统值：${binding.source}")
                }
                "constant" -> binding.source
                else -> error("未知图框取值类型：${binding.sourceType}")
            }
            // Survey fields, metrics whose template definition has emptyPolicy "blank" and floor
            // titles stay blank without consulting the binding's own empty policy.
            val explicitEmpty = binding.sourceType == "survey" ||
                (binding.sourceType == "metric" && template.resultMetrics
                    .firstOrNull { it.id == binding.source }
                    ?.emptyPolicy == "blank") ||
                (
                    binding.sourceType == "system" &&
                        binding.source.matches(Regex("drawing\\.floorTitle\\.(?:[1-9]|1[0-9]|20)"))
                )
            // A whitespace-only value counts as empty too, so policy "zero" gives "0" and policy
            // "error" throws with the tag and source.
            val value = raw.ifBlank {
                when {
                    explicitEmpty -> ""
                    binding.emptyPolicy == "zero" -> "0"
                    binding.emptyPolicy == "blank" -> ""
                    binding.emptyPolicy == "error" ->
                        error("图框属性 ${binding.tag} 的配置取值 ${binding.source} 为空")
                    else -> error("未知图框无值处理：${binding.emptyPolicy}")
                }
            }
            result[binding.tag] = value
        }
        return result
    }

    /**
     * Only survey bindings whose field exists in the template and is currently both visible and
     * required, given the draft's answers, are checked. Each missing one is labelled by its tag,
     * or by its source when the tag is blank, and repeats are dropped.
     */
    fun missingSurveyFrameLabels(draft: HouseDraft, template: ProjectTemplate): List<String> {
        return template.frameBindings.asSequence()
            .filter { it.sourceType == "survey" }
            .filter { binding ->
                val fieldId = binding.source.removePrefix("${template.objectSectionId}.")
                // A binding whose field id has no template field is dropped here rather than
                // reported.
                template.houseFields.firstOrNull { it.id == fieldId }?.let { field ->
                    SurveyConditionPolicy.visible(field, template, template.objectSectionId, draft.houseFields) &&
                        SurveyConditionPolicy.required(field, template, template.objectSectionId, draft.houseFields)
                } ?: false
            }
            .filter { binding ->
                when {
                    // The object number is missing when the house id is blank; other fields are
                    // missing when absent or blank in the draft map.
                    binding.source == "${template.objectSectionId}.${template.objectNumberFieldId}" -> draft.houseId.isBlank()
                    binding.source.startsWith("${template.objectSectionId}.") ->
                        draft.houseFields[binding.source.removePrefix("${template.objectSectionId}.")].orEmpty().isBlank()
                    else -> true
                }
            }
            .map { it.tag.ifBlank { it.source } }
            .distinct()
            .toList()
    }

    /**
     * Gives create one point per node for boundary, annotation and fallback lookups, with
     * insertion order following the faces' order.
     */
    fun assembleGlobalVertices(solved: SolveRecord): Map<String, ResultFramePoint> {
        val vertices = linkedMapOf<String, ResultFramePoint>()
        solved.faces.flatMap { it.vertices }.forEach { vertex ->
            vertices.putIfAbsent(vertex.sourceNodeId, ResultFramePoint(vertex.xMeters, vertex.yMeters))
        }
        return vertices
    }

    private fun number(value: Double, digits: Int): String = MetricPrecision.format(value, digits)
}
