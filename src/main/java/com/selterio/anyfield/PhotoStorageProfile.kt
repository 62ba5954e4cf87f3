/*
 * Lists the photo size choices. Each has a stored value, a user-facing label and detail text, and
 * an optional target size in bytes.
 */
package com.selterio.anyfield

enum class PhotoStorageProfile(
    val value: String,
    val label: String,
    val detail: String,
    /** The size a stored capture is brought within; null keeps the camera's bytes. */
    val targetBytes: Long?
) {
    /**
     * Targets are counted in KiB, so 100L * 1024 is 102400 bytes.
     */
    COMPACT_100K("compact_100k", "省空间 · 约 100K", "适合普通现场记录，细小文字可能不够清晰", 100L * 1024),
    STANDARD_300K("standard_300k", "清晰 · 约 300K", "默认档，兼顾现场细节与存储空间", 300L * 1024),
    HIGH_800K("high_800k", "高清 · 约 800K", "适合包含文字、裂缝等细节的照片", 800L * 1024),
    ORIGINAL("original", "原图", "保留原始文件大小", null);

    companion object {
        /**
         * A null or unknown value falls back to STANDARD_300K, so fromValue("original") gives
         * ORIGINAL but fromValue("x") gives the 300 KiB profile.
         */
        fun fromValue(value: String?): PhotoStorageProfile {
            return entries.firstOrNull { it.value == value } ?: STANDARD_300K
        }
    }
}
