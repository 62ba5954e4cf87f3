/*
 * Packs survey data and photos for selected numbers into a zip archive for sharing. create writes
 * the archive to a temporary file in a fresh cache subdirectory, then atomically moves it to its
 * final name. For each number, writeNumber first checks that the loaded document matches the
 * project and number and that its forms still exist in the configuration. It then writes one
 * folder per photo directory in display order and puts the workbook last. Any failure deletes the
 * partial files and rethrows.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import android.util.Base64
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

object CollectionShare {
    /**
     * The timestamp has one-second resolution, so two archives for the same project in the same
     * second share a name; each still lands in its own UUID directory in create.
     */
    fun fileName(projectDirectory: String, time: LocalDateTime = LocalDateTime.now()): String {
        require(CollectionRules.validNumber(projectDirectory))
        return projectDirectory + "_采集资料_" + time.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".zip"
    }
    /**
     * single throws if a display name matches no folder or more than one, so an inconsistent
     * configuration stops the share.
     */
    internal fun photoDirectories(configuration: CollectionConfiguration): List<String> =
        configuration.displayOrder.map { name -> configuration.folders.single { it.name == name }.name }

    internal fun writeNumber(
        zip: ZipOutputStream, project: CollectionProject, number: String, document: SurveyDocument,
        photoData: (String) -> Sequence<Pair<String, ByteArray>>
    ) {
        require(CollectionRules.validNumber(project.directory) && CollectionRules.validNumber(number))
        require(
            document.accountId == project.accountId &&
                document.projectId == project.id &&
                document.objectNumber == number
        ) { "调查资料与所选编号不一致，请重新打开后分享。" }
        // A form present in the document but missing from the current configuration makes check
        // throw IllegalStateException, not IllegalArgumentException.
        document.forms.keys.forEach { form ->
            check(project.configuration.forms.any { it.id == form }) {
                "$number 的调查表配置已有更新，请在信息采集中核对后分享。"
            }
        }
        val prefix = "$number/"
        // The workbook is built before any entry for this number is written, so a failure here
        // leaves no entries for it.
        val workbook = CollectionWorkbook.bytes(project.configuration, number, document)
        var photos = 0
        // Keys are lowercased directory/name pairs, so "A.jpg" and "a.jpg" in one folder count as
        // duplicates and stop the share.
        val names = LinkedHashSet<String>()
        photoDirectories(project.configuration).forEach { directory ->
            require(CollectionRules.validNumber(directory))
            // The empty entry ending in a slash keeps the folder in the archive even when it holds
            // no photos.
            zip.writeEntry("$prefix$directory/", ByteArray(0))
            photoData(directory).forEach { (name, bytes) ->
                require(CollectionPhotoNames.safeFile(name)) { "$number 的照片名称有误，请改名后分享。" }
                check(names.add("$directory/$name".lowercase(Locale.ROOT))) {
                    "$number 的照片重名，请改名后分享。"
                }
                zip.writeEntry("$prefix$directory/$name", bytes)
                photos += 1
            }
        }
        // This runs after the photos are already in the zip; if it fails, create discards the
        // whole archive.
        require(
            CollectionDataRules.hasSurvey(project, document) ||
                photos > 0
        ) {
            "$number 尚未采集照片或填写调查资料，请先采集后分享。"
        }
        zip.writeEntry(
            "$prefix${CollectionWorkbook.fileName(number)}",
            workbook
        )
    }

    private fun ZipOutputStream.writeEntry(path: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(path))
        write(bytes)
        closeEntry()
    }

    internal fun create(
        context: Context, project: CollectionProject, numbers: List<String>,
        photos: CollectionPhotos, surveys: SurveyRepository
    ): File {
        // Numbers are deduplicated further down with distinct, so repeating a number still writes
        // it only once.
        require(numbers.isNotEmpty()) { "请选择需要分享的编号。" }
        // A new UUID subdirectory per call keeps concurrent shares from overwriting each other's
        // files.
        val directory = File(context.cacheDir, "CollectionShares/${UUID.randomUUID()}").apply { mkdirs() }
        val output = File(directory, fileName(project.directory))
        val temporary = File(directory, "share.pending")
        try {
            temporary.outputStream().use { file ->
                ZipOutputStream(file, Charsets.UTF_8).use { zip ->
                    numbers.distinct().forEach { number ->
                        writeNumber(zip, project, number, surveys.load(number)) { directory ->
                            photos.list(project, number, directory).asSequence().filter { it.owned }.map { photo ->
                                photo.name to Base64.decode(
                                    photos.payload(project, number, directory, photo).getString("bytesBase64"),
                                    Base64.DEFAULT
                                )
                            }
                        }
                    }
                    // finish writes the zip's central directory, and flush plus sync push the
                    // bytes to storage before the move.
                    zip.finish()
                    zip.flush()
                    file.fd.sync()
                }
            }
            // The archive only gets its final name once it has been fully written and synced.
            Files.move(
                temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE
            )
            return output
        } catch (error: Throwable) {
            // The directory delete succeeds only when it is empty, which it is after the two files
            // are removed.
            temporary.delete()
            output.delete()
            directory.delete()
            throw error
        }
    }
}
