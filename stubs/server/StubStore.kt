// Replacement server (stub, not part of the app): its in-memory state, one JSON document per area plus
// byte blobs, optionally kept in a folder given on the command line (--data DIR) so it survives a restart.
package com.selterio.anyfield.stubserver

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StubStore(private val directory: File?) {
    private val areas = linkedMapOf<String, JSONObject>()
    private val blobs = mutableMapOf<String, ByteArray>()

    /** The area's document, read from the folder on first use; changes are saved after each write request. */
    fun area(name: String): JSONObject = areas.getOrPut(name) {
        directory?.let { File(it, "$name.json") }?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    }

    fun blob(key: String): ByteArray? = blobs[key]
        ?: directory?.let { File(it, "blobs/${safe(key)}") }?.takeIf { it.isFile }?.readBytes()?.also { blobs[key] = it }

    fun putBlob(key: String, bytes: ByteArray) {
        blobs[key] = bytes
        directory?.let { File(it, "blobs/${safe(key)}") }?.apply { parentFile.mkdirs(); writeBytes(bytes) }
    }

    fun save() {
        val root = directory ?: return
        root.mkdirs()
        areas.forEach { (name, value) ->
            val pending = File(root, "$name.json.pending")
            pending.writeText(value.toString())
            pending.renameTo(File(root, "$name.json"))
        }
    }

    private fun safe(key: String) = key.replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        private val random = SecureRandom()

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

        /** An unguessable token: 32 random bytes in unpadded base64url. */
        fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        /** A code of the given number of decimal digits, e.g. an SMS code. */
        fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }
    }
}

/** The child object under [name], made when absent. */
fun JSONObject.child(name: String): JSONObject = optJSONObject(name) ?: JSONObject().also { put(name, it) }

fun JSONObject.list(name: String): JSONArray = optJSONArray(name) ?: JSONArray().also { put(name, it) }

fun JSONObject.children(): List<JSONObject> = keys().asSequence().mapNotNull { optJSONObject(it) }.toList()

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
