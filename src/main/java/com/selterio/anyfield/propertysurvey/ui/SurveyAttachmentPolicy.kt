/*
 * Deletes survey records from a draft by id, together with their photos and business-marker links,
 * and returns how many records were removed.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.HouseDraft

internal object SurveyAttachmentPolicy {
    /** Remove the photos and business-marker references of the removed survey records with them. */
    fun remove(draft: HouseDraft, recordIds: Set<String>): Int {
        // Only ids found among the attachments are kept, so unknown ids trigger no photo removal
        // and are not counted.
        val removed = draft.attachments.filter { it.id in recordIds }.mapTo(mutableSetOf()) { it.id }
        if (removed.isEmpty()) return 0
        SurveyPhotoPolicy.remove(
            draft,
            draft.photos.filter { it.recordId in removed }.mapTo(mutableSetOf()) { it.id }
        )
        draft.attachments.removeAll { it.id in removed }
        BusinessMarkerPolicy.unlinkRecords(draft, removed)
        return removed.size
    }
}
