/*
 * Builds an identity string from the session's account id, falling back to an anonymous identity.
 */
package com.selterio.anyfield.template

import android.content.Context
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.propertysurvey.data.FormDefaultMemoryStore

object FormDefaultIdentity {
    fun current(context: Context): String {
        // A null or blank account id counts as absent, so "  " falls back to the anonymous
        // identity.
        val accountId = AnyWebClient(context).captureSession().accountId?.takeIf(String::isNotBlank)
        return accountId?.let { "account:$it" }
            ?: FormDefaultMemoryStore.anonymousIdentity(context)
    }
}
