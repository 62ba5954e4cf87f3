/*
 * Extension helpers on the workspace controller that save, hash, locate and publish a project's
 * survey files. Download paths are built from a cleaned project name, an id prefix and the house
 * id. File, content-URI and raw-writer publishing all go through DownloadFileStore.publish.
 * runResultVersionOperation copies a draft, runs a change on ProjectWriteQueue keyed by project
 * id, and checks the copy against any pending draft. It then saves and syncs the result and
 * reports back on the UI thread. The other helpers return SHA-256 hex digests, content URIs for
 * exported files and MIME types by file extension.
 */
package com.selterio.anyfield.propertysurvey

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.data.ArtifactStorage
import com.selterio.anyfield.propertysurvey.data.DownloadFileStore
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

fun PropertySurveyWorkspaceController.flushCurrentHouse() {
    // paperView is only touched when hasPaperView reports one, so calling this with no open house
    // does nothing.
    if (hasPaperView()) paperView.flushSave()
}

/**
 * For a project named "A/B" with id "1234567890" and house "h1", this gives
 * "Download/AnyField/A_B-12345678/h1".
 */
fun PropertySurveyWorkspaceController.projectDownloadPath(houseId: String): String =
    "Download/AnyField/${projectDownloadFolder()}/${safeFolder(houseId)}"

fun PropertySurveyWorkspaceController.projectDownloadFolder(): String =
    "${safeFolder(workspaceConfig.projectName)}-${safeFolder(workspaceConfig.projectId).take(8)}"

/**
 * Trims the value, replaces backslash, slash, colon, star, question mark, quote, angle brackets,
 * pipe and control characters with "_", and keeps at most 80 characters. A blank result falls back
 * to a fixed default name.
 */
fun PropertySurveyWorkspaceController.safeFolder(value: String): String =
    value.trim()
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .take(80)
        .ifBlank { "未命名" }

fun PropertySurveyWorkspaceController.publishToDownloads(file: File, relativePath: String, mime: String): Uri =
    publishStreamToDownloads(file.name, relativePath, mime) { output ->
        file.inputStream().use { it.copyTo(output) }
    }

fun PropertySurveyWorkspaceController.publishUriToDownloads(source: Uri, name: String, relativePath: String, mime: String): Uri =
    publishStreamToDownloads(name, relativePath, mime) { output ->
        contentResolver.openInputStream(source)?.use { it.copyTo(output) } ?: error("照片无法读取")
    }

/**
 * All three publish variants funnel here; write receives the destination stream and fills it.
 */
fun PropertySurveyWorkspaceController.publishStreamToDownloads(
    name: String,
    relativePath: String,
    mime: String,
    write: (OutputStream) -> Unit
): Uri = DownloadFileStore.publish(this, name, relativePath, mime, write)

fun PropertySurveyWorkspaceController.openProjectDownloadFolder() {
    // The document id of the project folder on the primary volume, for the external-storage
    // documents provider.
    val documentId = "primary:Download/AnyField/${projectDownloadFolder()}"
    val folderUri = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents",
        documentId
    )
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Fall back to the document tree picker, then to a hint, if the folder cannot be opened directly
    val opened = runCatching { startActivity(view) }.isSuccess ||
        runCatching {
            startActivity(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, folderUri)
            })
        }.isSuccess
    if (!opened) notify("请在文件管理器打开 下载/AnyField/${projectDownloadFolder()}")
}

/**
 * Reads in 64 KiB chunks until read returns −1. The stream is left open, so the caller must close
 * it.
 */
fun PropertySurveyWorkspaceController.sha256Stream(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun PropertySurveyWorkspaceController.runResultVersionOperation(
    snapshot: HouseDraft,
    onComplete: (Result<HouseDraft>) -> Unit,
    operation: (HouseDraft) -> HouseDraft
) {
    // A JSON round trip copies the draft, so later edits by the caller cannot change the queued
    // work.
    val queuedSnapshot = HouseDraft.fromJson(snapshot.toJson())
    ProjectWriteQueue.execute(queuedSnapshot.projectId) {
        val result = runCatching {
            // Reject the operation if a newer or different pending draft is queued for this house
            val pending = ProjectWriteQueue.pending(queuedSnapshot.projectId, queuedSnapshot.houseId)
            // Rejects the operation when the pending draft for this house has a different survey
            // record or a higher revision. A snapshot at revision 3 fails against pending revision
            // 4 but passes against revision 3.
            if (pending != null &&
                (pending.surveyRecordId != queuedSnapshot.surveyRecordId || pending.revision > queuedSnapshot.revision)
            ) error("房屋资料已修改，请重新选择成果版本")
            // A failure in saved makes the result a failure. A failure in sync is swallowed, so
            // the result can still succeed.
            operation(queuedSnapshot).also { updated ->
                callbacks.saved(updated)
                runCatching { callbacks.sync(updated) }
            }
        }
        // The result is delivered on the UI thread and dropped if the screen is already destroyed.
        runOnUiThread { if (!isDestroyed) onComplete(result) }
    }
}

fun PropertySurveyWorkspaceController.exportUri(file: File): Uri {
    // Falls back to an internal "exports" folder when external storage is unavailable.
    val root = (getExternalFilesDir("exports") ?: File(filesDir, "exports"))
    val relative = ArtifactStorage.relative(root, file)
    return Uri.Builder().scheme("content")
        .authority("$packageName.exports")
        .appendPath("exports")
        .apply { relative.split('/').forEach { appendPath(it) } }
        .build()
}

fun PropertySurveyWorkspaceController.artifactMimeType(fileName: String): String =
    when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "dxf" -> "application/dxf"
        "zip", "propertypkg" -> "application/zip"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

/**
 * Uses the same hex encoding as sha256Stream, but for bytes already in memory.
 */
fun PropertySurveyWorkspaceController.sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
