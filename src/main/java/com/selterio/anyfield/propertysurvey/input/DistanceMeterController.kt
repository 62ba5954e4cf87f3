/*
 * Manages one Bluetooth laser distance meter for survey input. It finds candidates among bonded
 * devices, BLE scan results and classic discovery, then connects over either GATT or an RFCOMM
 * serial socket. Received bytes become deduplicated MeterReading values for a single Listener. The
 * chosen meter's address, name, transport and a manual-disconnect flag are persisted in
 * SharedPreferences, and every lost link goes through scheduleReconnect, which asks
 * DistanceMeterReconnectPolicy before posting a delayed retry. Mutable state is handled on the
 * main Handler: GATT callbacks and the serial reader thread hand work back through main.post, and
 * the gatt identity check and serialGeneration let callbacks from a superseded link be ignored.
 */
package com.selterio.anyfield.propertysurvey.input

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.BufferedInputStream
import java.util.UUID

import kotlin.collections.ArrayDeque
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * Bluetooth lifecycle boundary for optional distance-meter integrations.
 *
 * One laser rangefinder is remembered. Pairing is system-level. Nearby devices are discovered on
 * demand, and the remembered device reconnects automatically after Bluetooth, permission, or the
 * meter link returns. A manual disconnect is the only thing that turns reconnection off.
 */
class DistanceMeterController(context: Context) {
    /**
     * The controller registers a broadcast receiver and outlives individual screens, so it keeps
     * the application context rather than the caller's.
     */
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null on hardware without Bluetooth; isBluetoothEnabled then reports false, rememberedOption
     * returns null and startDiscovery reports the missing feature.
     */
    private val adapter = (
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        ).adapter
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Discovery results keyed by MeterDevice.key and rebuilt from scratch by each startDiscovery;
     * listeners only ever receive sortedDevices(), never this insertion order.
     */
    private val devices = LinkedHashMap<String, MeterDevice>()
    /**
     * Newest reading first, capped at 30 entries; it is mutated only inside main-thread posts and
     * in disconnectAndForget.
     */
    private val readings = ArrayDeque<MeterReading>()
    /**
     * Starts at 1 and advances once per accepted, non-duplicate reading; disconnectAndForget
     * clears readings but does not reset it, so sequence numbers keep growing for the controller's
     * lifetime.
     */
    private var nextReadingSequence = 1L
    private var listener: Listener? = null
    private var receiverRegistered = false
    private var scanning = false
    private var gatt: BluetoothGatt? = null
    private var serialSocket: BluetoothSocket? = null
    /**
     * Bumped by each serial attempt and by closeConnections. The reader thread captures its own
     * value and stops or stays silent as soon as the field moves on. Volatile because that thread
     * reads it.
     */
    @Volatile private var serialGeneration = 0
    private var connecting = false
    /**
     * Besides the connection callbacks, publishStatus overwrites this with its second argument, so
     * the serial path becomes connected only through the status it publishes.
     */
    private var connected = false
    /**
     * Passed to DistanceMeterReconnectPolicy.delayMillis and then incremented. It is reset to 0 on
     * a successful link, on an explicit connect and on disconnectAndForget.
     */
    private var reconnectAttempt = 0
    /**
     * Client configuration descriptors queued by subscribe. They are written one at a time: the
     * next write starts only after onDescriptorWrite reports success for the previous one.
     */
    private val pendingDescriptors: ArrayDeque<BluetoothGattDescriptor> = ArrayDeque()
    /**
     * Last published status text, replayed to a newly attached listener.
     */
    private var currentStatus = "未连接"
    /**
     * Read once at construction, so a manual disconnect survives app restarts until connect()
     * clears it.
     */
    private var manuallyDisconnected =
        preferences.getBoolean(KEY_MANUAL_DISCONNECT, false)

    /**
     * Volatile because the serial reader thread checks it in its loop.
     */
    @Volatile private var closed = false

    /**
     * True only when every permission from requiredPermissions is granted. On Android 12 and later
     * that means both scan and connect.
     */
    fun hasPermissions(): Boolean =
        requiredPermissions().all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    val isConnected: Boolean get() = connected

