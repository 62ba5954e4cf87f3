/*
 * Groups a wall-clock reading with elapsed realtime and boot count.
 */
package com.selterio.anyfield.access

data class ClientAccessTime(
    val wallTimeMs: Long,
    val elapsedRealtimeMs: Long,
    val bootCount: Int
)
