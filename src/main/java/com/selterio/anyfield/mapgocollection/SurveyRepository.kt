package com.selterio.anyfield.mapgocollection

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * 原子写入资料档：先写入同目录的暂存档并同步到磁碟，再原子替换目标档。
 * guard 在写入前与替换前各检查一次，抛出即放弃写入。
 */
fun atomicSurveyFile(target: File, text: String, guard: () -> Unit) {
    guard()
    if (!target.parentFile!!.isDirectory) {
        check(target.parentFile!!.mkdirs()) { "资料未能保存，请检查手机剩余空间后重试。" }
    }
    // Kept beside the target so the move can be atomic; the random name keeps concurrent writes
    // apart.
    val pending = File(target.parentFile, "." + UUID.randomUUID() + ".pending")
    try {
        FileOutputStream(pending).use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            out.fd.sync()
        }
        guard()
        Files.move(
            pending.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // No-op after a successful move; otherwise removes the partial file.
        pending.delete()
    }
}

/** The extension form of [atomicSurveyFile] that some callers use. */
@JvmName("atomicSurveyFileReceiver")
fun File.atomicSurveyFile(text: String, guard: () -> Unit) = atomicSurveyFile(this, text, guard)
