/*
 * Builds and checks storage references shaped as project/object/artifact/file name, all kept below
 * one exports directory. scope joins three UUID identifiers, and reference adds a single file-name
 * segment to that scope. resolve splits a stored reference, runs it back through scope and
 * reference for validation, and maps it to a canonical File inside the exports directory. relative
 * turns such a file back into a slash-separated reference. Every check uses require, so bad input
 * throws IllegalArgumentException.
 */
package com.selterio.anyfield.propertysurvey.data

import java.io.File
import java.util.UUID

/**
 * 成果按“项目/对象/成果/文件名”存放，并校验引用不会越出成果目录。
 */
object ArtifactStorage {
    /**
     * When artifactId is left out, a new random UUID is used, so each such call gives a fresh
     * artifact scope.
     */
    fun scope(projectId: String, objectId: String, artifactId: String = UUID.randomUUID().toString()): String {
        requireUuid(projectId)
        requireObjectId(objectId)
        requireUuid(artifactId)
        return "$projectId/$objectId/$artifactId"
    }

    fun reference(scope: String, displayName: String): String {
        // A well-formed scope gives exactly three parts, as in "p/o/a"; a scope holding an extra
        // slash gives four and fails.
        val materials = scope.split('/')
        require(materials.size == 3) { "成果存储身份不完整" }
        requireUuid(materials[0])
        requireObjectId(materials[1])
        requireUuid(materials[2])
        require(
            displayName.isNotBlank() &&
                displayName != "." &&
                displayName != ".." &&
                displayName.none { it == '/' || it == '\\' || it.isISOControl() }
        ) { "成果文件名不安全" }
        return "$scope/$displayName"
    }

    fun resolve(exportsDir: File, projectId: String, storedReference: String): File {
        val materials = storedReference.split('/')
        require(materials.size == 4 && materials[0] == projectId) { "成果引用不属于当前项目" }
        // The result is thrown away; the call exists only to apply the UUID and file-name checks
        // to all four segments.
        reference(scope(materials[0], materials[1], materials[2]), materials[3])
        val baseDir = exportsDir.canonicalFile
        val resolved = File(baseDir, storedReference).canonicalFile
        // resolved != baseDir rejects a reference that canonicalises to the exports directory
        // itself.
        require(resolved.toPath().startsWith(baseDir.toPath()) && resolved != baseDir) { "成果路径不安全" }
        // 规范路径与字面路径不一致时说明经过了符号链接
        require(resolved.toPath() == File(baseDir, storedReference).absoluteFile.toPath().normalize())
        return resolved
    }

    fun relative(exportsDir: File, file: File): String {
        val base = exportsDir.canonicalFile
        val absolute = file.canonicalFile
        require(absolute.toPath().startsWith(base.toPath()) && absolute != base) { "文件不属于成果目录" }
        // Backslash separators are turned into '/', so the result has the same form that resolve
        // splits on.
        return base.toPath().relativize(absolute.toPath()).toString().replace('\\', '/')
    }

    private fun String.isUuid(): Boolean = runCatching {
        // Only canonical lowercase text passes the round trip: an uppercase UUID, or a short form
        // such as "1-1-1-1-1" that fromString accepts, comes back different and gives false.
        UUID.fromString(this).toString() == this
    }.getOrDefault(false)

    private fun requireUuid(value: String) = require(value.isUuid()) { "成果存储标识无效" }

    private fun requireObjectId(value: String) = require(value.isUuid()) {
        "成果对象标识无效"
    }
}
