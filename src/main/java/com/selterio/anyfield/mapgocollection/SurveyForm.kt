/*
 * Immutable description of one survey form with its ordered SurveyField list; the last five
 * properties are optional.
 */
package com.selterio.anyfield.mapgocollection

data class SurveyForm(
    val id: String,
    val name: String,
    val cardinality: String,
    val numberField: String,
    val numberPrefix: String,
    val fields: List<SurveyField>,
    val photoCategory: String? = null,
    val quantityField: String? = null,
    val nameField: String? = null,
    val hidden: Boolean = false,
    val exportSheetName: String = "",
)
