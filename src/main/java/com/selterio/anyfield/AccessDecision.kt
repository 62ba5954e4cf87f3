/*
 * Decides whether a page capability requires membership from a versioned policy JSON, and checks
 * whether a stored grant is both recently confirmed and still unexpired.
 */
package com.selterio.anyfield

import java.time.Instant

import org.json.JSONObject

internal object AccessDecision {
    /**
     * Only the first template with a matching templateId is consulted. A missing page, a different
     * capabilityId or an unrecognised access value returns fallbackMember without trying later
     * templates.
     */
    fun requiresMembership(
        policy: JSONObject?,
        templateId: String,
        pageId: String,
        capabilityId: String,
        fallbackMember: Boolean,
    ): Boolean {
        if (policy?.optString("schema") != "anyfield.access-policy/v1") return fallbackMember
        val templates = policy.optJSONArray("templates") ?: return fallbackMember
        repeat(templates.length()) { index ->
            val template = templates.optJSONObject(index) ?: return@repeat
            if (template.optString("templateId") != templateId) return@repeat
            val page = template.optJSONObject("pages")?.optJSONObject(pageId) ?: return fallbackMember
            if (page.optString("capabilityId") != capabilityId) return fallbackMember
            return when (page.optString("access")) {
                "member" -> true
                "free" -> false
                else -> fallbackMember
            }
        }
        return fallbackMember
    }

    /**
     * Example: checkedAt 1000, now 5000 and maxAgeMillis 3000 fails, because the age of 4000
     * exceeds the limit. A null or unparsable expiresAt makes the result false.
     */
    fun hasGrant(expiresAt: String?, checkedAt: Long, now: Long, maxAgeMillis: Long): Boolean =
        checkedAt > 0 && now >= checkedAt && now - checkedAt <= maxAgeMillis &&
            runCatching { Instant.parse(expiresAt).toEpochMilli() > now }.getOrDefault(false)
}
