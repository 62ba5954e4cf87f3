/*
 * Declares the single request call that carries both tokens and returns the JSON response; it can
 * be implemented by a lambda.
 */
package com.selterio.anyfield.telemetry

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

fun interface TelemetryTransport {
    @Throws(TelemetryHttpException::class, IOException::class, JSONException::class)
    fun request(
        path: String,
        method: String,
        body: JSONObject?,
        installationToken: String,
        accountToken: String,
    ): JSONObject
}
