/*
 * Holds one recorded access approval and converts it to and from a strict JSON form. toJson
 * flattens the scope and nests both timestamps and the release object. fromJson accepts only that
 * exact key set, requires real booleans and whole in-range numbers, and then runs
 * ClientAccessPolicy.validateApproval. Any deviation throws instead of falling back to a default.
 */
package com.selterio.anyfield.access

import org.json.JSONObject

data class ClientAccessApproval(
    val scope: ClientAccessScope,
    val principalId: String,
    val anonymous: Boolean,
    val approvedTime: ClientAccessTime,
    val lastObservedTime: ClientAccessTime,
    val releaseJson: String,
    val forceUpdate: Boolean,
    val consumedMs: Long = 0L
) {
    /**
     * releaseJson is parsed again here, so text that is not a JSON object makes this throw.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schema", SCHEMA)
        .put("endpoint", scope.endpoint)
        .put("identityFingerprint", scope.identityFingerprint)
        .put("clientVersionCode", scope.clientVersionCode)
        .put("principalId", principalId)
        .put("anonymous", anonymous)
        .put("approvedTime", timeJson(approvedTime))
        .put("lastObservedTime", timeJson(lastObservedTime))
        .put("consumedMs", consumedMs)
        .put("release", JSONObject(releaseJson))
        .put("forceUpdate", forceUpdate)

    companion object {
        private const val SCHEMA = "anyfield.client-access-approval/v1"

        fun fromJson(value: JSONObject): ClientAccessApproval {
            require(value.getString("schema") == SCHEMA)
            // The key sets must be equal, so a record with one key missing or one extra key fails.
            require(value.keys().asSequence().toSet() == setOf(
                "schema", "endpoint", "identityFingerprint", "clientVersionCode", "principalId", "anonymous",
                "approvedTime", "lastObservedTime", "consumedMs", "release", "forceUpdate"
            ))
            // getBoolean would also accept the strings "true" and "false"; checking the raw
            // value's type forbids that.
            require(value.get("anonymous") is Boolean && value.get("forceUpdate") is Boolean)
            return ClientAccessApproval(
                ClientAccessScope(
                    value.getString("endpoint"),
                    value.getString("identityFingerprint"),
                    exactLong(value, "clientVersionCode")
                ),
                value.getString("principalId"),
                value.getBoolean("anonymous"),
                parseTime(value.getJSONObject("approvedTime")),
                parseTime(value.getJSONObject("lastObservedTime")),
                value.getJSONObject("release").toString(),
                value.getBoolean("forceUpdate"),
                exactLong(value, "consumedMs")
            ).also { ClientAccessPolicy.validateApproval(it) }
        }

        private fun timeJson(time: ClientAccessTime) = JSONObject()
            .put("wallTimeMs", time.wallTimeMs)
            .put("elapsedRealtimeMs", time.elapsedRealtimeMs)
            .put("bootCount", time.bootCount)

        private fun parseTime(time: JSONObject): ClientAccessTime {
            require(time.keys().asSequence().toSet() == setOf("wallTimeMs", "elapsedRealtimeMs", "bootCount"))
            val bootCount = exactLong(time, "bootCount")
            // The range allows -1 or any non-negative Int, so the toInt on the next line cannot
            // truncate.
            require(bootCount in -1..Int.MAX_VALUE)
            return ClientAccessTime(exactLong(time, "wallTimeMs"), exactLong(time, "elapsedRealtimeMs"), bootCount.toInt())
        }

        // Only whole numbers are accepted: 3.0 returns 3, while 3.5, NaN or the string "3" fail.
        internal fun exactLong(value: JSONObject, name: String): Long {
            val field = value.get(name)
            require(field is Number)
            val number = field.toDouble()
            require(!number.isInfinite() && !number.isNaN() && number % 1.0 == 0.0)
            // Long.MAX_VALUE becomes 2^63 as a double, so the strict bound rejects it along with
            // anything larger. Returning field.toLong() instead of number keeps Long values exact
            // past double precision.
            require(number >= Long.MIN_VALUE.toDouble() && number < Long.MAX_VALUE.toDouble())
            return field.toLong()
        }
    }
}
