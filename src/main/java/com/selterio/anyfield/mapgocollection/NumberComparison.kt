package com.selterio.anyfield.mapgocollection

import org.json.JSONArray
import org.json.JSONObject

/**
 * This is a deep copy by serializing and parsing, so later puts never touch the source.
 */
fun copyJson(value: JSONObject): JSONObject = JSONObject(value.toString())
/**
 * A null array gives an empty list.
 */
fun jsonRows(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

/** The extension form of [copyJson] that most callers use. */
@JvmName("copyJsonReceiver")
fun JSONObject.copyJson(): JSONObject = copyJson(this)

/** The extension form of [jsonRows] that most callers use. */
@JvmName("jsonRowsReceiver")
fun JSONArray?.jsonRows(): List<JSONObject> = jsonRows(this)
