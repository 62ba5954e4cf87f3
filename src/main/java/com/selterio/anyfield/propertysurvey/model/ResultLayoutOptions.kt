/*
 * Layout choices for results; mode defaults to combined, merging to true.
 */
package com.selterio.anyfield.propertysurvey.model

data class ResultLayoutOptions(
    val mode: String = "combined",
    val mergeEquivalentFloors: Boolean = true
)
