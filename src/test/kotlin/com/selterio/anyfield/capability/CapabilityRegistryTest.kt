package com.selterio.anyfield.capability

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CapabilityRegistryTest {
    @Test
    fun operationsAreGatedByStateClientVersionAndDependencies() {
        // Business markers need client 10 and their dependencies, sketch and form, to be runnable.
        CapabilityRegistry.validateOperation("property-survey.business-markers.v1", 10)
        assertThrows(IllegalArgumentException::class.java) {
            CapabilityRegistry.validateOperation("property-survey.business-markers.v1", 9)
        }
        // A form capability has no operation usage; an unknown id is not registered here.
        assertThrows(IllegalArgumentException::class.java) { CapabilityRegistry.validateOperation("survey.form.v1", 138) }
        assertThrows(IllegalStateException::class.java) { CapabilityRegistry.validateOperation("nope.v1", 138) }
    }

    @Test
    fun perUsageMinimumOnlyRaisesTheCapabilityMinimum() {
        val photo = CapabilityRegistry.find("capture.photo.v1")!!
        assertEquals(12, photo.minimumVersionFor(CapabilityUsage.FIELD))
        assertEquals(41, photo.minimumVersionFor(CapabilityUsage.PAGE))
        assertEquals("result", CapabilityRegistry.find("property-survey.result-drawing.v1")!!.workspaceModule)
    }
}
