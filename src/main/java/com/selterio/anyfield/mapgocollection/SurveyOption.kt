/*
 * Value-label choice for a field; the other three properties default to empty or false.
 */
package com.selterio.anyfield.mapgocollection

data class SurveyOption(
    val value: String,
    val label: String,
    val whenAny: List<Map<String, String>> = emptyList(),
    val group: String = "",
    val hidden: Boolean = false,
)
