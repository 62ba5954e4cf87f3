/*
 * Checks CollectionPhotos against a test media store, with image read access granted before each
 * test. The tests cover naming new captures after names the server already uses, keeping a photo's
 * id across a rename, and reporting that id on delete. They also cover reconciling local photos
 * with a server roster (moving, dropping and downloading), and refusing photos this app did not
 * insert or a gallery without read access. Photos are read back through the content resolver by
 * name and category.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.MediaStore
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionPhotosTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val project = CollectionTestData.project()
    /**
     * The store is installed again in setUp, so each test starts with an empty gallery.
     */
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        // The grant is made on every run, because the last test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        media = TestMediaStore.install(app.cacheDir)
    }

    /**
     * The photo is found by name in the list for A-001 and read through its content URI.
     */
    private fun bytes(photos: CollectionPhotos, name: String, category: String = "门牌照片") =
        app.contentResolver.openInputStream(photos.list(project, "A-001", category).single { it.name == name }.uri)!!.use { it.readBytes() }

    @Test
    fun capturesIntoTheGalleryFolderSkippingServerNamesThenRenamesAndDeletes() {
        // The server is said to hold 2.jpg, and the trailing block is the callback argument, left
        // empty here.
        val photos = CollectionPhotos(app, serverNames = { _, _, _ -> listOf("2.jpg") }) {}
        val first = photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        // The two captures become 3.jpg and 4.jpg, numbered after the server's 2.jpg.
        assertEquals(listOf("DCIM/MapGo/城东项目/A-001/门牌照片/3.jpg", "DCIM/MapGo/城东项目/A-001/门牌照片/4.jpg"), media.names())
        val snapshot = photos.snapshots(project, "A-001").first { it.getString("fileName") == "3.jpg" }
        // The snapshot's sha256 is the hash of the bytes stored in the gallery.
        assertEquals(CollectionRules.sha256(bytes(photos, "3.jpg")), snapshot.getString("sha256"))

        // The new name 大门 gets the .jpg extension.
        photos.rename(project, "A-001", "门牌照片", first, "大门")
        assertEquals(listOf("4.jpg", "大门.jpg"), photos.list(project, "A-001", "门牌照片").map { it.name })
        // The snapshot's photoId still finds the renamed photo's bytes.
        assertArrayEquals(bytes(photos, "大门.jpg"), photos.bytesById(project, "A-001", snapshot.getString("photoId")))

        val deleted = mutableListOf<String>()
        // The delete callback receives the photoId of the deleted photo.
        photos.delete(project, "A-001", "门牌照片", photos.list(project, "A-001", "门牌照片").single { it.name == "大门.jpg" }) { deleted += it }
        assertEquals(listOf(snapshot.getString("photoId")), deleted)
        assertEquals(listOf("DCIM/MapGo/城东项目/A-001/门牌照片/4.jpg"), media.names())
        // Snapshots drop the deleted photo along with its gallery entry.
        assertEquals(listOf("4.jpg"), photos.snapshots(project, "A-001").map { it.getString("fileName") })
    }

    @Test
    fun reconcileFollowsTheServerRoster() {
        val photos = CollectionPhotos(app) {}
        photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))
        // With no server names the captures are 1.jpg and 2.jpg, so after sorting, kept is 1.jpg
        // and dropped is 2.jpg.
        val (kept, dropped) = photos.snapshots(project, "A-001").sortedBy { it.getString("fileName") }
        val incoming = CollectionTestData.jpeg(app.cacheDir, "server.jpg").readBytes()
        val added = JSONObject().put("photoId", UUID.randomUUID().toString()).put("category", "外部照片").put("fileName", "1.jpg")
            .put("sha256", CollectionRules.sha256(incoming)).put("sizeBytes", incoming.size)
            .put("capturedAt", Instant.now().toString()).put("owner", JSONObject().put("mine", true))
        // The moved entry is a copy of kept with a new category and file name.
        val moved = JSONObject(kept.toString()).put("category", "内部照片").put("fileName", "客厅.jpg").put("owner", JSONObject().put("mine", true))
        // dropped is left out of the roster.
        val roster = JSONObject().put("photos", JSONArray().put(moved).put(added))

        // Both local ids are passed as known, and every photo is accepted. The final block
        // supplies the bytes of any roster photo that has no local copy.
        val settled = photos.reconcile(project, "A-001", roster, setOf(kept.getString("photoId"), dropped.getString("photoId")), { true }) { incoming }

        // The result holds the ids now settled, kept and added; dropped is not among them.
        assertEquals(setOf(kept.getString("photoId"), added.getString("photoId")), settled)
        // The 门牌照片 folder is empty: kept moved to 内部照片 as 客厅.jpg, and dropped was removed.
        assertEquals(emptyList<String>(), photos.list(project, "A-001", "门牌照片").map { it.name })
        assertEquals(listOf("客厅.jpg"), photos.list(project, "A-001", "内部照片").map { it.name })
        assertArrayEquals(incoming, bytes(photos, "1.jpg", "外部照片"))
    }

    @Test
    fun refusesPartialGalleryAccessAndPhotosItDidNotTake() {
        val photos = CollectionPhotos(app) {}
        // The image is inserted straight through the content resolver, so CollectionPhotos did not
        // create it.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "1.jpg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/MapGo/城东项目/A-001/门牌照片/")
        })
        val foreign = photos.list(project, "A-001", "门牌照片").single()
        assertFalse(foreign.owned)
        assertTrue(assertThrows(IllegalStateException::class.java) {
            // Renaming a photo it does not own fails, with a message naming 其他应用.
            photos.renameExact(project, "A-001", "门牌照片", foreign, "2.jpg")
        }.message!!.contains("其他应用"))
        // A second capture does not reuse the foreign photo's name.
        assertEquals("2.jpg", photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir)).name)

        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Without READ_MEDIA_IMAGES, listing throws rather than returning a partial list.
        assertThrows(IllegalArgumentException::class.java) { photos.list(project, "A-001", "门牌照片") }
    }
}
