/*
 * One record type, keyed by id and named. Unset fields default to a fixed group label, quantity
 * entry, empty strings and lists, and sort 0.
 */
package com.selterio.anyfield.propertysurvey.model

data class SurveyRecordType(
    val id: String,
    val name: String,
    val group: String = "其他",
    val entryMode: String = "quantity",
    val unit: String = "",
    val measureMode: String = "",
    val specificationHint: String = "",
    val specificationOptions: List<String> = emptyList(),
    val sort: Int = 0,
    val inputFields: List<SurveyInputField> = emptyList()
)
