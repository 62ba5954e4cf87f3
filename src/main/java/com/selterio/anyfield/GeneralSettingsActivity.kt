package com.selterio.anyfield

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.input.DistanceMeterSettingsView

/**
 * The app's general settings: keep the screen on, the photo storage level, and the distance meter
 * connection. Opened with settings_section=distance_meter it shows the meter connection alone.
 */
class GeneralSettingsActivity : Activity() {
    private var meterView: DistanceMeterSettingsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldPreferences()
        if (intent.getStringExtra(EXTRA_SECTION) == SECTION_DISTANCE_METER) showDistanceMeter() else showGeneral()
    }

    private fun showGeneral() {
        val preferences = AnyFieldPreferences(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(PaperUi.dp(context, 20), PaperUi.dp(context, 8), PaperUi.dp(context, 20), PaperUi.dp(context, 20))
        }
        column.addView(Switch(this).apply {
            text = "保持屏幕常亮"
            textSize = 16f
            isChecked = preferences.keepScreenOn
            setOnCheckedChangeListener { _, checked ->
                preferences.keepScreenOn = checked
                applyAnyFieldPreferences()
            }
        }, LinearLayout.LayoutParams(-1, PaperUi.dp(this, 56)))
        column.addView(PaperUi.divider(this))
        column.addView(sectionTitle("照片存储"))
        val current = preferences.photoStorageProfile
        column.addView(RadioGroup(this).apply {
            PhotoStorageProfile.entries.forEach { profile ->
                addView(RadioButton(context).apply {
                    id = View.generateViewId()
                    text = "${profile.label}\n${profile.detail}"
                    textSize = 14.5f
                    isChecked = profile == current
                    setOnClickListener { preferences.photoStorageProfile = profile }
                })
            }
        })
        column.addView(PaperUi.divider(this))
        column.addView(PaperUi.action(this, "测距仪连接") { showDistanceMeter() }, LinearLayout.LayoutParams(-1, PaperUi.dp(this, 48)).apply {
            topMargin = PaperUi.dp(this@GeneralSettingsActivity, 16)
        })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(PaperUi.header(this@GeneralSettingsActivity, "软件设置", ::finishWithResult))
            addView(ScrollView(context).apply { addView(column) }, LinearLayout.LayoutParams(-1, 0, 1f))
        })
    }

    private fun showDistanceMeter() {
        meterView?.close()
        val meter = DistanceMeterSettingsView(
            this,
            onNeedPermission = { requestPermissions(DistanceMeterSettingsView.permissionsForDevice(), REQUEST_METER_PERMISSION) },
            onNeedBluetoothEnable = {
                runCatching { startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE) }
            },
        )
        meterView = meter
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(PaperUi.header(this@GeneralSettingsActivity, "测距仪", ::finishWithResult))
            addView(meter, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        meter.activate()
    }

    private fun sectionTitle(value: String) = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(PaperPalette.muted)
        setPadding(0, PaperUi.dp(context, 16), 0, PaperUi.dp(context, 6))
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_METER_PERMISSION) meterView?.onPermissionResult()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_BLUETOOTH_ENABLE) meterView?.onBluetoothEnabled()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = finishWithResult()

    override fun onDestroy() {
        meterView?.close()
        meterView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SECTION = "settings_section"
        const val SECTION_DISTANCE_METER = "distance_meter"
        private const val REQUEST_METER_PERMISSION = 41
        private const val REQUEST_BLUETOOTH_ENABLE = 42
    }
}
