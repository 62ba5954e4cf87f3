package com.selterio.anyfield.template

/** Declarative workspace configuration: title, texts and project menu. */
data class WorkspaceConfiguration(
    val title: WorkspaceTitle,
    val texts: WorkspaceTexts,
    val projectMenu: List<ProjectMenuAction>,
)
