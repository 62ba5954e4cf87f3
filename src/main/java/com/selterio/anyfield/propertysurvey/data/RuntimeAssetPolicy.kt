/*
 * Accepts only relative, slash-separated paths with no backslash, colon, empty, "." or ".."
 * segment.
 */
package com.selterio.anyfield.propertysurvey.data

fun isSafeRuntimeAssetPath(path: String): Boolean =
    path.isNotBlank() && !path.startsWith('/') && '\\' !in path && ':' !in path &&
        path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
