package com.selterio.anyfield.telemetry

/** A non-2xx answer of the telemetry service. */
class TelemetryHttpException(val status: Int) : Exception("HTTP $status")
