/*
 * Turns template JSON into one canonical text and hashes it with SHA-256 as lowercase hex. Object
 * keys are sorted by code point, strings use a fixed escaping and numbers are formatted by
 * NumberToJSON, so equal content always gives the same digest. serverDigest hashes the whole
 * payload. sourceDigest first gathers the declared source files from templateFiles and
 * desktop.files into a list sorted by role, then hashes that list.
 */
package com.selterio.anyfield.template

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import org.erdtman.jcs.NumberToJSON
import org.json.JSONArray
import org.json.JSONObject

/** 模板 JSON 的规范化序列化与 SHA-256 摘要。 */
object TemplateDigest {
    /**
     * Reports malformed or unmappable bytes as a CharacterCodingException instead of putting in
     * replacement characters, so corrupt bytes cannot silently decode to different text.
     */
    fun decodeUtf8(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    fun serverDigest(payload: JSONObject): String =
        sha256(canonical(payload))

    fun canonicalText(payload: JSONObject): String = canonical(payload)

    fun canonicalText(payload: JSONArray): String = canonical(payload)

    fun sourceDigest(payload: JSONObject): String {
        // Re-parsing a copy keeps the put calls below from changing the caller's payload.
        val roles = JSONObject(payload.getJSONObject("templateFiles").toString())
        payload.optJSONObject("desktop")?.optJSONObject("files")?.let { desktopFiles ->
            desktopFiles.keys().forEach { role ->
                require(!roles.has(role)) { "模板源件角色重复" }
                roles.put(role, desktopFiles.get(role))
            }
        }
        val entries = mutableListOf<JSONObject>()
        roles.keys().forEach { role ->
            val entry = roles.get(role)
            // An array entry gives indexed roles; for example, role "x" with two files yields
            // "x.0" and "x.1".
            val pairs = if (entry is JSONArray) {
                (0 until entry.length()).map { index -> "$role.$index" to entry.getJSONObject(index) }
            } else {
                listOf(role to (entry as JSONObject))
            }
            pairs.forEach { (entryRole, file) ->
                require(Regex("[a-f0-9]{64}").matches(file.getString("sha256")) && file.getLong("sizeBytes") > 0) { "模板源件声明无效" }
                entries.add(
                    JSONObject()
                        .put("role", entryRole)
                        .put("fileName", file.getString("fileName"))
                        .put("sha256", file.getString("sha256"))
                        .put("sizeBytes", file.getLong("sizeBytes")),
                )
            }
        }
        // Sorting makes the digest independent of the order in which the JSONObject returns its
        // keys.
        val sorted = entries.sortedBy { it.getString("role") }
        return sha256(canonical(JSONArray(sorted)))
    }

    /**
     * Recurses through nested objects and arrays; both Kotlin null and JSONObject.NULL become
     * null.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sortedWith(codePointOrder).joinToString(",", "{", "}") { key ->
            "${javascriptQuote(key)}:${canonical(value.get(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
            canonical(value.get(index))
        }
        is String -> javascriptQuote(value)
        is Boolean -> value.toString()
        is Number -> NumberToJSON.serializeNumber(value.toDouble())
        else -> error("模板包含不支持的数据类型")
    }

    /**
     * Only quote, backslash and control characters below 0x20 are escaped; any other character,
     * including non-ASCII, is written as is.
     */
    private fun javascriptQuote(value: String): String {
        val builder = StringBuilder(value.length + 2)
        builder.append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index]
            when {
                character == '"' -> builder.append("\\\"")
                character == '\\' -> builder.append("\\\\")
                character == '\b' -> builder.append("\\b")
                character == '\u000C' -> builder.append("\\f")
                character == '\n' -> builder.append("\\n")
                character == '\r' -> builder.append("\\r")
                character == '\t' -> builder.append("\\t")
                character.code < 0x20 -> builder.append("\\u%04x".format(character.code))
                // A valid surrogate pair is copied through unchanged, but a lone surrogate is
                // escaped, so the later UTF-8 encoding never sees an unpaired half.
                Character.isHighSurrogate(character) -> {
                    if (index + 1 < value.length && Character.isLowSurrogate(value[index + 1])) {
                        builder.append(character)
                    } else {
                        builder.append("\\u%04x".format(character.code))
                    }
                }
                Character.isLowSurrogate(character) -> {
                    if (index > 0 && Character.isHighSurrogate(value[index - 1])) {
                        builder.append(character)
                    } else {
                        builder.append("\\u%04x".format(character.code))
                    }
                }
                else -> builder.append(character)
            }
            index += 1
        }
        builder.append('"')
        return builder.toString()
    }

    /**
     * Orders strings by Unicode code point, not by UTF-16 unit. These differ for supplementary
     * characters: U+FFFF sorts before U+1F600 here, although its UTF-16 unit 0xFFFF is greater
     * than 0xD83D.
     */
    private val codePointOrder = Comparator<String> { left, right ->
        var leftIndex = 0
        var rightIndex = 0
        var comparison = 0
        while (leftIndex < left.length && rightIndex < right.length && comparison == 0) {
            val leftCodePoint = left.codePointAt(leftIndex)
            val rightCodePoint = right.codePointAt(rightIndex)
            comparison = leftCodePoint.compareTo(rightCodePoint)
            leftIndex += Character.charCount(leftCodePoint)
            rightIndex += Character.charCount(rightCodePoint)
        }
        // If one key is a prefix of the other, the shorter key sorts first because it has fewer
        // characters left.
        if (comparison != 0) comparison else (left.length - leftIndex).compareTo(right.length - rightIndex)
    }

    /**
     * Hashes the UTF-8 bytes and formats each byte as two hex digits, giving 64 characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
