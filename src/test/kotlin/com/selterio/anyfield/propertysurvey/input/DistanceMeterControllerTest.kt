/*
 * Drives the distance-meter controller through one Bluetooth LE link that the test plays from the
 * meter's side, and checks that one measurement notification reaches the listener as a single
 * reading. The test grants permissions, enables the shadow adapter and connects. It then publishes
 * the measurement service on the GATT client that connect opened, reports the link as connected,
 * and feeds notifications straight into that client's callback. The readings the listener
 * collected are compared with what the controller itself keeps.
 */
package com.selterio.anyfield.propertysurvey.input

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The meter is played by the test: Robolectric's Bluetooth shadows carry its link and notifications. */
@RunWith(RobolectricTestRunner::class)
class DistanceMeterControllerTest {
    @Test
    fun distoNotificationBecomesOneReading() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        val controller = DistanceMeterSession.controller(app)
        val readings = mutableListOf<MeterReading>()
        controller.attachListener(object : DistanceMeterController.Listener {
            override fun onStatus(text: String, connected: Boolean) = Unit
            override fun onDevices(devices: List<MeterDevice>) = Unit
            override fun onReading(reading: MeterReading) { readings += reading }
        })

        controller.connect(MeterDevice(device, MeterTransport.BLE, "DISTO", device.address))
        // single() fails the test unless connect opened exactly one GATT client on this device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val measurement = BluetoothGattCharacteristic(
            UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // 0x2902 is the standard client characteristic configuration descriptor, which a client
        // writes to switch notifications on, so it carries write permission.
        measurement.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        BluetoothGattService(UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .also { it.addCharacteristic(measurement) }
            .let(shadowOf(gatt)::addDiscoverableService)
        // Lets the shadow accept the controller's request to enable notifications on this
        // characteristic.
        shadowOf(gatt).allowCharacteristicNotification(measurement)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Idling runs the callbacks queued on the main looper, so the connected state can only be
        // seen after this.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.isConnected)
        // A device search while the meter is linked leaves the link up.
        controller.startDiscovery()
        assertTrue(controller.isConnected)

        // DISTO D2 sends metres as a little-endian float; a repeat within 700 ms is the same shot.
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(3.456f).array()
        // The same four bytes arrive twice back to back, so the second falls inside the repeat
        // window and must be dropped.
        repeat(2) { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, payload) }
        shadowOf(Looper.getMainLooper()).idle()

        // 3.456 shown with two decimals gives 3.46, and a list of one entry shows the duplicate
        // was discarded.
        assertEquals(listOf("3.46"), readings.map { it.inputText })
        assertEquals("3.46 m · DISTO D2", readings.single().displayText)
        // The controller's recent readings must hold the same reading the listener got.
        assertEquals(readings, controller.recentReadings())
    }
}
