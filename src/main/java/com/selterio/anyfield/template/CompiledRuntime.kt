/*
 * Holds raw JSON text with its content hash, source hash and compiler version.
 */
package com.selterio.anyfield.template

data class CompiledRuntime(
    val rawJson: String,
    val contentSha256: String,
    val compilerVersion: String,
    val sourceSha256: String,
)
