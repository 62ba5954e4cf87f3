/*
 * Coalesces repeated requests into runs of the action on a scheduled executor, with at most one
 * run pending. request keeps the earliest deadline: a later request is absorbed by the pending
 * run, and an earlier one replaces it. A generation counter marks the live schedule, so run drops
 * superseded tasks, and cancel bumps it to discard queued work. Requests made while the action
 * runs fold into one rerun, scheduled when it finishes.
 */
package com.selterio.anyfield.mapgocollection

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class CoalescedCollectionWork(
    private val executor: ScheduledExecutorService,
    private val action: () -> Unit,
) {
    private var pending: ScheduledFuture<*>? = null
    private var running = false
    private var generation = 0L
    private var pendingAt = Long.MAX_VALUE
    private var rerunAt = Long.MAX_VALUE

    @Synchronized
    fun request(delayMs: Long = 250L) {
        if (executor.isShutdown) return
        val at = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs.coerceAtLeast(0))
        // While the action runs, remember the earliest requested rerun instead of scheduling now.
        if (running) {
            rerunAt = minOf(rerunAt, at)
            return
        }
        // An already scheduled run that fires no later than this request covers it.
        if (pending != null && at >= pendingAt) return
        pending?.cancel(false)
        // Bumping the generation turns the cancelled task into a no-op in run if it still fires.
        val seq = ++generation
        pendingAt = at
        pending = executor.schedule({ run(seq) }, delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    private fun run(seq: Long) {
        synchronized(this) {
            // Stale runs (superseded or cancelled) are ignored.
            if (seq != generation) return
            pending = null
            pendingAt = Long.MAX_VALUE
            running = true
        }
        try { action() } finally {
            synchronized(this) {
                running = false
                val nextAt = rerunAt
                rerunAt = Long.MAX_VALUE
                // The remaining time becomes a delay again. A deadline that has already passed
                // gives 0, and request now sees running as false.
                if (nextAt != Long.MAX_VALUE) request(TimeUnit.NANOSECONDS.toMillis(nextAt - System.nanoTime()).coerceAtLeast(0))
            }
        }
    }

    @Synchronized
    fun cancel() {
        generation += 1
        pending?.cancel(false)
        pending = null
        pendingAt = Long.MAX_VALUE
        rerunAt = Long.MAX_VALUE
    }
}
