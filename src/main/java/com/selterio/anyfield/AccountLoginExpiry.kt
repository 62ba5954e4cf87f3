/*
 * Converts a login expiry timestamp to epoch milliseconds and decides whether a held credential
 * has expired.
 */
package com.selterio.anyfield

import java.time.Instant

object AccountLoginExpiry {
    /**
     * Null yields 0, meaning no expiry. Unparsable or non-positive times throw with a re-login
     * message.
     */
    fun parse(value: String?): Long {
        if (value == null) return 0L
        return runCatching {
            val expiresAt = Instant.parse(value).toEpochMilli()
            require(expiresAt > 0)
            expiresAt
        }.getOrElse { throw IllegalArgumentException("登录有效期无效，请重新登录") }
    }

    /**
     * An expiresAt of zero never counts as expired.
     */
    fun expired(hasCredential: Boolean, expiresAt: Long, now: Long): Boolean =
        hasCredential && expiresAt > 0 && now >= expiresAt
}
