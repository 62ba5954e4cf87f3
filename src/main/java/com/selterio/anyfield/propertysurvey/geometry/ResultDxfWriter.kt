/*
 * Turns a solved house draft and a CAD frame template (JSON) into R2007 DXF bytes for a property
 * floor plan. `scene` checks its inputs, then collects layers, text styles and entities in order:
 * boundary polylines sorted onto layers, structure annotations with leader lines, upright
 * dimension labels, and finally the frame objects moved into place by the layout. `write` turns
 * one scene into bytes, or in per-floor mode turns each `FloorPlanSheetPlanner` scene into its own
 * page and also joins them into one drawing. Every built page is read back through `validate`, and
 * any error throws.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord
import com.selterio.anyfield.propertysurvey.model.SolvedFace
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import java.io.IOException
import kotlin.math.atan2
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

object ResultDxfWriter {
    /**
     * In per-floor mode `bytes` holds all pages placed side by side and `pages` holds each page
     * alone. In single-sheet mode `pages` stays empty. `areaSquareMeters` is the sum of every
     * solved face's area.
     */
    data class Result(
        val bytes: ByteArray,
        val scale: Int,
        val areaSquareMeters: Double,
        val pages: List<ByteArray> = emptyList()
    )

    /**
     * Parses `frameText` once per call with `CadFrameParser.read`. Both paths take the scale from
     * the layout of the scene they build.
     */
    @Throws(IOException::class, JSONException::class)
    fun write(
        draft: HouseDraft,
        solved: SolveRecord,
        frameText: String,
        template: ProjectTemplate
    ): Result {
        /**
         * Only the exact string "perFloor" picks the paged path. Any other mode value builds a
         * single sheet.
         */
        if (template.resultLayout.mode == "perFloor") {
            val scenes = FloorPlanSheetPlanner.scenes(
                draft = draft,
                solved = solved,
                frame = CadFrameParser.read(frameText),
                template = template
            )
            val pages = scenes.map { scene ->
                R2007DxfBuilder.build(scene.layers, scene.styles, scene.entities)
            }
            for (page in pages) {
                // Each page must read back with no errors. The thrown message does not list the
                // errors, unlike the single-sheet path.
                require(validate(page).isEmpty()) { "分层房产平面图回读检查失败" }
            }
            // Pages are moved along x only, by index × that scene's own width × 1.08, which leaves
            // an 8% gap. For example, with a width of 100, pages 0, 1 and 2 start at x = 0, 108
            // and 216.
            val entities = scenes.flatMapIndexed { index, scene ->
                val offsetX = index * scene.layout.bounds.width * 1.08
                scene.entities.map { entity -> FloorPlanSheetPlanner.translate(entity, offsetX, 0.0) }
            }
            // `first()` throws when the planner returns no scenes. The combined drawing declares
            // only the first scene's layers and styles.
            val shared = scenes.first()
            return Result(
                bytes = R2007DxfBuilder.build(shared.layers, shared.styles, entities),
                scale = shared.layout.scale,
                areaSquareMeters = solved.faces.sumOf(SolvedFace::areaSquareMeters),
                pages = pages
            )
        }

        /**
         * Single-sheet path: one scene, checked by reading it back before it is returned.
         */
        val scene = scene(
            draft = draft,
            solved = solved,
            frame = CadFrameParser.read(frameText),
            template = template
        )
        val bytes = R2007DxfBuilder.build(scene.layers, scene.styles, scene.entities)
        val errors = validate(bytes)
        /**
         * All read-back errors are joined into the exception message.
         */
        require(errors.isEmpty()) { "房产平面图回读检查失败：${errors.joinToString("；")}" }
        return Result(
            bytes = bytes,
            scale = scene.layout.scale,
            areaSquareMeters = solved.faces.sumOf(SolvedFace::areaSquareMeters)
        )
    }

    /**
     * `includeFrame = false` skips the binding check and the frame geometry, but the frame's
     * layers are still declared. `fieldOverrides` replaces computed field values that have the
     * same key.
     */
    @Throws(JSONException::class)
    internal fun scene(
        draft: HouseDraft,
        solved: SolveRecord,
        frame: JSONObject,
        template: ProjectTemplate,
        includeFrame: Boolean = true,
        fieldOverrides: Map<String, String> = emptyMap()
    ): Scene {
        // These checks throw `IllegalArgumentException` before any geometry is built: status must
        // be "solved", there must be faces, the schema must match, and the frame must have
        // objects.
        require(solved.status == "solved") { "需要所有闭合区域完全解算成功后才能生成房产平面图" }
        require(solved.faces.isNotEmpty()) { "没有可生成房产平面图的闭合区域" }
        require(frame.optString("schema") == "any.cad-frame/v1") { "图框模板格式不受支持" }
        val objects = frame.getJSONArray("objects")
        require(objects.length() > 0) { "图框模板没有可输出对象" }
        // The layout supplies everything used below: scale, the frame `factor`, the centre, global
        // vertices, annotation anchors and the frame transform.
        val layout = ResultFrameLayoutEngine.create(draft, solved, frame, template.resultDrawing)
        val factor = layout.factor
        val drawingStyle = template.resultDrawing
        // With Map `plus`, the right side wins, so an override replaces the computed value for the
        // same tag.
        val fields = ResultFrameLayoutEngine.fieldValues(draft, solved, layout.scale, template) +
            fieldOverrides
        if (includeFrame) CadFrameParser.validateBindings(frame, fields)

        // `linkedMapOf` keeps insertion order, so the layer table lists the style layers first,
        // then the per-floor layers, then frame layers in object order. Two style entries with the
        // same name keep the first position but the later value.
        val requiredLayers = linkedMapOf(
            drawingStyle.landLayer to R2007Layer(drawingStyle.landLayer, drawingStyle.landColor),
            drawingStyle.baseLayer to R2007Layer(drawingStyle.baseLayer, drawingStyle.baseColor),
            drawingStyle.structureLayer to R2007Layer(drawingStyle.structureLayer, drawingStyle.structureColor, true),
            drawingStyle.structureAnnotationLayer to R2007Layer(drawingStyle.structureAnnotationLayer, drawingStyle.annotationColor),
            drawingStyle.dimensionLayer to R2007Layer(drawingStyle.dimensionLayer, drawingStyle.dimensionColor),
            drawingStyle.frameLayer to R2007Layer(drawingStyle.frameLayer, drawingStyle.frameColor)
        )
        val perFloorLayout = template.resultLayout.mode == "perFloor"
        if (perFloorLayout) {
            requiredLayers[drawingStyle.floorOutlineLayer] =
                R2007Layer(drawingStyle.floorOutlineLayer, drawingStyle.floorOutlineColor)
            requiredLayers[drawingStyle.floorAttachmentLayer] =
                R2007Layer(drawingStyle.floorAttachmentLayer, drawingStyle.floorAttachmentColor, true)
        }
        for (index in 0 until objects.length()) {
            val output = objects.getJSONObject(index)
            val layer = output.getString("layer")
            // `putIfAbsent` means a frame object cannot recolour a style layer. When many objects
            // share a new layer, the first object's colour (default 7) wins.
            requiredLayers.putIfAbsent(layer, R2007Layer(layer, output.optInt("color", 7)))
        }
        val styles = mutableListOf<R2007Style>()
        // `textStyles` is optional. When it is missing, no styles are declared, and each missing
        // property falls back to the default given here.
        frame.optJSONArray("textStyles")?.let { outputs ->
            for (index in 0 until outputs.length()) {
                val output = outputs.getJSONObject(index)
                styles += R2007Style(
                    name = output.optString("name", "Standard"),
                    font = output.optString("fontFile", "txt.shx"),
                    bigFont = output.optString("bigFontFile", "gbcbig.shx"),
                    width = output.optDouble("widthFactor", 1.0),
                    fixedHeight = output.optDouble("fixedHeight", 0.0),
                    oblique = output.optDouble("oblique", 0.0),
                    generationFlags = output.optInt("generationFlags", 0),
                    lastHeight = output.optDouble("lastHeight", 0.2),
                    typeface = output.optString("typeface"),
                    typefaceFlags = output.optInt("typefaceFlags", 0)
                )
            }
        }

        val entities = mutableListOf<R2007Entity>()
        // `associateBy` keeps the last face when topology ids repeat.
        val topologyFaces = Topology.faces(draft).associateBy(TopologyFace::id)
        val faceData = solved.faces.map { faceResult ->
            val topologyFace = topologyFaces[faceResult.faceId]
                ?: error("找不到成果面的原始拓扑：${faceResult.faceId}")
            val segments = ResultFaceGeometry.segments(draft, faceResult, layout.globalVertices)
            // Only confirmed structures of this face are annotated or used to set the land and
            // base flags.
            val structures = draft.structures.filter { it.faceId == faceResult.faceId && it.confirmed }
            FaceData(
                solved = faceResult,
                topology = topologyFace,
                segments = segments,
                boundary = ResultFaceGeometry.boundaryPoints(segments),
                structures = structures,
                land = ResultLandBoundaryLayout.firstFloorLandFactor(structures, template) > 0.0,
                base = ResultLandBoundaryLayout.firstFloorBaseFactor(structures, template) > 0.0
            )
        }
        // Segments from every face are grouped by geometry key, so an edge shared by two faces
        // becomes one entity. The first reference supplies the drawn geometry.
        val segmentRefs = faceData.flatMap { face -> face.segments.map { SegmentRef(it, face) } }
        val topologyBySegmentId = segmentRefs.groupBy { ResultFaceGeometry.geometryKey(it.segment) }
        val boundaryFaces = faceData.map { face ->
            ResultBoundaryFace(
                id = face.solved.faceId,
                segments = face.segments,
                boundary = face.boundary,
                land = face.land,
                base = face.base
            )
        }
        // Returns two sets of geometry keys, which the layer choice below tests by segment key.
        val topologyBoundaries = ResultLandBoundaryLayout.keys(boundaryFaces)
        val landBoundaryIds = topologyBoundaries.land
        val baseBoundaryIds = topologyBoundaries.base
        // A face counts as a floor outline when any of its structure codes matches a template
        // structure, ignoring case, whose `buildingFactor` is at least 1.0. An unknown code or a
        // null factor does not count.
        val floorOutlineBoundaryIds = if (perFloorLayout) {
            ResultLandBoundaryLayout.keys(
                faceData.map { face ->
                    ResultBoundaryFace(
                        id = face.solved.faceId,
                        segments = face.segments,
                        boundary = face.boundary,
                        land = face.structures.any { assignment ->
                            template.structures.firstOrNull { it.code.equals(assignment.standardCode, ignoreCase = true) }
                                ?.buildingFactor?.let { it >= 1.0 } == true
                        },
                        base = false
                    )
                }
            ).land
        } else {
            emptySet()
        }
        // Line width grows linearly from its 1:100 value and is then capped. For example, 0.3 at a
        // scale of 200 gives 0.6, or `maximumGeometryWidth` if that is smaller.
        val geometryWidth = (drawingStyle.geometryWidthAt100 * layout.scale / 100.0)
            .coerceAtMost(drawingStyle.maximumGeometryWidth)
        topologyBySegmentId.forEach { (segmentId, topologySegments) ->
            val geometry = topologySegments.first().segment
            // Order decides: in per-floor mode every edge goes to the outline or attachment layer,
            // and the land and base sets are never tested. Otherwise land beats base, which beats
            // structure.
            val layer = when {
                segmentId in floorOutlineBoundaryIds -> drawingStyle.floorOutlineLayer
                perFloorLayout -> drawingStyle.floorAttachmentLayer
                segmentId in landBoundaryIds -> drawingStyle.landLayer
                segmentId in baseBoundaryIds -> drawingStyle.baseLayer
                else -> drawingStyle.structureLayer
            }
            // Each edge is an open two-vertex polyline. The start vertex carries the bulge, so an
            // arc edge keeps its curve.
            entities += R2007Polyline(
                layer = layer,
                vertices = listOf(
                    R2007Vertex(geometry.start.x, geometry.start.y, geometry.bulge),
                    R2007Vertex(geometry.end.x, geometry.end.y)
                ),
                closed = false,
                constantWidth = geometryWidth
            )
        }

        // Height scales with the drawing scale but never falls below 5e-05, so text stays positive
        // at very small scales.
        val structureTextHeight = max(5e-05, drawingStyle.structureTextHeightAt100 * layout.scale / 100.0)
        faceData.forEach { face ->
            face.structures.forEach { structure ->
                val annotation = layout.annotations.getValue(structure.id)
                val position = annotation.anchor
                addText(entities, drawingStyle.structureAnnotationLayer, position.x, position.y,
                    structureTextHeight, 0.0, structure.rawText,
                    widthFactor = drawingStyle.textWidthFactor,
                    hAlign = 1, vAlign = 2, point = position)
                // A leader is drawn only when the layout gives a target, running from the text
                // anchor to that target.
                annotation.leaderTarget?.let { target ->
                    entities += R2007Line(
                        drawingStyle.structureAnnotationLayer,
                        position.x,
                        position.y,
                        target.x,
                        target.y
                    )
                }
            }
        }

        val dimensionTextHeight = max(5e-05, drawingStyle.dimensionTextHeightAt100 * layout.scale / 100.0)
        // The labels come from `ResultDimensionLayout`. Each label gives the segment, its value in
        // metres and the interior side used to place the text inside the face.
        val dimensionLabels = ResultDimensionLayout.labels(
            draft,
            faceData.map { face ->
                ResultDimensionFace(
                    solved = face.solved,
                    segments = face.segments,
                    boundary = face.boundary
                )
            }
        )
        dimensionLabels.forEach { label ->
            val segment = label.segment
            // The text point is pushed toward the face interior by an offset derived from the text
            // height.
            val point = ResultFaceGeometry.inwardDimensionPoint(
                segment,
                label.interior,
                ResultFaceGeometry.dimensionCenterOffset(dimensionTextHeight)
            )
            // `atan2` gives degrees in (-180, 180]. For example, a segment running right to left
            // gives 180, which folds to 0, and -135 folds to 45.
            var direction = Math.toDegrees(
                atan2(
                    segment.end.y - segment.start.y,
                    segment.end.x - segment.start.x
                )
            )
            // Keep dimension text upright: fold the angle into (-90, 90].
            while (direction > 90.0) direction -= 180.0
            while (direction <= -90.0) direction += 180.0
            // The length is printed with `template.lengthDigits` through `MetricPrecision`, and
            // the text is anchored at the same point it is inserted at.
            addText(
                entities, drawingStyle.dimensionLayer, point.x, point.y, dimensionTextHeight,
                direction,
                MetricPrecision.format(label.valueMeters, template.lengthDigits),
                widthFactor = drawingStyle.textWidthFactor,
                hAlign = 1, vAlign = 2, point = point
            )
        }

        // With the frame excluded the loop runs zero times, but the layers registered above
        // remain.
        val frameObjectCount = if (includeFrame) objects.length() else 0
        for (index in 0 until frameObjectCount) {
            val output = objects.getJSONObject(index)
            val layer = output.getString("layer")
            // Objects whose kind is not one of these are skipped without error.
            when (output.optString("kind")) {
                "line" -> {
                    val start = framePoint(layout, output, "start")
                    val end = framePoint(layout, output, "end")
                    entities += R2007Line(layer, start.x, start.y, end.x, end.y)
                }
                "polyline" -> {
                    val points = output.getJSONArray("points")
                    // Points are stored as flat x, y pairs; a trailing unpaired value is ignored.
                    val vertices = buildList {
                        // For example, 5 values give indices 0 and 2, which make two vertices.
                        for (pointIndex in 0 until points.length() - 1 step 2) {
                            // Polyline points are scaled about the layout centre by `factor` here,
                            // not through `layout.transform`.
                            add(
                                R2007Vertex(
                                    x = layout.centerX + points.getDouble(pointIndex) * factor,
                                    y = layout.centerY + points.getDouble(pointIndex + 1) * factor
                                )
                            )
                        }
                    }
                    entities += R2007Polyline(
                        layer = layer,
                        vertices = vertices,
                        closed = output.optBoolean("closed")
                    )
                }
                "text", "attribute" -> {
                    // Invisible objects produce nothing.
                    if (!output.optBoolean("invisible")) {
                        // An attribute uses the field bound to its tag and falls back to its own
                        // text when the tag is not in `fields`.
                        val text = if (output.optString("kind") == "attribute")
                            fields[output.optString("tag")] ?: output.optString("text")
                        else output.optString("text")
                        // Empty text, including an empty bound field value, adds no entity.
                        if (text.isNotEmpty()) {
                            val point = framePoint(layout, output, "insert")
                            val hAlign = output.optInt("hAlign", 0)
                            val vAlign = output.optInt("vAlign", 0)
                            // A separate alignment point is used only when some alignment is
                            // nonzero and the object has "align". Otherwise it stays null.
                            val alignment = if ((hAlign != 0 || vAlign != 0) && output.has("align"))
                                framePoint(layout, output, "align") else null
                            // Height is scaled by the frame factor with the same 5e-05 floor.
                            // Rotation is passed through unchanged.
                            addText(
                                entities, layer, point.x, point.y,
                                max(5e-05, output.optDouble("height", 0.2) * factor),
                                output.optDouble("rotation", 0.0),
                                text,
                                output.optString("style", "Standard"),
                                output.optDouble("widthFactor", 1.0),
                                output.optDouble("oblique", 0.0),
                                hAlign,
                                vAlign,
                                alignment
                            )
                        }
                    }
                }
            }
        }

        // The layers go out in the map's insertion order.
        return Scene(layout, requiredLayers.values.toList(), styles, entities)
    }

    /**
     * Throws `JSONException` when `key` is missing or is not an array.
     */
    @Throws(JSONException::class)
    private fun framePoint(layout: ResultFrameLayout, obj: JSONObject, key: String) =
        layout.transform(obj.getJSONArray(key))

    /**
     * A blank style name becomes "Standard". A null `point` leaves both alignment coordinates
     * null.
     */
    private fun addText(
        entities: MutableList<R2007Entity>,
        layer: String,
        x: Double,
        y: Double,
        height: Double,
        rotation: Double,
        text: String,
        style: String = "Standard",
        widthFactor: Double = 1.0,
        oblique: Double = 0.0,
        hAlign: Int = 0,
        vAlign: Int = 0,
        point: ResultFramePoint? = null
    ) {
        entities += R2007Text(
            layer = layer,
            x = x,
            y = y,
            height = height,
            value = text,
            rotation = rotation,
            style = style.ifBlank { "Standard" },
            width = widthFactor,
            oblique = oblique,
            horizontalAlignment = hAlign,
            verticalAlignment = vAlign,
            alignmentX = point?.x,
            alignmentY = point?.y
        )
    }

    /**
     * Returns the builder's read-back errors as a mutable copy. An empty list means the bytes
     * passed.
     */
    fun validate(bytes: ByteArray): List<String> {
        bytes.toString(Charsets.UTF_8)
        return R2007DxfBuilder.validate(bytes).toMutableList()
    }

    /**
     * Pairs an edge with the face it came from, so shared edges can be grouped by geometry key.
     */
    private data class SegmentRef(
        val segment: ResultFaceSegment,
        val face: FaceData
    )

    /**
     * `land` and `base` are true when the first-floor factor computed for the face's confirmed
     * structures is above zero.
     */
    private data class FaceData(
        val solved: SolvedFace,
        val topology: TopologyFace,
        val segments: List<ResultFaceSegment>,
        val boundary: List<ResultFramePoint>,
        val structures: List<StructureAssignment>,
        val land: Boolean,
        val base: Boolean
    )

    /**
     * `write` builds DXF from `layers`, `styles` and `entities`, and reads `scale` and `bounds`
     * from `layout`.
     */
    data class Scene(
        val layout: ResultFrameLayout,
        val layers: List<R2007Layer>,
        val styles: List<R2007Style>,
        val entities: List<R2007Entity>
    )
}
