/*
 * Checks TelemetryDelivery against a fake transport, with the queue kept in a temporary file.
 * Failed or partly acknowledged deliveries leave events queued, and events are sent in batches per
 * account token. The accepting transport records each call's account token and body, asserts the
 * events path, and acknowledges every event id not listed in skip.
 */
package com.selterio.anyfield.telemetry

import java.nio.file.Files
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TelemetryDeliveryTest {
    private val queue = TelemetryQueue(Files.createTempDirectory("telemetry").resolve("events.json").toFile())
    private val session = UUID.randomUUID().toString()
    private val sent = mutableListOf<Pair<String, JSONObject>>()

    private fun accepting(vararg skip: String) = TelemetryTransport { path, _, body, _, accountToken ->
        sent += accountToken to body!!
        val ids = JSONArray()
        val events = body.getJSONArray("events")
        for (i in 0 until events.length()) events.getJSONObject(i).getString("eventId").takeIf { it !in skip }?.let(ids::put)
        assertEquals("/api/v1/telemetry/events", path)
        JSONObject().put("acceptedEventIds", ids)
    }

    @Test
    fun anHttpErrorKeepsTheQueueAndTheNextDeliveryEmptiesIt() {
        repeat(3) { queue.enqueue(TelemetryEvent.create("operation", session)) }
        queue.enqueue(TelemetryEvent.create("session_start", session), "account-1")
        assertThrows(TelemetryHttpException::class.java) {
            // The 503 thrown by the transport propagates, and all four events stay queued.
            TelemetryDelivery.deliver(queue, { _, _, _, _, _ -> throw TelemetryHttpException(503) }, "token", "", "")
        }
        assertEquals(4, queue.size())

        TelemetryDelivery.deliver(queue, accepting(), "token", "", "")
        // Anonymous events went without the account's token; the account's event is still queued.
        assertEquals(listOf(""), sent.map { it.first })
        assertEquals(3, sent.single().second.getJSONArray("events").length())
        assertEquals(1, queue.size())
        // Delivering as account-1 with its token sends the one remaining event and empties the
        // queue.
        TelemetryDelivery.deliver(queue, accepting(), "token", "account-1", "account-token")
        assertEquals(0, queue.size())
    }

    @Test
    fun eventsTheServiceDoesNotAcknowledgeStayQueued() {
        val kept = TelemetryEvent.create("operation", session)
        queue.enqueue(kept)
        queue.enqueue(TelemetryEvent.create("operation", session))
        // The second batch holds only the unacknowledged event and ends the delivery with an error.
        assertThrows(IllegalStateException::class.java) {
            TelemetryDelivery.deliver(queue, accepting(kept.getString("eventId")), "token", "", "")
        }
        // batch("") lists the pending events that have no account, and only kept is left there.
        assertEquals(listOf(kept.getString("eventId")), queue.batch("").map { it.event.getString("eventId") })
    }
}
