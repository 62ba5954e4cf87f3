/*
 * Treats projects with neither a cloud owner nor a local account binding as claimable; a blank
 * account id claims nothing.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.SurveyProject

internal object ProjectOwnershipClaimPolicy {
    fun claimable(projects: List<SurveyProject>, accountId: String): List<SurveyProject> =
        if (accountId.isBlank()) emptyList() else {
            projects.filter {
                it.cloudOwnerAccountId.isNullOrBlank() && it.localAccountBinding.isNullOrBlank()
            }
        }
}