    /**
     * False after a manual disconnect, when there is no adapter, or when the stored address is
     * missing or cannot be resolved.
     */
    fun hasRememberedDevice(): Boolean = !manuallyDisconnected && rememberedOption() != null

    fun rememberedDeviceName(): String? =
        if (manuallyDisconnected) null else rememberedOption()?.name

    fun rememberedDeviceAddress(): String? =
        if (manuallyDisconnected) null else preferences.getString(KEY_ADDRESS, null)

    fun rememberedDevice(): MeterDevice? =
        if (manuallyDisconnected) null else rememberedOption()

    /**
     * Returns a copy, newest first, so callers cannot change the stored history.
     */
    fun recentReadings(): List<MeterReading> = readings.toList()

    /**
     * Replaces any previous listener. The snapshot is posted, and the identity check drops it if a
     * different listener was attached, or this one detached, before the post runs.
     */
    fun attachListener(listener: Listener) {
        this.listener = listener
        main.post {
            if (closed || this.listener !== listener) return@post
            listener.onStatus(currentStatus, connected)
            listener.onDevices(sortedDevices())
        }
    }

    /**
     * Clears only when the same instance is still attached, so a late detach from an older
     * listener cannot remove a newer one.
     */
    fun detachListener(listener: Listener) {
        if (this.listener === listener) this.listener = null
    }

    /**
     * Start or resume the connection to the remembered meter without waiting for a new discovery.
     */
    fun resumeRememberedConnection() {
        if (closed) return
        // Registered before the early returns so that a later STATE_ON broadcast can call back
        // into this method.
        ensureReceiver()
        if (connected || connecting || !hasRememberedDevice()) return
        if (!hasPermissions()) {
            publishStatus("已记住测距仪；授权蓝牙后自动连接", false)
            return
        }
        if (!isBluetoothEnabled()) {
            publishStatus("已记住测距仪；打开蓝牙后自动连接", false)
            return
        }
        // reconnecting is true once a retry has been scheduled (attempt counter above 0), which
        // selects the automatic-connection wording in the status.
        rememberedOption()?.let { connectInternal(it, reconnecting = reconnectAttempt > 0) }
    }

    @SuppressLint("MissingPermission")
    fun startDiscovery() {
        if (closed) return
        ensureReceiver()
        if (!hasPermissions()) {
            publishStatus("需要蓝牙权限才能搜索和连接", false)
            return
        }
        val current = adapter
        if (current == null) {
            publishStatus("本机没有蓝牙功能", false)
            return
        }
        if (!current.isEnabled) {
            publishStatus("请先打开系统蓝牙", false)
            return
        }

        // Stops any earlier scan and cancels pending retries and timeouts, so a scheduled
        // reconnect cannot fire in the middle of a fresh device list.
        stopDiscovery()
        main.removeCallbacks(reconnectRunnable)
        main.removeCallbacks(discoveryTimeout)
        devices.clear()

        // Bonded boxes are the expected case for a paired laser rangefinder. BLE shows contemporary
        // meters, while SPP shows classic boxes that do not advertise BLE.
        @Suppress("DEPRECATION")
        runCatching { current.bondedDevices }.getOrDefault(emptySet()).forEach { device ->
            // Dual-mode devices are listed under both transports.
            if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC) addDevice(device, MeterTransport.BLE)
            // A bonded device of type DEVICE_TYPE_UNKNOWN passes both checks and is also listed as
            // BLE and SERIAL; CLASSIC gives only SERIAL and LE only BLE.
            if (device.type != BluetoothDevice.DEVICE_TYPE_LE) addDevice(device, MeterTransport.SERIAL)
        }

