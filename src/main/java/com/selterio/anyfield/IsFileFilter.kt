/*
 * A reusable predicate that keeps only regular files, rejecting directories and paths that do not
 * exist.
 */
package com.selterio.anyfield

import java.io.File

internal object IsFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.isFile
}
