/*
 * Supplies the shared fixtures for the collection tests: a template JSON and a photo-folder JSON
 * that CollectionTemplateValidator turns into a CollectionProject, a way to join a project by code
 * over the app's web client, a builder for a confirmed SurveyDocument, a small JPEG writer and an
 * in-memory media content provider. Tests usually get a project from project() or joined() first,
 * because document() copies the account, project id, template id, version and configuration digest
 * from it. TestMediaStore must be installed through install() before any photo capture, since
 * install sets the directory its files live in.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.selterio.anyfield.AnyWebClient
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric

/** A collection template as the server hands it out: one "one" form with export settings. */
object CollectionTestData {
    /**
     * SurveyStorageTest hashes this account id to find the stored survey file, so changing it
     * moves the path that test checks.
     */
    const val ACCOUNT = "account-1"
    /**
     * Used verbatim as a directory name in the survey path that SurveyStorageTest rebuilds.
     */
    const val PROJECT = "8f3c2b1a8f3c2b1a8f3c2b1a8f3c2b1a8f3c2b1a8f3c2b1a8f3c2b1a8f3c2b1a"

    /**
     * The rules test shows MinAppVersion 13 and 11 both rejected with different messages, so 12
     * must stay here. The owner field is required and exports under 户主姓名. The use field is
     * multi-choice with RememberLast, which SurveyStorageTest relies on. Every folder has MinCount
     * 0, so no photo is demanded.
     */
    fun appConfig(): JSONObject = JSONObject()
        .put("Schema", "mapgoapp.collection-config/v1").put("MinAppVersion", 12)
        .put("Config_Valid", true).put("Config_Name", "房屋调查").put("Start_Page", "survey")
        .put("Config_Image", JSONObject().put("RootName", "房屋编号").put("Folders", JSONArray(
            CollectionRules.directories.map { JSONObject().put("Name", it).put("MinCount", 0) })))
        .put("Config_Survey", JSONObject()
            .put("Forms", JSONArray().put(JSONObject()
                .put("Id", "house").put("Name", "房屋信息").put("Cardinality", "one")
                .put("NumberField", "").put("NumberPrefix", "").put("ExportSheetName", "房屋")
                .put("Fields", JSONArray()
                    .put(JSONObject().put("Id", "owner").put("Label", "户主").put("ExportLabel", "户主姓名").put("Required", true))
                    .put(JSONObject().put("Id", "use").put("Label", "用途").put("Type", "multi_choice").put("RememberLast", true)
                        .put("Options", JSONArray().put(JSONObject().put("Value", "住宅")).put(JSONObject().put("Value", "商业")))))))
            .put("ExportEmptySheets", JSONArray().put(JSONObject().put("Name", "备注").put("Headers", JSONArray().put("说明")))))

    /**
     * Same folder list as Config_Image, under the lower-case keys of the photo-folder schema.
     */
    fun photoConfig(): JSONObject = JSONObject().put("schema", "mapgoapp.photo-folders/v1")
        .put("folders", JSONArray(CollectionRules.directories.map { JSONObject().put("name", it).put("minCount", 0) }))

    /**
     * Callers pass an edited appConfig() to test variants. The validator throws
     * IllegalArgumentException on a bad configuration, which CollectionWorkbookRulesTest catches.
     */
    fun project(app: JSONObject = appConfig()) = CollectionProject(
        ACCOUNT, PROJECT, "城东项目", "城东项目", "3f1e9a52-1111-4222-8333-944455556666", 1, "member", "package-test",
        CollectionTemplateValidator.configuration(app.toString().toByteArray(), photoConfig().toString().toByteArray()),
    )

    /** A project of the replacement server joined by code, as the collection home joins it: through its repository on the app's client. */
    fun joined(app: Application, code: String): CollectionProject {
        val client = AnyWebClient(app)
        // The directory name matches the one MapGoServerTest reads back with current(). Project
        // state is therefore stored where the home's repository would look for it.
        return CollectionRepository(File(app.filesDir, "mapgo-collection-projects-v1"), client.accountId, object : CollectionTransport {
            // Uses GET when there is no payload and POST otherwise.
            override fun request(path: String, payload: JSONObject?) = client.request(path, if (payload == null) "GET" else "POST", payload, true)
            // The download is capped at the size the asset declares.
            override fun download(asset: TemplateAsset) = client.download(asset.path, maxBytes = asset.size)
        }) {}.join(code)
    }

