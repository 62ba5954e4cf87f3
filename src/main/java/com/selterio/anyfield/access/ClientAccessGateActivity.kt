/*
 * Keeps the user on a blocking access screen until the shared access coordinator reports approval,
 * and drives any required app update meanwhile. The coordinator observer, a listener on the
 * install-session preferences and a one-second poll all call updateInstallState. That method
 * rebuilds a snapshot of status and install flags, redraws only when the snapshot changes, and
 * then may move a pending install forward. render rebuilds the whole view each time and closes the
 * screen once access is approved with no save running or failed. Callbacks are registered in
 * onResume and removed in onPause, and the resumed flag keeps queued work from acting while
 * paused.
 */
package com.selterio.anyfield.access

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.selterio.anyfield.AppPackageInstaller
import com.selterio.anyfield.AppUpdateManager
import com.selterio.anyfield.PaperPalette
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.applyAnyFieldOrientation
import com.selterio.anyfield.mapgocollection.CollectionAccountActivity

import org.json.JSONObject

class ClientAccessGateActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var coordinator: ClientAccessCoordinator
    private lateinit var updater: AppUpdateManager
    private var resumed = false
    /**
     * Inputs of the last render, compared by list equality so that repeated polls with unchanged
     * inputs skip rebuilding the view.
     */
    private var lastPresentation: List<Any?>? = null
    /**
     * Survives across updates: it is cleared by the retry button or beginInstall, and callbacks
     * and onActivityResult overwrite it.
     */
    private var updateError: String? = null
    /**
     * True while an updater call is in flight; it blocks re-entry in both updateInstallState and
     * beginInstall until the callback resets it.
     */
    private var preparing = false
    private var installing = false
    /**
     * The install session's state is watched through this file; the retry button also removes its
     * "error" key.
     */
    private val installState by lazy { getSharedPreferences("anyfield-install-session-v1", MODE_PRIVATE) }
    /**
     * Posting defers the update out of the preference callback and checks resumed again when the
     * posted work runs.
     */
    private val installListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        main.post { if (resumed) updateInstallState() }
    }
    /**
     * Reschedules itself indirectly, because updateInstallState posts it again while resumed and
     * installing.
     */
    private val pollInstall = Runnable {
        if (!resumed) return@Runnable
        updateInstallState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        coordinator = ClientAccessCoordinator.get(this)
        updater = AppUpdateManager(this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        installState.registerOnSharedPreferenceChangeListener(installListener)
        // Paired with observe(this, null) in onPause so coordinator changes stop reaching a paused
        // screen.
        coordinator.observe(this) { updateInstallState() }
        if (isFinishing) return
        // Removing before posting keeps at most one poll queued.
        main.removeCallbacks(pollInstall)
        if (installing) main.postDelayed(pollInstall, 1_000)
    }

    override fun onPause() {
        resumed = false
        main.removeCallbacks(pollInstall)
        installState.unregisterOnSharedPreferenceChangeListener(installListener)
        coordinator.observe(this, null)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent lets updateInstallState read the confirmation it carries.
        setIntent(intent)
        if (resumed) updateInstallState()
    }

    fun updateInstallState() {
        if (isDestroyed || isFinishing) return
        installing = AppPackageInstaller.isInstalling(this)
        // The installer's own error wins; otherwise an interruption yields a fixed message, and
        // otherwise the previous error is kept.
        updateError = AppPackageInstaller.error(this) ?: when {
            AppPackageInstaller.interrupted(this) -> "安装已中断，点击继续安装重试"
            else -> updateError
        }
        val presentation = listOf(
            coordinator.status(),
            preparing,
            installing,
            updateError,
            AppPackageInstaller.awaitingConfirmation(this),
            AppPackageInstaller.canRestart(this),
        )
        if (presentation != lastPresentation) {
            lastPresentation = presentation
            render()
        }
        main.removeCallbacks(pollInstall)
        if (resumed && installing) main.postDelayed(pollInstall, 1_000)
        // Later steps need a resumed screen, no update preparing, saved drafts and a required
        // release; otherwise only the display is refreshed.
        if (!resumed || preparing || !coordinator.draftsSaved()) return
        val required = coordinator.status().requiredRelease?.let(::JSONObject) ?: return
        // Resumes an install that was waiting for the install-packages permission once that
        // permission has been granted, and marks the screen busy until the callback returns.
        if (!installing && updater.waitingForPermission() && packageManager.canRequestPackageInstalls()) {
            preparing = true
            render()
            updater.resumePendingInstallIfAllowed(required) { error ->
                preparing = false
                updateError = error
                updateInstallState()
            }
            return
        }
        // Confirmations belonging to a different release are ignored.
        if (!AppPackageInstaller.matchesRelease(this, required)) return
        val confirmation = AppPackageInstaller.confirmation(this, intent)
        if (confirmation != null) {
            // Stripping the extra and action means the next poll finds no confirmation in this
            // intent and does not launch it again.
            intent.removeExtra(Intent.EXTRA_INTENT)
            intent.action = null
            runCatching {
                @Suppress("DEPRECATION")
                startActivityForResult(confirmation, 412)
            }.onFailure {
                updateError = "无法打开安装确认，请重试或使用系统安装"
                render()
            }
        } else AppPackageInstaller.continueConfirmation(this, true)
    }

    private fun render() {
        if (isFinishing || isDestroyed) return
        val status = coordinator.status()
        // Leaves the current content as it is while a recovery login is pending, unless a save
        // error has to be shown.
        if (coordinator.needsRecoveryLogin() && status.saveError == null) return
        if (status.approved && !status.saving && status.saveError == null) {
            finish()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(PaperPalette.paper)
        }
        val card = ScrollView(this).apply { isFillViewport = false }
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(24))
            background = PaperUi.panelSurface(this@ClientAccessGateActivity)
        }
        renderText(panel, if (status.requiredRelease != null) "更新 AnyField" else "AnyField 使用验证", 22f, true)
        val awaiting = AppPackageInstaller.awaitingConfirmation(this)
        val canRestart = AppPackageInstaller.canRestart(this)
        // Installing counts as busy only while no confirmation is awaited and no restart is
        // offered. For example, installing with awaiting true hides the spinner and shows the
        // buttons.
        val busy = status.checking || status.saving || preparing || (installing && !awaiting && !canRestart)
        if (busy) ProgressBar(this).also { progress ->
            panel.addView(progress, LinearLayout.LayoutParams(dp(36), dp(36)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(12) })
        }
        // The first matching case wins, so a save message hides every install message and
        // updateError appears only when nothing else applies.
        renderText(panel, when {
            status.saving -> "正在保存草稿…"
            status.saveError != null -> status.saveError
            preparing -> "正在准备更新…"
            awaiting -> "请在系统页面确认安装，未显示时点击继续安装"
            canRestart -> "安装等待时间较长，可重新安装或使用系统安装"
            installing -> "正在安装更新…"
            else -> updateError ?: status.message
        }, 16f)
        if (!busy) {
            if (status.requiredRelease != null && status.saveError == null) {
                val text = when {
                    awaiting -> "继续安装"
                    canRestart -> "重新安装"
                    // An error with a pending install still offers to continue instead of starting
                    // a fresh update.
                    updateError != null && updater.hasPendingInstall() -> "继续安装"
                    else -> "更新到 ${JSONObject(status.requiredRelease).optString("versionName")}"
                }
                // Install actions stay disabled until the coordinator reports the drafts saved.
                renderButton(panel, this, text, primary = true, enabled = coordinator.draftsSaved()) {
                    val confirmationVersion = status.requiredRelease
                    // Continues the awaited confirmation only when it belongs to the required
                    // release; otherwise a new install starts.
                    if (awaiting && confirmationVersion != null && AppPackageInstaller.matchesRelease(this, JSONObject(confirmationVersion))) {
                        AppPackageInstaller.continueConfirmation(this)
                        updateInstallState()
                    } else beginInstall()
                }
                if (awaiting || canRestart || updateError != null) {
                    renderButton(panel, this, "使用系统安装", enabled = coordinator.draftsSaved()) { beginInstall(true) }
                }
            }
            // Clears the error both here and in the stored session so the next updateInstallState
            // does not read it back.
            renderButton(panel, this, if (status.saveError != null) "重试保存" else "重新验证", primary = status.requiredRelease == null) { updateError = null; installState.edit().remove("error").apply(); coordinator.retry() }
            if (coordinator.needsRecoveryLogin()) renderButton(panel, this, "登录账号", enabled = coordinator.draftsSaved()) {
                startActivity(Intent(this, CollectionAccountActivity::class.java).putExtra("anyfield.access.recovery-login", true).putExtra("relogin", true).putExtra("returnOnLogin", true))
            }
            renderButton(panel, this, "退出软件", enabled = coordinator.draftsSaved()) { coordinator.exit(this) }
        }
        card.addView(panel)
        // Card width is the smaller of screen width minus 32dp and 540dp; on a 360dp-wide screen
        // that gives 328dp.
        root.addView(card, LinearLayout.LayoutParams(minOf(resources.displayMetrics.widthPixels - dp(32), dp(540)), LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(PaperUi.companyFooter(this), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        // On API 30 and up, padding matches the system bars and display cutout so content is not
        // drawn under them.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (android.os.Build.VERSION.SDK_INT >= 30) insets.getInsets(android.view.WindowInsets.Type.systemBars() or android.view.WindowInsets.Type.displayCutout()).let { view.setPadding(it.left, it.top, it.right, it.bottom) }
            insets
        }
        setContentView(root)
    }

    private fun renderText(parent: LinearLayout, text: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(PaperPalette.ink); if (bold) setTypeface(typeface, Typeface.BOLD)
        // The polite live region lets accessibility services announce new status text after each
        // rebuild.
        setLineSpacing(0f, 1.2f); setPadding(0, dp(4), 0, dp(14)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }.also(parent::addView)

    private fun renderButton(parent: LinearLayout, activity: Activity, text: String, primary: Boolean = false, enabled: Boolean = true, action: () -> Unit) = parent.addView(
        PaperUi.action(activity, text, primary, action).apply { isEnabled = enabled },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
    )
    private fun dp(value: Int) = PaperUi.dp(this, value)

    /**
     * Without an argument, the updater's stored preference chooses between the system installer
     * and the default path.
     */
    private fun beginInstall(systemInstaller: Boolean = updater.prefersSystemInstaller()) {
        val required = coordinator.status().requiredRelease ?: return
        // An active install blocks a new one unless a restart is offered or the system installer
        // was requested explicitly.
        if (!coordinator.draftsSaved() || preparing || (installing && !AppPackageInstaller.canRestart(this) && !systemInstaller)) return
        // A failed restart aborts before any state changes except the error shown.
        if (runCatching { AppPackageInstaller.restart(this) }.isFailure) {
            updateError = "暂时无法重新安装，请稍后重试"
            render()
            return
        }
        preparing = true; updateError = null; render()
        // The callback clears preparing and runs a full state update, so any error it passes
        // reaches the display.
        updater.installVerifiedRelease(JSONObject(required), systemInstaller) { error ->
            preparing = false
            updateError = error
            updateInstallState()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for request code 413 records an unfinished-install message and re-evaluates the
        // screen.
        if (requestCode == 413) { updateError = "安装尚未完成，可继续安装或使用系统安装"; updateInstallState() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = Unit
}
