/*
 * Holds one numbered activation of an installation within a project.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

data class FieldActivity(
    val installationId: String,
    val projectId: String,
    val activityId: String,
    val sequence: Long
) {
    /**
     * The sequence is written under the key activationSequence rather than sequence.
     */
    fun json(): JSONObject = JSONObject()
        .put("installationId", installationId)
        .put("projectId", projectId)
        .put("activityId", activityId)
        .put("activationSequence", sequence)
}
