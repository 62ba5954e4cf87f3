/*
 * Holds the upload permission parsed from a delivery policy. The parser checks the policy's
 * identity, revision and category list before building an instance, and callers then query one
 * category at a time.
 */
package com.selterio.anyfield.project

import org.json.JSONObject

internal data class ProjectDeliveryPermission(
    val revision: Long,
    val indexAllowed: Boolean,
    val categories: Set<String>,
) {
    /**
     * The check is exact and case-sensitive against the parsed set.
     */
    fun allows(category: String): Boolean = category in categories

    companion object {
        private val allowed = setOf("survey", "sketchPackage", "resultDrawing", "photos")

        fun parse(value: JSONObject, projectId: String): ProjectDeliveryPermission {
            // Both the schema string and the project id must match, or parsing fails with
            // IllegalArgumentException.
            require(
                value.getString("schema") == "anyfield.project-delivery-policy/v2" &&
                    value.getString("projectId") == projectId,
            ) { "项目交付许可身份不匹配" }
            val revision = value.getLong("revision")
            require(revision >= 0) { "项目交付许可修订无效" }
            val array = value.getJSONArray("allowedUploadCategories")
            val categories = (0 until array.length()).map(array::getString)
            // Duplicates are rejected rather than merged, so ["survey","survey"] fails even though
            // both entries are known.
            require(
                categories.distinct().size == categories.size &&
                    categories.all { it in allowed },
            ) { "项目交付许可类别无效" }
            // An empty list is valid; a non-empty one must include "survey", so ["photos"] alone
            // fails.
            require(categories.isEmpty() || "survey" in categories) {
                "业务交付许可缺少调查数据类别"
            }
            return ProjectDeliveryPermission(revision, value.getBoolean("indexAllowed"), categories.toSet())
        }
    }
}
