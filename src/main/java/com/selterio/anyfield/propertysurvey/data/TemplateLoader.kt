/*
 * Turns a template-runtime JSON text into a ProjectTemplate and stops with an exception on an
 * unsupported schema, a missing required key or a value that breaks a rule. parse reads the root's
 * object, roles, sketch and optional propertyPlan blocks, finds the sections that roles point to
 * through pages and sections, and builds the whole template in one constructor call. Private
 * JSONObject and JSONArray extensions do the repeated extraction. The object keeps no state, so
 * its calls need no order, and createTrustedRuntime only packs its arguments without reading them.
 */
package com.selterio.anyfield.propertysurvey.data

import com.selterio.anyfield.propertysurvey.geometry.CadFrameParser
import com.selterio.anyfield.propertysurvey.model.BusinessMarkerConfiguration
import com.selterio.anyfield.propertysurvey.model.FrameBinding
import com.selterio.anyfield.propertysurvey.model.MarkerSurveyLink
import com.selterio.anyfield.propertysurvey.model.PhotoCategory
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.ResultDrawingStyle
import com.selterio.anyfield.propertysurvey.model.ResultLayoutOptions
import com.selterio.anyfield.propertysurvey.model.ResultMetricRule
import com.selterio.anyfield.propertysurvey.model.StructureType
import com.selterio.anyfield.propertysurvey.model.SurveyInputField
import com.selterio.anyfield.propertysurvey.model.SurveyLayout
import com.selterio.anyfield.propertysurvey.model.SurveyRecordType
import com.selterio.anyfield.propertysurvey.model.TemplateField
import org.json.JSONArray
import org.json.JSONObject

object TemplateLoader {

    /**
     * Passes the four arguments in order to the ProjectRuntimeBundle constructor; nothing is
     * parsed or checked here.
     */
    fun createTrustedRuntime(
        runtimeText: String,
        assets: Map<String, ByteArray>,
        sourceDigest: String,
        dictionary: JSONObject? = null
    ): ProjectRuntimeBundle = ProjectRuntimeBundle(
        runtimeText,
        assets,
        sourceDigest,
        dictionary
    )

