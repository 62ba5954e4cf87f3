/*
 * Builds a Bluetooth distance-meter panel that lists nearby meters, connects through
 * DistanceMeterController and shows recent readings as tappable cards. The panel registers itself
 * as the controller's listener, and onStatus, onDevices and onReading update local state and then
 * rebuild the affected views from scratch. Passing onOpenConnectionSettings chooses compact mode,
 * which shows only the reading area or a connect button. Leaving it null chooses settings mode,
 * which shows the status header, device list and search button. Hosts call activate() when showing
 * the panel, close() to detach it, and onPermissionResult() or onBluetoothEnabled() after the
 * system prompts return.
 */
package com.selterio.anyfield.propertysurvey.input

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.ui.PaperControls
import kotlin.math.min
import kotlin.math.roundToInt

class DistanceMeterPanel(
    context: Context,
    private val controller: DistanceMeterController,
    private val onNeedPermission: () -> Unit,
    private val onNeedBluetoothEnable: () -> Unit,
    private val onUseReading: (String) -> Unit,
    private val onReadingReceived: (String) -> Unit,
    private val onConfirmReading: (String) -> Unit,
    private val isSpeechEnabled: () -> Boolean,
    private val onToggleSpeech: () -> Boolean,
    private val groupingToleranceMeters: () -> Double,
    private val onConnectionChanged: (Boolean) -> Unit,
    private val onOpenConnectionSettings: (() -> Unit)? = null,
    private val onShowKeyboard: (() -> Unit)? = null
) : LinearLayout(context), DistanceMeterController.Listener {

    private val primaryText = Color.BLACK
    private val secondaryText = Color.rgb(72, 72, 69)
    private val neutralSurface = Color.WHITE
    /**
     * Zero equals Color.TRANSPARENT, so rounded() draws no stroke wherever this value is passed as
     * the border.
     */
    private val neutralBorder = 0

    private val statusView = TextView(context)
    private val connectionHeader = LinearLayout(context)
    private val disconnectButton = actionButton("断开") { disconnectCurrentDevice() }
    private val deviceContainer = LinearLayout(context)
    private val deviceScroll = ScrollView(context)
    private val readingHeader = LinearLayout(context)
    private val connectedStatusView = TextView(context)
    private val readingContainer = LinearLayout(context)
    private val readingScroll = ScrollView(context)
    /**
     * Hands off to the host's settings screen when one is supplied; otherwise it starts discovery
     * in place. updateConnectionUi shows it only in compact mode with no active session.
     */
    private val compactConnectionButton = actionButton("去连接测距仪") {
        onOpenConnectionSettings?.invoke() ?: beginDiscovery()
    }
    private val searchButton = actionButton("搜索设备") { beginDiscovery() }
    private val speechButton = actionButton(speechButtonLabel()) { toggleSpeech() }.apply {
        contentDescription = "切换测距语音播报"
    }

    /**
     * Holds the latest discovery result, replaced wholesale by onDevices. The remembered device is
     * merged in only while rendering.
     */
    private val devices = mutableListOf<MeterDevice>()
    /**
     * Newest reading first, trimmed to 30 entries in onReading.
     */
    private val readings = ArrayDeque<MeterReading>()
    /**
     * Compared by identity (===) when drawing cards, so only this exact object is highlighted even
     * if another reading has equal values.
     */
    private var selectedReading: MeterReading? = null
    private var connected = false

    init {
        // The tag encodes the mode: null onOpenConnectionSettings gives "settings", a non-null one
        // gives "compact".
        tag = if (onOpenConnectionSettings == null) "meter-panel:settings" else "meter-panel:compact"
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(6), dp(6), dp(6), dp(6))

        statusView.text = "未连接"
        statusView.textSize = 13f
        statusView.gravity = Gravity.CENTER_VERTICAL
        statusView.setTextColor(Color.BLACK)
        statusView.setPadding(dp(7), 0, dp(7), 0)
        statusView.maxLines = 2
        statusView.background = rounded(Color.WHITE, 6f, neutralBorder)
        connectionHeader.orientation = HORIZONTAL
        connectionHeader.gravity = Gravity.CENTER_VERTICAL
        connectionHeader.addView(statusView, LayoutParams(0, dp(36), 1f).apply { marginEnd = dp(5) })
        connectionHeader.addView(disconnectButton, LayoutParams(dp(62), dp(48)))
        addView(connectionHeader, LayoutParams(-1, dp(48)).apply { bottomMargin = dp(5) })

        deviceContainer.orientation = VERTICAL
        deviceScroll.isFillViewport = true
        deviceScroll.addView(deviceContainer, FrameLayout.LayoutParams(-1, -2))
        // Zero height with weight 1 lets this list share leftover space with readingScroll;
        // updateConnectionUi hides one of the two in each mode.
        addView(deviceScroll, LayoutParams(-1, 0, 1f))

        addView(searchButton, LayoutParams(-1, dp(48)).apply {
            topMargin = dp(4)
            bottomMargin = dp(5)
        })

        readingHeader.orientation = HORIZONTAL
        readingHeader.gravity = Gravity.CENTER_VERTICAL
        connectedStatusView.text = "测距仪"
        connectedStatusView.textSize = 13f
        connectedStatusView.gravity = Gravity.CENTER_VERTICAL
        connectedStatusView.setTextColor(Color.rgb(31, 31, 31))
        connectedStatusView.setPadding(dp(5), 0, dp(5), 0)
        readingHeader.addView(connectedStatusView, LayoutParams(0, dp(30), 1f))
        readingHeader.addView(speechButton, LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(4) })
        // In compact mode this opens the host's connection settings; in settings mode it forgets
        // the device and restarts discovery via showConnectionPicker.
        readingHeader.addView(
            actionButton(if (onOpenConnectionSettings == null) "换设备" else "连接") {
                onOpenConnectionSettings?.invoke() ?: showConnectionPicker()
            },
            LayoutParams(
                if (onShowKeyboard == null) dp(66) else dp(52),
                dp(48)
            ).apply { marginEnd = if (onShowKeyboard == null) 0 else dp(4) }
        )
        if (onShowKeyboard != null) {
            readingHeader.addView(
                actionButton("键盘") { onShowKeyboard.invoke() },
                LayoutParams(dp(52), dp(48))
            )
        }
        addView(readingHeader, LayoutParams(-1, dp(48)).apply { bottomMargin = dp(4) })

        readingContainer.orientation = VERTICAL
        readingScroll.isFillViewport = true
        readingScroll.addView(readingContainer, FrameLayout.LayoutParams(-1, -2))
        addView(readingScroll, LayoutParams(-1, 0, 1f))
        addView(
            compactConnectionButton,
            LayoutParams(-1, dp(48)).apply {
                topMargin = dp(8)
                bottomMargin = dp(8)
            }
        )

        // Seeds readings, selection and connection state from the controller before the first
        // render, so a re-created panel shows the existing session immediately.
        readings.addAll(controller.recentReadings())
        selectedReading = readings.firstOrNull()
        connected = controller.isConnected
        controller.attachListener(this)
        renderDevices()
        renderReadings()
        updateConnectionUi(connected)
    }

    /**
     * Re-attaches the listener, since close() may have detached it. Compact mode always tries the
     * remembered connection; settings mode does so only when a device is remembered, otherwise it
     * searches.
     */
    fun activate() {
        controller.attachListener(this)
        if (onOpenConnectionSettings != null) {
            controller.resumeRememberedConnection()
        } else if (controller.hasRememberedDevice()) {
            controller.resumeRememberedConnection()
        } else {
            beginDiscovery()
        }
    }

    /**
     * Retries the same resume-or-search step as activate's settings branch once the permission
     * prompt returns.
     */
    fun onPermissionResult() {
        if (controller.hasRememberedDevice()) {
            controller.resumeRememberedConnection()
        } else {
            beginDiscovery()
        }
    }

    /**
     * Runs the same resume-or-search step once Bluetooth has been switched on.
     */
    fun onBluetoothEnabled() {
        if (controller.hasRememberedDevice()) {
            controller.resumeRememberedConnection()
        } else {
            beginDiscovery()
        }
    }

    val isConnected: Boolean
        get() = controller.isConnected

    /**
     * Detaches only the listener; views and cached readings stay, so activate() can resume with
     * them.
     */
    fun close() {
        controller.detachListener(this)
    }

    /**
     * Checks permission before Bluetooth state. Each failing check rebinds searchButton to the
     * host callback that resolves that step, and returns early. After both pass, the button is
     * rebound to start discovery directly. setOnClickListener replaces the button's earlier
     * listener each time.
     */
    private fun beginDiscovery() {
        if (!controller.hasPermissions()) {
            statusView.text = "未连接 · 需要蓝牙权限"
            searchButton.text = "授权并搜索"
            searchButton.setOnClickListener { onNeedPermission() }
            return
        }
        if (!controller.isBluetoothEnabled()) {
            statusView.text = "未连接 · 蓝牙尚未打开"
            searchButton.text = "打开蓝牙并搜索"
            searchButton.setOnClickListener { onNeedBluetoothEnable() }
            return
        }
        searchButton.text = "重新搜索"
        searchButton.setOnClickListener { controller.startDiscovery() }
        controller.startDiscovery()
    }

    /**
     * Stores the flag before rendering because both device rows and the empty-readings hint read
     * `connected`. The header shows the remembered device name, or "测距仪" when none is known. The
     * host is notified last, after the UI matches the new state.
     */
    override fun onStatus(text: String, connected: Boolean) {
        this.connected = connected
        statusView.text = "${if (connected) "●" else "○"}  $text"
        connectedStatusView.text = "${if (connected) "●" else "○"}  ${controller.rememberedDeviceName() ?: "测距仪"}"
        connectedStatusView.setTextColor(Color.BLACK)
        statusView.setTextColor(Color.BLACK)
        renderDevices()
        renderReadings()
        updateConnectionUi(connected)
        onConnectionChanged(connected)
    }

    override fun onDevices(devices: List<MeterDevice>) {
        this.devices.clear()
        this.devices += devices
        renderDevices()
    }

    /**
     * Adds the reading at the front, drops the oldest beyond 30, selects it automatically and
     * passes its inputText to the host.
     */
    override fun onReading(reading: MeterReading) {
        readings.addFirst(reading)
        while (readings.size > 30) readings.removeLast()
        selectedReading = reading
        renderReadings()
        onReadingReceived(reading.inputText)
    }

    /**
     * Rebuilds every row on each call, so per-row state such as a disabled, dimmed row lasts only
     * until the next render.
     */
    private fun renderDevices() {
        deviceContainer.removeAllViews()
        val remembered = controller.rememberedDevice()
        // One entry per address, preferring paired, then BLE, then the strongest signal.
        val ordered = (devices + listOfNotNull(remembered))
            .groupBy { it.address }
            .values
            .map { group -> group.maxWith(compareBy<MeterDevice>({ it.paired }, { it.transport == MeterTransport.BLE }, { it.signalStrength ?: Int.MIN_VALUE })) }
            .sortedWith(
                compareByDescending<MeterDevice> { it.address == controller.rememberedDeviceAddress() }
                    .thenByDescending { it.paired }
                    .thenBy { it.name }
            )
        // The placeholder distinguishes a missing permission from a search that has simply found
        // nothing yet.
        if (ordered.isEmpty()) {
            deviceContainer.addView(TextView(context).apply {
                text = if (controller.hasPermissions()) "正在查找附近的测距仪…" else "授权蓝牙后即可查找测距仪"
                textSize = 13f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(secondaryText)
                setPadding(dp(7), 0, dp(7), 0)
            }, LayoutParams(-1, dp(30)))
            return
        }
        ordered.forEach { device ->
            val isRememberedDevice = device.address == controller.rememberedDeviceAddress()
            val row = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(4), dp(12), dp(4))
                isClickable = true
                isFocusable = false
                background = rounded(
                    if (isRememberedDevice) Color.rgb(242, 242, 242) else neutralSurface,
                    10f,
                    neutralBorder
                )
                addView(TextView(context).apply {
                    text = device.name
                    textSize = 15f
                    setTextColor(primaryText)
                    maxLines = 1
                }, LayoutParams(-1, dp(25)))
                addView(TextView(context).apply {
                    val signal = device.signalStrength?.let { signalBars(it) }.orEmpty()
                    text = listOf(
                        when {
                            // Order matters: a remembered device reads "已连接" only while connected,
                            // and "正在自动连接" otherwise, before the paired check is reached.
                            isRememberedDevice && connected -> "已连接"
                            isRememberedDevice -> "已记住，正在自动连接"
                            device.paired -> "已配对"
                            else -> "点击连接"
                        },
                        signal
                    ).filter { it.isNotBlank() }.joinToString("  ")
                    textSize = 11.5f
                    setTextColor(if (isRememberedDevice && connected) Color.rgb(31, 31, 31) else secondaryText)
                    maxLines = 1
                }, LayoutParams(-1, dp(20)))
                // Tapping the already-connected remembered device does nothing. Any other tap
                // disables and dims the row until renderDevices rebuilds it after the controller
                // reports back.
                setOnClickListener {
                    if (isRememberedDevice && connected) return@setOnClickListener
                    statusView.text = "○  正在连接 ${device.name}…"
                    isEnabled = false
                    alpha = 0.62f
                    controller.connect(device)
                }
            }
            deviceContainer.addView(row, LayoutParams(-1, dp(54)).apply { bottomMargin = dp(6) })
        }
    }

    /**
     * Thresholds are inclusive: −58 is "信号强", −65 is "信号良好", and −73 is "信号较弱".
     */
    private fun signalBars(rssi: Int): String =
        when {
            rssi >= -58 -> "信号强"
            rssi >= -72 -> "信号良好"
            else -> "信号较弱"
        }

    /**
     * Readings are grouped into rows by DistanceReadingGrouping using the tolerance read fresh on
     * every render. The empty hint changes with the connection state.
     */
    private fun renderReadings() {
        readingContainer.removeAllViews()
        if (readings.isEmpty()) {
            readingContainer.addView(TextView(context).apply {
                text = if (connected) "请在测距仪上测量" else "连接后在这里选择读数"
                textSize = 13f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(secondaryText)
                setPadding(dp(7), 0, dp(7), 0)
            }, LayoutParams(-1, dp(31)))
            return
        }
        val rows = DistanceReadingGrouping.rows(
            readings.toList(),
            groupingToleranceMeters()
        )
        rows.forEach { rowReadings ->
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                rowReadings.forEachIndexed { index, reading ->
                    val latest = reading === readings.firstOrNull()
                    val selected = selectedReading === reading
                    addView(
                        readingCard(reading, latest, selected),
                        LayoutParams(0, dp(58), 1f).apply {
                            if (index > 0) marginStart = dp(3)
                        }
                    )
                }
                // Pads short rows with weighted blank views so every card keeps a one-third width.
                // A row of 2 gets one spacer. A row of 3 or more gets none, because repeat with
                // zero or a negative count runs no times.
                repeat(3 - rowReadings.size) {
                    addView(View(context), LayoutParams(0, 1, 1f).apply { marginStart = dp(3) })
                }
            }
            readingContainer.addView(row, LayoutParams(-1, dp(58)).apply { bottomMargin = dp(4) })
        }
    }

    /**
     * A dark border marks the newest and the selected card. A tap selects the card, redraws, then
     * calls onUseReading before onConfirmReading with the same text.
     */
    private fun readingCard(reading: MeterReading, latest: Boolean, selected: Boolean): View =
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(5), dp(2), dp(5), dp(2))
            isClickable = true
            isFocusable = false
            background = rounded(
                Color.WHITE,
                6f,
                if (latest || selected) Color.rgb(55, 55, 55) else neutralBorder
            )
            addView(TextView(context).apply {
                text = buildString {
                    if (latest) append("最新 ")
                    append("#").append(reading.sequence)
                    reading.reference?.let {
                        append(
                            when (it) {
                                MeterMeasurementReference.FRONT -> " 前端"
                                MeterMeasurementReference.REAR -> " 后端"
                            }
                        )
                    }
                }
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(55, 55, 52))
                // Header text such as "最新 #12 前端" may shrink down to 9sp to stay on one line.
                fitSingleLine(11f, 9f)
            }, LayoutParams(-1, dp(20)))
            addView(TextView(context).apply {
                text = "${reading.inputText} m"
                textSize = 19f
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                fitSingleLine(19f, 9f)
            }, LayoutParams(-1, dp(31)))
            setOnClickListener {
                selectedReading = reading
                renderReadings()
                onUseReading(reading.inputText)
                onConfirmReading(reading.inputText)
            }
            // The newest card fades and scales in. Because renderReadings recreates all cards,
            // this plays again on every redraw, including after a selection tap.
            if (latest) {
                alpha = 0.42f
                scaleX = 0.96f
                scaleY = 0.96f
                animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320).start()
            }
        }

    /**
     * Resets local state directly instead of waiting for onStatus, so readings vanish and the host
     * learns of the disconnect at once. It then restarts discovery.
     */
    private fun showConnectionPicker() {
        controller.disconnectAndForget()
        connected = false
        selectedReading = null
        readings.clear()
        renderReadings()
        updateConnectionUi(false)
        onConnectionChanged(false)
        beginDiscovery()
    }

    /**
     * Does the same as showConnectionPicker but also redraws the device list, so the forgotten
     * device loses its remembered styling immediately.
     */
    private fun disconnectCurrentDevice() {
        controller.disconnectAndForget()
        connected = false
        selectedReading = null
        readings.clear()
        renderReadings()
        renderDevices()
        updateConnectionUi(false)
        onConnectionChanged(false)
        beginDiscovery()
    }

    private fun speechButtonLabel(): String = if (isSpeechEnabled()) "🔊" else "🔇"

    /**
     * The return value of onToggleSpeech is ignored; the label is re-read from isSpeechEnabled
     * afterwards.
     */
    private fun toggleSpeech() {
        onToggleSpeech()
        speechButton.text = speechButtonLabel()
    }

    /**
     * In compact mode, only the reading area appears during a session, and only the connect button
     * appears without one. In settings mode, the connection controls always show and the reading
     * area never does. The disconnect button also stays visible while a device is remembered but
     * not connected.
     */
    private fun updateConnectionUi(hasActiveSession: Boolean) {
        val compact = onOpenConnectionSettings != null
        compactConnectionButton.visibility = if (compact && !hasActiveSession) View.VISIBLE else View.GONE
        if (compact) {
            connectionHeader.visibility = View.GONE
            deviceScroll.visibility = View.GONE
            searchButton.visibility = View.GONE
            readingHeader.visibility = if (hasActiveSession) View.VISIBLE else View.GONE
            readingScroll.visibility = if (hasActiveSession) View.VISIBLE else View.GONE
        } else {
            connectionHeader.visibility = View.VISIBLE
            disconnectButton.visibility =
                if (hasActiveSession || controller.hasRememberedDevice()) View.VISIBLE else View.GONE
            deviceScroll.visibility = View.VISIBLE
            searchButton.visibility = View.VISIBLE
            readingHeader.visibility = View.GONE
            readingScroll.visibility = View.GONE
        }
    }

    /**
     * Wraps the shared paper-style button with a smaller 13sp label. Click handling goes to the
     * callback.
     */
    private fun actionButton(label: String, callback: () -> Unit): TextView =
        PaperControls.button(context, label) { callback() }.apply {
            textSize = 13f
        }

    // Shrinks the text after layout so it fits on one line, never below minimumSp.
    private fun TextView.fitSingleLine(initialSp: Float, minimumSp: Float) {
        isSingleLine = true
        addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val available = right - left - compoundPaddingLeft - compoundPaddingRight
            val height = bottom - top - compoundPaddingTop - compoundPaddingBottom
            if (available <= 0 || height <= 0) return@addOnLayoutChangeListener
            val initialPixels = initialSp * resources.displayMetrics.scaledDensity
            val paint = TextPaint(this.paint)
            paint.textSize = initialPixels
            // Scales the font so the text fills 96% of the width. For example, with 200px
            // available, a 40px font and text measuring 250px, this gives 200·40/250·0.96 =
            // 30.72px.
            val widthScale = available * initialPixels /
                paint.measureText(text.toString()).coerceAtLeast(1f) * 0.96f
            // Does the same against the line height (descent minus ascent). The smallest of the
            // starting size and both scales wins, so text never grows past initialSp.
            val heightScale = height * initialPixels /
                (paint.fontMetrics.descent - paint.fontMetrics.ascent).coerceAtLeast(1f) * 0.96f
            val expanded = min(initialPixels, min(widthScale, heightScale))
            val resolved = expanded.coerceAtLeast(minimumSp * resources.displayMetrics.scaledDensity)
            // setTextSize triggers a new layout and therefore this listener again. Ignoring
            // differences of 0.5px or less stops that from repeating.
            if (kotlin.math.abs(textSize - resolved) > 0.5f) setTextSize(TypedValue.COMPLEX_UNIT_PX, resolved)
        }
    }

    /**
     * Converts the radius from dp to pixels and adds a 1dp stroke only for a non-transparent
     * colour.
     */
    private fun rounded(color: Int, radiusDp: Float, strokeColor: Int = Color.TRANSPARENT): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp * resources.displayMetrics.density
            setColor(color)
            if (strokeColor != Color.TRANSPARENT) setStroke(dp(1), strokeColor)
        }

    /**
     * Rounds to whole pixels; for example, 48dp at density 2.75 gives 132px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
