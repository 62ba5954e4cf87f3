/*
 * Walks one SurveySession through a blocked save, a saved number, the next number, and a reopen
 * under template version 2. Along the way it checks the JSON file the repository writes and the
 * states CollectionDataRules reports. The file path is rebuilt from the SHA-256 of the account id
 * and of the number, with the project id between them.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Application
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SurveyStorageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun surveysAreStoredPerNumberRememberedAndKeptAcrossATemplateChange() {
        val project = CollectionTestData.project()
        val session = SurveySession(SurveyRepository(app.filesDir, project), SurveyValueMemory(app.filesDir), { "测量员" })
        val (owner, use) = project.configuration.forms[0].fields
        session.open("A-001")
        // With the required owner empty, the save is refused and the result names that field.
        assertEquals(owner, session.saveExplicit()!!.field)
        session.edit(owner, "张三")
        session.edit(use, SurveyFieldPolicy.encodeChoices(listOf("商业")))
        assertNull(session.saveExplicit())
        val file = File(app.filesDir, "Surveys/${CollectionRules.sha256(CollectionTestData.ACCOUNT.toByteArray())}/" +
            "${CollectionTestData.PROJECT}/${CollectionRules.sha256("A-001".toByteArray())}.json")
        val stored = JSONObject(file.readText())
        assertEquals("mapgoapp.survey/v1", stored.getString("Schema"))
        assertEquals("张三", stored.getJSONObject("Forms").getJSONArray("house").getJSONObject(0).getJSONObject("Values").getString("owner"))

        // The next number is offered the remembered choice; unconfirmed, it does not count as collected.
        session.open("A-002")
        // The RememberLast field is prefilled on A-002 with the choice saved for A-001.
        assertEquals(SurveyFieldPolicy.encodeChoices(listOf("商业")), session.record!!.values["use"])
        // A prefilled value on an unconfirmed record still leaves the number reported as empty.
        assertEquals("empty", CollectionDataRules.surveyState(project, session.document!!))

        // Reopened after the template moved to version 2: values stay, the old copy goes to History.
        val later = SurveySession(SurveyRepository(app.filesDir, project.copy(version = 2)), SurveyValueMemory(app.filesDir), { "" })
        later.open("A-001")
        assertEquals("张三", later.record!!.values["owner"])
        // Uses the original project, not the version-2 copy, to judge the reopened document.
        assertEquals("complete", CollectionDataRules.surveyState(project, later.document!!))
        assertEquals("2", JSONObject(file.readText()).getString("TemplateVersion"))
        // The file now records version 2, and exactly one older copy sits under History in a
        // folder named after the hashed number.
        assertTrue(File(file.parentFile, "History/${file.nameWithoutExtension}").listFiles()!!.size == 1)
    }
}
