/*
 * Decides whether a queued metadata change may be sent under the current account.
 */
package com.selterio.anyfield

internal object ProjectMetadataDeliveryPolicy {
    fun canSend(
        binding: String?,
        claimAccountId: String?,
        accountId: String,
        signedIn: Boolean
    ): Boolean {
        // A claim takes precedence over the binding, and with neither, sending is allowed even
        // when signed out; e.g. binding "a", no claim, account "a", signed in gives true, but
        // account "b" gives false.
        val claim = claimAccountId ?: binding
        if (claim == null) return true
        return signedIn && claim == accountId &&
            (binding == null || binding == accountId)
    }
}
