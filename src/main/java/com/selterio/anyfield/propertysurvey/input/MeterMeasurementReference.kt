/*
 * Marks a measurement as referenced to the front or the rear.
 */
package com.selterio.anyfield.propertysurvey.input

enum class MeterMeasurementReference {
    FRONT,
    REAR
}
