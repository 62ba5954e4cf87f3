package com.selterio.anyfield.telemetry

import org.json.JSONObject

/**
 * The stored telemetry policy ({} before one has been fetched). Presence and location collection
 * stay off until a policy enables them.
 */
class TelemetryPolicy(val json: JSONObject) {
    val revision: Int get() = json.optInt("revision")
    val summary: String get() = json.optString("summary")
    val enabled: Boolean get() = json.optBoolean("enabled", false)
    val locationEnabled: Boolean get() = json.optBoolean("locationEnabled", false)

    /** 15 s to 15 min, 60 s when the policy names none. */
    val heartbeatMillis: Long get() = json.optLong("heartbeatSeconds", 60L).coerceIn(15L, 900L) * 1_000L

    /** Location upload interval; the cadences never go below 5 min. */
    val locationMillis: Long get() = json.optLong("locationIntervalSeconds", 300L).coerceIn(1L, 86_400L) * 1_000L
}
