/*
 * Outcome of an online access request: a response body, a rejection with message and credential
 * flag, or unavailability.
 */
package com.selterio.anyfield.access

import org.json.JSONObject

sealed interface ClientAccessResponse {
    data class Online(val body: JSONObject) : ClientAccessResponse
    data class Rejected(val message: String, val credentialsInvalid: Boolean = false) : ClientAccessResponse
    data class Unavailable(val message: String) : ClientAccessResponse
}
