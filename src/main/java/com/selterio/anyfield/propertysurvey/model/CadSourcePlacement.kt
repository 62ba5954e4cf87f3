/*
 * Checks a CAD sketch placement JSON document against a HouseDraft once, in capture, and keeps the
 * document text with the record, house and node IDs it was checked against. Because the
 * constructor is private, capture is the only way to build one, so every instance has passed its
 * checks. forDraft later re-checks those IDs against a draft that may have been edited since, and
 * returns a fresh parse of the stored text or null.
 */
package com.selterio.anyfield.propertysurvey.model

import kotlin.math.abs
import kotlin.math.hypot
import org.json.JSONObject

/** Verified pairing between one external CAD source SHA and this house draft's local geometry. */
class CadSourcePlacement private constructor(
    private val raw: String,
    private val objectId: String,
    private val houseNumber: String,
    private val anchor: String,
    private val axis: String,
) {

    /** Returns the stored source only while the draft and its anchor and axis node IDs still match it. */
    fun forDraft(draft: HouseDraft): JSONObject? {
        // Each node ID must occur exactly once, so deleting or duplicating the anchor or axis node
        // makes the placement return null.
        return if (
            draft.surveyRecordId == objectId &&
                draft.houseId == houseNumber &&
                draft.nodes.count { node -> node.id == anchor } == 1 &&
                draft.nodes.count { node -> node.id == axis } == 1
        ) {
            // The object is parsed again from the stored text on each call, so changes a caller
            // makes to the result never reach later calls.
            JSONObject(raw)
        } else {
            null
        }
    }

    companion object {
        /** Validates a placement document against the draft before keeping it. */
        fun capture(value: JSONObject, draft: HouseDraft): CadSourcePlacement {
            // The key set must match exactly, so a document with a missing or extra key fails
            // here, and require throws IllegalArgumentException with the given message.
            require(
                value.keys().asSequence().toSet() == setOf(
                    "schema",
                    "objectId",
                    "houseNumber",
                    "unit",
                    "actualSourceSha256",
                    "anchorNodeId",
                    "anchorMeters",
                    "axisNodeId",
                    "axisDirection",
                ) &&
                    value.getString("schema") == "anydraw.cad-sketch-placement/v1" &&
                    value.getString("objectId") == draft.surveyRecordId &&
                    value.getString("houseNumber") == draft.houseId &&
                    value.getString("unit") == "m",
            ) { "工作图定位资料不属于当前房屋" }
            // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
            require(value.getString("actualSourceSha256").let { it.matches(Regex("[a-f0-9]{64}")) }) {
                "工作图定位原件校验信息不完整"
            }
            val anchorId = value.getString("anchorNodeId")
            val axisId = value.getString("axisNodeId")
            // Anchor and axis IDs must be 1 to 128 characters long, differ from each other and
            // each match exactly one draft node.
            require(
                anchorId.length in 1..128 &&
                    axisId.length in 1..128 &&
                    anchorId != axisId &&
                    draft.nodes.count { node -> node.id == anchorId } == 1 &&
                    draft.nodes.count { node -> node.id == axisId } == 1,
            ) { "工作图定位节点与原草图不一致" }
            val anchorMeters = value.getJSONArray("anchorMeters")
            val axisDirection = value.getJSONArray("axisDirection")
            // The axis must be a unit vector within 1e-9: (0.6, 0.8) gives hypot 1.0 and passes,
            // while (1, 1) gives about 1.414 and fails.
            require(
                anchorMeters.length() == 3 &&
                    (0..2).all { anchorMeters.getDouble(it).isFinite() } &&
                    axisDirection.length() == 2 &&
                    (0..1).all { axisDirection.getDouble(it).let { coordinate ->
                        coordinate.isFinite() && coordinate in -1.0..1.0
                    } } &&
                    abs(hypot(axisDirection.getDouble(0), axisDirection.getDouble(1)) - 1.0) <= 1.0e-9,
            ) { "工作图定位坐标或方向无效" }
            // The IDs kept here equal the document's values, because the checks above required
            // them to match.
            return CadSourcePlacement(
                raw = value.toString(),
                objectId = draft.surveyRecordId,
                houseNumber = draft.houseId,
                anchor = anchorId,
                axis = axisId,
            )
        }
    }
}
