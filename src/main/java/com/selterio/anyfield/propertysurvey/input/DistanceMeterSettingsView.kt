/*
 * Embeds a DistanceMeterPanel bound to the shared session controller so the panel can serve purely
 * as a settings screen. The host's lifecycle calls and permission or Bluetooth results are
 * forwarded straight to the panel.
 */
package com.selterio.anyfield.propertysurvey.input

import android.content.Context
import android.widget.FrameLayout

class DistanceMeterSettingsView(
    context: Context,
    onNeedPermission: () -> Unit,
    onNeedBluetoothEnable: () -> Unit,
) : FrameLayout(context) {
    /**
     * The same instance every other DistanceMeterSession caller gets, so state changed here is
     * shared with them.
     */
    private val controller = DistanceMeterSession.controller(context)
    /**
     * This view only exposes settings, so the reading and connection callbacks do nothing and
     * the speech and grouping hooks return fixed values.
     */
    private val panel = DistanceMeterPanel(
        context = context,
        controller = controller,
        onNeedPermission = onNeedPermission,
        onNeedBluetoothEnable = onNeedBluetoothEnable,
        onUseReading = {},
        onReadingReceived = {},
        onConfirmReading = {},
        isSpeechEnabled = { false },
        onToggleSpeech = { false },
        groupingToleranceMeters = { 0.030 },
        onConnectionChanged = { _ -> },
    )

    init {
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun activate() = panel.activate()

    fun onPermissionResult() = panel.onPermissionResult()

    fun onBluetoothEnabled() = panel.onBluetoothEnabled()

    fun close() = panel.close()

    companion object {
        // Lets the host request the panel's permissions before it calls onPermissionResult.
        fun permissionsForDevice(): Array<String> = DistanceMeterController.permissionsForDevice()
    }
}
