/*
 * Lists the two ways a meter connects, each with a display label.
 */
package com.selterio.anyfield.propertysurvey.input

enum class MeterTransport(val label: String) {
    BLE("BLE"),
    SERIAL("串口")
}
