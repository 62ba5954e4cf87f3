/*
 * Yields a copy of a location point judged fresh whose recordedAt differs from the last attempt,
 * otherwise null.
 */
package com.selterio.anyfield.mapgocollection

import java.time.Instant

import org.json.JSONObject

object CollectionLocationPolicy {
    fun heartbeat(point: JSONObject?, lastAttempt: String?, now: Instant = Instant.now()) =
        point?.takeIf { CollectionDataRules.fresh(it, now) && it.optString("recordedAt") != lastAttempt }
            ?.let { JSONObject(it.toString()) }
}
