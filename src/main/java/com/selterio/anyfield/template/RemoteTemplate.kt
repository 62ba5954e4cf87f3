/*
 * Holds an installed template with its server digest, downloaded files, and published JSON, which
 * defaults to the template's raw JSON.
 */
package com.selterio.anyfield.template

data class RemoteTemplate(
    val template: InstalledTemplate,
    val serverDigest: String,
    val files: List<DownloadedTemplateFile> = emptyList(),
    val publishedJson: String = template.rawJson,
)
