/*
 * Keeps a bounded, file-backed queue of validated telemetry events, each tagged with an account
 * key, so events survive restarts until acknowledged. The constructor loads the file once into
 * items. Each mutating call builds a new list, writes it with atomicWrite, and only then replaces
 * items, so a failed write leaves memory unchanged. Callers enqueue events, take per-account
 * batches, then acknowledge the sent ids, while pruneBefore and clear drop the rest. Every public
 * instance method synchronizes on the queue.
 */
package com.selterio.anyfield.telemetry

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TelemetryQueue(
    private val file: File,
    private val maximumEvents: Int = 2_000,
    private val maximumBytes: Int = 2 * 1024 * 1024,
) {
    private var items = read()

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun enqueue(event: JSONObject, accountKey: String = ""): Boolean {
        TelemetryEvent.validate(event)
        // A repeated eventId is refused without writing anything.
        if (items.any { it.event.getString("eventId") == event.getString("eventId") }) return false
        val next = items.toMutableList()
        // Stores a reparsed copy, so later changes to the caller's object don't reach the queue.
        next += QueuedTelemetry(accountKey, JSONObject(event.toString()))
        // Drop heartbeats first to stay within the count and size limits.
        while (next.size > maximumEvents || encode(next).toByteArray().size > maximumBytes) {
            // Only the oldest heartbeat goes on each pass. If none is left while a limit is still
            // exceeded, the event is refused and nothing is written.
            val heartbeat = next.indexOfFirst { it.event.getString("type") == "session_heartbeat" }
            if (heartbeat < 0) return false
            next.removeAt(heartbeat)
        }
        persist(next)
        // This is false only when the new event was itself a heartbeat removed to fit.
        return next.any { it.event.getString("eventId") == event.getString("eventId") }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun batch(accountKey: String, limit: Int = 100): List<QueuedTelemetry> {
        val selected = mutableListOf<QueuedTelemetry>()
        var bytes = 0
        for (item in items) {
            if (item.accountKey != accountKey) continue
            val text = item.event.toString()
            // The extra byte per event allows for a separator. For example, three 20,000-byte
            // events total 60,003 bytes and fit under 61,440, but a fourth would not.
            val size = text.toByteArray().size + 1
            // The limit is clamped to 1..100. Stopping at the first event that doesn't fit, rather
            // than skipping it, keeps each batch in queue order.
            if (selected.size >= limit.coerceIn(1, 100) || bytes + size > 61_440) break
            bytes += size
            selected += item.copy(event = JSONObject(text))
        }
        return selected
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun acknowledge(ids: Set<String>) {
        // Unknown ids are ignored, and the file is rewritten even when nothing matches.
        persist(items.filterNot { ids.contains(it.event.getString("eventId")) })
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun clear() {
        persist(emptyList())
    }
    @Synchronized fun size(): Int = items.size

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun pruneBefore(cutoffMillis: Long) {
        // Keeps events at or after the cutoff. An unparsable occurredAt throws before anything is
        // written.
        persist(items.filter { Instant.parse(it.event.getString("occurredAt")).toEpochMilli() >= cutoffMillis })
    }

    private fun read(): List<QueuedTelemetry> = runCatching {
        // A missing or oversized file, or a broken array, yields an empty queue instead of an
        // error.
        if (!file.isFile || file.length() > maximumBytes) return emptyList()
        val array = JSONArray(file.readText())
        (0 until array.length()).mapNotNull { index ->
            runCatching {
                val item = array.getJSONObject(index)
                val event = item.getJSONObject("event").also(TelemetryEvent::validate)
                QueuedTelemetry(item.optString("accountKey"), event)
            }.getOrNull()
        }.takeLast(maximumEvents)
    }.getOrDefault(emptyList())

    private fun encode(values: List<QueuedTelemetry>): String {
        val array = JSONArray()
        values.forEach { array.put(JSONObject().put("accountKey", it.accountKey).put("event", it.event)) }
        return array.toString()
    }

    @Throws(IOException::class, JSONException::class)
    private fun persist(next: List<QueuedTelemetry>) {
        atomicWrite(file, encode(next))
        items = next.toList()
    }

    companion object {
        @Throws(IOException::class)
        fun atomicWrite(file: File, text: String) {
            file.parentFile?.mkdirs()
            // The text is synced to a sibling pending file first, so the move replaces the target
            // with a complete file.
            val pending = File(file.parentFile, "${file.name}.pending")
            FileOutputStream(pending).use { output ->
                output.write(text.toByteArray())
                output.fd.sync()
            }
            try {
                Files.move(pending.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(pending.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * The delay doubles from 5 s and is capped at 30 minutes. Attempt 3 gives 40,000 ms,
         * attempt 9 would give 2,560,000 so 1,800,000 is returned, and negative attempts count as
         * 0.
         */
        fun retryDelay(attempt: Int): Long = (5_000L * (1L shl attempt.coerceIn(0, 9))).coerceAtMost(30 * 60 * 1000L)
    }
}
