package com.selterio.anyfield.telemetry

/**
 * Work may start once the usage notice and the foreground precise-location notice are accepted and
 * the system grants fine location. Upload consent (preciseLocation) is separate and needs no network.
 */
object TelemetryAdmission {
    fun allowed(state: TelemetryState, finePermission: Boolean): Boolean =
        state.basicAccepted() && state.foregroundLocationAccepted() && finePermission
}
