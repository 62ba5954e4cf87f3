/*
 * Builds a survey for number A-001 through a session, captures one photo, packs the number with
 * CollectionShare.create and opens the resulting zip to check its folder entries, its photo entry
 * and its workbook's sheets and cells. The share gets its own SurveyRepository on the same files
 * directory, so it reads the survey the session saved to disk, not the session's memory.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Application
import org.robolectric.RuntimeEnvironment
import java.util.zip.ZipFile
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionShareTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun grantGallery() {
        // Both steps run before each test: the gallery permission and a fresh in-memory media
        // provider must be in place before CollectionPhotos.capture writes through the media
        // authority.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        TestMediaStore.install(app.cacheDir)
    }

    @Test
    fun shareZipHoldsFoldersOwnPhotosAndAWorkbookOfTheNumber() {
        val project = CollectionTestData.project()
        val session = SurveySession(SurveyRepository(app.filesDir, project), SurveyValueMemory(app.filesDir), { "测量员" })
        session.open("A-001")
        val fields = project.configuration.forms[0].fields
        session.edit(fields[0], "张三")
        // encodeChoices turns the two options into the stored multi-choice value; the workbook is
        // later expected to show them joined as 住宅、商业.
        session.edit(fields[1], SurveyFieldPolicy.encodeChoices(listOf("住宅", "商业")))
        // A null result means nothing blocked the save; SurveyStorageTest shows a non-null result
        // naming the required field that stopped it.
        assertEquals(null, session.saveExplicit())
        val photos = CollectionPhotos(app) {}
        photos.capture(project, "A-001", "门牌照片", CollectionTestData.jpeg(app.cacheDir))

        val zip = CollectionShare.create(app, project, listOf("A-001"), photos, SurveyRepository(app.filesDir, project))

        ZipFile(zip).use { archive ->
            val names = archive.entries().toList().map { it.name }
            // Every configured directory must appear as a folder entry with a trailing slash,
            // including the folders that hold no photo.
            assertTrue(names.containsAll(CollectionRules.directories.map { "A-001/$it/" }))
            // The first capture in a category becomes 1.jpg inside that category's folder.
            assertTrue("A-001/门牌照片/1.jpg" in names)
            ReadableWorkbook(archive.getInputStream(archive.getEntry("A-001/A-001调查表.xlsx"))).use { book ->
                assertEquals(listOf("房屋", "备注"), book.sheets.map { it.name }.toList())
                val rows = book.firstSheet.read()
                // The header row uses the field's ExportLabel, 户主姓名, not its Label 户主.
                assertEquals("户主姓名", rows[0].getCellText(0))
                assertEquals("张三", rows[1].getCellText(0))
                assertEquals("住宅、商业", rows[1].getCellText(1))
                assertEquals("说明", book.getSheet(1).get().read()[0].getCellText(0))
            }
        }
    }
}
