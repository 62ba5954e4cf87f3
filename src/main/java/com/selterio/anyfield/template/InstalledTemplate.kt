/*
 * Pairs a parsed template with its raw JSON, hash and optional runtime; publishedPackage is
 * rebuilt from those strings.
 */
package com.selterio.anyfield.template

data class InstalledTemplate(
    val definition: SurveyTemplate,
    val rawJson: String,
    val contentSha256: String,
    val compiledRuntime: CompiledRuntime? = null
) {
    val publishedPackage: PublishedTemplatePackage
        get() = PublishedTemplatePackage(rawJson, contentSha256)
}
