/*
 * Checks when CollectionNumberLookup.search allows a typed number to be created, using canned
 * portal replies. The fake transport sends list paths to one reply and any other path to a second
 * one, so each case sets the project's number list and the number's latest version (or an error)
 * on its own. The cases cover a deleted number, a live one, a 404, a 503, a 403, and a listed
 * number whose recordId is not derived from this project.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The may-create rules of the number lookup, over replies the portal can give. */
@RunWith(RobolectricTestRunner::class)
class CollectionNumberLookupTest {
    /**
     * Every recordId below is derived from this project's id.
     */
    private val project = CollectionTestData.project()

    /**
     * Paths starting with /api/mapgo-projects/ get the list reply, and every other path gets the
     * latest-version reply.
     */
    private fun lookup(list: () -> JSONObject, latest: () -> JSONObject) = CollectionNumberLookup(project, object : NumberLookupTransport {
        override fun get(path: String) = if (path.startsWith("/api/mapgo-projects/")) list() else latest()
    })

    /**
     * Each row's recordId is derived from the project id and the number, and the pagination total
     * is the number of rows.
     */
    private fun rows(vararg numbers: String) = JSONObject()
        .put("rows", JSONArray(numbers.map { JSONObject().put("number", it).put("recordId", CollectionDataRules.recordId(project.id, it)) }))
        .put("pagination", JSONObject().put("total", numbers.size))

    /**
     * latest is the reply for one number's latest version, with its deleted flag and version.
     */
    private fun latest(number: String, deleted: Boolean, version: Int) = JSONObject().put("schema", "mapgo.number-version/v2")
        .put("recordId", CollectionDataRules.recordId(project.id, number)).put("number", number).put("version", version).put("deleted", deleted)

    @Test
    fun deletedOrUnknownNumbersMayBeCreatedOthersNot() {
        // A-1 is deleted at version 4, so the results leave it out and show A-10 with the local
        // A-100.
        val deleted = lookup({ rows("A-1", "A-10") }, { latest("A-1", true, 4) }).search("A-1", listOf("A-100"))
        assertEquals(listOf("A-10", "A-100"), deleted.rows.map { it.number })
        assertTrue(deleted.canCreate && deleted.deleted)
        assertEquals(4, deleted.deletedVersion)

        // A live A-1 may not be created again and is not reported as deleted.
        val existing = lookup({ rows("A-1") }, { latest("A-1", false, 2) }).search("A-1", emptyList())
        assertFalse(existing.canCreate || existing.deleted)

        // The 404 NUMBER_NOT_FOUND reply means the number is unknown: it may be created, and no
        // failure is reported.
        val absent = lookup({ rows() }, { throw AnyWebHttpException(404, "not found", "NUMBER_NOT_FOUND") }).search("B-7", emptyList())
        assertTrue(absent.canCreate && absent.failure == null)

        // When the list fails with 503, creation is still allowed, but the failure is kept in the
        // result.
        val offline = lookup({ throw AnyWebHttpException(503, "busy") }, { rows() }).search("B-7", emptyList())
        assertTrue(offline.canCreate && offline.failure != null)

        // The 403 PROJECT_ACCESS_DENIED reply blocks creation.
        val denied = lookup({ throw AnyWebHttpException(403, "denied", "PROJECT_ACCESS_DENIED") }, { rows() }).search("B-7", emptyList())
        assertFalse(denied.canCreate)

        // The listed B-7 carries a recordId other than the one derived for this project, and
        // creation is refused.
        val foreign = lookup({ rows().put("rows", JSONArray().put(JSONObject().put("number", "B-7").put("recordId", "0".repeat(64)))) }, { rows() })
        assertFalse(foreign.search("B-7", emptyList()).canCreate)
    }
}
