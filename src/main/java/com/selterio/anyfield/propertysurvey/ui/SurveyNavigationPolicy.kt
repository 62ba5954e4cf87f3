/*
 * Picks the field to move to after the current one, given the field order before and after
 * visibility changed.
 */
package com.selterio.anyfield.propertysurvey.ui

/** 当前字段不再可见时，按之前的顺序取其后第一个仍可见可编辑的字段。 */
object SurveyNavigationPolicy {
    fun nextFieldId(
        currentId: String,
        previousOrder: List<String>,
        visibleEditable: List<String>,
    ): String? {
        // For example, previous [a,b,c], now-visible [a,c] and current b give c. A field that is
        // still visible returns its visible successor, or null at the end.
        val currentIndex = visibleEditable.indexOf(currentId)
        if (currentIndex >= 0) {
            return visibleEditable.getOrNull(currentIndex + 1)
        }
        val originalIndex = previousOrder.indexOf(currentId)
        if (originalIndex < 0) return null
        val following = previousOrder.drop(originalIndex + 1).toSet()
        return visibleEditable.firstOrNull(following::contains)
    }
}
