package com.selterio.anyfield

import org.json.JSONObject

/**
 * A non-2xx answer of the AnyWeb portal. Its error body has one shape:
 * `{"error": "<message>", "code": "<CODE>", "details": {...}}`.
 */
class AnyWebHttpException(
    val status: Int,
    message: String,
    val code: String = "",
    val details: JSONObject = JSONObject(),
) : Exception(message) {
    companion object {
        fun response(status: Int, body: JSONObject): AnyWebHttpException = AnyWebHttpException(
            status,
            body.optString("error").ifBlank { "HTTP $status" },
            body.optString("code"),
            body.optJSONObject("details") ?: JSONObject(),
        )
    }
}
