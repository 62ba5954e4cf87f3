// Replacement server (stub, not part of the app): telemetry on api.example. It stores installations,
// location consent, presence, locations and events, acknowledges them and echoes what the app checks.
// The policy is the server's data (stubs/server-data/telemetry-policy.json; notice digests are computed
// here). The installation token travels in X-Any-Installation-Token, as AnyWebClient sends it.
// The first commit shows no path for events and locations; their callers (TelemetryRuntime's event queue
// and live lane, whose bodies carry the schemas any.telemetry.events/v1 and any.telemetry.location/v1)
// imply these, as TelemetryDelivery and LiveTelemetryDelivery send them: POST /api/v1/telemetry/events
// with {"events": [...]}, answered with the stored "acceptedEventIds", and POST /api/v1/telemetry/locations.
// Admin: GET /stub-admin/telemetry/installations/{installationId} on the portal host shows an installation.
package com.selterio.anyfield.stubserver

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TelemetryRoutes : StubArea {
    private val api = setOf(StubHosts.API)

    /** The published policy, with each notice's digest made from its text. */
    val policy: JSONObject by lazy {
        val text = StubServer::class.java.getResource("/stubserver/telemetry-policy.json")!!.readText()
        JSONObject(text).apply {
            optJSONObject("notices")?.children()?.forEach { it.put("digest", StubStore.sha256(it.getString("text"))) }
            optJSONObject("usageNotices")?.children()?.forEach { it.put("digest", StubStore.sha256(it.getString("text"))) }
        }
    }

    override fun register(server: StubServer) {
        server.route("GET", "/api/v1/telemetry/policy", api) { _ ->
            StubReply.json(JSONObject().put("policy", policy))
        }
        server.route("POST", "/api/v1/telemetry/installations", api) { call ->
            val body = call.json()
            val installationId = body.optString("installationId")
            val deviceCode = body.optString("deviceCode")
            val token = call.header("X-Any-Installation-Token")
            if (body.optString("schema") != "any.telemetry.installation/v3" || body.optString("product") != "anyfield" ||
                !uuid(installationId) || !Regex("[a-f0-9]{64}").matches(deviceCode) || token.length < 40
            ) throw StubError(400, "INVALID_INSTALLATION", "安装登记信息无效")
            val account = AccountRoutes.optionalAccount(call)
            val installations = call.store.area(AREA).child("installations")
            val existing = installations.optJSONObject(installationId)
            // The first registration binds the credential; later ones must present the same.
            if (existing != null && existing.getString("token") != token) {
                throw StubError(403, "INSTALLATION_TOKEN_MISMATCH", "安装登记凭据不一致")
            }
            val consent = consent(body.getJSONObject("locationConsent"))
            val now = Instant.now().toString()
            val installation = (existing ?: JSONObject().put("installationId", installationId).put("token", token).put("registeredAt", now))
                .put("deviceCode", deviceCode).put("appVersion", body.optString("appVersion")).put("platform", body.optString("platform"))
                .put("deviceSummary", body.optJSONObject("deviceSummary") ?: JSONObject()).put("noticeVersion", body.optString("noticeVersion"))
                .put("locationConsent", consent).put("accountId", account?.getString("id") ?: JSONObject.NULL).put("lastSeenAt", now)
            installations.put(installationId, installation)
            StubReply.json(
                JSONObject().put("schema", "any.telemetry.installation-receipt/v3").put("installationId", installationId)
                    .put("deviceCode", deviceCode).put("installationToken", token).put("policy", policy)
            )
        }
        server.route("PUT", "/api/v1/telemetry/location-consent", api) { call ->
            val installation = installation(call)
            val body = call.json()
            if (body.optString("schema") != "any.telemetry.location-consent/v1") throw StubError(400, "INVALID_CONSENT", "定位同意信息无效")
            val consent = consent(body.getJSONObject("locationConsent"))
            installation.put("locationConsent", consent).put("lastSeenAt", Instant.now().toString())
            StubReply.json(
                JSONObject().put("schema", "any.telemetry.location-consent-receipt/v1")
                    .put("installationId", installation.getString("installationId")).put("locationConsent", consent)
            )
        }
        server.route("PUT", "/api/v1/telemetry/presence", api) { call ->
            val installation = installation(call)
            val body = call.json()
            if (body.optString("schema") != "any.telemetry.presence/v1" || body.optString("sessionId").isBlank() || body.opt("active") !is Boolean) {
                throw StubError(400, "INVALID_PRESENCE", "在线状态无效")
            }
            val account = AccountRoutes.optionalAccount(call)
            installation.put("presence", JSONObject().put("sessionId", body.getString("sessionId")).put("active", body.getBoolean("active"))
                .put("clientProjectId", body.opt("clientProjectId") ?: JSONObject.NULL).put("projectId", body.opt("projectId") ?: JSONObject.NULL)
                .put("accountId", account?.getString("id") ?: JSONObject.NULL).put("at", Instant.now().toString()))
            StubReply.json(JSONObject().put("ok", true).put("sessionId", body.getString("sessionId")).put("active", body.getBoolean("active")))
        }
        server.route("POST", "/api/v1/telemetry/locations", api) { call ->
            val installation = installation(call)
            val body = call.json()
            val latitude = body.optDouble("latitude")
            val longitude = body.optDouble("longitude")
            if (body.optString("schema") != "any.telemetry.location/v1" || body.optString("clientProjectId").isBlank() ||
                latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || !(body.optDouble("accuracyMeters") >= 0.0)
            ) throw StubError(400, "INVALID_LOCATION", "位置信息无效")
            Instant.parse(body.getString("capturedAt"))
            if (installation.optJSONObject("locationConsent")?.optBoolean("granted") != true) {
                throw StubError(403, "LOCATION_CONSENT_REQUIRED", "尚未同意发送精确位置")
            }
            installation.put("location", JSONObject(body.toString()).put("receivedAt", Instant.now().toString()))
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("POST", "/api/v1/telemetry/events", api) { call ->
            val installation = installation(call)
            val account = AccountRoutes.optionalAccount(call)
            val events = call.store.area(AREA).child("events")
            val accepted = JSONArray()
            val rejected = JSONArray()
            val cutoff = Instant.now().minus(Duration.ofDays(policy.optLong("eventRetentionDays", 90)))
            val body = call.json()
            if (body.optString("schema") != "any.telemetry.events/v1") throw StubError(400, "INVALID_EVENTS", "遥测事件无效")
            body.getJSONArray("events").objects().forEach { event ->
                val eventId = event.optString("eventId")
                val valid = uuid(eventId) && event.optString("type").isNotBlank() && uuid(event.optString("sessionId")) &&
                    runCatching { Instant.parse(event.getString("occurredAt")) > cutoff }.getOrDefault(false)
                if (!valid) {
                    rejected.put(JSONObject().put("eventId", eventId).put("reason", "INVALID_EVENT"))
                    return@forEach
                }
                // The same eventId sent again is accepted again but stored once.
                if (!events.has(eventId)) {
                    events.put(eventId, JSONObject(event.toString()).put("installationId", installation.getString("installationId"))
                        .put("accountId", account?.getString("id") ?: JSONObject.NULL).put("receivedAt", Instant.now().toString()))
                }
                accepted.put(eventId)
            }
            StubReply.json(JSONObject().put("schema", "any.telemetry.events-receipt/v1").put("acceptedEventIds", accepted).put("rejected", rejected))
        }
        // Admin (for tests): an installation as the server holds it, with its consent, presence and last location.
        server.route("GET", "/stub-admin/telemetry/installations/{installationId}", setOf(StubHosts.PORTAL)) { call ->
            StubReply.json(call.store.area(AREA).child("installations").optJSONObject(call.param("installationId"))
                ?: throw StubError(404, "INSTALLATION_UNKNOWN", "安装尚未登记"))
        }
    }

    /** The installation whose token the call carries; 401 when none is registered under it. */
    fun installation(call: StubCall): JSONObject {
        val token = call.header("X-Any-Installation-Token")
        return call.store.area(AREA).child("installations").children().firstOrNull { token.isNotEmpty() && it.getString("token") == token }
            ?: throw StubError(401, "INSTALLATION_UNKNOWN", "安装尚未登记")
    }

    /** A consent as the app sends it; a grant must name the current location notice. */
    private fun consent(value: JSONObject): JSONObject {
        val granted = value.get("granted") as? Boolean ?: throw StubError(400, "INVALID_CONSENT", "定位同意信息无效")
        val result = JSONObject().put("granted", granted).put("revision", value.getInt("revision"))
        if (granted) {
            val notice = policy.getJSONObject("notices").getJSONObject("preciseLocation")
            if (value.optInt("noticeRevision") != notice.getInt("revision") || value.optString("noticeDigest") != notice.getString("digest")) {
                throw StubError(409, "NOTICE_OUTDATED", "定位说明已更新，请重新确认")
            }
            result.put("noticeRevision", notice.getInt("revision")).put("noticeDigest", notice.getString("digest"))
        }
        return result
    }

    private fun uuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    private const val AREA = "telemetry"
}
