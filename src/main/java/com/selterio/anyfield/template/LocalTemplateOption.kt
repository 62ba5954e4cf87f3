/*
 * Pairs an installed template with its published summary; an update exists only when the published
 * version is newer.
 */
package com.selterio.anyfield.template

data class LocalTemplateOption(
    val installed: InstalledTemplate,
    val published: PublishedTemplateSummary?
) {
    val updateAvailable: Boolean
        get() = published != null && TemplateSelectionPolicy.newer(
            published.version,
            installed.definition.version
        )
}