    /** A number's survey with its house record confirmed, as the survey panel saves it. */
    fun document(project: CollectionProject, number: String, vararg values: Pair<String, String>) =
        SurveyDocument(project.accountId, project.id, number, project.templateId, project.version.toString(), project.configuration.digest).apply {
            // houseNo is set to the number first and the given pairs follow in the spread, so a
            // pair keyed houseNo would replace it. confirmed = true matters because
            // SurveyStorageTest shows an unconfirmed record reported as "empty".
            forms["house"] = mutableListOf(SurveyRecord("main", mutableMapOf("houseNo" to number, *values), confirmed = true))
        }

    /** A small real JPEG, as the camera would leave it. */
    fun jpeg(directory: File, name: String = "capture.jpg"): File = File(directory, name).also { file ->
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Writes a 40×30 red bitmap at JPEG quality 90, then returns the file through also.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}

/**
 * Stand-in for the device's MediaStore (authority "media"): rows in memory, bytes in files,
 * enough of the columns and the `col = ? AND …` selections the photo store uses.
 */
class TestMediaStore : ContentProvider() {
    /**
     * A linked map keeps insertion order, so query results come back in the order rows were
     * inserted.
     */
    private val rows = linkedMapOf<Long, ContentValues>()
    /**
     * Ids start at 1 and only grow, so a deleted id is never handed out again.
     */
    private var next = 1L
    /**
     * Set only by install(); calling file() on a provider that was not installed throws.
     */
    private lateinit var files: File

    override fun onCreate(): Boolean = true

    private fun file(id: Long) = File(files, "$id.bin")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The row stores a copy of the given values. An empty backing file is written so a later
        // openFile has something to open. The returned uri is always under EXTERNAL_CONTENT_URI,
        // whatever uri was passed in.
        val id = next++
        rows[id] = ContentValues(values)
        file(id).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Reduces a selection such as "a = ? AND b = ?" to the column names [a, b], which are then
        // compared by position with args.
        val conditions = selection?.split(" AND ")?.map { it.substringBefore(" =").trim() }.orEmpty()
        // A uri ending in a numeric id selects that one row and ignores the selection.
        val matched = if (uri.lastPathSegment?.toLongOrNull() != null) {
            rows.filterKeys { it == ContentUris.parseId(uri) }
        } else rows.filterValues { row -> conditions.withIndex().all { (i, column) -> row.getAsString(column) == args!![i] } }
        return MatrixCursor(projection).apply {
            matched.forEach { (id, row) ->
                addRow(projection!!.map { column ->
                    if (column == MediaStore.MediaColumns._ID) id else row.get(column) ?: if (column == MediaStore.MediaColumns.IS_PENDING) 0 else null
                })
            }
        }
    }

    /**
     * Merges the new values into the row found by the uri's id and ignores the selection; returns
     * 1 if the row exists, else 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

    /**
     * Only the row is removed; its backing file stays in the test-media directory.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * Opens the id's backing file with the mode string parsed into ParcelFileDescriptor flags, so
     * writers and readers share the same bytes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every uri reports image/jpeg, whatever it points to.
     */
    override fun getType(uri: Uri): String = "image/jpeg"

    /**
     * Joins each row's RELATIVE_PATH and DISPLAY_NAME, for example "a/" and "1.jpg" give
     * "a/1.jpg"; a missing column appears as the text null.
     */
    fun names(): List<String> = rows.values.map { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }

    companion object {
        /**
         * Registers the provider under MediaStore.AUTHORITY, so content resolver calls for media
         * uris reach this instance.
         */
        fun install(cacheDir: File): TestMediaStore =
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY).also {
                // Creates the test-media directory under the cache directory if it is absent.
                it.files = File(cacheDir, "test-media").apply { mkdirs() }
            }
    }
}
