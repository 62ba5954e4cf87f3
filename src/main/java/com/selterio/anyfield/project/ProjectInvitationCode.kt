/*
 * Normalises an invitation code, given bare or as a code= query parameter, into 6–12 uppercase
 * letters and digits, and builds the join link from that canonical form.
 */
package com.selterio.anyfield.project

import java.util.Locale

object ProjectInvitationCode {
    private val codePattern = Regex("""^[A-Z0-9]{6,12}$""")
    private val queryPattern = Regex("""(?:^|[?&])code=([^&#]+)""", RegexOption.IGNORE_CASE)

    fun parse(raw: String): String? {
        val text = raw.trim()
        // Example: "…join?code=ab-12%2Dcd34" yields "ab-12%2Dcd34", then "ab12cd34", then
        // "AB12CD34". Any other percent escape keeps its '%' and fails the pattern, so parse
        // returns null.
        val candidate = queryPattern.find(text)?.groupValues?.get(1) ?: text
        return candidate
            .replace("%2D", "-", ignoreCase = true)
            .replace(Regex("""[\s-]+"""), "")
            .uppercase(Locale.ROOT)
            .takeIf { it.matches(codePattern) }
    }

    fun qrPayload(code: String): String =
        "anyfield://project/join?code=${requireNotNull(parse(code)) { "项目共享码格式无效" }}"
}
