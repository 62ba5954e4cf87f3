/*
 * Checks a CAD sketch mapping JSON against a house draft and keeps it only while the draft's
 * geometry is unchanged. The only way to build one is capture, which validates keys, node and edge
 * correspondence, coordinates, arcs, faces and transform, throwing IllegalArgumentException on the
 * first failure. It stores the mapping text together with a canonical fingerprint of the draft.
 * forDraft recomputes that fingerprint and returns the mapping only on an exact match.
 */
package com.selterio.anyfield.propertysurvey.model

import org.json.JSONArray
import org.json.JSONObject

class CadSourceMapping private constructor(private val raw: String, private val acceptedInput: String) {
  /**
   * Each call parses raw again, so callers get their own object, and null means at least one
   * fingerprinted field of the draft now differs.
   */
  fun forDraft(draft: HouseDraft): JSONObject? = if (input(draft) == acceptedInput) JSONObject(raw) else null
  companion object {
    /**
     * Only these draft JSON fields enter the fingerprint, so edits to any other field keep the
     * mapping valid.
     */
    private val inputKeys = listOf("houseId", "surveyRecordId", "coordinateSpace", "nodes", "edges", "rightAngleConstraints", "inks", "relations", "measurements", "structures", "annotations", "businessMarkers")
    fun capture(mapping: JSONObject, draft: HouseDraft): CadSourceMapping {
      // Rejects any unknown top-level key, although keys in this set are not all required.
      mapping.keys().asSequence().forEach { require(it in setOf("schema", "objectId", "houseNumber", "sourceSha256", "unit", "rawModelDigest", "entities", "nodes", "transform", "identitySource", "ignoredAnnotations")) { "工作图关联格式不受支持" } }
      require(mapping.getString("schema") == "anydraw.cad-sketch-mapping/v1" && mapping.getString("objectId") == draft.surveyRecordId && mapping.getString("houseNumber") == draft.houseId && mapping.getString("unit") == "m") { "工作图关联不属于当前房屋，请重新下载完整资料" }
      listOf("sourceSha256", "rawModelDigest").forEach { require(mapping.getString(it).matches(Regex("[a-f0-9]{64}"))) { "工作图关联校验信息不完整" } }
      // associateBy keeps one entry per id, so a smaller map means the draft has duplicate ids.
      val draftNodes = draft.nodes.associateBy { it.id }; val draftEdges = draft.edges.associateBy { it.id }; require(draftNodes.size == draft.nodes.size && draftEdges.size == draft.edges.size) { "草图节点或边重复，请核对原图" }
      val nodes = mapping.getJSONArray("nodes"); require(nodes.length() in 2..4000) { "工作图关联节点数量无效" }; val nodeIds = mutableSetOf<String>(); val points = mutableMapOf<String, List<Double>>()
      // Each node must exist in the draft and appear once, and its point is kept for the endpoint
      // comparisons below.
      for (i in 0 until nodes.length()) { val node = nodes.getJSONObject(i); val id = node.getString("id"); require(id.length in 1..128 && id in draftNodes && nodeIds.add(id)) { "工作图关联节点与原草图不一致" }; node.getJSONArray("pointMeters").capturePoint(); points[id] = List(3) { node.getJSONArray("pointMeters").getDouble(it) } }
      val jsonEntities = mapping.getJSONArray("entities"); val keys = mutableSetOf<String>(); val entityFaces = mutableMapOf<String, MutableSet<String?>>(); require(jsonEntities.length() in 1..2000) { "工作图图元关联数量无效" }
      // Endpoints may match the edge in either direction. segmentIndex is also read as a double,
      // so 2.5 is rejected even though getInt would give 2. The key must equal handle/index, for
      // example 1A/0, and be unique. Stored coordinates must lie within 1e-7 m of the mapped
      // nodes. controlMeters must be present and either null or an array, and it is an array
      // exactly for ARC edges, whose sagitta must be positive while every other kind needs 0.
      for (i in 0 until jsonEntities.length()) { val entity = jsonEntities.getJSONObject(i); require(entity.getString("type") in setOf("Line", "LwPolyline", "Polyline2D", "Arc", "Circle")) { "工作图图元类型不受支持" }; val edge = draftEdges[entity.getString("edgeId")] ?: throw IllegalArgumentException("工作图关联的边已不存在"); val start = entity.getString("startNodeId"); val end = entity.getString("endNodeId"); require(start != end && start in nodeIds && end in nodeIds && (edge.startNodeId == start && edge.endNodeId == end || edge.startNodeId == end && edge.endNodeId == start)) { "工作图关联端点与原草图不一致" }; val handle = entity.getString("handle"); val index = entity.getInt("segmentIndex"); require(handle.matches(Regex("[0-9A-F]{1,32}")) && index in 0..1999 && entity.getDouble("segmentIndex") == index.toDouble() && entity.getString("key") == "$handle/$index" && keys.add(entity.getString("key"))) { "工作图图元关联重复或无效" }; entity.getJSONArray("startMeters").capturePoint(); entity.getJSONArray("endMeters").capturePoint(); require((0..2).all { kotlin.math.abs(entity.getJSONArray("startMeters").getDouble(it) - points.getValue(start)[it]) <= 1e-7 } && (0..2).all { kotlin.math.abs(entity.getJSONArray("endMeters").getDouble(it) - points.getValue(end)[it]) <= 1e-7 }) { "工作图关联端点坐标不一致" }; require(entity.has("controlMeters") && (entity.isNull("controlMeters") || entity.optJSONArray("controlMeters") != null)) { "工作图圆弧关联无效" }; entity.optJSONArray("controlMeters")?.let { it.capturePoint(); Unit }; require(entity.getDouble("sagittaMeters").let { !it.isInfinite() && !it.isNaN() && it >= 0 }) { "工作图圆弧关联无效" }; require((edge.kind == EdgeKind.ARC) == (entity.optJSONArray("controlMeters") != null)) { "工作图圆弧与原草图不一致" }; require(if (edge.kind == EdgeKind.ARC) entity.getDouble("sagittaMeters") > 0 else entity.getDouble("sagittaMeters") == 0.0) { "工作图圆弧关联无效" }
        // A faceId whose length is outside 1..128 counts as null. An edge may have several
        // entities only when each has a distinct non-null face, so faces A then B pass, but A then
        // null, or null then anything, fail.
        val faceId = if (entity.isNull("faceId")) null else entity.getString("faceId").takeIf { it.length in 1..128 }; val faces = entityFaces.getOrPut(edge.id) { mutableSetOf() }; require(faces.isEmpty() || faceId != null && !faces.contains(null) && !faces.contains(faceId)) { "工作图共边的面关联无效" }; faces.add(faceId) }
      // The key is required, but its value may be null, which skips the transform checks.
      require(mapping.has("transform")) { "工作图坐标对应不完整" }
      if (mapping.has("identitySource")) require(mapping.getString("identitySource") == "ANYFIELD_COLLAB" && (0 until jsonEntities.length()).all { jsonEntities.getJSONObject(it).optString("faceId").isNotBlank() }) { "工作图缺少原草图面的明确对应" }
      if (!mapping.isNull("transform")) { val t = mapping.getJSONObject("transform"); t.getJSONArray("originMeters").capturePoint(); val scale = t.getDouble("abstractUnitsPerMeter"); val offset = t.getJSONArray("offset"); require(!scale.isInfinite() && !scale.isNaN() && scale > 0 && offset.length() == 2 && (0..1).all { !offset.getDouble(it).let { value -> value.isInfinite() || value.isNaN() } } && t.getString("yAxis") == "down") { "工作图坐标对应无效" } }
      // The fingerprint is taken from the draft as it was when the mapping was captured.
      return CadSourceMapping(mapping.toString(), input(draft))
    }
    /**
     * getDouble throws for non-numeric entries, so the array must hold exactly three finite
     * numbers.
     */
    private fun org.json.JSONArray.capturePoint() { require(length() == 3 && (0..2).all { !getDouble(it).let { value -> value.isInfinite() || value.isNaN() } }) { "工作图关联坐标无效" } }
    // Fingerprint of the draft geometry the mapping was captured against
    private fun input(draft: HouseDraft): String = canonical(JSONObject().also { json -> val source = draft.copy(sourceMapping = null).toJson(); inputKeys.forEach { json.put(it, source.get(it)) } })
    // Serializes with sorted object keys so equal content gives equal text
    private fun canonical(value: Any?): String = when (value) {
      // Kotlin null and JSON null print the same, while numbers use toString, so an Int 1 and a
      // Double 1.0 produce different text.
      null, JSONObject.NULL -> "null"
      is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonical(value.get(key)) }
      is org.json.JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
      is String -> JSONObject.quote(value)
      else -> value.toString() }    }
}
