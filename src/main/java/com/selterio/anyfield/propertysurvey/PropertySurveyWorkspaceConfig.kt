/*
 * Holds a workspace's project identity, its template reference and its ordered page list, which
 * PropertySurveyWorkspaceContract.validate checks.
 */
package com.selterio.anyfield.propertysurvey

internal data class PropertySurveyWorkspaceConfig(
    val projectId: String,
    val projectName: String,
    val templateReference: String,
    val pages: List<PropertySurveyWorkspacePage>,
)
