/*
 * Immutable record of one template asset's role, name, size, sha and path.
 */
package com.selterio.anyfield.mapgocollection

data class TemplateAsset(
    val role: String,
    val name: String,
    val size: Int,
    val sha: String,
    val path: String,
)
