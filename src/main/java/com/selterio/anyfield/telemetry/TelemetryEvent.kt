package com.selterio.anyfield.telemetry

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * A usage event: a random eventId, its type, the session and the instant it occurred. Context such
 * as project ids and operation codes is added by the runtime.
 */
object TelemetryEvent {
    private val TYPES = setOf(
        "session_start", "session_heartbeat", "session_end", "project_open", "operation", "error", "survey_record_saved",
    )

    /** Only the canonical lowercase, hyphenated form counts. */
    fun isUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    fun create(type: String, sessionId: String): JSONObject = JSONObject()
        .put("eventId", UUID.randomUUID().toString())
        .put("type", type)
        .put("sessionId", sessionId)
        .put("occurredAt", Instant.now().toString())
        .also(::validate)

    fun validate(event: JSONObject) {
        require(isUuid(event.getString("eventId")) && isUuid(event.getString("sessionId"))) { "遥测事件标识无效" }
        require(event.getString("type") in TYPES) { "遥测事件类型无效" }
        Instant.parse(event.getString("occurredAt"))
    }
}
