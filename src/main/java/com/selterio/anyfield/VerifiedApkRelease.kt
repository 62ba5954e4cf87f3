/*
 * Parses and re-serializes an app update release, accepting it only when its numbers, version
 * string, hash, size and download URL meet strict rules. parse checks every field against the
 * caller's base URL and builds the record. toJson writes the fields back under the keys parse
 * reads. sameArtifact compares every field except the notes.
 */
package com.selterio.anyfield

import java.math.BigDecimal
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class VerifiedApkRelease(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: List<String>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("downloadUrl", downloadUrl)
        .put("sha256", sha256)
        .put("sizeBytes", sizeBytes)
        .put("releaseNotes", JSONArray(notes))

    fun sameArtifact(other: VerifiedApkRelease): Boolean =
        versionCode == other.versionCode &&
            versionName == other.versionName &&
            downloadUrl == other.downloadUrl &&
            sha256 == other.sha256 &&
            sizeBytes == other.sizeBytes

    /**
     * The first 12 hash characters keep file names distinct for builds that share a versionName.
     */
    fun fileName(): String = "AnyField-update-$versionName-${sha256.take(12)}.apk"

    companion object {
        const val MAX_APK_BYTES = 10_485_760L

        fun parse(value: JSONObject, baseUrl: String): VerifiedApkRelease {
            // Only JSON numbers are accepted, and strings throw the 版本信息无效 error. longValueExact
            // throws ArithmeticException for fractions such as 3.5 or for values outside the Long
            // range.
            fun integer(name: String): Long = (value.get(name) as? Number)
                ?.let { BigDecimal(it.toString()).longValueExact() }
                ?: throw IllegalArgumentException("版本信息无效")
            val versionCode = integer("versionCode")
            val versionName = value.getString("versionName")
            val sizeBytes = integer("sizeBytes")
            val sha256 = value.getString("sha256")
            // versionName must be three dot-separated digit groups such as 1.4.2, and sha256 must
            // be exactly 64 lowercase hex characters.
            require(versionCode > 0 && versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) && sizeBytes in 1..MAX_APK_BYTES && sha256.matches(Regex("[a-f0-9]{64}"))) {
                "版本信息无效"
            }
            val base = URI(baseUrl)
            val download = URI(value.getString("downloadUrl"))
            // The URL must use HTTPS on the base host and port. It must carry no credentials,
            // query, fragment, dot segments or percent-escapes, and must end in .apk under the
            // version folder. For example, version 1.4.2 needs /downloads/anyfield/1.4.2/name.apk.
            require(
                base.scheme == "https" &&
                    download.scheme == "https" &&
                    download.host == base.host &&
                    download.port == base.port &&
                    download.userInfo == null &&
                    download.query == null &&
                    download.fragment == null &&
                    download.normalize() == download &&
                    download.rawPath == download.path &&
                    download.path.startsWith("/downloads/anyfield/$versionName/") &&
                    download.path.endsWith(".apk"),
            ) { "更新包地址无效" }
            // A missing releaseNotes array counts as empty. Each note must be a string of at most
            // 2,000 characters.
            val releaseNotes = value.optJSONArray("releaseNotes") ?: JSONArray()
            require(releaseNotes.length() <= 100) { "版本说明过大" }
            return VerifiedApkRelease(
                versionCode,
                versionName,
                download.toString(),
                sha256,
                sizeBytes,
                List(releaseNotes.length()) { index ->
                    require(releaseNotes.get(index) is String && releaseNotes.getString(index).length <= 2_000) { "版本说明无效" }
                    releaseNotes.getString(index)
                },
            )
        }
    }
}
