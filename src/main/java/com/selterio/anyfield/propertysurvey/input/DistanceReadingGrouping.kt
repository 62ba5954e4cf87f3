/*
 * Splits a newest-first list of readings into rows of consecutive similar values, keeping input
 * order and capping each row's size.
 */
package com.selterio.anyfield.propertysurvey.input

import kotlin.math.abs

object DistanceReadingGrouping {
    fun rows(
        readingsNewestFirst: List<MeterReading>,
        toleranceMeters: Double = 0.10,
        maximumPerRow: Int = 3,
    ): List<List<MeterReading>> {
        // A non-positive cap returns no rows, even when readings exist.
        if (maximumPerRow <= 0) return emptyList()
        val result = mutableListOf<MutableList<MeterReading>>()
        var previousValue: Double? = null
        for (reading in readingsNewestFirst) {
            val value = reading.inputText.toDoubleOrNull()
            val current = result.lastOrNull()
            // Only the immediately preceding reading is compared, so a row can drift: at tolerance
            // 0.10, 1.00, 1.08 and 1.16 share one row. An unparsable value starts a new row and
            // also pushes the next reading onto a new row.
            val sameRow = current != null &&
                current.size < maximumPerRow &&
                value != null &&
                previousValue != null &&
                similar(value, previousValue, toleranceMeters)
            if (sameRow) {
                current!!.add(reading)
            } else {
                result += mutableListOf(reading)
            }
            previousValue = value
        }
        return result
    }

    /**
     * Tolerance is clamped to 0.01–1.0 m, so 0.0 behaves as 0.01.
     */
    private fun similar(first: Double, second: Double, toleranceMeters: Double): Boolean =
        abs(first - second) <= toleranceMeters.coerceIn(0.01, 1.0)
}
