/*
 * Reads a DXF frame reference (file name and lowercase SHA-256) from an overlay JSON, completes it
 * with size and version from a project's reference-files catalog, and checks downloaded bytes
 * against it. The intended order is frame(), then match() on its result, then verify() on the
 * downloaded bytes. frame() leaves sizeBytes and version at 0, and verify() compares against
 * sizeBytes, so verify only makes sense after match has filled it in. All failures surface as
 * IllegalArgumentException or IllegalStateException from require/error, or as JSONException from
 * missing keys.
 */
package com.selterio.anyfield.project

import java.security.MessageDigest
import org.json.JSONObject

data class ProjectFrameOriginal(
    val fileName: String,
    val sha256: String,
    val sizeBytes: Int = 0,
    val version: Int = 0
) {
    /**
     * Hex-encodes the digest as two lowercase digits per byte, matching the lowercase form that
     * frame() enforces. Both the byte count and the hash must match, or it throws.
     */
    fun verify(bytes: ByteArray) {
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        require(bytes.size == sizeBytes && actual == sha256) { "项目图框原件校验失败" }
    }

    companion object {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes, the upper bound match accepts for sizeBytes.
         */
        const val MAX_BYTES = 5 * 1024 * 1024

        /**
         * Returns null only when the overlay has no propertyPlan key. If propertyPlan exists but
         * frame or asset is missing, getJSONObject throws JSONException. The name must be 1..200
         * characters, contain no '/', '\' or ':', and end in .dxf in any case ("plan.DXF" passes,
         * "a/b.dxf" fails). The hash must be exactly 64 lowercase hex digits.
         */
        fun frame(overlay: JSONObject): ProjectFrameOriginal? {
            if (!overlay.has("propertyPlan")) return null
            val asset = overlay.getJSONObject("propertyPlan")
                .getJSONObject("frame").getJSONObject("asset")
            val fileName = asset.getString("fileName")
            val sha256 = asset.getString("sha256")
            require(
                fileName.length in 1..200 &&
                    fileName.matches(Regex("""^[^/\\:]+\.dxf$""", RegexOption.IGNORE_CASE)) &&
                    sha256.matches(Regex("""[a-f0-9]{64}"""))
            ) { "项目图框原件信息无效" }
            return ProjectFrameOriginal(fileName, sha256)
        }

        fun match(
            catalog: JSONObject,
            projectId: String,
            frame: ProjectFrameOriginal
        ): ProjectFrameOriginal {
            require(catalog.getString("schema") == "anyweb.project-reference-files/v1" &&
                catalog.getString("projectId") == projectId) { "项目资料不属于当前项目" }
            val files = catalog.getJSONArray("files")
            // single() throws unless exactly one entry has kind propertyFrame.
            val frameEntry = (0 until files.length()).map { files.getJSONObject(it) }
                .single { it.getString("kind") == "propertyFrame" }
            require(frameEntry.getBoolean("enabled")) { "当前项目未启用房产图框" }
            val versions = frameEntry.getJSONArray("versions")
            // The selected version, if any, is checked before the listed versions
            val servedVersions = buildList {
                frameEntry.optJSONObject("selected")?.let(::add)
                for (index in 0 until versions.length()) add(versions.getJSONObject(index))
            }
            // The first entry matching both name and hash wins, so when the selected entry also
            // appears in versions, the selected entry's size and version are used.
            val version = servedVersions.firstOrNull {
                it.getString("fileName") == frame.fileName &&
                    it.getString("sha256") == frame.sha256
            } ?: error("当前图框原件版本未找到，请稍后重新进入项目")
            val sizeBytes = version.getLong("sizeBytes")
            val versionNumber = version.getInt("version")
            // The Long bound check keeps the later toInt() within range, since MAX_BYTES fits in
            // an Int.
            require(sizeBytes in 1..MAX_BYTES.toLong() && versionNumber > 0) { "项目图框原件信息无效" }
            return frame.copy(sizeBytes = sizeBytes.toInt(), version = versionNumber)
        }
    }
}
