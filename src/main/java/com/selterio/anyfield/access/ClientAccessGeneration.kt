/*
 * Atomic generation counter: advance starts a new generation, and isCurrent reports whether a
 * stamped value is still the latest.
 */
package com.selterio.anyfield.access

import java.util.concurrent.atomic.AtomicLong

internal class ClientAccessGeneration {
    private val counter = AtomicLong()

    fun current(): Long = counter.get()

    fun advance(): Long = counter.incrementAndGet()

    fun isCurrent(generation: Long): Boolean = generation == counter.get()
}
