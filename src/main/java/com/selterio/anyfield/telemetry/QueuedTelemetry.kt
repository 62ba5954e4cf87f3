package com.selterio.anyfield.telemetry

import org.json.JSONObject

/** A queued event with the account it belongs to ("" for anonymous events). */
data class QueuedTelemetry(val accountKey: String, val event: JSONObject)
