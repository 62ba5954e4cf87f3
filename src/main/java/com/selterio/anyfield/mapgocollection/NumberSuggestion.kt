/*
 * Pairs a number string with two independent boolean flags, local and remote.
 */
package com.selterio.anyfield.mapgocollection

data class NumberSuggestion(
    val number: String,
    val local: Boolean,
    val remote: Boolean
)
