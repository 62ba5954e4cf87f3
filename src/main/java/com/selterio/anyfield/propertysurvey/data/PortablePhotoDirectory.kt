/*
 * Mirrors photo items into category folders under one root, naming each copy from its number,
 * creation time and id. synchronize validates and plans every target first, then copies only
 * changed content, then deletes managed-name files that were not planned. The verified cache
 * persists across calls on the same instance, letting unchanged photos skip hashing.
 */
package com.selterio.anyfield.propertysurvey.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PortablePhotoDirectory {
    data class Item(val id: String, val source: File, val category: String, val number: String?, val createdAt: Long)
    /**
     * Maps a target's absolute path to the source and target stamps recorded after its last
     * confirmed copy.
     */
    private val verified = mutableMapOf<String, Pair<String, String>>()

    fun synchronize(directory: File, items: List<Item>) {
        require(items.map { it.id }.distinct().size == items.size) { "照片标识重复" }
        if (items.isEmpty() && !directory.exists()) return
        if (!directory.isDirectory && !directory.mkdirs()) error("无法创建可复制的照片目录")
        require(!Files.isSymbolicLink(directory.toPath())) { "照片目录不能是链接" }
        val root = directory.canonicalFile
        /**
         * Every target is validated and planned before any photo is copied or deleted.
         */
        val plannedFiles = linkedMapOf<File, Item>()
        for (item in items) {
            require(Regex("[A-Za-z0-9_-]{1,120}").matches(item.id)) { "照片标识不能用于文件名" }
            require(component(item.category)) { "照片分类名称不能用于文件夹" }
            require(item.number == null || (component(item.number) && !item.number.contains(']') && !item.number.contains('['))) { "附属物编号不能用于照片名称" }
            require(item.source.isFile && !Files.isSymbolicLink(item.source.toPath())) { "原照片缺失" }
            val extension = item.source.extension.lowercase(Locale.ROOT)
            require(extension in setOf("jpg", "jpeg", "png", "webp", "heic")) { "照片格式不支持" }
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date(item.createdAt))
            val numberPart = item.number?.let { "[${it}]" } ?: ""
            val category = File(root, item.category)
            if (!category.isDirectory && !category.mkdirs()) error("无法创建照片分类目录")
            require(!Files.isSymbolicLink(category.toPath()) && category.canonicalFile.parentFile == root) { "照片分类目录无效" }
            // For number A3, id x1 and a jpg source, the name is "[A3]照片_<stamp>__af_x1.jpg",
            // where the stamp is local time.
            val target = File(category, "${numberPart}照片_${stamp}__af_${item.id}.$extension")
            require(!Files.isSymbolicLink(target.toPath()) && target.canonicalFile.parentFile == category.canonicalFile) { "照片目标路径无效" }
            require(plannedFiles.put(target, item) == null) { "照片文件名冲突" }
        }
        for ((target, item) in plannedFiles) {
            val sourceStamp = stamp(item.source)
            val copied = verified[target.absolutePath]
            // Skip files already verified against an unchanged source and target
            if (copied != null && copied.first == sourceStamp && copied.second == stamp(target)) continue
            val sourceHash = sha(item.source)
            // The copy runs only when the target is missing or its SHA-256 differs from the
            // source.
            if (!target.isFile || sha(target) != sourceHash) {
                // Staging in the target folder keeps the move within one file system for
                // ATOMIC_MOVE; the finally block removes the staged file if any step fails.
                val staged = File.createTempFile(".photo-", ".partial", target.parentFile)
                try {
                    item.source.inputStream().use { input -> staged.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
                    // A source edited during the copy aborts the write instead of publishing a
                    // mixed file.
                    check(sha(staged) == sourceHash && stamp(item.source) == sourceStamp && sha(item.source) == sourceHash) { "复制期间原照片变化，请重试" }
                    Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally { staged.delete() }
            }
            // Stores stamps only after the target is confirmed, so later calls skip it while
            // neither file changes.
            verified[target.absolutePath] = sourceStamp to stamp(target)
        }
        // Remove managed photo files that are no longer planned
        root.listFiles()?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }?.forEach { category ->
            category.listFiles()?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && managed.matches(it.name) && it !in plannedFiles }?.forEach { old ->
                if (!old.delete()) error("旧照片目录项无法更新，请重试")
                verified.remove(old.absolutePath)
            }
        }
    }

    /**
     * A missing file yields "missing", which never equals a real stamp because real stamps contain
     * "|".
     */
    private fun stamp(file: File) = if (file.isFile) "${file.canonicalPath}|${file.length()}|${file.lastModified()}" else "missing"
    private fun sha(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val managed = Regex("(?:\\[[^\\[\\]]+\\])?照片_[0-9]{8}_[0-9]{6}__af_[A-Za-z0-9_-]{1,120}\\.(?:jpg|jpeg|png|webp|heic)")
        /**
         * Accepts a single path component that is non-blank, at most 100 characters, without a
         * trailing dot or space, without control or reserved characters, and not a device name in
         * any case.
         */
        fun component(value: String) = value.isNotBlank() && value.length <= 100 && value !in setOf(".", "..") &&
            !value.endsWith('.') && !value.endsWith(' ') && value.all { it.code >= 0x20 && it !in "<>:\"/\\|?*" } &&
            !Regex("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?").matches(value)
    }
}
