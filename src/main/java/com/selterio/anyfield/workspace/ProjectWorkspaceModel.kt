/*
 * Builds workspace header values and tab ids from a survey template, taking the app title and the
 * object number label for the header.
 */
package com.selterio.anyfield.workspace

import com.selterio.anyfield.template.SurveyTemplate

object ProjectWorkspaceModel {
    fun header(projectName: String, template: SurveyTemplate): ProjectWorkspaceHeader = ProjectWorkspaceHeader(
        template.workspace.title.softwareTitle,
        projectName,
        template.objectDefinition.numberLabel,
        false
    )
    /**
     * Keeps only visible pages, in template order, returning their ids.
     */
    fun tabIds(template: SurveyTemplate): List<String> = template.pages.filter { it.visible }.map { it.id }
}
