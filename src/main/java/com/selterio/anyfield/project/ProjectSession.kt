/*
 * Builds a web client from the saved session, filling in a missing account id from the account
 * endpoint.
 */
package com.selterio.anyfield.project

import android.content.Context

import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient

object ProjectSession {
    fun capture(context: Context): AnyWebClient {
        val base = AnyWebClient(context).captureSession()
        val client = AnyWebClient(context, base)
        // A blank token or a known account id returns the client as is. A blank fetched user id
        // throws.
        return if (base.accessToken.isBlank() || base.accountId.isNotBlank()) client
        else client.request("/api/account/me", authenticated = true)
            .getJSONObject("user").getString("id").takeIf(String::isNotBlank)
            ?.let { AnyWebClient(context, AccountSession(it, base.accessToken)) }
            ?: throw IllegalArgumentException("账号身份无效")
    }
}
