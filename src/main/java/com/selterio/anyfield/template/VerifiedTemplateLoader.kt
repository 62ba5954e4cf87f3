/*
 * Loads entries one by one, collecting templates and per-entry failures so that one bad entry does
 * not stop the rest.
 */
package com.selterio.anyfield.template

internal object VerifiedTemplateLoader {
    fun <T> loadCatalog(
        entries: List<T>,
        identity: (T) -> String,
        load: (T) -> InstalledTemplate,
    ): TemplateCatalogLoad {
        val templates = mutableListOf<InstalledTemplate>()
        val unavailable = mutableListOf<TemplateLoadFailure>()
        val identities = mutableSetOf<String>()
        for (entry in entries) {
            // An identity function that throws falls back to "unknown", so a second such entry
            // fails as a duplicate.
            val entryIdentity = runCatching { identity(entry) }.getOrDefault("unknown")
            runCatching {
                // The identity is reserved before loading, so a repeated identity fails even if
                // the first entry with it failed to load.
                require(identities.add(entryIdentity)) { "$entryIdentity" }
                load(entry)
            }.onSuccess(templates::add)
                .onFailure { error ->
                    unavailable += TemplateLoadFailure(
                        templateId = entryIdentity,
                        message = error.message ?: "模板无法加载",
                    )
                }
        }
        return TemplateCatalogLoad(templates = templates, failures = unavailable)
    }
}
