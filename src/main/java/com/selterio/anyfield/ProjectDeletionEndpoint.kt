/*
 * Pairs a deletion request path with whether installation authentication applies.
 */
package com.selterio.anyfield

data class ProjectDeletionEndpoint(
    val path: String,
    val installationAuthenticated: Boolean
)
