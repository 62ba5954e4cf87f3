package com.selterio.anyfield.propertysurvey.media

/** A stored media file together with its SHA-256 checksum. */
data class GenericMediaRecord(
    val mediaId: String,
    val owner: GenericMediaOwner,
    val kind: GenericMediaKind,
    val mimeType: String,
    val storedName: String,
    val sizeBytes: Long,
    val sha256: String,
    val createdAt: Long,
    val displayName: String = "",
)
