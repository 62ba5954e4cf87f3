/*
 * Holds an access scope whose endpoint, fingerprint and version code are checked on construction,
 * and hashes an endpoint plus token into the 64-character lowercase hex SHA-256 form that the
 * constructor accepts.
 */
package com.selterio.anyfield.access

import java.net.URI
import java.security.MessageDigest

data class ClientAccessScope(val endpoint: String, val identityFingerprint: String, val clientVersionCode: Long) {
    init {
        val uri = URI(endpoint)
        // The endpoint must already be in normalized form, so a path like /a/../b is refused
        // rather than rewritten.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query in setOf(null, "contract=v2") && uri.fragment == null && uri.normalize().toString() == endpoint)
        require(Regex("[a-f0-9]{64}").matches(identityFingerprint) && clientVersionCode > 0)
    }

    companion object {
        fun fingerprint(endpoint: String, token: String?): String {
            val material = "$endpoint\n${token?.ifBlank { null } ?: "anonymous"}"
            return MessageDigest.getInstance("SHA-256").digest(material.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
