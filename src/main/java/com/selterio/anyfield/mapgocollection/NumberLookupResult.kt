/*
 * Holds one number lookup outcome: matching suggestions, whether creation is allowed, and flags
 * for extra results, invalid or deleted numbers, or a failure.
 */
package com.selterio.anyfield.mapgocollection

data class NumberLookupResult(
    val rows: List<NumberSuggestion>,
    val canCreate: Boolean,
    val more: Boolean = false,
    val invalid: Boolean = false,
    val deleted: Boolean = false,
    val failure: Exception? = null,
    val deletedVersion: Int? = null,
    val resumingRecreation: Boolean = false,
)