    /**
     * Any failure inside, whether a JSONException, an IllegalArgumentException from require or an
     * IllegalStateException from error, leaves parse without a template.
     */
    fun parse(text: String): ProjectTemplate {
        // Malformed text throws JSONException before any checks run.
        val root = JSONObject(text)
        // The schema must match this exact string, or require throws IllegalArgumentException.
        require(root.getString("schema") == "any.template-runtime/v2") { "模板运行配置不受支持" }
        val obj = root.getJSONObject("object")
        // When numberField is absent, houseFields is empty, and objectSectionId and
        // objectNumberFieldId become empty strings.
        val numberRef = obj.optJSONObject("numberField")
        // A missing roles block becomes an empty object, so attachmentRecord and markerLink both
        // read as null.
        val roles = root.optJSONObject("roles") ?: JSONObject()
        val attachmentRole = roles.optJSONObject("attachmentRecord")
        val linkRole = roles.optJSONObject("markerLink")
        val numberSection = numberRef?.let {
            // Once numberField is present, pageId and sectionId are required, and section() throws
            // unless exactly one page and one section match.
            section(root, it.getString("pageId"), it.getString("sectionId"))
        }
        val attachmentSection = attachmentRole?.let {
            section(root, it.getString("pageId"), it.getString("sectionId"))
        }
        // sketch is required, unlike propertyPlan.
        val sketch = root.getJSONObject("sketch")
        // When propertyPlan is present, its precision, geometry, style, frame, layout,
        // frameBindings and metrics entries are all required, because getJSONObject and
        // getJSONArray throw instead of returning null. The defaults below are used only when the
        // whole block is absent.
        val propertyPlan = root.optJSONObject("propertyPlan")
        val precision = propertyPlan?.getJSONObject("precision")
        val geometry = propertyPlan?.getJSONObject("geometry")
        val drawing = propertyPlan?.getJSONObject("style")
        // The layers, textHeightsAt100 and structureLeader entries are required inside style.
        val layers = drawing?.getJSONObject("layers")
        val textHeights = drawing?.getJSONObject("textHeightsAt100")
        val labels = drawing?.getJSONObject("structureLeader")
        // The value returned by CadFrameParser.read is discarded. The call runs so that any
        // exception it throws ends parse, while the frame object itself stays available for
        // frameAsset.
        val frame = propertyPlan?.getJSONObject("frame")?.also {
            CadFrameParser.read(it.getJSONObject("parsed").toString())
        }
        // businessMarkers must be present in sketch. Its enabled flag and geometryTypes are copied
        // into the template.
        val businessMarkers = BusinessMarkerConfiguration.parse(sketch.getJSONObject("businessMarkers"))
        // The summary and search field id lists keep only entries whose sectionId equals the
        // numberField's sectionId. For example, with sectionId "h", an entry {sectionId "a",
        // fieldId "x"} is dropped. numberRule, term and numberLabel are required on object.
        // Without propertyPlan, the template gets nodeSnapDp 5, text heights 0.30 and 0.15,
        // lengthDigits 2, areaDigits 4, "after_sum", the "combined" layout with merging on, empty
        // bindings and metrics, empty layer names and color 7.
        return ProjectTemplate(
            id = root.getString("templateId"),
            version = root.getString("version"),
            name = root.getString("name"),
            houseFields = numberSection.fields(numberRef?.optString("fieldId").orEmpty()),
            attachmentFields = attachmentSection.fields(""),
            attachmentTypes = sketch.getJSONArray("attachmentTypes").objects().map { item ->
                SurveyRecordType(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    group = item.getString("group"),
                    entryMode = item.getString("entryMode"),
                    unit = item.getString("unit"),
                    measureMode = item.getString("measureMode"),
                    specificationHint = item.optString("specificationHint"),
                    specificationOptions = item.optJSONArray("specificationOptions")
                        ?.strings().orEmpty(),
                    sort = item.getInt("sort"),
                    inputFields = SurveyInputField.parse(item.getJSONArray("inputFields"))
                )
            },
            photoCategories = sketch.getJSONArray("photoCategories").objects().map { item ->
                PhotoCategory(
                    id = item.getString("id"),
                    label = item.getString("label"),
                    requiredCount = item.getInt("requiredCount"),
                    formId = item.getString("sectionId"),
                    fieldId = item.getString("fieldId"),
                    maxCount = item.getInt("maxCount"),
                    requiredWhen = item.optString("requiredWhen"),
                    visibleWhen = item.optString("visibleWhen"),
                    relatedFieldId = item.optString("relatedFieldId")
                )
            },
            surveyLayout = SurveyLayout(
                houseLabel = obj.getString("term"),
                attachmentsLabel = attachmentSection?.getString("title").orEmpty()
            ),
            markerSurveyLink = linkRole?.let {
                // Built only when roles.markerLink exists; its four keys are then required.
                MarkerSurveyLink(
                    surveySection = it.getString("sectionId"),
                    idFieldId = it.getString("numberFieldId"),
                    focusFieldId = it.getString("nameFieldId"),
                    actionLabel = it.getString("actionLabel")
                )
            },
            structures = sketch.getJSONArray("structures").objects().map { item ->
                // Factors must be exactly 0 or 1 (boxed equality, as in a set lookup)
                val landFactor = item.getDouble("landFactor")
                // A factor of 0.5 makes parse fail. Because the comparison is on boxed Doubles,
                // -0.0 is also rejected, even though it compares equal to 0.0 as a primitive.
                require(landFactor in setOf(0.0, 1.0)) { "用地系数无效" }
                val baseFactor = item.getDouble("baseFactor")
                require(baseFactor in setOf(0.0, 1.0)) { "建基系数无效" }
                StructureType(
                    code = item.getString("code"),
                    name = item.getString("name"),
                    aliases = item.getJSONArray("aliases").strings(),
                    shortName = item.getString("shortName"),
                    landFactor = landFactor,
                    baseFactor = baseFactor,
                    buildingFactor = if (item.isNull("buildingFactor")) {
                        // isNull is true both for an explicit JSON null and for a missing key, so
                        // either case yields NaN rather than a null value.
                        Double.NaN
                    } else {
                        item.getDouble("buildingFactor")
                    },
                    primary = item.getBoolean("primary"),
                    category = item.getString("category")
                )
            },
            nodeSnapDp = geometry?.getDouble("nodeSnapDp")?.toFloat() ?: 5f,
            resultDrawing = ResultDrawingStyle(
                landLayer = layers.layer("landBoundary"),
                baseLayer = layers.layer("baseBoundary"),
                structureLayer = layers.layer("structureLine"),
                structureAnnotationLayer = layers.layer("structureText"),
                dimensionLayer = layers.layer("dimensionText"),
                landColor = layers.color("landBoundary"),
                baseColor = layers.color("baseBoundary"),
                structureColor = layers.color("structureLine"),
                annotationColor = layers.color("structureText"),
                structureTextHeightAt100 = textHeights?.getDouble("structure") ?: 0.30,
                dimensionTextHeightAt100 = textHeights?.getDouble("dimension") ?: 0.15,
                dimensionDigits = precision?.getInt("lengthDigits") ?: 2,
                dimensionColor = layers.color("dimensionText"),
                floorOutlineLayer = layers.layer("floorOutline"),
                floorOutlineColor = layers.color("floorOutline"),
                floorAttachmentLayer = layers.layer("floorAttachmentLine"),
                floorAttachmentColor = layers.color("floorAttachmentLine"),
                frameLayer = layers.layer("frame"),
                frameColor = layers.color("frame"),
                leaderPenetrationPaperMm = labels?.getDouble("penetrationPaperMm") ?: 2.0,
                leaderMaxInteriorSpanRatio = labels?.getDouble("maxInteriorSpanRatio") ?: 0.45,
                leaderMinTextHeightRatio = labels?.getDouble("minTextHeightRatio") ?: 0.80
            ),
            lengthAdjustmentToleranceMeters = geometry?.getDouble("lengthAdjustmentToleranceMeters") ?: 0.05,
            lengthDigits = precision?.getInt("lengthDigits") ?: 2,
            areaDigits = precision?.getInt("areaDigits") ?: 4,
            areaAggregationRounding = precision?.getString("areaAggregationRounding")
                ?: "after_sum",
            frameAsset = frame?.getJSONObject("asset")?.getString("fileName").orEmpty(),
            resultLayout = ResultLayoutOptions(
                mode = propertyPlan?.getJSONObject("layout")?.getString("mode") ?: "combined",
                mergeEquivalentFloors = propertyPlan?.getJSONObject("layout")
                    ?.getBoolean("mergeEquivalentFloors") ?: true
            ),
            frameBindings = propertyPlan?.getJSONArray("frameBindings")?.objects()?.map {
                // Each binding needs all four string keys.
                FrameBinding(
                    tag = it.getString("tag"),
                    sourceType = it.getString("sourceType"),
                    source = it.getString("source"),
                    emptyPolicy = it.getString("emptyPolicy")
                )
            }.orEmpty(),
            resultMetrics = propertyPlan?.getJSONArray("metrics")?.objects()?.map {
                // digits becomes null when the key is missing or null, while every other key is
                // required and groupBy must be an array.
                ResultMetricRule(
                    id = it.getString("id"),
                    outputName = it.getString("outputName"),
                    valueType = it.getString("valueType"),
                    source = it.getString("source"),
                    filter = it.getString("filter"),
                    groupBy = it.getJSONArray("groupBy").strings(),
                    groupSelection = it.getString("groupSelection"),
                    aggregate = it.getString("aggregate"),
                    valueField = it.getString("valueField"),
                    floorRange = it.getString("floorRange"),
                    digits = if (it.isNull("digits")) null else it.getInt("digits"),
                    emptyPolicy = it.getString("emptyPolicy")
                )
            }.orEmpty(),
            businessMarkersEnabled = businessMarkers.enabled,
            businessMarkerGeometryTypes = businessMarkers.geometryTypes,
            objectSectionId = numberRef?.optString("sectionId").orEmpty(),
            objectNumberFieldId = numberRef?.optString("fieldId").orEmpty(),
            objectNumberLabel = obj.getString("numberLabel"),
            objectTerm = obj.getString("term"),
            attachmentSectionId = attachmentRole?.getString("sectionId").orEmpty(),
            attachmentTypeFieldId = attachmentRole?.getString("typeFieldId").orEmpty(),
            attachmentUnitFieldId = attachmentRole?.getString("unitFieldId").orEmpty(),
            attachmentQuantityFieldId = attachmentRole?.getString("quantityFieldId").orEmpty(),
            attachmentNumberFieldId = linkRole?.getString("numberFieldId").orEmpty(),
            attachmentNameFieldId = linkRole?.getString("nameFieldId").orEmpty(),
            objectNumberPrefix = obj.getJSONObject("numberRule").getString("prefix"),
            objectNumberDigits = obj.getJSONObject("numberRule").getInt("digits"),
            objectAutoIncrement = obj.getJSONObject("numberRule").getBoolean("autoIncrement"),
            objectSummaryFieldIds = obj.getJSONArray("listSummaryFields").objects()
                .filter { it.getString("sectionId") == numberRef?.optString("sectionId").orEmpty() }
                .map { it.getString("fieldId") },
            objectSearchFieldIds = obj.getJSONArray("searchFields").objects()
                .filter { it.getString("sectionId") == numberRef?.optString("sectionId").orEmpty() }
                .map { it.getString("fieldId") }
        )
    }

