/*
 * Describes a Bluetooth meter found over one transport.
 */
package com.selterio.anyfield.propertysurvey.input

import android.bluetooth.BluetoothDevice

data class MeterDevice(
    val device: BluetoothDevice,
    val transport: MeterTransport,
    val name: String,
    val address: String,
    val signalStrength: Int? = null,
    val paired: Boolean = false
) {
    /**
     * Joins the address and the transport enum name, giving one key per address and transport
     * pair.
     */
    val key: String get() = "$address:${transport.name}"
}
