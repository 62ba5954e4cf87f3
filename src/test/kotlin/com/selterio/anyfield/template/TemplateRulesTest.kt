/*
 * Tests how compiled template runtimes are checked against the source they were built from.
 * TemplateFixture.source() gives a source payload and TemplateFixture.runtime(source) compiles a
 * runtime from it. TemplateParser.parse turns the runtime text into a definition, and
 * RuntimeLoader.load also checks the downloaded template files. Other cases check that
 * incompatible runtimes are refused and that a variant selector filters a section's fields.
 */
package com.selterio.anyfield.template

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateRulesTest {
    @Test
    fun runtimeParsesIntoTheTemplateModelBoundToItsSource() {
        val source = TemplateFixture.source()
        val runtime = TemplateFixture.runtime(source)
        val installed = TemplateParser.parse(runtime.toString(), sourceJson = source.toString())
        val definition = installed.definition
        assertEquals("house-survey", definition.id)
        assertEquals("property", definition.templateCategory)
        // The default fixture source declares no template files, so every slot is empty. The
        // loader test below passes a frame and so gets a filled drawingFrame slot.
        assertEquals(TemplateFileSlots.EMPTY, definition.templateFiles)
        assertEquals("no", definition.pages.single().sections.first().numberFieldId)
        assertEquals(listOf("home"), definition.pages.single().sections.first().fields[1].options.map { it.value })
        // The installed digest is the source payload's; the compiled runtime keeps the runtime's.
        assertEquals(TemplateDigest.serverDigest(source), installed.contentSha256)
        assertEquals(TemplateDigest.serverDigest(runtime), installed.compiledRuntime!!.contentSha256)
        assertEquals(runtime.getString("sourceDigest"), installed.compiledRuntime!!.sourceSha256)
        assertEquals("anyweb.template-compiler/2.1.0", installed.compiledRuntime!!.compilerVersion)
    }

    @Test
    fun runtimeIsRefusedForAnotherCompilerTooNewAClientOrAPageNotRunnableHere() {
        // The helper accepts any Exception, so it proves only that parse fails, not why.
        fun refused(runtime: JSONObject) =
            assertThrows(Exception::class.java) { TemplateParser.parse(runtime.toString()) }
        // Only the compiler version changes, from the fixture's 2.1.0 to 3.0.0.
        refused(TemplateFixture.runtime().put("compiler", "anyweb.template-compiler/3.0.0"))
        // The refusal relies on 139 being above the version code of the build under test.
        refused(TemplateFixture.runtime().put("minClientVersionCode", 139))
        // Each page variant is swapped into an otherwise valid runtime, so the page alone must
        // cause the refusal.
        refused(TemplateFixture.runtime(page = TemplateFixture.surveyPage("property-survey.survey.v1")))
        refused(TemplateFixture.runtime(page = TemplateFixture.surveyPage().put("parameters", JSONObject().put("x", 1))))
    }

    @Test
    fun variantSelectorShowsOnlyTheChosenVariantsFields() {
        // The second section of the fixture's only page holds the member fields and their variant
        // selector.
        val members = TemplateFixture.installed().definition.pages.single().sections[1]
        fun visible(kind: String) = GenericFormAdapter.visibleFields(members, mapOf("kind" to kind)).map { it.id }
        // The selector field "kind" and the shared "name" field stay visible, and only the chosen
        // variant's own field is added: "job" for adult, "school" for child.
        assertEquals(listOf("kind", "name", "job"), visible("adult"))
        assertEquals(listOf("kind", "name", "school"), visible("child"))
    }

    @Test
    fun loaderBindsRuntimeToItsSourceAndChecksEachTemplateFile() {
        val frame = "0\nSECTION\n0\nEOF\n".toByteArray()
        val source = TemplateFixture.source(frame = frame)
        val runtime = TemplateFixture.runtime(source)
        // The slot parsed from the source is what each downloaded file must match.
        val reference = TemplateParser.parseTemplateFiles(source).drawingFrame!!
        // With its defaults, the helper passes matching source, runtime, server digests and bytes,
        // so each call below changes one input.
        fun load(runtimeJson: JSONObject = runtime, bytes: ByteArray = frame) = RuntimeLoader.load(
            source.toString(), TemplateDigest.serverDigest(source), runtimeJson.toString(),
            TemplateDigest.serverDigest(runtimeJson), listOf(DownloadedTemplateFile(reference, bytes)),
        )
        assertEquals(reference, load().definition.templateFiles.drawingFrame)
        // One extra zero byte changes the length. Reversing the frame keeps the length but changes
        // the content, so the loader checks more than the size.
        assertThrows(IllegalArgumentException::class.java) { load(bytes = frame + 0) }
        assertThrows(IllegalArgumentException::class.java) { load(bytes = frame.reversedArray()) }
        // A runtime compiled from another source, here one without the frame, is refused.
        assertThrows(IllegalArgumentException::class.java) { load(runtimeJson = TemplateFixture.runtime()) }
    }
}
