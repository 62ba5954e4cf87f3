/*
 * Orders JSON objects by comparing their occurredAt strings as text; getString throws when the key
 * is absent.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

private class OccurredAtComparator : java.util.Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int = o1.getString("occurredAt").compareTo(o2.getString("occurredAt"))
}
