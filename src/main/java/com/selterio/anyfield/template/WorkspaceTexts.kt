/*
 * Bundles four strings into one immutable value compared field by field.
 */
package com.selterio.anyfield.template

data class WorkspaceTexts(
    val listTitle: String,
    val searchPlaceholder: String,
    val newProjectLabel: String,
    val emptyText: String
)
