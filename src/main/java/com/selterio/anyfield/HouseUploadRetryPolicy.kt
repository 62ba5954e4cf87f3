/*
 * Treats a failure as retryable only when its cause chain, checked up to 12 levels deep, holds a
 * DNS, connect, route or socket-timeout exception, and maps attempts to backoff delays.
 */
package com.selterio.anyfield

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** 只将明确的离线/瞬时网络失败视为可重试。 */
object HouseUploadRetryPolicy {
    fun temporary(error: Throwable): Boolean = generateSequence(error) { it.cause }.take(12).any {
        it is UnknownHostException || it is ConnectException || it is NoRouteToHostException || it is SocketTimeoutException
    }

    /** 5 秒 -> 10 秒 -> 20 秒；之后返回 null，停止自动重试。 */
    fun delay(attempt: Int): Long? = when (attempt) { 0 -> 5_000L; 1 -> 10_000L; 2 -> 20_000L; else -> null }
}
