/*
 * Compares dotted versions and formats a local template's status text. It also splits installed
 * and catalog templates into name-sorted local options, each paired with any catalog entry of the
 * same id, and name-sorted online-only entries.
 */
package com.selterio.anyfield.template

import java.math.BigInteger

internal object TemplateSelectionPolicy {
    /** Compares dotted numeric versions; versions that are not purely numeric are never newer. */
    fun newer(candidate: String, current: String): Boolean {
        if (candidate == current) {
            return false
        }
        val pattern = Regex("[0-9]+(?:\\.[0-9]+)*")
        if (!pattern.matches(candidate) || !pattern.matches(current)) {
            return false
        }
        // BigInteger keeps arbitrarily long parts from overflowing.
        val candidateParts = candidate.split('.').map(String::toBigInteger)
        val currentParts = current.split('.').map(String::toBigInteger)
        // Missing parts count as zero, so 1.2 against 1.2.0 is equal and returns false, while 1.10
        // beats 1.9 because parts compare numerically.
        repeat(maxOf(candidateParts.size, currentParts.size)) { index ->
            val comparison = candidateParts.getOrElse(index) { BigInteger.ZERO }
                .compareTo(currentParts.getOrElse(index) { BigInteger.ZERO })
            if (comparison != 0) {
                return comparison > 0
            }
        }
        return false
    }
    fun status(option: LocalTemplateOption, online: Boolean, refreshing: Boolean): String {
        val local = option.installed.definition.version
        val published = option.published
        // Branch order matters: a null catalog entry or a running refresh is handled before online
        // state, the update flag or version equality are checked.
        return when {
            published == null -> "$local${
                if (refreshing) "正在读取在线版本…" else "在线状态未知"
            }"
            refreshing -> "$local · 正在读取在线版本…"
            !online -> "$local${published.version}"
            option.updateAvailable -> "$local${published.version}"
            local == published.version -> "$local"
            else -> "$local${published.version}"
        }
    }

    fun sections(
        installed: List<InstalledTemplate>,
        published: List<PublishedTemplateSummary>,
    ): TemplateSelectionSections {
        // Duplicate catalog ids keep the last entry, and every installed template with that id is
        // paired with it.
        val publishedById = published.associateBy { it.templateId }
        val localIds = installed.map { it.definition.id }.toSet()
        return TemplateSelectionSections(
            local = installed
                .sortedBy { it.definition.name }
                .map { LocalTemplateOption(it, publishedById[it.definition.id]) },
            onlineOnly = published
                .filter { it.templateId !in localIds }
                .sortedBy { it.name },
        )
    }
}
