/*
 * Immutable header values: app title, project name, identifier label, back-button flag.
 */
package com.selterio.anyfield.workspace

data class ProjectWorkspaceHeader(
    val softwareName: String,
    val projectName: String,
    val objectIdentifierLabel: String,
    val showBackButton: Boolean
)
