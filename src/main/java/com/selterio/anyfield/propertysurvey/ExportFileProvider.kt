/*
 * A read-only ContentProvider that shares exported files by URI. Both openFile and query map the
 * URI's path segments to a file through ExportPathResolver, checked against two export roots.
 * Query returns one row that holds only the display name and the size. getType picks a MIME type
 * from the file extension. Insert, delete and update change nothing and return null or 0. onCreate
 * does no setup, so the context is read again on every request.
 */
package com.selterio.anyfield.propertysurvey

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.selterio.anyfield.propertysurvey.data.ExportPathResolver
import java.io.File
import java.io.FileNotFoundException

class ExportFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" is accepted; "rw", "w" and "rwt" all throw.
        if (mode != "r") throw FileNotFoundException("Export files are read only")
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = resolveFile(uri)
        // With no projection the cursor holds both columns, in display-name, size order.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Unknown columns are dropped, so the projection [_data, _size] yields a cursor with only
        // _size.
        val names = columns.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        // Values are built in the same order as names, so each cell lines up with its column.
        val values = names.map { column ->
            if (column == OpenableColumns.DISPLAY_NAME) file.name else file.length()
        }
        return MatrixCursor(names, 1).apply { addRow(values) }
    }

    /**
     * The extension is the text after the last dot of the last segment, lowercased, so
     * "Report.XLSX" maps to xlsx; a name with no dot gives "" and falls to octet-stream.
     */
    override fun getType(uri: Uri): String = when (
        uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
    ) {
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "dxf" -> "application/dxf"
        "pdf" -> "application/pdf"
        "zip", "propertypkg" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    private fun resolveFile(uri: Uri): File {
        // A missing context is reported as FileNotFoundException, the same exception openFile uses
        // for other refusals.
        val context = context ?: throw FileNotFoundException("Provider is unavailable")
        // listOfNotNull drops the external directory when getExternalFilesDir returns null,
        // leaving only the internal exports root.
        val roots = listOfNotNull(
            context.getExternalFilesDir("exports"),
            File(context.filesDir, "exports")
        )
        return ExportPathResolver.resolve(roots, uri.pathSegments)
    }
}
