/*
 * Decides whether a draft holds work worth keeping: a positive finite measurement, nodes, edges,
 * an ink of two or more points, markers, photos, results, or a manually entered field. A true
 * operatorWork skips all checks. House fields are checked once, and each attachment's values are
 * checked against the attachment fields.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.TemplateField

/** Tells whether a house draft already holds recorded work. */
object HouseWorkEvidence {
    fun recorded(
        draft: HouseDraft,
        template: ProjectTemplate,
        operatorWork: Boolean = false
    ): Boolean = operatorWork || (
        draft.measurements.any { it.valueMeters?.let { v -> v.isFinite() && v > 0 } == true } ||
            draft.nodes.isNotEmpty() ||
            draft.edges.isNotEmpty() ||
            draft.inks.any { it.points.size >= 2 } ||
            draft.businessMarkers.isNotEmpty() ||
            draft.photos.isNotEmpty() ||
            draft.resultArtifact != null ||
            draft.resultVersions.isNotEmpty() ||
            hasManualEntry(template.houseFields, draft.houseFields) ||
            draft.attachments.any { hasManualEntry(template.attachmentFields, it.values) }
        )

    /**
     * Counts only editable fields whose default source is "manual". A value that matches the
     * default once trimmed is not an entry: " 0 " with default "0" gives false. A missing or blank
     * value also gives false.
     */
    private fun hasManualEntry(
        fields: List<TemplateField>,
        values: Map<String, String>
    ): Boolean = fields.any {
        !it.readOnly && it.defaultSource == "manual" &&
            values[it.id]?.trim()?.let { value ->
                value.isNotEmpty() && value != it.defaultValue.trim()
            } == true
    }
}
