package com.selterio.anyfield.telemetry

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one account's queued events in batches and removes those the service acknowledges. A batch
 * that is refused, or acknowledged without any of its events, throws and leaves the queue as it is.
 */
object TelemetryDelivery {
    fun deliver(
        queue: TelemetryQueue,
        transport: TelemetryTransport,
        installationToken: String,
        accountKey: String,
        accountToken: String,
    ) {
        while (true) {
            val batch = queue.batch(accountKey)
            if (batch.isEmpty()) return
            val events = JSONArray()
            batch.forEach { events.put(it.event) }
            val receipt = transport.request(
                "/api/v1/telemetry/events",
                "POST",
                JSONObject().put("schema", "any.telemetry.events/v1").put("events", events),
                installationToken,
                accountToken,
            )
            val sent = batch.map { it.event.getString("eventId") }.toSet()
            val accepted = receipt.optJSONArray("acceptedEventIds") ?: JSONArray()
            val acknowledged = (0 until accepted.length()).map { accepted.optString(it) }.filter { it in sent }.toSet()
            check(acknowledged.isNotEmpty()) { "遥测事件未被接收" }
            queue.acknowledge(acknowledged)
        }
    }
}
