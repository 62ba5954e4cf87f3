/*
 * Remembers values typed into canvas input fields, per scope, and offers them back as suggestions.
 * record trims the value, bumps its use count and time, then rewrites the scope's whole list as
 * JSON in private shared preferences. suggest reads that list and ranks the matches. Both go
 * through read, which turns missing or broken data into an empty list, and through scopeKey, which
 * maps scopes that differ only in case or punctuation to one key.
 */
package com.selterio.anyfield.propertysurvey.input

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class CanvasInputHistoryStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("canvas_input_history", Context.MODE_PRIVATE)

    fun record(scope: String, rawValue: String) {
        val value = rawValue.trim()
        // Blank scopes, blank values and values over 64 characters are dropped without being
        // stored.
        if (scope.isBlank() || value.isBlank() || value.length > 64) return
        val entries = read(scope).toMutableList()
        // Matching ignores case, so "Room" after "room" raises the one entry to count 2 and keeps
        // the newer spelling.
        val index = entries.indexOfFirst { it.value.equals(value, ignoreCase = true) }
        val previous = entries.getOrNull(index)
        if (index >= 0) entries.removeAt(index)
        entries += Entry(value, count = (previous?.count ?: 0) + 1, lastUsedAt = System.currentTimeMillis())
        preferences.edit {
            putString(
                scopeKey(scope),
                JSONArray().apply {
                    // Only the top 40 by count, then by latest use, are written back. A new value
                    // with count 1 is cut at once if 40 others have higher counts.
                    entries.sortedWith(compareByDescending<Entry> { it.count }.thenByDescending { it.lastUsedAt })
                        .take(40)
                        .forEach { entry ->
                            put(JSONObject().put("value", entry.value).put("count", entry.count).put("lastUsedAt", entry.lastUsedAt))
                        }
                }.toString(),
            )
        }
    }

    fun suggest(scope: String, rawQuery: String, limit: Int = 3): List<String> {
        if (scope.isBlank()) return emptyList()
        val query = rawQuery.trim()
        return read(scope)
            .asSequence()
            .filter { query.isBlank() || it.value.startsWith(query, ignoreCase = true) || it.value.contains(query, ignoreCase = true) }
            .sortedWith(
                compareByDescending<Entry> { query.isNotBlank() && it.value.startsWith(query, ignoreCase = true) }
                    .thenByDescending { it.count }
                    .thenByDescending { it.lastUsedAt },
            )
            .map { it.value }
            .take(limit)
            .toList()
    }

    private fun read(scope: String): List<Entry> = runCatching {
        // A missing key reads as an empty array, and any JSON error makes the whole read return an
        // empty list.
        val array = JSONArray(preferences.getString(scopeKey(scope), "[]"))
        buildList {
            repeat(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@repeat
                val value = item.optString("value").trim()
                // Counts below 1 are raised to 1, and a missing lastUsedAt reads as 0, so such
                // items sort last by recency.
                if (value.isNotBlank()) add(Entry(value, item.optInt("count", 1).coerceAtLeast(1), item.optLong("lastUsedAt")))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * For example, " Wall Length " becomes "wall_length". CJK ideographs are kept as they are.
     */
    private fun scopeKey(scope: String): String =
        scope.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9\\u4e00-\\u9fff]+"), "_")

    private data class Entry(
        val value: String,
        val count: Int,
        val lastUsedAt: Long,
    )
}
