/*
 * Records the project, record and edit epoch a task was started for. accepts compares only these
 * three and ignores generation.
 */
package com.selterio.anyfield.propertysurvey.application

data class WorkspaceTaskToken(
    val projectId: String,
    val recordId: String,
    val editEpoch: Long,
    val generation: Long = 0,
) {
    fun accepts(
        currentProjectId: String,
        currentRecordId: String,
        currentEditEpoch: Long,
    ): Boolean {
        return projectId == currentProjectId &&
            recordId == currentRecordId &&
            editEpoch == currentEditEpoch
    }
}
