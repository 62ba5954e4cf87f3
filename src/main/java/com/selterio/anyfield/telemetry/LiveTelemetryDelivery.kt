package com.selterio.anyfield.telemetry

import org.json.JSONObject

/**
 * Sends the live presence and, when there is one, a location point. Each send happens only while
 * stillCurrent() holds; a stale scope ends the delivery without sending.
 */
object LiveTelemetryDelivery {
    fun deliver(
        transport: TelemetryTransport,
        installationToken: String,
        accountToken: String,
        presence: JSONObject,
        location: JSONObject?,
        stillCurrent: () -> Boolean,
    ) {
        if (!stillCurrent()) return
        transport.request("/api/v1/telemetry/presence", "PUT", presence, installationToken, accountToken)
        if (location == null || !stillCurrent()) return
        transport.request("/api/v1/telemetry/locations", "POST", location, installationToken, accountToken)
    }
}
