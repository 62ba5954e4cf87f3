/*
 * These tests check how GenericRecordSnapshot turns one record of a project into a JSON snapshot,
 * a digest, an index payload and a record key. A small project fixture is built with answers keyed
 * by page, section, record and field, plus one point feature tied to home/house/primary. The tests
 * then check that only that record's non-blank fields are kept, that the digest ignores answer
 * order but not answer values, and that only a numbered record yields an index payload.
 */
package com.selterio.anyfield.generic

import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.media.GenericMediaKind
import com.selterio.anyfield.propertysurvey.media.GenericMediaOwner
import com.selterio.anyfield.propertysurvey.media.GenericMediaRecord
import com.selterio.anyfield.template.TemplateFixture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericRecordSnapshotTest {
    /**
     * Only the answers vary between calls. The single feature f1 is bound to page home, section
     * house and record primary, which is the record every build below asks for.
     */
    private fun project(answers: JSONObject) = SurveyProject(
        "p1", "东风村", "house-survey", "1.0", "房屋调查", "free", "", "", 0, 0, answers,
        JSONArray().put(JSONObject().put("id", "f1").put("mapPageId", "map").put("layerId", "houses")
            .put("surveyPageId", "home").put("sectionId", "house").put("recordId", "primary")
            .put("geometryType", "point").put("geometry", JSONObject().put("type", "Point"))),
        runtimeSnapshot = TemplateFixture.runtime().toString(),
    )

    @Test
    fun snapshotHoldsTheRecordsAnswersGeometryAndMediaUnderAStableDigest() {
        // The photo is owned by the same p1/home/house/primary record, under the field photo, with
        // a 64-character sha256 that the snapshot is expected to copy.
        val photo = GenericMediaRecord("m1", GenericMediaOwner("p1", "home", "house", "primary", "photo"),
            GenericMediaKind.PHOTO, "image/jpeg", "m1.jpg", 3, "a".repeat(64), 0)
        // Answer keys read answer/page/section/record/field. job is a single space, and the 张三
        // answer belongs to the members section's record r2.
        val answers = JSONObject().put("answer/home/house/primary/no", "H0001")
            .put("answer/home/house/primary/use", "home").put("answer/home/house/primary/job", " ")
            .put("answer/home/members/r2/name", "张三")
        val snapshot = GenericRecordSnapshot.build(project(answers), "home", "house", "primary", listOf(photo))
        // Only no and use survive: the blank job is dropped, and the members answer is outside the
        // requested record.
        assertEquals(setOf("no", "use"), snapshot.getJSONObject("fields").keys().asSequence().toSet())
        assertEquals("f1", snapshot.getJSONArray("geometryRefs").getJSONObject(0).getString("featureId"))
        assertEquals("a".repeat(64), snapshot.getJSONArray("mediaRefs").getJSONObject(0).getString("sha256"))

        // The same answers stored in another order give the same digest; a changed answer does not.
        val reordered = JSONObject().put("answer/home/house/primary/use", "home")
            .put("answer/home/house/primary/no", "H0001")
        val digest = GenericRecordSnapshot.contentDigest(snapshot)
        assertEquals(digest, GenericRecordSnapshot.contentDigest(
            GenericRecordSnapshot.build(project(reordered), "home", "house", "primary", listOf(photo))))
        // put mutates reordered in place, so this build differs from the previous one only in use
        // changing from home to shop.
        assertNotEquals(digest, GenericRecordSnapshot.contentDigest(GenericRecordSnapshot.build(
            project(reordered.put("answer/home/house/primary/use", "shop")), "home", "house", "primary", listOf(photo))))
    }

    @Test
    fun indexCarriesTheNumberOnlyForNumberedRecordsAndKeysArePathSafe() {
        val project = project(JSONObject().put("answer/home/house/primary/no", "H0001"))
        // The payload's surveyNumber is the record's no answer.
        assertEquals("H0001", GenericRecordSnapshot.indexPayload(project, "home", "house", "primary")!!.getString("surveyNumber"))
        // Without a no answer there is no payload at all.
        assertNull(GenericRecordSnapshot.indexPayload(project(JSONObject()), "home", "house", "primary"))
        // A record of the members section gives no payload, even though the project's house record
        // has a number.
        assertNull(GenericRecordSnapshot.indexPayload(project, "home", "members", "r2"))
        // Even an id with a space and a question mark comes out as 64 lowercase hex characters,
        // which is what lets a key sit in the snapshot URL path used by the deletion tests.
        assertTrue(Regex("[a-f0-9]{64}").matches(GenericRecordSnapshot.recordKey("home", "house", "r 1?")))
    }
}
