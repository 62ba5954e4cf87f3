/*
 * Orders JSON objects by their updatedAt text in descending order; a missing key throws
 * JSONException.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

class CollectionSyncListComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        return compareValues(o2.getString("updatedAt"), o1.getString("updatedAt"))
    }
}
