/*
 * Maps an export request's path segments to an existing file under one of several root
 * directories. Segments after the leading "exports" must split into one file name or a four-part
 * scoped path, each part free of dot names, reserved and control characters. Roots are tried in
 * order; the first regular file found inside its root wins, else FileNotFoundException.
 */
package com.selterio.anyfield.propertysurvey.data

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object ExportPathResolver {
    @Throws(IOException::class)
    fun resolve(roots: List<File>, pathSegments: List<String>): File {
        if (pathSegments.firstOrNull() != "exports" || pathSegments.size < 2) {
            throw FileNotFoundException("Invalid export path")
        }
        // ["exports", "a/b", "c", "d"] gives four parts; ["exports", "a", "b/c"] gives three and
        // is rejected.
        val encodedSegments = pathSegments.drop(1).flatMap { it.split('/') }
        val encodedPath = when (encodedSegments.size) {
            1 -> encodedSegments.single()
            4 -> "${encodedSegments[0]}/${encodedSegments[1]}/${encodedSegments[2]}/${encodedSegments[3]}"
            else -> throw FileNotFoundException("Invalid export scope")
        }
        if (encodedSegments.any { it.isBlank() || it == "." || it == ".." || it.any { character -> character in "\\:*?\"<>|" || character.isISOControl() } }) {
            throw FileNotFoundException("Invalid export name")
        }
        return roots.firstNotNullOfOrNull { root ->
            val canonicalRoot = root.canonicalFile
            val candidate = if (encodedSegments.size == 4) {
                runCatching {
                    ArtifactStorage.resolve(canonicalRoot, encodedSegments[0], encodedPath)
                }.getOrNull()
            } else {
                File(canonicalRoot, encodedPath).canonicalFile
            }
            candidate?.takeIf {
                // The equality rejects a candidate whose canonical path differs from the literal
                // joined path, such as one reached through a symbolic link.
                it.isFile &&
                    it.toPath().startsWith(canonicalRoot.toPath()) &&
                    it.toPath() == File(canonicalRoot, encodedPath).absoluteFile.toPath().normalize()
            }
        } ?: throw FileNotFoundException("Export file unavailable")
    }
}