    /**
     * Builds form fields from a section, returning an empty list for a null section and skipping
     * photo and attachment fields. parse passes the numberField's fieldId for house fields and an
     * empty id for attachment fields.
     */
    private fun JSONObject?.fields(
        explicitDeviceNumberFieldId: String
    ): List<TemplateField> {
        if (this == null) return emptyList()
        // The section must have a fields array.
        return getJSONArray("fields").objects()
            .filterNot { it.getString("type") in setOf("photo", "attachment") }
            .map {
                val type = it.getString("type")
                // An absent options array yields no options and an empty label map.
                val options = it.optJSONArray("options")?.objects().orEmpty()
                // This reads from the section, the extension receiver, not from the field it. The
                // same summary id list therefore applies to every field, and a field is
                // list-visible when its id appears in record.variantSelector.summaryFieldIds.
                val entrySummaryIds = optJSONObject("record")
                    ?.optJSONObject("variantSelector")
                    ?.optJSONArray("summaryFieldIds")?.strings().orEmpty()
                // Type maps to inputMode as follows: number becomes decimal, single_choice becomes
                // select, and text keeps its own inputMode unless that is blank. Any other type,
                // such as "date", throws. readOnly is true for the explicit number field, for
                // readOnly true, or when defaultSource is houseId, recordNumber or measurement.
                // For duplicate option values, options keeps both entries, but optionLabels keeps
                // the label of the last one.
                TemplateField(
                    id = it.getString("id"),
                    label = it.getString("label"),
                    hint = it.optString("placeholder"),
                    required = it.getBoolean("required"),
                    inputMode = when (type) {
                        "multiline" -> "multiline"
                        "number" -> "decimal"
                        "text" -> it.optString("inputMode").ifBlank { "text" }
                        "single_choice" -> "select"
                        else -> error("字段类型不受支持")
                    },
                    listVisible = it.getString("id") in entrySummaryIds,
                    formWidth = it.optString("formWidth", "auto"),
                    defaultSource = if (it.getString("id") == explicitDeviceNumberFieldId) {
                        "houseId"
                    } else {
                        // The explicit number field's defaultSource is forced to houseId above;
                        // any other field falls back to manual when the key is missing.
                        it.optString("defaultSource", "manual")
                    },
                    defaultValue = it.optString("defaultValue"),
                    options = options.map { option -> option.getString("value") },
                    requiredWhen = it.optString("requiredWhen"),
                    visibleWhen = it.optString("visibleWhen"),
                    unit = it.optString("unit"),
                    readOnly = it.getString("id") == explicitDeviceNumberFieldId ||
                            it.optBoolean("readOnly") ||
                            it.optString("defaultSource") in setOf("houseId", "recordNumber", "measurement"),
                    optionLabels = options.associate { option ->
                        option.getString("value") to option.getString("label")
                    }
                )
            }
    }

    /**
     * The empty-string result applies only when layers is null. Once layers exists, a missing
     * layer entry throws, because getJSONObject never returns null.
     */
    private fun JSONObject?.layer(name: String): String =
        this?.getJSONObject(name)?.getString("name").orEmpty()

    /**
     * Color 7 is used only when layers is null, and a present layer entry must carry an integer
     * color.
     */
    private fun JSONObject?.color(name: String): Int =
        this?.getJSONObject(name)?.getInt("color") ?: 7

    /**
     * Throws if any element is not a JSON object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * Reads every index in order, so the resulting list has the same length as the array.
     */
    private fun JSONArray.strings(): List<String> =
        (0 until length()).map { getString(it) }

    // Looks up the single section with the given id on the single page with the given id
    private fun section(root: JSONObject, pageId: String, sectionId: String): JSONObject =
        root.getJSONArray("pages").objects().single { it.getString("id") == pageId }
            .getJSONArray("sections").objects().single { it.getString("id") == sectionId }

}
