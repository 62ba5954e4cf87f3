/*
 * Debounces automatic uploads of edited numbers and spaces out retries of failed operations. Each
 * edit keeps its first and last time, so an automatic upload waits for a quiet gap but never
 * longer than a cap from the first edit; beginAutomatic clears that record. Failures are keyed by
 * operation and key: ready blocks until the stored next time, succeeded clears the entry, failed
 * schedules the next attempt, and retryDelay reports the soonest pending wait. All state is
 * guarded by the instance lock.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException

class CollectionDeliveryPolicy(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    private val jitter: () -> Double = { Math.random() },
) {
    companion object {
        const val QUIET_MS = 1_500L
        const val MAX_WAIT_MS = 5_000L
    }

    private data class Edit(val first: Long, val last: Long)

    private data class Failure(val attempts: Int, val next: Long, val temporary: Boolean)

    private val edits = linkedMapOf<String, Edit>()
    private val failures = linkedMapOf<Pair<String, String>, Failure>()

    @Synchronized
    fun edited(number: String) {
        val time = now()
        val first = edits[number]?.first ?: time
        edits[number] = Edit(first, time)
        val key = "upload" to number
        val failure = failures[key]
        /**
         * A new edit clears a permanent upload failure so the changed number can be tried at once,
         * while a temporary failure keeps its backoff.
         */
        if (failure?.temporary != true) failures.remove(key)
    }

    // For edits at 0, 1000 and 4000 ms this is min(5500, 5000) minus now, so the upload falls due
    // at 5000 ms.
    private fun quietDelay(edit: Edit, time: Long): Long =
        minOf(edit.last + QUIET_MS, edit.first + MAX_WAIT_MS) - time

    @Synchronized
    fun automaticDelay(number: String): Long =
        edits[number]?.let { quietDelay(it, now()).coerceAtLeast(0L) } ?: 0L

    @Synchronized
    fun beginAutomatic(number: String) {
        edits.remove(number)
    }

    @Synchronized
    fun ready(operation: String, key: String): Boolean {
        val failure = failures[operation to key] ?: return true
        return now() >= failure.next
    }

    @Synchronized
    fun succeeded(operation: String, key: String) {
        failures.remove(operation to key)
    }

    @Synchronized
    fun failed(operation: String, key: String, error: Throwable) {
        val composite = operation to key
        val previous = failures[composite]
        val attempts = (previous?.attempts ?: 0) + 1
        val temporary =
            when (error) {
                is IOException -> true
                is AnyWebHttpException ->
                    error.status == 408 ||
                        error.status == 429 ||
                        error.status in 500..599
                else -> false
            }
        // Temporary failures back off exponentially with jitter, capped at five minutes.
        val base =
            if (temporary) {
                // Counts earlier failures only: 30, 60, 120 and 240 seconds, then 480 seconds,
                // which is cut to 300.
                30_000L * (1L shl (previous?.attempts ?: 0).coerceAtMost(4))
            } else {
                300_000L
            }.coerceAtMost(300_000L)
        // Jitter scales the base by 0.8 to 1.2, and permanent failures always wait a flat five
        // minutes.
        val delay =
            if (temporary) {
                (base * (0.8 + jitter().coerceIn(0.0, 1.0) * 0.4)).toLong()
                    .coerceAtMost(300_000L)
            } else {
                base
            }
        failures[composite] = Failure(attempts, now() + delay, temporary)
    }

    @Synchronized
    fun manualRetry(numbers: Collection<String>) {
        numbers.forEach { failures.remove("upload" to it) }
    }

    // Gives the shortest positive wait among stored failures, or null when none is still waiting.
    @Synchronized
    fun retryDelay(): Long? =
        failures.values.map { it.next - now() }.filter { it > 0 }.minOrNull()
}
