/*
 * Checks that CollectionTemplateValidator rejects bad export settings with specific messages, and
 * that CollectionWorkbook.bytes names sheets and writes rows as expected. Each test edits the
 * shared template JSON, builds a project from it, and then either expects the exception message or
 * reads the generated workbook back with fastexcel.
 */
package com.selterio.anyfield.mapgocollection

import java.io.ByteArrayInputStream
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionWorkbookRulesTest {
    /**
     * Applies the change to a fresh appConfig, requires the project build to throw
     * IllegalArgumentException and returns its message for comparison.
     */
    private fun rejected(change: (JSONObject) -> Unit): String = assertThrows(IllegalArgumentException::class.java) {
        CollectionTestData.project(CollectionTestData.appConfig().also(change))
    }.message!!

    private fun survey(app: JSONObject) = app.getJSONObject("Config_Survey")
    /**
     * Returns the first form object itself, not a copy, so puts on it change the app JSON passed
     * in.
     */
    private fun form(app: JSONObject) = survey(app).getJSONArray("Forms").getJSONObject(0)

    @Test
    fun exportSettingsAreCheckedWhenTheConfigurationIsRead() {
        // A MinAppVersion above the accepted one asks for an app update, while one below it fails
        // as an export configuration error.
        assertEquals("此项目配置需要更新 AnyField 后使用。", rejected { it.put("MinAppVersion", 13) })
        assertEquals("调查表导出配置有误，请联系管理员更新配置。", rejected { it.put("MinAppVersion", 11) })
        // A sheet name containing / is refused when the configuration is read.
        assertEquals("导出工作表名配置有误，请联系管理员。",
            rejected { form(it).put("ExportSheetName", "房屋/附属") })
        // A form sheet named like the empty sheet 备注 counts as a duplicate.
        assertEquals("导出工作表名重复，请联系管理员。", rejected { form(it).put("ExportSheetName", "备注") })
    }

    @Test
    fun formsWithoutAnExportNameGetValidDistinctSheets() {
        val app = CollectionTestData.appConfig()
        val forms = survey(app).getJSONArray("Forms")
        // Without ExportSheetName the sheet is named from the form's Name, with : turned into _,
        // as the expected list shows.
        form(app).remove("ExportSheetName")
        form(app).put("Name", "房屋:信息")
        // The form is copied through its JSON text so changing the copy's Id leaves the first form
        // untouched. The copy keeps the same Name, which is why its sheet gets the suffix " (2)".
        forms.put(JSONObject(form(app).toString()).put("Id", "house2"))
        val project = CollectionTestData.project(app)
        val document = SurveyDocument(project.accountId, project.id, "A-001", project.templateId, "1", project.configuration.digest)
        ReadableWorkbook(ByteArrayInputStream(CollectionWorkbook.bytes(project.configuration, "A-001", document))).use { book ->
            assertEquals(listOf("房屋_信息", "房屋_信息 (2)", "备注"), book.sheets.map { it.name }.toList())
        }
    }

    @Test
    fun aRecordIsWrittenUnderItsHeadersWithTheChoicesLabels() {
        val app = CollectionTestData.appConfig()
        form(app).getJSONArray("Fields").put(JSONObject().put("Id", "structure").put("Label", "结构类型").put("Type", "single_choice")
            .put("Options", JSONArray().put(JSONObject().put("Value", "brick").put("Label", "砖混"))))
        val project = CollectionTestData.project(app)
        val document = SurveyDocument(project.accountId, project.id, "A-001", project.templateId, "1", project.configuration.digest)
        // structure stores the option Value brick and the sheet is expected to show its Label 砖混.
        // use is stored as a JSON array text and is written joined with 、.
        document.forms["house"] = mutableListOf(SurveyRecord(values = mutableMapOf("owner" to "王建国", "use" to "[\"住宅\",\"商业\"]", "structure" to "brick")))
        ReadableWorkbook(ByteArrayInputStream(CollectionWorkbook.bytes(project.configuration, "A-001", document))).use { book ->
            val rows = book.firstSheet.read().map { row -> (0 until row.cellCount).map(row::getCellText) }
            assertEquals(listOf(listOf("户主姓名", "用途", "结构类型"), listOf("王建国", "住宅、商业", "砖混")), rows)
        }
    }
}
