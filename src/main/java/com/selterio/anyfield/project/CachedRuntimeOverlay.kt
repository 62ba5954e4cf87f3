/*
 * Holds a cached overlay's revision, digest, byte size, JSON content and frame assets keyed by
 * string.
 */
package com.selterio.anyfield.project

import org.json.JSONObject

data class CachedRuntimeOverlay(
    val revision: Int,
    val digest: String,
    val sizeBytes: Int,
    val content: JSONObject,
    val frameAssets: Map<String, ByteArray> = emptyMap()
)
