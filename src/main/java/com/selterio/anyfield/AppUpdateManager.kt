/*
 * Downloads a newer build of the running app from a JSON release record, verifies it, and hands it
 * to an installer. installVerifiedRelease parses the record and, on the UI thread, calls download.
 * download shows a progress dialog while a shared single-thread executor streams the APK into a
 * temporary part file, checks its size, SHA-256, package name, version and signer set, then moves
 * it to its final name. requestInstall saves the file and release in shared preferences before
 * opening the permission screen or an installer, so resumePendingInstallIfAllowed can re-verify
 * and continue later. The busy flag and the companion's downloadRunning together allow only one
 * download or resume at a time.
 */
package com.selterio.anyfield

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class AppUpdateManager(private val activity: Activity) {
    /**
     * Survives process restarts and holds the pending-install record that hasPendingInstall,
     * waitingForPermission and prefersSystemInstaller read.
     */
    private val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Per-instance flag. A job starts only when this is false and downloadRunning can be switched
     * from false to true. The worker resets both before posting its result.
     */
    @Volatile
    private var busy = false

    /**
     * The record is copied through toString before parsing, and parsing runs on the caller's
     * thread. Only one of the two branches fires. The version must be strictly newer: with 42
     * installed, a release of 42 is rejected and 43 downloads. The dialog returned by download is
     * ignored.
     */
    fun installVerifiedRelease(release: JSONObject, systemInstaller: Boolean = false, onFinished: (String?) -> Unit) {
        val parsed = runCatching { VerifiedApkRelease.parse(JSONObject(release.toString()), "https://service.example") }
        activity.runOnUiThread {
            parsed.getOrNull()?.let { verified ->
                when {
                    activity.isDestroyed -> onFinished("更新页面已关闭，请重新更新")
                    verified.versionCode <= currentVersionCode() -> onFinished("更新版本不是较新的正式版本，请重新验证")
                    else -> download(verified, systemInstaller, onFinished)
                }
            }
            parsed.exceptionOrNull()?.let { onFinished("更新版本信息无效，请重新验证") }
        }
    }

    /**
     * True only after requestInstall has committed PENDING_FILE. Both clearPending and
     * discardPending remove it.
     */
    fun hasPendingInstall(): Boolean =
        preferences.contains(PENDING_FILE)

    fun waitingForPermission(): Boolean =
        preferences.getBoolean(PENDING_PERMISSION, false)

    fun prefersSystemInstaller(): Boolean =
        preferences.getBoolean(PENDING_SYSTEM, false)

    /**
     * Returns without calling onFinished when nothing is stored or install permission is still
     * missing.
     */
    fun resumePendingInstallIfAllowed(release: JSONObject, onFinished: (String?) -> Unit = {}) {
        val stored = preferences.getString(PENDING_FILE, null) ?: return
        if (!activity.packageManager.canRequestPackageInstalls()) return
        if (busy || !downloadRunning.compareAndSet(false, true)) {
            activity.runOnUiThread { onFinished("正在检查或下载更新") }
            return
        }
        busy = true
        // Clears the waiting flag before the background work, so waitingForPermission reads false
        // while the resume runs.
        preferences.edit().putBoolean(PENDING_PERMISSION, false).commit()
        val current = JSONObject(release.toString())
        executor.execute {
            val result = runCatching {
                // Before reusing a stored file, several checks must pass. The stored record must
                // equal the latest one per sameArtifact and still be newer than the installed
                // version. The stored path must resolve canonically to the path target gives, so a
                // path pointing elsewhere fails.
                val pending = preferences.getString(PENDING_RELEASE, null)
                    ?: throw IllegalStateException("待安装版本信息缺失，请重新下载")
                val verified = VerifiedApkRelease.parse(JSONObject(pending), "https://service.example")
                val latest = VerifiedApkRelease.parse(current, "https://service.example")
                require(verified.sameArtifact(latest)) { "正式版本已变化，请重新下载更新" }
                require(verified.versionCode > currentVersionCode()) { "待安装版本已过期，请重新验证" }
                val file = File(stored)
                require(file.canonicalFile == target(verified).canonicalFile) { "待安装文件位置无效，请重新下载" }
                verify(file, verified)
                file
            }
            // Both flags are released before the UI post, so a callback can start a new job
            // immediately.
            busy = false
            downloadRunning.set(false)
            activity.runOnUiThread {
                if (activity.isDestroyed) {
                    onFinished("更新页面已关闭，请重新更新")
                    return@runOnUiThread
                }
                result.getOrNull()?.let { apk ->
                    runCatching {
                        // requestInstall rewrites the pending record, keeping the installer choice
                        // saved earlier.
                        requestInstall(apk, VerifiedApkRelease.parse(current, "https://service.example"), preferences.getBoolean(PENDING_SYSTEM, false))
                    }.onSuccess { onFinished(null) }
                        .exceptionOrNull()?.let { onFinished("无法打开安装器：${friendly(it)}") }
                }
                // An IOException keeps the pending record so a read error can be retried. Any
                // other failure, such as a changed release, clears it.
                result.exceptionOrNull()?.let { failure ->
                    if (failure !is IOException) clearPending()
                    onFinished("待安装更新校验失败：${friendly(failure)}")
                }
            }
        }
    }

    /**
     * Returns null and reports "busy" synchronously when another job holds the locks.
     */
    private fun download(release: VerifiedApkRelease, systemInstaller: Boolean, onFinished: (String?) -> Unit): AlertDialog? {
        if (busy || !downloadRunning.compareAndSet(false, true)) {
            onFinished("正在检查或下载更新")
            return null
        }
        busy = true
        // Set by the dialog's button or by cancelling the dialog. It is checked on every buffer
        // read and before the move.
        val cancelled = AtomicBoolean(false)
        // Guards the completion callback so it is delivered only once.
        val requestClosed = AtomicBoolean(false)
        val currentConnection = AtomicReference<HttpURLConnection?>()
        val status = TextView(activity).apply {
            text = "正在准备更新…"
            textSize = 15f
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(PaperPalette.ink)
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Converts dp to pixels. At density 2.0 this gives 48 px padding on the sides and 40
            // px on top and bottom.
            setPadding((24 * resources.displayMetrics.density).toInt(), (20 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt(), (20 * resources.displayMetrics.density).toInt())
            addView(status)
            addView(progressBar)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("更新 AnyField")
            .setView(content)
            .setNegativeButton("取消下载") { _, _ -> cancelDownload(cancelled, currentConnection) }
            .create().also {
                it.setOnCancelListener { cancelDownload(cancelled, currentConnection) }
                it.show()
            }

        executor.execute {
            var partFile: File? = null
            val partial = runCatching<File?> {
                val root = exportsRoot()
                if (!root.isDirectory && !root.mkdirs()) throw IllegalStateException("无法保存更新包")
                val destination = target(release)
                // An existing file that still verifies is reused without network access, unless
                // discardPending has set PENDING_FORCE.
                if (!preferences.getBoolean(PENDING_FORCE, false) && runCatching { verify(destination, release) }.isSuccess) {
                    updateProgress(dialog, progressBar, status, 100, "正在准备安装…")
                    return@runCatching destination
                }
                // Uses a random hidden name in the same directory as the destination, so
                // ATOMIC_MOVE stays on one filesystem.
                val temporary = File(root, ".AnyField-update-${UUID.randomUUID()}.part")
                partFile = temporary
                val connection = open(release.downloadUrl)
                currentConnection.set(connection)
                // Checked after publishing the connection, so a cancel that ran before the
                // connection existed still stops the download.
                if (cancelled.get()) throw CancellationException()
                useConnection(connection) { response ->
                    val total = response.contentLengthLong
                    // contentLengthLong is -1 when unknown. In that case only the running byte
                    // count below guards the size.
                    if (total >= 0 && total != release.sizeBytes) throw IllegalArgumentException("更新包大小不一致")
                    var read = 0L
                    var lastPercent = -1
                    FileOutputStream(temporary).use { output ->
                        response.inputStream.buffered().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                if (cancelled.get()) throw CancellationException()
                                val count = input.read(buffer)
                                if (count < 0) break
                                read += count
                                // Caps the download at both the declared size and 10,485,760 bytes
                                // (10 × 1024 × 1024).
                                if (read > release.sizeBytes || read > MAX_UPDATE_BYTES) throw IllegalArgumentException("更新包过大")
                                output.write(buffer, 0, count)
                                // With sizeBytes 4,000,000 and 1,000,000 read, this gives 25. The
                                // UI is posted only when the whole-number percent changes, so at
                                // most 101 updates are sent.
                                val percent = (read * 100 / release.sizeBytes).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    updateProgress(dialog, progressBar, status, percent, "正在下载 ${release.versionName} · $percent%")
                                }
                            }
                        }
                        // Forces the bytes to disk before hashing and moving.
                        output.fd.sync()
                    }
                }
                if (cancelled.get()) throw CancellationException()
                updateProgress(dialog, progressBar, status, 100, "正在校验更新包…")
                verify(temporary, release)
                if (cancelled.get()) throw CancellationException()
                // REPLACE_EXISTING overwrites a stale file at the destination. The file is
                // verified again after the move.
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                verify(destination, release)
                // The force flag is cleared only after a fresh download verifies.
                preferences.edit().remove(PENDING_FORCE).commit()
                destination
            }
            // Cleanup runs on success and failure alike. After a successful move the part file no
            // longer exists, so isFile is false and nothing is deleted.
            val connection = currentConnection.getAndSet(null)
            connection?.disconnect()
            partFile?.takeIf(File::isFile)?.delete()
            busy = false
            downloadRunning.set(false)
            activity.runOnUiThread {
                if (!activity.isDestroyed) dialog.dismiss()
                // Cancellation wins even if the download finished; the result is then dropped.
                if (cancelled.get()) {
                    finishDownload(requestClosed, onFinished, "更新下载已取消")
                } else if (activity.isDestroyed) {
                    finishDownload(requestClosed, onFinished, "更新页面已关闭，请重新更新")
                } else {
                    partial.getOrNull()?.let { file ->
                        runCatching { requestInstall(file, release, systemInstaller) }
                            .onSuccess { finishDownload(requestClosed, onFinished, null) }
                            .exceptionOrNull()?.let { finishDownload(requestClosed, onFinished, "无法打开安装器：${friendly(it)}") }
                    }
                    partial.exceptionOrNull()?.let { finishDownload(requestClosed, onFinished, "更新下载失败：${friendly(it)}") }
                }
            }
        }
        return dialog
    }

    /**
     * Posts to the UI thread. The compareAndSet lets only the first result reach onFinished.
     */
    private fun finishDownload(
        requestClosed: AtomicBoolean,
        onFinished: (String?) -> Unit,
        result: String?
    ) {
        activity.runOnUiThread {
            if (requestClosed.compareAndSet(false, true)) onFinished(result)
        }
    }

    /**
     * Posted updates are dropped once the dialog is dismissed or the activity is destroyed.
     */
    private fun updateProgress(
        dialog: AlertDialog,
        progressBar: ProgressBar,
        status: TextView,
        percent: Int,
        message: String
    ) {
        activity.runOnUiThread {
            if (!activity.isDestroyed && dialog.isShowing) {
                progressBar.progress = percent
                status.text = message
            }
        }
    }

    /**
     * Cheap size checks run before hashing and parsing the archive. A failed check throws, and the
     * callers catch it as a failure message.
     */
    private fun verify(file: File, release: VerifiedApkRelease) {
        require(file.isFile && file.length() == release.sizeBytes && file.length() in 1..MAX_UPDATE_BYTES) { "更新包大小不一致" }
        require(sha256(file) == release.sha256) { "更新包校验失败" }
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("无法读取更新包")
        if (archive.packageName != activity.packageName || archive.versionCode() != release.versionCode || archive.versionName != release.versionName) {
            throw IllegalArgumentException("更新包版本不匹配")
        }
        val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
        val currentSigners = signers(current)
        // Signers are compared as sets of certificate digests. The installed app must report at
        // least one signer.
        require(currentSigners.isNotEmpty() && signers(archive) == currentSigners) { "更新包签名不一致" }
    }

    /**
     * Each commit is synchronous. A false result makes check throw IllegalStateException, which
     * callers report as an installer error. On the permission path the installer is not opened;
     * resumePendingInstallIfAllowed continues later.
     */
    private fun requestInstall(file: File, release: VerifiedApkRelease, systemInstaller: Boolean = false) {
        check(preferences.edit().putString(PENDING_FILE, file.absolutePath).putString(PENDING_RELEASE, release.toJson().toString()).putBoolean(PENDING_SYSTEM, systemInstaller).putBoolean(PENDING_PERMISSION, false).commit()) { "无法保存待安装更新" }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            check(preferences.edit().putBoolean(PENDING_PERMISSION, true).commit()) { "无法保存待安装更新" }
            notify("请允许 AnyField 安装更新，返回后会继续")
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        } else if (systemInstaller) {
            launchSystemInstaller(activity, file)
        } else {
            AppPackageInstaller.install(activity, file, release)
        }
    }

    /**
     * Falls back to internal storage when external files are unavailable.
     */
    private fun exportsRoot(): File =
        activity.getExternalFilesDir("exports") ?: File(activity.filesDir, "exports")

    private fun target(release: VerifiedApkRelease): File =
        File(exportsRoot(), release.fileName())
    private fun clearPending() {
        preferences.edit().remove(PENDING_FILE).remove(PENDING_RELEASE).remove(PENDING_PERMISSION).commit()
    }

    private fun currentVersionCode(): Long = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode()

    private fun PackageInfo.versionCode(): Long =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * On API 28+, uses apkContentsSigners for multi-signer packages and signingCertificateHistory
     * otherwise. Each certificate becomes a lowercase hex SHA-256 string, so order does not
     * matter.
     */
    private fun signers(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.let { signing -> if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory }.orEmpty()
        } else info.signatures.orEmpty()
        return signatures.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
    }

    /**
     * Returns 64 lowercase hex characters, the form compared with release.sha256.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Only HTTPS URLs are accepted, and redirects are not followed, so a 3xx response fails the
     * 200 check in useConnection. Connect and read timeouts are 12 s and 90 s.
     */
    private fun open(value: String): HttpURLConnection = (URL(value).also { require(it.protocol == "https") }.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 90_000
        instanceFollowRedirects = false
        useCaches = false
    }

    /**
     * Reading responseCode performs the request. The finally block disconnects even when the
     * status or protocol check throws.
     */
    private inline fun <T> useConnection(connection: HttpURLConnection, block: (HttpURLConnection) -> T): T = try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("服务器返回 ${connection.responseCode}")
        if (connection.url.protocol != "https") throw IllegalArgumentException("下载地址无效")
        block(connection)
    } finally {
        connection.disconnect()
    }

    /**
     * Messages are cut to 100 characters. A null message gets a generic text.
     */
    private fun friendly(error: Throwable): String = when (error) {
        is UnknownHostException -> "当前网络不可用"
        else -> error.message?.take(100) ?: "网络或文件错误"
    }

    /**
     * Shown in error style when the text contains the failure word used elsewhere in this class.
     */
    private fun notify(message: String) {
        activity.runOnUiThread {
            PaperUi.feedback(activity, message, message.contains("失败"))
        }
    }

    /**
     * Shared by every instance, so the executors and downloadRunning span activities.
     */
    companion object {
        private const val PREFERENCES = "anyfield-app-update-v1"
        private const val PENDING_FILE = "pending_apk"
        private const val PENDING_RELEASE = "pending_release"
        private const val PENDING_PERMISSION = "waiting_permission"
        private const val PENDING_SYSTEM = "pending_system"
        private const val PENDING_FORCE = "force_redownload"
        private const val MAX_UPDATE_BYTES = 10_485_760L
        // Background worker for update downloads and pending-install checks.
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "AnyField-app-update").apply { isDaemon = true } }

        /**
         * Uses a separate thread so a disconnect is not queued behind the download running on
         * executor.
         */
        private val executorCancel = Executors.newSingleThreadExecutor { Thread(it, "AnyField-update-cancel").apply { isDaemon = true } }
        // Only one update check or download may run at a time across instances.
        private val downloadRunning = AtomicBoolean(false)
        /**
         * Also sets PENDING_FORCE, so the next download ignores any cached file at the target
         * path.
         */
        internal fun discardPending(context: Context) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PENDING_FILE).remove(PENDING_RELEASE).remove(PENDING_PERMISSION).putBoolean(PENDING_FORCE, true).commit()
        }

        /**
         * Sets the flag first, so the worker stops at its next check even if no connection has
         * been published yet.
         */
        private fun cancelDownload(cancelled: AtomicBoolean, currentConnection: AtomicReference<HttpURLConnection?>) {
            cancelled.set(true)
            // Disconnect on a separate worker, off the UI thread.
            executorCancel.execute { currentConnection.getAndSet(null)?.disconnect() }
        }

        internal fun launchSystemInstaller(activity: Activity, file: File) {
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${activity.packageName}.exports")
                .appendPath("exports")
                .appendPath(file.name)
                .build()
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .apply { clipData = ClipData.newRawUri("AnyField", uri) },
                SYSTEM_INSTALL_REQUEST
            )
        }

        /**
         * Request code passed to startActivityForResult for the system installer.
         */
        const val SYSTEM_INSTALL_REQUEST = 413
    }
}
