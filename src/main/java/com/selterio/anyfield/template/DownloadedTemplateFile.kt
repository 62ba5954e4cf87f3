/*
 * Pairs a template file reference with the raw bytes fetched for it.
 */
package com.selterio.anyfield.template

data class DownloadedTemplateFile(
    val reference: TemplateFileReference,
    val bytes: ByteArray,
)