        ensureReceiver()
        scanning = true
        // BLE scanning and classic discovery run side by side. BLE results arrive through
        // scanCallback and classic ones through the receiver's ACTION_FOUND; failures to start
        // either are swallowed.
        runCatching {
            current.bluetoothLeScanner?.startScan(scanCallback)
        }
        @Suppress("DEPRECATION")
        runCatching { current.startDiscovery() }
        publishStatus("正在搜索附近设备…", connected)
        // discoveryTimeout ends both searches after 12 seconds unless stopDiscovery has already
        // run.
        main.postDelayed(discoveryTimeout, 12_000L)
    }

    fun connect(option: MeterDevice) {
        if (closed || !hasPermissions()) return
        // Only the address is compared, so picking the same address under the other transport
        // while connected is ignored. Picking it while still connecting tears down the attempt and
        // starts again.
        val rememberedAddress = preferences.getString(KEY_ADDRESS, null)
        if (connected && rememberedAddress == option.address) return
        if (connected || connecting) closeConnections()
        manuallyDisconnected = false
        // The choice is persisted and the manual flag cleared before connecting, so a failure
        // right away is already eligible for automatic retry.
        preferences.edit()
            .putString(KEY_ADDRESS, option.address)
            .putString(KEY_NAME, option.name)
            .putString(KEY_TRANSPORT, option.transport.name)
            .putBoolean(KEY_MANUAL_DISCONNECT, false)
            .apply()
        reconnectAttempt = 0
        connectInternal(option, reconnecting = false)
    }

    @SuppressLint("MissingPermission")
    private fun connectInternal(option: MeterDevice, reconnecting: Boolean) {
        // Every caller goes through this guard, so duplicate retries or timer firings while a link
        // is up or pending do nothing.
        if (closed || connected || connecting || !hasPermissions() || !isBluetoothEnabled()) return
        stopDiscovery()
        main.removeCallbacks(reconnectRunnable)
        closeConnections()
        connecting = true
        publishStatus(
            if (reconnecting) "正在自动连接 ${option.name}…" else "正在连接 ${option.name}…",
            false,
        )

        if (option.transport == MeterTransport.BLE) {
            // autoConnect is false, so this is a direct attempt. Its outcome arrives in
            // gattCallback, and connectionTimeout below covers the case where no callback comes.
            gatt = option.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            if (gatt == null) {
                connecting = false
                scheduleReconnect("无法连接设备")
                return
            }
        } else {
            // Socket creation and connect block, so the serial path runs on a daemon thread tagged
            // with this generation.
            val generation = ++serialGeneration
            Thread {
                runCatching { option.device.createRfcommSocketToServiceRecord(SPP_UUID) }
                    .onSuccess { socket ->
                        val current = synchronized(this@DistanceMeterController) {
                            (generation == serialGeneration).also { if (it) serialSocket = socket }
                        }
                        // A superseded attempt releases its socket at once.
                        if (!current) runCatching { socket.close() }
                        // After connect succeeds, the status is posted to main and this thread
                        // keeps reading. A read of -1 or 0 throws through error(), so end of
                        // stream takes the same onFailure path as an I/O error.
                        runCatching {
                            socket.connect()
                            if (generation == serialGeneration) {
                                main.post {
                                    if (!closed && generation == serialGeneration) {
                                        connecting = false
                                        reconnectAttempt = 0
                                        publishStatus("已连接 ${option.name}，等待测量值", true)
                                    }
                                }
                                val input = BufferedInputStream(socket.inputStream)
                                val buffer = ByteArray(512)
                                // A blocked read returns only when data arrives or the socket is
                                // closed. closeConnections closes it, which makes read throw and
                                // ends the loop.
                                while (!closed && generation == serialGeneration && socket.isConnected) {
                                    val size = input.read(buffer)
                                    if (size <= 0) error("end of stream")
                                    // The buffer is reused by the next read, so each chunk is
                                    // copied to exactly its size before parsing.
                                    acceptPayload(buffer.copyOf(size))
                                }
                            }
                        }.onFailure {
                            // Only the current attempt reports a loss. The generation is checked
                            // again on main because closeConnections may bump it before the post
                            // runs.
                            if (!closed && generation == serialGeneration) {
                                main.post { if (generation == serialGeneration) handleSerialLoss("设备连接中断，请重试") }
                            }
                        }
                    }
                    .onFailure {
                        // Socket creation itself failed; no socket exists to close, and
                        // handleSerialLoss only schedules a retry.
                        main.post {
                            if (generation == serialGeneration) handleSerialLoss("无法连接设备")
                        }
                    }
            }.apply {
                name = "AnyField 房产测绘-distance-meter"
                isDaemon = true
                start()
            }
        }
        main.removeCallbacks(connectionTimeout)
        // After 10 seconds the timeout tears down a still-pending attempt. A successful serial
        // link sets connecting to false, so the timer finds nothing to do even though it is not
        // removed on that path.
        main.postDelayed(connectionTimeout, 10_000L)
    }

    /** Explicitly remove the remembered meter and stop every retry path. */
    fun disconnectAndForget() {
        // The flag is kept in memory and on disk. It makes hasRememberedDevice false and is passed
        // to DistanceMeterReconnectPolicy from scheduleReconnect.
        manuallyDisconnected = true
        preferences.edit()
            .remove(KEY_ADDRESS)
            .remove(KEY_NAME)
            .remove(KEY_TRANSPORT)
            .putBoolean(KEY_MANUAL_DISCONNECT, true)
            .apply()
        reconnectAttempt = 0
        main.removeCallbacks(reconnectRunnable)
        closeConnections()
        readings.clear()
        publishStatus("已手工断开，可选择其他设备", false)
    }

    @SuppressLint("MissingPermission")
    fun close() {
        // Set first so that queued posts, the serial read loop and addDevice stop acting before
        // teardown continues.
        closed = true
        stopDiscovery()
        main.removeCallbacks(discoveryTimeout)
        main.removeCallbacks(reconnectRunnable)
        main.removeCallbacks(connectionTimeout)
        closeConnections()
        if (receiverRegistered) runCatching { context.unregisterReceiver(receiver) }
        receiverRegistered = false
        // Drops every queued runnable, including pending listener notifications and reading posts.
        main.removeCallbacksAndMessages(null)
        listener = null
    }

    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            addDevice(result.device, MeterTransport.BLE, result.rssi)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { addDevice(it.device, MeterTransport.BLE, it.rssi) }
        }

        // Reports the failure only; scanning stays true and classic discovery continues until
        // discoveryTimeout or stopDiscovery.
        override fun onScanFailed(errorCode: Int) {
            publishStatus("搜索失败，请重新搜索", connected)
        }
    }

    /**
     * The status wording depends on whether any bonded or discovered device was collected during
     * the search window.
     */
    private val discoveryTimeout = Runnable {
        if (closed || !scanning) return@Runnable
        stopDiscovery()
        publishStatus(
            if (devices.isEmpty()) "未找到设备，可重新搜索" else "搜索完成，点选设备连接",
            connected,
        )
    }

    /**
     * The remembered device is read again when this runs, so a new choice or a forget made during
     * the delay is respected.
     */
    private val reconnectRunnable = Runnable {
        if (!closed && !connected && !connecting) {
            rememberedOption()?.let { connectInternal(it, reconnecting = true) }
        }
    }

    /**
     * Fires only while an attempt is still pending. The teardown goes through scheduleReconnect,
     * so a remembered meter keeps being retried.
     */
    private val connectionTimeout = Runnable {
        if (closed || !connecting) return@Runnable
        closeConnections()
        scheduleReconnect("暂未发现已记住的测距仪")
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                // Classic discovery results, so they are listed as SERIAL. A missing RSSI comes
                // back as the Short.MIN_VALUE default and is mapped to null.
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.bluetoothDevice() ?: return
                    val classic = MeterTransport.SERIAL
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                        .toInt().takeIf { it != Short.MIN_VALUE.toInt() }
                    addDevice(device, classic, rssi)
                }
                // Only the status changes; scanning stays true and any BLE scan runs on until
                // discoveryTimeout.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    if (scanning) publishStatus("搜索完成，点选设备连接", connected)
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        // Opening Android Bluetooth after a prior session reconnects without
                        // requiring a new discovery cycle. Closing it drops the current link.
                        BluetoothAdapter.STATE_ON -> resumeRememberedConnection()
                        // The link is dropped without scheduling a retry; reconnection waits for
                        // the STATE_ON branch above.
                        BluetoothAdapter.STATE_OFF -> {
                            closeConnections()
                            publishStatus(
                                if (hasRememberedDevice()) "蓝牙已关闭；已记住设备，打开后自动连接"
                                else "蓝牙已关闭",
                                false,
                            )
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                if (this@DistanceMeterController.gatt !== gatt) {
                    // A reconnect replaced the connection after this callback was queued. Release the
                    // stale peer immediately so Android cannot continue to deliver its readings.
                    runCatching { gatt.close() }
                    return@post
                }
                // On success, the timeout and any queued retry are cancelled before service
                // discovery. If discoverServices cannot even start, the link is treated as lost.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connecting = false
                    connected = true
                    reconnectAttempt = 0
                    main.removeCallbacks(connectionTimeout)
                    main.removeCallbacks(reconnectRunnable)
                    runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                    publishStatus("已连接 ${deviceName(gatt.device)}，正在读取测量通道…", true)
                    if (!gatt.discoverServices()) handleGattLoss(gatt, "读取测量通道失败")
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED ||
                    status != BluetoothGatt.GATT_SUCCESS
                ) {
                    // Covers a plain disconnect and any non-success status, including one that
                    // reports STATE_CONNECTED. The wording tells a clean drop apart from an error.
                    handleGattLoss(gatt, if (status == BluetoothGatt.GATT_SUCCESS) "连接中断" else "连接异常，请重试")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { servicesDiscovered(gatt, status) }
        }

        // Subscribes to the DISTO_D2 measurement characteristic when that service exists.
        // Otherwise it subscribes to every notifying or indicating characteristic of every
        // service, and with none at all it does a single read of the first readable one.
        private fun servicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Runs on the main thread, posted from onServicesDiscovered. Teardown goes through main.post.
            if (this@DistanceMeterController.gatt !== gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                main.post { handleGattLoss(gatt, "读取设备数据失败") }
                return
            }
            // Drops descriptors left queued from an earlier discovery on this link.
            pendingDescriptors.clear()

            // Prefer the vendor measurement characteristic so battery or other static profile data
            // is not treated as the current measurement.
            val distoCharacteristic = gatt.getService(DISTO_D2_SERVICE_UUID)
                ?.getCharacteristic(DISTO_D2_MEASUREMENT_UUID)
            if (distoCharacteristic != null) {
                if (!subscribe(gatt, distoCharacteristic)) {
                    main.post { handleGattLoss(gatt, "读取设备数据失败") }
                    return
                }
                if (pendingDescriptors.isNotEmpty()) writeNextDescriptor(gatt)
                publishStatus("已连接 Leica DISTO D2；单位请设为 m，等待测量值", true)
                return
            }

            val subscribable = gatt.services.flatMap { it.characteristics }
            // count subscribes as it counts. For example, three characteristics of which two can
            // notify give subscribed = 2 and up to two queued descriptor writes, the first of
            // which starts on the next line.
            val subscribed = subscribable.count { subscribe(gatt, it) }
            if (pendingDescriptors.isNotEmpty()) writeNextDescriptor(gatt)
            else if (subscribed == 0) {
                // Some laser models expose the current value through a readable characteristic rather
                // than notifications. Read only after discovery instead of polling continuously.
                subscribable.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
                    ?.let { gatt.readCharacteristic(it) }
            }
            // The status still claims a connection even when nothing can be monitored, so the link
            // stays open.
            publishStatus(
                if (subscribed > 0) "已连接 ${deviceName(gatt.device)}，等待测量值"
                else "设备没有可监听的数据通道",
                true,
            )
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            acceptPayload(characteristic.value, characteristic.uuid)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            acceptPayload(value, characteristic.uuid)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A successful read result is parsed exactly like a notification.
            if (status == BluetoothGatt.GATT_SUCCESS) acceptPayload(characteristic.value, characteristic.uuid)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post {
                if (this@DistanceMeterController.gatt !== gatt) return@post
                // A successful write starts the next queued descriptor. A failure on any one tears
                // down the whole GATT link.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNextDescriptor(gatt)
                } else {
                    handleGattLoss(gatt, "读取设备数据失败")
                }
            }
        }
    }

    /**
     * permissionsForDevice in the companion returns the same set for callers outside the class.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Android 11 and earlier do not have separate Bluetooth scan/connect permissions.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    @SuppressLint("MissingPermission")
    private fun handleGattLoss(source: BluetoothGatt, reason: String) {
        // The identity guard makes repeated loss reports for one link act once, and ignores
        // reports from a link already replaced.
        if (gatt !== source) return
        main.removeCallbacks(connectionTimeout)
        gatt = null
        connected = false
        connecting = false
        pendingDescriptors.clear()
        runCatching { source.disconnect() }
        runCatching { source.close() }
        scheduleReconnect(reason)
    }

    /**
     * Does not bump serialGeneration; callers have already checked that their generation is still
     * current.
     */
    private fun handleSerialLoss(reason: String) {
        main.removeCallbacks(connectionTimeout)
        connected = false
        connecting = false
        runCatching { serialSocket?.close() }
        serialSocket = null
        scheduleReconnect(reason)
    }

    private fun scheduleReconnect(reason: String) {
        // When the policy refuses, only the reason is shown and no retry is queued.
        if (!DistanceMeterReconnectPolicy.shouldReconnect(
                rememberedOption() != null, manuallyDisconnected, isBluetoothEnabled(), hasPermissions(), closed,
            )
        ) {
            publishStatus(reason, false)
            return
        }
        // The current count is used before incrementing, so the first retry uses delayMillis(0)
        // and leaves reconnectAttempt at 1, which later selects the automatic-connection status
        // text.
        val delay = DistanceMeterReconnectPolicy.delayMillis(reconnectAttempt++)
        publishStatus("$reason；已记住设备，正在自动重连", false)
        // Removing first keeps at most one retry pending.
        main.removeCallbacks(reconnectRunnable)
        main.postDelayed(reconnectRunnable, delay)
    }

    @SuppressLint("MissingPermission")
    private fun closeConnections() {
        main.removeCallbacks(connectionTimeout)
        connected = false
        connecting = false
        pendingDescriptors.clear()
        val currentGatt = gatt
        gatt = null
        runCatching { currentGatt?.disconnect() }
        runCatching { currentGatt?.close() }
        // Pairs with the serial thread's synchronized block: bumping the generation and taking the
        // socket together means a socket created afterwards is seen as superseded.
        val socket = synchronized(this) {
            serialGeneration++
            serialSocket.also { serialSocket = null }
        }
        runCatching { socket?.close() }
    }

    @SuppressLint("MissingPermission")
    private fun rememberedOption(): MeterDevice? {
        val currentAdapter = adapter ?: return null
        val address = preferences.getString(KEY_ADDRESS, null)?.takeIf(String::isNotBlank) ?: return null
        val transport = runCatching {
            MeterTransport.valueOf(preferences.getString(KEY_TRANSPORT, MeterTransport.BLE.name).orEmpty())
        }.getOrDefault(MeterTransport.BLE)
        val device = runCatching { currentAdapter.getRemoteDevice(address) }.getOrNull() ?: return null
        return MeterDevice(
            device,
            transport,
            preferences.getString(KEY_NAME, null)?.takeIf(String::isNotBlank) ?: deviceName(device),
            address,
            paired = device.bondState == BluetoothDevice.BOND_BONDED,
        )
    }

    /**
     * Idempotent. On API 33 and later it is registered not exported, which still lets these system
     * broadcasts through.
     */
    private fun ensureReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    @SuppressLint("MissingPermission")
    private fun stopDiscovery() {
        main.removeCallbacks(discoveryTimeout)
        val current = adapter
        if (!scanning || current == null || !hasPermissions()) return
        scanning = false
        runCatching { current.bluetoothLeScanner?.stopScan(scanCallback) }
        @Suppress("DEPRECATION")
        runCatching {
            // Only cancel classic discovery while it is actually running.
            if (current.isDiscovering) current.cancelDiscovery()
        }
    }

    /**
     * Ignored after close. The map is updated on the calling thread, while the listener is told on
     * main.
     */
    private fun addDevice(device: BluetoothDevice, transport: MeterTransport, rssi: Int? = null) {
        if (closed) return
        val option = MeterDevice(
            device,
            transport,
            deviceName(device),
            device.address,
            rssi,
            device.bondState == BluetoothDevice.BOND_BONDED,
        )
        devices[option.key] = option
        main.post { listener?.onDevices(sortedDevices()) }
    }

    /**
     * false sorts before true, so names containing DISTO in any case come first, then
     * MeterTransport declaration order, then name. For example, a device named "disto x" is listed
     * before one named "A meter".
     */
    private fun sortedDevices(): List<MeterDevice> = devices.values.sortedWith(
        compareBy<MeterDevice> { !it.name.contains("DISTO", ignoreCase = true) }
            .thenBy { it.transport }
            .thenBy { it.name },
    )

    @SuppressLint("MissingPermission")
    private fun deviceName(device: BluetoothDevice): String =
        runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: "未命名设备"

    /**
     * Also overwrites the connected field. Callers that should keep the link state pass the
     * current connected value, and failure paths pass false.
     */
    private fun publishStatus(text: String, connected: Boolean) {
        currentStatus = text
        this.connected = connected
        main.post { if (!closed) listener?.onStatus(text, connected) }
    }

    private fun acceptPayload(bytes: ByteArray?, characteristicUuid: UUID? = null) {
        // Parsing runs on the calling thread (GATT callback or serial reader), while the dedup
        // check and list changes run on main.
        if (bytes == null) return
        val parsed = if (characteristicUuid == DISTO_D2_MEASUREMENT_UUID) {
            DistanceReadingParser.parseDistoD2(bytes)
        } else {
            DistanceReadingParser.parse(bytes)
        }
        parsed.forEach { reading ->
            main.post {
                if (closed) return@post
                // Identical text received less than 700 apart counts as one measurement. With
                // receivedAt 1000 and 1500 the second is dropped; with 1000 and 1800 it is kept.
                val duplicate = readings.firstOrNull {
                    it.rawText == reading.rawText && reading.receivedAt - it.receivedAt < 700L
                }
                if (duplicate != null) return@post
                val sequenced = reading.copy(sequence = nextReadingSequence++)
                readings.addFirst(sequenced)
                while (readings.size > 30) readings.removeLast()
                listener?.onReading(sequenced)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun subscribe(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        val properties = characteristic.properties
        if (properties and (
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
                ) == 0
        ) return false
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID) ?: return true
        // Indication wins when both properties are set. The value is kept on the descriptor and
        // read back by writeNextDescriptor.
        descriptor.value = if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        pendingDescriptors.add(descriptor)
        return true
    }

    @SuppressLint("MissingPermission")
    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        // Takes one descriptor per call; onDescriptorWrite calls back here until the queue is
        // empty.
        val descriptor = pendingDescriptors.removeFirstOrNull() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, descriptor.value)
        } else {
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
    }

    private fun Intent.bluetoothDevice(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    /**
     * Every callback is delivered on the main thread through main.post.
     */
    interface Listener {
        fun onStatus(text: String, connected: Boolean)
        fun onDevices(devices: List<MeterDevice>)
        fun onReading(reading: MeterReading)
    }

    companion object {
        private const val PREFERENCES = "anyfield_property_survey_distance_meter"
        private const val KEY_ADDRESS = "last_device_address"
        private const val KEY_NAME = "last_device_name"
        private const val KEY_TRANSPORT = "last_device_transport"
        private const val KEY_MANUAL_DISCONNECT = "manual_disconnect"
        /**
         * Standard Serial Port Profile UUID used for the RFCOMM socket.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Standard client characteristic configuration descriptor, written to turn notifications
         * or indications on.
         */
        private val CLIENT_CONFIGURATION_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        private val DISTO_D2_SERVICE_UUID: UUID =
            UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94")
        private val DISTO_D2_MEASUREMENT_UUID: UUID =
            UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94")

        fun permissionsForDevice(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
    }
}
