/*
 * Value type pairing an allowed flag with remaining milliseconds, a nullable approval and a reason
 * string.
 */
package com.selterio.anyfield.access

data class ClientAccessCacheDecision(
    val allowed: Boolean,
    val remainingMs: Long,
    val approval: ClientAccessApproval?,
    val reason: String
)
