/*
 * Pairs the successfully installed templates with the failures recorded while loading them.
 */
package com.selterio.anyfield.template

data class TemplateCatalogLoad(
    val templates: List<InstalledTemplate>,
    val failures: List<TemplateLoadFailure>,
)
