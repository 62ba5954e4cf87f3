/*
 * Holds one meter value in three text forms, stamped with receipt time, sequence and an optional
 * reference.
 */
package com.selterio.anyfield.propertysurvey.input

data class MeterReading(
    val inputText: String,
    val displayText: String,
    val rawText: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val sequence: Long = 0L,
    val reference: MeterMeasurementReference? = null
)
