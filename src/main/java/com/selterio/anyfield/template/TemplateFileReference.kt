/*
 * Immutable description of one downloadable template file, with its declared size and hash.
 */
package com.selterio.anyfield.template

data class TemplateFileReference(
    val role: TemplateFileRole,
    val assetId: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
