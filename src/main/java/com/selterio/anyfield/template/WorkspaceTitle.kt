/*
 * Holds three title strings as one immutable value with structural equality.
 */
package com.selterio.anyfield.template

data class WorkspaceTitle(
    val softwareTitle: String,
    val projectTitle: String,
    val objectLabel: String
)
