package com.selterio.anyfield

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The crash-safe ledger of one house snapshot upload: written before the request, replayed until the
// answer is accepted, dropped on a 422, kept for the account and house that wrote it.
@RunWith(RobolectricTestRunner::class)
class HouseSnapshotAttemptTest {
    private val ledger = HouseSnapshotAttempt.file(File(Files.createTempDirectory("attempt").toFile(), "h1.json"))
    private fun create() = JSONObject().put("accountId", "a1").put("surveyRecordId", "r1").put("request", JSONObject().put("n", 1))

    @Test
    fun attemptIsReplayedUntilAcceptedAndDroppedOnlyWhenRefusedAsInvalid() {
        assertThrows(java.io.IOException::class.java) {
            HouseSnapshotAttempt.deliver(ledger, "a1", "r1", ::create, { throw java.io.IOException("offline") }, { _, _ -> })
        }
        assertTrue(ledger.isFile)
        // Another account may not replay it.
        assertThrows(IllegalArgumentException::class.java) {
            HouseSnapshotAttempt.deliver(ledger, "a2", "r1", send = { JSONObject() }, accept = { _, _ -> })
        }
        var accepted: JSONObject? = null
        HouseSnapshotAttempt.deliver(ledger, "a1", "r1", send = { it.put("echo", true) }, accept = { _, response -> accepted = response })
        assertEquals(1, accepted!!.getInt("n"))
        assertFalse(ledger.isFile)

        assertThrows(AnyWebHttpException::class.java) {
            HouseSnapshotAttempt.deliver(ledger, "a1", "r1", ::create, { throw AnyWebHttpException(422, "invalid") }, { _, _ -> })
        }
        assertFalse(ledger.isFile)
    }
}
