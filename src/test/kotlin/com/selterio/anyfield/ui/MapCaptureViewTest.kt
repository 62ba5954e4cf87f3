/*
 * Drives MapCaptureView in polygon mode with hand-made GPS fixes and records every state it
 * reports through onStateChanged. The test checks when finishing becomes possible and that the
 * finished polygon passes Wgs84Geometry.validate. It also checks that finishing resets the view.
 */
package com.selterio.anyfield.ui

import android.location.Location
import com.selterio.anyfield.project.Wgs84Geometry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapCaptureViewTest {
    /**
     * Only the accuracy differs between otherwise comparable fixes, so the geometry's accuracy can
     * be traced. The fixed time keeps each fix the same from run to run.
     */
    private fun fix(longitude: Double, latitude: Double, accuracy: Float) = Location("gps").also {
        it.longitude = longitude
        it.latitude = latitude
        it.accuracy = accuracy
        it.time = 1_700_000_000_000L
    }

    @Test
    fun aPolygonNeedsThreeDistinctFixesAndClosesItsRing() {
        // Collects every reported state so the test can read the latest one after each vertex.
        val states = mutableListOf<MapCaptureState>()
        val view = MapCaptureView(RuntimeEnvironment.getApplication()).apply {
            tool = "draw.polygon"
            onStateChanged = { states += it }
        }
        // A fix taken twice counts once.
        listOf(fix(121.0, 31.0, 3f), fix(121.0, 31.0, 3f), fix(121.001, 31.0, 5f)).forEach(view::addVertex)
        assertEquals(MapCaptureState("draw.polygon", 3, false), states.last())
        // finish gives null while the state still reports that the polygon cannot finish.
        assertNull(view.finish())

        view.addVertex(fix(121.001, 31.001, 8f))
        assertTrue(states.last().canFinish)
        val (type, geometry) = view.finish()!!
        // What the repository's check accepts: a closed ring in WGS84, with the worst accuracy.
        Wgs84Geometry.validate(type, geometry)
        val ring = JSONObject(geometry).getJSONArray("coordinates").getJSONArray(0)
        assertEquals(5, ring.length())
        // The ring is closed: its last position repeats its first.
        assertEquals(ring.getJSONArray(0).toString(), ring.getJSONArray(4).toString())
        // The anchor accuracy is 8, the largest of the accuracies given (3, 3, 5 and 8).
        assertEquals(8.0, JSONObject(geometry).getDouble("anchorAccuracyMeters"), 0.0)
        // After a successful finish the view starts over, with no points and nothing to finish.
        assertFalse(view.state.canFinish)
        assertEquals(0, view.state.pointCount)
    }
}
