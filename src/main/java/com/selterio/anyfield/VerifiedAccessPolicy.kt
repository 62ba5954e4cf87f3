/*
 * Pairs a verified policy JSON with the hex SHA-256 of its payload.
 */
package com.selterio.anyfield

import org.json.JSONObject

data class VerifiedAccessPolicy(
    val policy: JSONObject,
    val payloadSha256: String,
)
