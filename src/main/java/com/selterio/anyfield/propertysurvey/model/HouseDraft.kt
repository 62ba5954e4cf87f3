/*
 * Holds one house survey draft as mutable in-memory state and converts it to and from a JSON
 * document. toJson writes each collection and nested record through that element's own toJson,
 * while the source mapping and placement go through forDraft so they are written relative to this
 * draft. fromJson rebuilds the draft from the same keys with lenient defaults. It then runs marker
 * validation, and only after that captures the source mapping and placement against the finished
 * draft. The invalidation flag is derived on save and may be reset on load, so the two methods
 * together decide whether a stale placement survives a round trip.
 */
package com.selterio.anyfield.propertysurvey.model

import com.selterio.anyfield.propertysurvey.ui.BusinessMarkerPolicy
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The lists, map and set are mutable containers that callers edit in place, and only the scalar
 * fields can be reassigned. Constructor defaults stamp createdAt and updatedAt with the current
 * time and give surveyRecordId a random UUID. fromJson passes explicit values for all three, so
 * those defaults apply only to drafts created in code.
 */
data class HouseDraft(
    var houseId: String,
    var templateId: String,
    var templateVersion: String,
    var revision: Long = 0,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    val nodes: MutableList<DraftNode> = mutableListOf(),
    val edges: MutableList<DraftEdge> = mutableListOf(),
    val rightAngleConstraints: MutableList<RightAngleConstraint> = mutableListOf(),
    val inks: MutableList<InkStroke> = mutableListOf(),
    val relations: MutableList<RelationGesture> = mutableListOf(),
    val measurements: MutableList<Measurement> = mutableListOf(),
    val structures: MutableList<StructureAssignment> = mutableListOf(),
    val annotations: MutableList<TextAnnotation> = mutableListOf(),
    val houseFields: MutableMap<String, String> = linkedMapOf(),
    val attachments: MutableList<AttachmentRow> = mutableListOf(),
    val autoRecognizedFieldKeys: MutableSet<String> = linkedSetOf(),
    var solveRecord: SolveRecord? = null,
    var workStatus: String = "draft",
    var completion: CompletionSnapshot? = null,
    var resultArtifact: ArtifactRecord? = null,
    val resultVersions: MutableList<ArtifactRecord> = mutableListOf(),
    var projectId: String = "",
    val surveyRecordId: String = UUID.randomUUID().toString(),
    val photos: MutableList<SurveyPhoto> = mutableListOf(),
    var dictionaryRevision: Int = 0,
    val businessMarkers: MutableList<BusinessMarker> = mutableListOf(),
    var sourceMapping: CadSourceMapping? = null,
    var sourcePlacement: CadSourcePlacement? = null,
    var sourcePlacementInvalidated: Boolean = false
) {
    // A placement counts as invalid when flagged, or when it exists but no longer resolves for this draft.
    @Throws(JSONException::class)
    fun hasInvalidSourcePlacement(): Boolean =
        sourcePlacementInvalidated || sourcePlacement.let { it != null && it.forDraft(this) == null }

    // Nullable records are passed to put as null, which org.json treats as removing the key. An
    // absent solveRecord, completion, result artifact, mapping or placement therefore leaves its
    // key out instead of writing JSON null. The coordinateSpace block marks geometry as abstract
    // canvas units that are not authoritative for metric use. sourcePlacementInvalidated is
    // written from hasInvalidSourcePlacement, so a placement whose forDraft returns null is
    // dropped from the output while the flag is written as true. Any JSONException that
    // hasInvalidSourcePlacement throws escapes from toJson.
    fun toJson(): JSONObject = JSONObject()
        .put("schema", "anyfield.property-survey.house-draft/1")
        .put("houseId", houseId)
        .put("coordinateSpace", JSONObject().put("kind", "topology-canvas").put("unit", "abstract").put("authoritativeForMetricGeometry", false))
        .put("templateId", templateId)
        .put("templateVersion", templateVersion)
        .put("projectId", projectId)
        .put("surveyRecordId", surveyRecordId)
        .put("dictionaryRevision", dictionaryRevision)
        .put("businessMarkers", JSONArray().also { markers -> businessMarkers.forEach { markers.put(it.toJson()) } })
        .put("photos", JSONArray().also { values -> photos.forEach { values.put(it.toJson()) } })
        .put("revision", revision)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("nodes", JSONArray().also { values -> nodes.forEach { values.put(it.toJson()) } })
        .put("edges", JSONArray().also { values -> edges.forEach { values.put(it.toJson()) } })
        .put("rightAngleConstraints", JSONArray().also { values -> rightAngleConstraints.forEach { values.put(it.toJson()) } })
        .put("inks", JSONArray().also { values -> inks.forEach { values.put(it.toJson()) } })
        .put("relations", JSONArray().also { values -> relations.forEach { values.put(it.toJson()) } })
        .put("measurements", JSONArray().also { values -> measurements.forEach { values.put(it.toJson()) } })
        .put("structures", JSONArray().also { values -> structures.forEach { values.put(it.toJson()) } })
        .put("annotations", JSONArray().also { values -> annotations.forEach { values.put(it.toJson()) } })
        .put("houseFields", JSONObject(houseFields))
        .put("attachments", JSONArray().also { values -> attachments.forEach { values.put(it.toJson()) } })
        .put("autoRecognizedFieldKeys", JSONArray(autoRecognizedFieldKeys.toList()))
        .put("solveRecord", solveRecord?.toJson())
        .put("workStatus", workStatus)
        .put("completion", completion?.toJson())
        .put("resultArtifact", resultArtifact?.toJson())
        .put("resultVersions", JSONArray().also { values -> resultVersions.forEach { values.put(it.toJson()) } })
        .put("sourceMapping", sourceMapping?.forDraft(this))
        .put("sourcePlacement", sourcePlacement?.forDraft(this))
        .put("sourcePlacementInvalidated", hasInvalidSourcePlacement())

    companion object {
        // Only houseId is required, and getString throws JSONException when it is missing. Other
        // scalars fall back leniently. Missing timestamps and revision become 0 rather than the
        // current time, templateId and templateVersion become empty, and workStatus becomes draft.
        // A blank or absent surveyRecordId is replaced by id("survey"). houseFields keeps the JSON
        // key order. autoRecognizedFieldKeys collapses duplicate strings into one set entry, so
        // [a, a, b] loads as {a, b}.
        fun fromJson(o: JSONObject): HouseDraft = HouseDraft(
            houseId = o.getString("houseId"),
            templateId = o.optString("templateId"),
            templateVersion = o.optString("templateVersion"),
            revision = o.optLong("revision"),
            createdAt = o.optLong("createdAt"),
            updatedAt = o.optLong("updatedAt"),
            nodes = o.optJSONArray("nodes")?.objects()?.map { DraftNode.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            edges = o.optJSONArray("edges")?.objects()?.map { DraftEdge.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            rightAngleConstraints = o.optJSONArray("rightAngleConstraints")?.objects()?.map { RightAngleConstraint.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            inks = o.optJSONArray("inks")?.objects()?.map { InkStroke.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            relations = o.optJSONArray("relations")?.objects()?.map { RelationGesture.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            measurements = o.optJSONArray("measurements")?.objects()?.map { Measurement.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            structures = o.optJSONArray("structures")?.objects()?.map { StructureAssignment.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            annotations = o.optJSONArray("annotations")?.objects()?.map { TextAnnotation.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            houseFields = o.optJSONObject("houseFields")?.let { fields -> fields.keys().asSequence().associateWithTo(linkedMapOf()) { fields.optString(it) } } ?: mutableMapOf(),
            attachments = o.optJSONArray("attachments")?.objects()?.map { AttachmentRow.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            autoRecognizedFieldKeys = (o.optJSONArray("autoRecognizedFieldKeys")?.strings() ?: mutableListOf()).toMutableSet(),
            solveRecord = o.optJSONObject("solveRecord")?.let(SolveRecord::fromJson),
            workStatus = o.optString("workStatus", "draft"),
            completion = o.optJSONObject("completion")?.let(CompletionSnapshot::fromJson),
            resultArtifact = o.optJSONObject("resultArtifact")?.let(ArtifactRecord::fromJson),
            resultVersions = o.optJSONArray("resultVersions")?.objects()?.map { ArtifactRecord.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            projectId = o.optString("projectId", ""),
            dictionaryRevision = o.optInt("dictionaryRevision", 0),
            surveyRecordId = o.optString("surveyRecordId").ifBlank { id("survey") },
            businessMarkers = o.optJSONArray("businessMarkers")?.objects()?.map { BusinessMarker.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf(),
            sourcePlacementInvalidated = o.optBoolean("sourcePlacementInvalidated", false),
            photos = o.optJSONArray("photos")?.objects()?.map { SurveyPhoto.fromJson(it as JSONObject) }?.toMutableList() ?: mutableListOf()
        ).also { draft ->
            BusinessMarkerPolicy.validate(draft)
            // Mapping and placement are captured after construction because capture takes the
            // fully built draft. They are also captured after BusinessMarkerPolicy.validate, so
            // validation runs on a draft with neither set.
            o.optJSONObject("sourceMapping")?.let { draft.sourceMapping = CadSourceMapping.capture(it, draft) }
            // Capturing a placement clears the stored flag, so the loaded flag survives only when
            // no placement object is present. For example, a draft saved with an unresolvable
            // placement has no sourcePlacement key and a flag of true, so it reloads still
            // invalid. JSON with both a placement object and a flag of true reloads with the flag
            // false, and hasInvalidSourcePlacement then depends only on forDraft.
            o.optJSONObject("sourcePlacement")?.let { draft.sourcePlacement = CadSourcePlacement.capture(it, draft); draft.sourcePlacementInvalidated = false }
        }
    }
}
