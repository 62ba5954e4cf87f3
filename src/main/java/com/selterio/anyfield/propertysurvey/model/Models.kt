/*
 * Builds prefixed random UUID ids and reads JSON arrays into lists and keys into optional strings,
 * treating JSON null or blank text as absent.
 */
package com.selterio.anyfield.propertysurvey.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun id(prefix: String) = "$prefix-${UUID.randomUUID()}"

internal fun JSONArray.strings(): MutableList<String> = (0 until length()).map { optString(it) }.toMutableList()
internal fun JSONArray.objects(): List<Any> = (0 until length()).map { get(it) }
internal fun JSONObject.optionalString(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }
