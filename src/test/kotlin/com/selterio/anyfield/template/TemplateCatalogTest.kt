/*
 * Reads the published template catalog from the stub server through TemplateRepository. It then
 * downloads one template and checks its digests, the install list and its drawing-frame file.
 */
package com.selterio.anyfield.template

import com.selterio.anyfield.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The template catalog and downloads through the app's TemplateRepository against the replacement
// template server.
@RunWith(RobolectricTestRunner::class)
class TemplateCatalogTest {
    @Before fun start() = StubServer.startOnce()

    @Test
    fun catalogIsReadAndATemplateWithItsDrawingFrameIsDownloadedVerifiedAndInstalled() {
        val repository = TemplateRepository(RuntimeEnvironment.getApplication())
        val catalog = repository.refreshPublishedCatalog()
        assertEquals(setOf("property-survey", "site-survey"), catalog.map { it.templateId }.toSet())
        // The refreshed catalog must also be what the cache returns.
        assertEquals(catalog, repository.cachedPublishedCatalog())

        val summary = catalog.single { it.templateId == "property-survey" }
        val installed = repository.downloadTemplate(summary)
        // The installed content hashes must equal the digests the catalog announced, for the
        // source and for the compiled runtime.
        assertEquals(summary.digest, installed.contentSha256)
        assertEquals(summary.runtimeDigest, installed.compiledRuntime!!.contentSha256)
        assertEquals(listOf("property-survey"), repository.installedTemplates().map { it.definition.id })
        val frame = repository.filesFor(installed.definition).single()
        // The frame's byte count must match the size declared in its reference.
        assertEquals(frame.reference.sizeBytes, frame.bytes.size.toLong())
    }
}
