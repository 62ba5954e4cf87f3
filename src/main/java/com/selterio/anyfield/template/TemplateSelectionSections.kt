package com.selterio.anyfield.template

/** Local templates first; catalog entries with the same id are merged into the local option. */
internal data class TemplateSelectionSections(
    val local: List<LocalTemplateOption>,
    val onlineOnly: List<PublishedTemplateSummary>,
)
