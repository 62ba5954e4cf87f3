/*
 * Checks online client-access responses and re-checks cached approvals offline. validateResponse
 * compares a JSON response with the request's nonce, scope and anonymity and returns Blocked,
 * UpdateRequired or Allowed. Any exception along the way becomes Blocked with the invalid-response
 * message. evaluateCached then gates later use of a stored approval: it blocks clock rollbacks and
 * limits use to GRACE_MS, measuring time by the monotonic clock within a boot and by wall time
 * across boots. It returns an updated approval with the new observation and consumed time, and
 * both paths share validateRelease, which checks and rebuilds the release metadata.
 */
package com.selterio.anyfield.access

import java.net.URI
import java.net.URISyntaxException
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ClientAccessPolicy {
    const val ANONYMOUS_PRINCIPAL_ID = "00000000-0000-4000-8000-000000000001"
    /**
     * 86,400,000 ms. This caps both the wall time since approval and the accumulated consumed
     * time.
     */
    const val GRACE_MS = 24 * 60 * 60 * 1000L
    /**
     * The wall clock may step back by up to 60 s from the last observation before it counts as a
     * clock change.
     */
    private const val CLOCK_TOLERANCE_MS = 60_000L
    /**
     * The response's checkedAt must lie within 5 minutes of the device wall time at receipt.
     */
    private const val RESPONSE_CLOCK_SKEW_MS = 5 * 60 * 1000L
    private const val NO_APPROVAL = "尚未完成用户与版本验证，请联网验证后继续使用。"
    private const val EXPIRED = "距上次验证成功已超过 24 小时，请联网验证后继续使用。"
    private const val CLOCK_CHANGED = "设备时间发生变化，请联网验证后继续使用。"
    private const val CHANGED = "登录身份或软件版本已变化，请重新联网验证。"
    private const val INVALID_RESPONSE = "用户与版本验证响应无效，请重新联网验证。"

    fun validateResponse(
        response: JSONObject,
        nonce: String,
        scope: ClientAccessScope,
        anonymous: Boolean,
        receivedAt: ClientAccessTime,
    ): ClientAccessValidation = try {
        // The nonce must be 16 to 80 letters, digits or hyphens. A failed require throws and ends
        // in the catch below.
        require(Regex("[a-zA-Z0-9-]{16,80}").matches(nonce))
        require(
            response.optString("schema") == "anyweb.client-access-check/v2" &&
                response.optString("product") == "anyfield",
        )
        // get throws JSONException when the key is absent, so a missing field also ends as an
        // invalid response.
        require(response.get("nonce") == nonce)
        // The fields must be real JSON booleans; otherwise getBoolean would also accept strings
        // such as "true".
        require(response.get("allowed") is Boolean)
        require(response.get("anonymous") is Boolean)
        require(response.getBoolean("anonymous") == anonymous)
        if (!response.getBoolean("allowed")) {
            // The server message is capped at 1,000 characters. A blank message falls back to a
            // local text chosen by anonymity.
            val message = response.optString("message").take(1_000).ifBlank {
                if (anonymous) "匿名使用已停用，请登录获准使用的账号。" else "当前用户已停用或没有软件使用权限。"
            }
            ClientAccessValidation.Blocked(message)
        } else {
            // Instant.parse needs ISO-8601 text, and a parse failure is caught as invalid.
            val checkedAt = Instant.parse(response.getString("checkedAt")).toEpochMilli()
            val validUntil = Instant.parse(response.getString("validUntil")).toEpochMilli()
            // A bootCount of -1 passes here, but evaluateCached blocks any negative boot count, so
            // such an approval never passes a cached check.
            require(receivedAt.wallTimeMs > 0 && receivedAt.elapsedRealtimeMs >= 0 && receivedAt.bootCount >= -1)
            // The validity window must be positive and at most 30 s. For example, validUntil 20 s
            // after checkedAt passes, while 45 s fails.
            require(validUntil > checkedAt && validUntil - checkedAt <= 30_000L)
            require(checkedAt > 0 && kotlin.math.abs(receivedAt.wallTimeMs - checkedAt) <= RESPONSE_CLOCK_SKEW_MS)
            val principal = response.getString("principalId")
            // Round-tripping through UUID requires the canonical lowercase hyphenated form, so
            // uppercase text fails.
            require(UUID.fromString(principal).toString() == principal)
            // An anonymous response must carry the fixed anonymous principal.
            require(!anonymous || principal == ANONYMOUS_PRINCIPAL_ID)
            val release = validateRelease(response.getJSONObject("release"), scope)
            // If the server's release is newer than this client, UpdateRequired is returned with
            // the normalized release JSON.
            if (release.getLong("versionCode") > scope.clientVersionCode) {
                ClientAccessValidation.UpdateRequired(
                    release.toString(),
                    "请更新到 AnyField ${release.getString("versionName")} 后继续使用。",
                )
            } else {
                // Both the approved time and the last observed time start at the moment of
                // receipt.
                ClientAccessValidation.Allowed(ClientAccessApproval(
                    scope,
                    principal,
                    anonymous,
                    receivedAt,
                    receivedAt,
                    release.toString(),
                    true,
                ))
            }
        }
    } catch (_: Exception) {
        // Failed requires, JSON errors and parse errors all collapse into one generic Blocked
        // result.
        ClientAccessValidation.Blocked(INVALID_RESPONSE)
    }

    fun evaluateCached(
        approval: ClientAccessApproval?,
        scope: ClientAccessScope,
        time: ClientAccessTime,
    ): ClientAccessCacheDecision {
        // A blocked decision has zero remaining time and no updated approval.
        fun blocked(message: String) = ClientAccessCacheDecision(false, 0L, null, message)
        if (approval == null) return blocked(NO_APPROVAL)
        // Any difference between the approval's scope and the current scope blocks with CHANGED.
        if (approval.scope != scope) return blocked(CHANGED)
        return try {
            // The stored approval is rechecked first, and a failure is caught as invalid.
            validateApproval(approval)
            val previous = approval.lastObservedTime
            val checkedAt = approval.approvedTime
            if (time.wallTimeMs <= 0 || time.elapsedRealtimeMs < 0 || time.bootCount < 0 ||
                previous.bootCount < 0 || checkedAt.bootCount < 0) return blocked(CLOCK_CHANGED)
            // Example: last wall 1,000,000 and now 930,000 gives 930,000 + 60,000 < 1,000,000, so
            // the check blocks.
            if (time.bootCount < previous.bootCount || time.bootCount < checkedAt.bootCount ||
                time.wallTimeMs + CLOCK_TOLERANCE_MS < previous.wallTimeMs) return blocked(CLOCK_CHANGED)
            val sameBoot = time.bootCount == previous.bootCount
            // Within one boot the monotonic clock cannot run backwards, so a smaller value blocks.
            if (sameBoot && time.elapsedRealtimeMs < previous.elapsedRealtimeMs) return blocked(CLOCK_CHANGED)
            // Within one boot the monotonic clock is trusted; across reboots fall back to wall time.
            val elapsed = if (sameBoot) time.elapsedRealtimeMs - previous.elapsedRealtimeMs
            else (time.wallTimeMs - previous.wallTimeMs).coerceAtLeast(0L)
            // Using the later of the current and last wall time means a small backward step within
            // tolerance cannot shrink the time since approval.
            val wallElapsed = (maxOf(time.wallTimeMs, previous.wallTimeMs) - checkedAt.wallTimeMs).coerceAtLeast(0L)
            // The last clause is consumed + elapsed >= GRACE_MS. For example, 20 h consumed plus 5
            // h elapsed expires.
            if (wallElapsed >= GRACE_MS || elapsed >= GRACE_MS || approval.consumedMs >= GRACE_MS - elapsed) return blocked(EXPIRED)
            // The stored wall time never moves backward. consumedMs becomes the larger of wall
            // time since approval and accumulated monotonic time; for example, 2 h consumed, 1 h
            // elapsed and 4 h wallElapsed gives 4 h, leaving 20 h.
            val updated = approval.copy(lastObservedTime = time.copy(
                wallTimeMs = maxOf(time.wallTimeMs, previous.wallTimeMs),
            ), consumedMs = maxOf(wallElapsed, approval.consumedMs + elapsed))
            // Remaining time is always positive here, because both parts of consumedMs were
            // checked to be below GRACE_MS.
            ClientAccessCacheDecision(true, GRACE_MS - updated.consumedMs, updated, "")
        } catch (_: Exception) {
            blocked(INVALID_RESPONSE)
        }
    }

    /**
     * Requires the stored approval's invariants: a canonical principal, clocks that do not run
     * backward between approval and last observation, consumedMs in [0, GRACE_MS), and a valid
     * release.
     */
    @Throws(URISyntaxException::class, JSONException::class)
    internal fun validateApproval(approval: ClientAccessApproval) {
        require(UUID.fromString(approval.principalId).toString() == approval.principalId)
        require(!approval.anonymous || approval.principalId == ANONYMOUS_PRINCIPAL_ID)
        require(approval.approvedTime.wallTimeMs > 0)
        require(approval.lastObservedTime.wallTimeMs >= approval.approvedTime.wallTimeMs)
        require(approval.approvedTime.elapsedRealtimeMs >= 0 && approval.lastObservedTime.elapsedRealtimeMs >= 0)
        require(approval.approvedTime.bootCount >= -1)
        require(approval.lastObservedTime.bootCount >= approval.approvedTime.bootCount)
        require(approval.consumedMs in 0 until GRACE_MS)
        require(approval.lastObservedTime.bootCount != approval.approvedTime.bootCount ||
            approval.lastObservedTime.elapsedRealtimeMs >= approval.approvedTime.elapsedRealtimeMs)
        val release = JSONObject(approval.releaseJson)
        val normalized = validateRelease(release, approval.scope)
        // The stored release must have exactly the normalized keys. Because normalization always
        // adds releaseNotes, a stored release without it fails.
        require(release.keys().asSequence().toSet() == normalized.keys().asSequence().toSet())
        // The client must be at least the approved release version.
        require(approval.scope.clientVersionCode >= normalized.getLong("versionCode"))
    }

    @Throws(URISyntaxException::class, JSONException::class)
    private fun validateRelease(value: JSONObject, scope: ClientAccessScope): JSONObject {
        val versionCode = ClientAccessApproval.exactLong(value, "versionCode")
        val versionName = value.getString("versionName")
        val sizeBytes = ClientAccessApproval.exactLong(value, "sizeBytes")
        val sha256 = value.getString("sha256")
        // versionName needs three dot-separated numbers such as 1.4.2. The size must be between 1
        // byte and 10 MiB (10 × 1024 × 1024).
        require(versionCode > 0 && Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(versionName) &&
            sizeBytes in 1L..10_485_760L)
        // The hash must be exactly 64 lowercase hex characters.
        require(Regex("[a-f0-9]{64}").matches(sha256))
        val endpoint = URI(scope.endpoint)
        val download = URI(value.getString("downloadUrl"))
        // The download must be a plain https URL on the same host and port as the endpoint.
        require(download.scheme == "https" && download.host == endpoint.host && download.port == endpoint.port &&
            download.userInfo == null && download.fragment == null && download.query == null &&
            download.normalize() == download)
        // Together with the normalize check, which rejects . or .. segments, this requires a path
        // such as /downloads/anyfield/1.4.2/anyfield.apk.
        require(download.path.startsWith("/downloads/anyfield/$versionName/") && download.path.endsWith(".apk"))
        // Missing notes become an empty list. At most 100 notes are allowed, each a string of up
        // to 2,000 characters.
        val notes = value.optJSONArray("releaseNotes") ?: JSONArray()
        require(notes.length() <= 100)
        val normalizedNotes = JSONArray()
        for (index in 0 until notes.length()) {
            require(notes.get(index) is String && notes.getString(index).length <= 2000)
            normalizedNotes.put(notes.getString(index))
        }
        // The rebuilt object holds only these six keys, so any other server fields are dropped.
        return JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("sizeBytes", sizeBytes)
            .put("sha256", sha256)
            .put("downloadUrl", download.toString())
            .put("releaseNotes", normalizedNotes)
    }
}
