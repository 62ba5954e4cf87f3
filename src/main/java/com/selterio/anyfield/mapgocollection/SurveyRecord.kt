/*
 * Holds one survey record, meaning its field values, a confirmed flag, the ids of auto-filled
 * fields and per-field modification times, and converts it to and from a JSONObject. `read`
 * rebuilds each map by walking the JSON keys into a LinkedHashMap. "Id" and "Values" must be
 * present, while "Confirmed", "AutoFilledFields" and "ModifiedAt" fall back to false or empty when
 * absent.
 */
package com.selterio.anyfield.mapgocollection

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一条田野资料记录。
 * map 以 JSONObject 往返，重读不受键序影响。
 */
data class SurveyRecord(
    val id: String = UUID.randomUUID().toString(),
    val values: MutableMap<String, String> = LinkedHashMap(),
    var confirmed: Boolean = false,
    val autoFilled: MutableList<String> = ArrayList(),
    val modifiedAt: MutableMap<String, String> = LinkedHashMap(),
) {
    /**
     * The keys written here are exactly the ones `read` looks up, so renaming one on either side
     * breaks round-tripping of saved files.
     */
    fun json(): JSONObject = JSONObject()
        .put("Id", id)
        .put("Values", JSONObject(values))
        .put("Confirmed", confirmed)
        .put("AutoFilledFields", JSONArray(autoFilled))
        .put("ModifiedAt", JSONObject(modifiedAt))

    companion object {
        fun read(json: JSONObject): SurveyRecord {
            val v = json.getJSONObject("Values")
            // A missing array becomes an empty one, so the index range on the autoFilled line
            // below is 0 until 0 and yields an empty list.
            val auto = json.optJSONArray("AutoFilledFields") ?: JSONArray()
            return SurveyRecord(
                id = json.getString("Id"),
                values = LinkedHashMap<String, String>().apply {
                    for (k in v.keys()) put(k, v.getString(k))
                },
                confirmed = json.optBoolean("Confirmed"),
                autoFilled = (0 until auto.length()).mapTo(ArrayList()) { auto.getString(it) },
                modifiedAt = json.optJSONObject("ModifiedAt")?.let { m ->
                    LinkedHashMap<String, String>().apply {
                        for (k in m.keys()) put(k, m.getString(k))
                    }
                } ?: LinkedHashMap(),
            )
        }
    }
}
