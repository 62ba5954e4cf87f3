/*
 * Maps a transfer failure to a user-facing message. Exception types in the cause chain are checked
 * first. If none matches, the top-level message text is matched against known phrases. Otherwise
 * the raw message is returned, or the fallback when the message is blank.
 */
package com.selterio.anyfield.propertysurvey.application

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object TransferFailureMessage {
    fun from(
        error: Throwable,
        fallback: String,
    ): String {
        // Inspect at most 12 levels of the cause chain.
        val causes = generateSequence(error) { it.cause }.take(12).toList()
        // Order sets the precedence. A chain that holds both UnknownHostException and
        // SocketTimeoutException yields CONNECTION_LOST, not TIMEOUT.
        if (causes.any { it is UnknownHostException }) {
            return CONNECTION_LOST
        }
        if (causes.any { it is SocketTimeoutException }) {
            return TIMEOUT
        }
        if (causes.any { it is ConnectException || it is NoRouteToHostException }) {
            return CONNECTION_LOST
        }
        if (causes.any { it is SSLException }) {
            return TLS_RETRY
        }
        // Only the outermost exception's message is matched as text. Messages of its causes are
        // not examined.
        return fromStored(error.message, fallback)
    }

    fun fromStored(
        raw: String?,
        fallback: String,
    ): String {
        if (raw.isNullOrBlank()) return fallback
        return when {
            // Connection phrases are checked before timeout phrases, so "failed to connect: timed
            // out" maps to CONNECTION_LOST.
            raw.contains("Unable to resolve host", ignoreCase = true) ||
                raw.contains("UnknownHostException", ignoreCase = true) ||
                raw.contains("No address associated with hostname", ignoreCase = true) ||
                raw.contains("failed to connect", ignoreCase = true) ||
                raw.contains("Network is unreachable", ignoreCase = true) -> CONNECTION_LOST
            // "timeout" also matches text such as "SocketTimeoutException".
            raw.contains("timeout", ignoreCase = true) ||
                raw.contains("timed out", ignoreCase = true) -> TIMEOUT
            else -> raw
        }
    }

    private const val CONNECTION_LOST = "无法连接服务，请检查网络后重试"
    private const val TIMEOUT = "连接超时，请稍后重试"
    private const val TLS_RETRY = "连接验证未通过，请检查手机日期和网络后重试"
}
