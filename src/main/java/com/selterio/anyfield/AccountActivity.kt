/*
 * Drives the account screen as one scrolling column that is cleared and rebuilt for each page:
 * login, registration, registration completion, password reset and the member center, with
 * formPage naming the current one. Every form submission goes through runAction. It disables all
 * clickable views and editors, runs the network block on the single-thread executor, then returns
 * to the UI thread to restore the controls and call the success callback or show the error. The
 * page name survives recreation through the saved-instance bundle, and through a draft store file
 * when preserveForAppAccess is called. The center captures the session before loading and renders
 * only if that session is still current. Requests for SMS codes are throttled per phone and
 * purpose with a 60-second window.
 */
package com.selterio.anyfield

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.access.AppAccessDraftStore
import com.selterio.anyfield.generic.GenericProjectSync
import java.io.File
import java.util.concurrent.Executors
import kotlin.Result
import org.json.JSONObject

/** 登录、手机号开通以及订阅中心。 */
class AccountActivity : Activity(), AppAccessDraftPreserver {
    /**
     * When this extra is true, a successful login sets RESULT_OK and finishes instead of opening
     * the center; the recovery-login extra has the same effect and also forces the login page at
     * start.
     */
    companion object { const val EXTRA_RETURN_ON_LOGIN = "return_on_login" }
    /**
     * One thread runs every runAction block and every center load in submission order; onDestroy
     * shuts it down, so tasks still pending then are dropped.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val returnOnLogin by lazy { intent.getBooleanExtra(EXTRA_RETURN_ON_LOGIN, false) }
    private val recoveryLogin by lazy { intent.getBooleanExtra("anyfield.access.recovery-login", false) }
    /**
     * Holds "login", "register", "reset" or "center"; it drives back handling, form validation and
     * what is saved for recreation.
     */
    private var formPage = "login"
    private lateinit var client: AnyWebClient

    private lateinit var content: LinearLayout
    /**
     * Editors of the current page in creation order, cleared on every page rebuild; dialog editors
     * built through field() are appended here as well, and field() uses the last entry to chain
     * focus.
     */
    private val fields = mutableListOf<EditText>()
    /**
     * Read and written only on the UI thread; while true, further runAction calls are ignored.
     */
    private var busy = false
    /**
     * Maps "phone/purpose" to the elapsedRealtime millisecond before which another code request is
     * refused; it is held in memory only and is lost on recreation.
     */
    private val smsAllowedAt = mutableMapOf<String, Long>()
    /**
     * Set by button() and primary() just before their click runs, so runAction and sendSmsValue
     * can relabel the control that started them.
     */
    private var lastActionButton: TextView? = null
    /**
     * Never reset to null, so readers check isShowing before treating it as the dialog on screen.
     */
    private var activeDialog: AlertDialog? = null
    private val accessDraftStore by lazy { AppAccessDraftStore(File(noBackupFilesDir, "app-access-drafts-v1")) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        client = AnyWebClient(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PaperPalette.paper)
            addView(header())
            val body = LinearLayout(this@AccountActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(32)) }
            content = body
            // Height 0 with weight 1 gives the scroll area all space left between header and
            // footer, so both stay fixed.
            addView(ScrollView(this@AccountActivity).apply { addView(PaperUi.formColumn(this@AccountActivity, body)) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(PaperUi.companyFooter(this@AccountActivity))
        }
        setContentView(root)
        applyAnyFieldSystemBars(root)
        // The recovery flag wins even when a session exists; otherwise a signed-in user goes
        // straight to the center, and a signed-out user gets the restored form page.
        if (recoveryLogin) showLogin() else if (client.isSignedIn()) loadCenter() else {
            // Restore the form page from saved state, falling back to the app-access checkpoint.
            val restored = savedInstanceState?.getString("account.formPage")
                ?: accessDraftStore.read("account-page")?.get("formPage")
            // Missing or unknown values, including "center" left over from a session that has
            // since ended, fall back to login.
            when (restored) { "register" -> showRegister(); "reset" -> showReset(); else -> showLogin() }
        }
    }

    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) {
        // Read on the UI thread before the thread starts, so the checkpoint records the page as of
        // this call.
        val pageSnapshot = formPage
        Thread {
            val result = runCatching {
                accessDraftStore.write("account-page", mapOf("formPage" to pageSnapshot))
            }
            // The callback always runs on the UI thread with either success or the exception
            // thrown by the write.
            runOnUiThread { onComplete(result) }
        }.apply { name = "anyfield-account-page-checkpoint"; isDaemon = true }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("account.formPage", formPage)
        super.onSaveInstanceState(outState)
    }

    /**
     * shutdownNow interrupts a running task; the UI callbacks in runAction check isFinishing and
     * isDestroyed before touching views.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A back press that dismissVisibleIme reports as handled is consumed without changing the
        // page.
        if (dismissVisibleIme()) return
        // Register and reset pages step back to login; the login and center pages leave the
        // activity.
        if (formPage == "register" || formPage == "reset") showLogin() else super.onBackPressed()
    }

    private fun header() = PaperUi.header(this, "账号与会员", { onBackPressed() }, "AnyField")

    private fun showLogin(message: String = "") {
        formPage = "login"; fields.clear(); content.removeAllViews()
        content.addView(pageTitle("登录账号", "免费功能无需登录。"))
        val phone = field("手机号", true)
        val password = field("密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        content.addView(wrapField(phone)); content.addView(wrapField(password))
        val status = status(); content.addView(status)
        if (message.isNotBlank()) toast(message)
        content.addView(primary("登录") {
            runAction(status, {
                // These checks repeat validateForm but run inside the executor block; the
                // IllegalArgumentException message is what runAction shows.
                require(Regex("1[0-9]{10}").matches(phone.text.toString())) { "请输入有效的手机号" }
                require(password.text.isNotEmpty()) { "请输入密码" }
                // The session is stored on the executor thread before the done callback runs, so
                // loadCenter already sees the new login.
                client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", phone.text.toString()).put("password", password.text.toString()).put("product", "anyfield")).also { resp ->
                    client.establishSession(resp.getString("accessToken"), resp.getJSONObject("user"), resp.getString("expiresAt"))
                }
            }) { if (returnOnLogin || recoveryLogin) { setResult(RESULT_OK); finish() } else loadCenter() }
        })
        content.addView(row(button("注册或开通") { showRegister() }, button("忘记密码") { showReset() }))
        focusForInput(phone)
    }

    private fun showRegister() {
        formPage = "register"; fields.clear(); content.removeAllViews()
        content.addView(pageTitle("注册或开通 AnyField", "已有账号只需验证手机号，资料和密码沿用。"))
        val phone = field("手机号", true); val code = field("短信验证码", true)
        content.addView(wrapField(phone)); content.addView(wrapField(code))
        content.addView(button("获取短信验证码") { sendSms(phone, "anyfield_open") })
        val status = status(); content.addView(status)
        // The check result is handed to finishRegistration, which decides from it which fields the
        // second step needs.
        content.addView(primary("下一步") { runAction(status, { AnyFieldOpening.check(client, phone.text.toString(), code.text.toString().trim()) }) { check -> finishRegistration(phone.text.toString().trim(), code.text.toString().trim(), check) } })
        content.addView(button("返回登录") { showLogin() })
        focusForInput(phone)
    }

    /**
     * A non-null profile means an existing account, so name and company are not asked; hasPassword
     * false adds password and confirmation. With a profile and a password, the page has no
     * editors, validation passes trivially and the open call receives only nulls.
     */
    private fun finishRegistration(phone: String, code: String, check: JSONObject) {
        // formPage stays "register", so back returns to login, validation applies, and recreation
        // reopens the phone-verification step rather than this one.
        formPage = "register"; fields.clear(); content.removeAllViews()
        val profile = check.optJSONObject("profile")
        content.addView(pageTitle(if (profile != null) "开通 AnyField" else "完善注册资料", if (profile != null) "${profile.optString("fullName")} · $phone，沿用账号资料。" else phone))
        val name = if (profile == null) field("姓名") else null
        val company = if (profile == null) field("公司名称") else null
        val password = if (!check.optBoolean("hasPassword")) field("设置密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } else null
        val confirm = if (password != null) field("确认密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } else null
        listOfNotNull(name, company, password, confirm).forEach { content.addView(wrapField(it)) }
        val status = status(); content.addView(status)
        content.addView(primary("确认开通") {
            runAction(status, {
                AnyFieldOpening.open(
                    client, phone, code, check,
                    name?.text?.toString(), company?.text?.toString(),
                    password?.text?.toString(), confirm?.text?.toString(),
                )
            }) { showLogin("AnyField 已开通，请登录") }
        })
        content.addView(button("重新验证手机号") { showRegister() })
        content.addView(button("返回登录") { showLogin() })
    }

    private fun showReset() {
        formPage = "reset"; fields.clear(); content.removeAllViews()
        content.addView(pageTitle("重置密码", "必须使用账号手机号接收验证码。"))
        val phone = field("手机号", true); val code = field("短信验证码", true)
        val newPassword = field("新密码（至少 12 位）").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val confirmPassword = field("确认新密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        listOf(phone, code, newPassword, confirmPassword).forEach { content.addView(wrapField(it)) }
        content.addView(button("获取短信验证码") { sendSms(phone, "reset_password") })
        val status = status(); content.addView(status)
        // primary() has already run validateForm, which enforces non-blank fields and the
        // 12-character minimum via the new-password label; only the match check is done here. On
        // success the local session is cleared as well.
        content.addView(primary("重置密码") {
            if (newPassword.text.toString() != confirmPassword.text.toString()) {
                confirmPassword.error = "两次输入的密码不一致"; confirmPassword.requestFocus()
            } else runAction(status, { client.request("/api/auth/reset-password", "POST", JSONObject().put("phone", phone.text.toString()).put("smsCode", code.text.toString()).put("newPassword", newPassword.text.toString())) }) { client.clearSession(); showLogin("密码已重置，请重新登录") }
        })
        content.addView(button("返回登录") { showLogin() })
        focusForInput(phone)
    }

    /**
     * Public, so other code can refresh the center; each call wipes the page and shows a loading
     * status.
     */
    fun loadCenter() {
        formPage = "center"; fields.clear(); content.removeAllViews(); content.addView(status("正在读取用户中心…"))
        val expectedSession = client.captureSession()
        // A separate client bound to the captured session keeps this load from using a session
        // started by a later login or cleared by sign-out.
        val centerClient = AnyWebClient(applicationContext, expectedSession)
        executor.execute {
            try {
                var centerData = centerClient.request("/api/account/center", authenticated = true)
                var bindingError: String? = null
                // Binding runs only when no active device matches this one; a failure is not fatal
                // and its message is shown in the device card.
                if (currentDevice(centerData) == null) try {
                    centerClient.request("/api/v1/devices/bind", "POST", JSONObject().put("product", "anyfield").put("deviceCode", DeviceIdentity.deviceCode(this)).put("name", "${Build.MANUFACTURER} ${Build.MODEL}").put("platform", "Android ${Build.VERSION.RELEASE}").put("appVersion", "0.3.78"), authenticated = true)
                    centerData = centerClient.request("/api/account/center", authenticated = true)
                } catch (e: Exception) { bindingError = e.message ?: "设备自动登记失败" }
                // Stored account and membership are updated before the two sync retries start, and
                // both happen before the UI thread renders.
                val remoteAccount = centerData.getJSONObject("user"); centerClient.updateAccount(remoteAccount); centerClient.updateMembership(centerData); ProjectCloudSync.registerAndRetryAsync(this); GenericProjectSync.retryAsync(this)
                // Renders only if the activity's client still holds the session used for the
                // request; otherwise the result is dropped.
                runOnUiThread { if (client.captureSession() == centerClient.captureSession()) showCenter(centerData, bindingError) }
            } catch (e: Exception) {
                runOnUiThread {
                // On failure: signed out goes to login, an unchanged session gets an error with
                // retry, and a changed session is left alone.
                if (!client.isSignedIn()) showLogin("登录已失效")
                else if (client.captureSession() == expectedSession) {
                content.removeAllViews()
                content.addView(status(e.message ?: "读取失败", true))
                content.addView(button("重试") { loadCenter() })
                }
                }
            }
        }
    }

    private fun currentDevice(centerData: JSONObject): JSONObject? {
        // If reading the device code throws, the lookup uses a fallback code instead of failing.
        val devices = centerData.optJSONArray("devices"); val code = runCatching { DeviceIdentity.deviceCode(this) }.getOrDefault("")
        // Returns the first device entry with this app's product code, active status and matching
        // device code, or null when there is none or the array is missing.
        return (0 until (devices?.length() ?: 0)).mapNotNull { devices?.optJSONObject(it) }.firstOrNull { it.optString("product") == "anyfield" && it.optString("status") == "active" && it.optString("deviceCode") == code }
    }

    private fun showCenter(centerData: JSONObject, bindingError: String? = null) {
        val account = centerData.getJSONObject("user"); content.removeAllViews(); content.addView(pageTitle(account.getString("fullName"), "${account.getString("companyName")} · ${account.getString("phone")}"))
        val current = currentDevice(centerData)
        // Only active subscriptions for this app's product code are kept; a missing array yields
        // an empty list.
        val activeSubscriptions = centerData.optJSONArray("subscriptions")
            ?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) }.filter { it.optString("product") == "anyfield" && it.optString("effectiveStatus") == "active" } }
            .orEmpty()
        // When current is null, the right side is null while optString never returns null, so no
        // subscription matches.
        val currentSubscription = activeSubscriptions.firstOrNull { it.optString("deviceId") == current?.optString("id") }
        // The end time is shown by replacing 'T' with a space and keeping 19 characters, turning
        // the pattern yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy-MM-dd HH:mm:ss.
        content.addView(card("本机会员", currentSubscription?.let { "${it.optString("planName")}\n有效至 ${it.optString("endsAt").replace('T', ' ').take(19)}" } ?: "当前设备没有 AnyField 会员。免费功能可继续使用。"))
        content.addView(card("本机设备", current?.let { "${it.optString("name")} · ${DeviceIdentity.displayCode(this)}" } ?: (bindingError ?: "设备将在登录后自动登记。")))
        // Subscriptions bound to other devices are listed, each with a transfer button, only when
        // this device is registered.
        if (current != null) activeSubscriptions.filter { it.optString("deviceId") != current.optString("id") }.forEach { subscription ->
            content.addView(card("其他设备会员", "${subscription.optString("planName")} · 有效至 ${subscription.optString("endsAt").replace('T', ' ').take(19)}").apply {
                addView(primary("转到当前设备") { showTransferDialog(subscription, current, account.getString("phone")) })
            })
        }
        content.addView(title("会员套餐", 18f).apply { setPadding(0, dp(22), 0, dp(7)) })
        var plans = 0
        // Counts only plans for this app's product code; subscribing needs a registered device,
        // otherwise the click just shows a message.
        centerData.optJSONArray("plans")?.let { array -> for (i in 0 until array.length()) { val plan = array.optJSONObject(i) ?: continue; if (plan.optString("product") != "anyfield") continue; plans += 1; content.addView(planCard(plan) { if (current == null) toast("当前设备尚未登记") else showSubscribeDialog(plan, account.getString("phone"), current.getString("id")) }) } }
        if (plans == 0) content.addView(card("尚无在售套餐", "平台管理员尚未配置 AnyField 会员价格。"))
        content.addView(button("退出账号") { client.clearSession(); showLogin("已退出账号") })
    }

    private fun showSubscribeDialog(plan: JSONObject, accountPhone: String, deviceId: String) {
        // The phone defaults to the account phone but may be changed; field() also appends this
        // editor to fields and chains focus from the last page editor.
        val purchasePhone = field("订阅手机号", true).apply { setText(accountPhone) }
        val smsCode = field("短信验证码", true)
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0) }
        // Prices arrive in fen; dividing by 100.0 and formatting to two decimals turns 1990 into
        // 19.90.
        form.addView(TextView(this).apply { text = "${plan.getString("name")} · ¥${"%.2f".format((plan.getInt("priceFen") / 100.0))} / ${plan.getInt("periodDays")} 天\n付款人可以使用其他支付宝账号扫码代付。"; setPadding(0, dp(8), 0, dp(12)) })
        form.addView(wrapField(purchasePhone)); form.addView(wrapField(smsCode)); form.addView(button("发送订阅确认码") { sendSms(purchasePhone, "subscribe") })
        // The positive button gets a null listener here and is rewired in onShow, so a failed
        // order leaves the dialog open; it is dismissed only on success.
        val dialog = AlertDialog.Builder(this).setTitle("订阅或续订").setView(ScrollView(this).apply { addView(form) }).setPositiveButton("生成支付宝订单", null).setNegativeButton("取消", null).create().also { activeDialog = it }
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // No status view is passed, so errors surface through PaperUi.feedback.
            runAction(null, { client.request("/api/v1/orders", "POST", JSONObject().put("phone", purchasePhone.text.toString()).put("planId", plan.getString("id")).put("deviceId", deviceId).put("smsCode", smsCode.text.toString()), authenticated = true) }) { resp -> dialog.dismiss(); showPayment(resp.getJSONObject("order")) }
        } }
        dialog.show()
    }

    private fun showTransferDialog(subscription: JSONObject, targetDevice: JSONObject, accountPhone: String) {
        // The code goes to the account phone, which this dialog does not let the user edit.
        val smsCode = field("短信验证码", true)
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0) }
        form.addView(TextView(this).apply { text = "转移后旧设备立即停止使用该订阅，期限保持不变。"; setPadding(0, dp(8), 0, dp(12)) })
        form.addView(wrapField(smsCode)); form.addView(button("发送转移确认码") { sendSmsValue(accountPhone, "transfer_subscription") })
        val dialog = AlertDialog.Builder(this).setTitle("转移到当前设备").setView(ScrollView(this).apply { addView(form) }).setPositiveButton("确认转移", null).setNegativeButton("取消", null).create().also { activeDialog = it }
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // On success the dialog closes and the whole center reloads to reflect the moved
            // subscription.
            runAction(null, { client.request("/api/account/subscriptions/${subscription.getString("id")}/transfer-device", "POST", JSONObject().put("deviceId", targetDevice.getString("id")).put("smsCode", smsCode.text.toString()), authenticated = true) }) { dialog.dismiss(); loadCenter() }
        } }
        dialog.show()
    }

    private fun showPayment(order: JSONObject) {
        // The qrCode string is treated as a URI: opened with ACTION_VIEW or shared as plain text
        // in a chooser.
        val link = order.getString("qrCode")
        AlertDialog.Builder(this).setTitle("支付宝待支付").setMessage("订单 ${order.getString("orderNo")}\n金额 ¥${"%.2f".format(order.getInt("amountFen") / 100.0)}\n\n可以在本机打开支付宝，也可以分享链接让他人代付。").setPositiveButton("打开支付宝") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }.setNeutralButton("分享代付") { _, _ -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "AnyField 会员代付：$link"), "分享代付链接")) }.setNegativeButton("稍后", null).show()
    }

    /**
     * Reads the phone from the editor at click time.
     */
    private fun sendSms(field: EditText, purpose: String) = sendSmsValue(field.text.toString(), purpose)

    private fun sendSmsValue(phone: String, purpose: String) {
        val key = "$phone/$purpose"
        // Rounds the remaining milliseconds up to whole seconds: 1500 ms left gives (1500 + 999) /
        // 1000 = 2; a missing key gives a negative value and the request proceeds.
        val wait = ((smsAllowedAt[key] ?: 0L) - SystemClock.elapsedRealtime() + 999) / 1_000
        if (wait > 0) { toast("请 $wait 秒后再获取验证码"); return }
        // Captured now because runAction and its callback run after lastActionButton may have
        // changed.
        val button = lastActionButton
        val originalButtonText = button?.text
        runAction(null, {
            require(Regex("1[0-9]{10}").matches(phone)) { "请输入有效的手机号" }
            client.request("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", purpose))
        }) { response -> toast(response.optString("message", "验证码已发送")); smsAllowedAt[key] = SystemClock.elapsedRealtime() + 60_000; tickSmsCountdown(key, button, originalButtonText) }
    }

    /**
     * Runs on the UI thread once per second, relabeling the button with the remaining seconds and
     * keeping it disabled while counting down or while busy.
     */
    private fun tickSmsCountdown(key: String, button: TextView?, originalText: CharSequence?) {
        val seconds = ((smsAllowedAt[key] ?: 0L) - SystemClock.elapsedRealtime() + 999) / 1_000
        button?.isEnabled = seconds <= 0L && !busy
        button?.text = if (seconds > 0L) "$seconds 秒后重发" else originalText
        // Keeps polling while busy even after the countdown ends, so the button is re-enabled when
        // another action finishes; it stops once the button is detached.
        if ((seconds > 0L || busy) && button != null && button.isAttachedToWindow)
            button.postDelayed({ tickSmsCountdown(key, button, originalText) }, 1_000)
    }

    private fun runAction(status: TextView?, block: () -> JSONObject, done: (JSONObject) -> Unit) {
        // A second request while one is running is dropped without any feedback.
        if (busy) return
        busy = true
        // Only a button still on screen is relabeled; one from a page already torn down is
        // ignored.
        val actionButton = lastActionButton?.takeIf { it.isAttachedToWindow }
        val originalButtonText = actionButton?.text
        actionButton?.text = "处理中…"
        // Records each control's prior enabled state, so restoring leaves, for example, a
        // counting-down SMS button disabled.
        val previousEnabled = LinkedHashMap<View, Boolean>()
        setControlsEnabled(previousEnabled, false)
        executor.execute { val result = runCatching(block); runOnUiThread {
            // After the activity is finishing, no view is touched and busy is not reset.
            if (isFinishing || isDestroyed) return@runOnUiThread
            busy = false
            setControlsEnabled(previousEnabled, true)
            actionButton?.text = originalButtonText
            // Failures show the exception message, or a generic one when it is null.
            result.onSuccess(done).onFailure { PaperUi.feedback(this, it.message ?: "操作失败", true) }
        } }
    }

    /**
     * Walks the content tree and the showing dialog's decor view; only clickable views and editors
     * are toggled, and on enable a view missing from the map keeps its current state.
     */
    private fun setControlsEnabled(previousEnabled: LinkedHashMap<View, Boolean>, enabled: Boolean) {
        fun visit(view: View) {
            if (view.isClickable || view is EditText) {
                if (!enabled) { previousEnabled[view] = view.isEnabled; view.isEnabled = false }
                else view.isEnabled = previousEnabled[view] ?: view.isEnabled
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        visit(content); activeDialog?.takeIf { it.isShowing }?.let { visit(it.window!!.decorView) }
    }

    private fun toast(message: String) = PaperUi.feedback(this, message)
    private fun setStatus(target: TextView, message: String, error: Boolean = false) {
        // A blank message hides the status view entirely instead of leaving empty space.
        target.text = message; target.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        target.setTextColor(if (error) PaperPalette.error else PaperPalette.secondary)
    }
    private fun pageTitle(value: String, subtitle: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; addView(title(value, 25f)); addView(TextView(context).apply { text = subtitle; textSize = 13f; setTextColor(Color.rgb(100, 108, 116)); setPadding(0, dp(5), 0, dp(18)) })
    }
    private fun title(value: String, size: Float) = TextView(this).apply { text = value; textSize = size; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.rgb(28, 32, 34)) }

    /**
     * The hint doubles as the tag, which wrapField shows as the label and validateForm matches on;
     * numeric fields whose hint mentions a phone number get the phone keyboard, others the number
     * pad.
     */
    private fun field(hint: String, numeric: Boolean = false) = EditText(this).apply { this.hint = hint; tag = hint; id = View.generateViewId(); textSize = 16f; isSingleLine = true; setPadding(dp(12), dp(12), dp(12), dp(12)); background = PaperUi.inputLine(context); elevation = dp(1).toFloat(); if (numeric) inputType = if (hint.contains("手机号")) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_NUMBER
        // Each new field makes the previous one advance to it with IME Next, so only the last
        // field created shows Done.
        imeOptions = EditorInfo.IME_ACTION_DONE; fields.lastOrNull()?.let { it.nextFocusForwardId = id; it.imeOptions = EditorInfo.IME_ACTION_NEXT }; fields.add(this)
        // Done submits the showing dialog's positive button, or else the first view tagged
        // "form-submit" in the page, and consumes the action.
        setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) { if (activeDialog?.isShowing == true) activeDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick() else content.findViewWithTag<View>("form-submit")?.performClick(); true } else false } }.let { PaperUi.revealOnFocus(it) }

    private fun wrapField(editor: EditText) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(title(editor.tag.toString(), 13f).apply { setPadding(dp(3), 0, 0, dp(5)) })
        val row = LinearLayout(this@AccountActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(editor, LinearLayout.LayoutParams(0, -2, 1f))
            // The show/hide toggle is added only for password-variation editors, so its index in
            // the row is 1, after the editor.
            if (editor.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD) addView(
                button("显示") {
                    // True while the text is masked; the click then unmasks it and relabels the
                    // toggle, and the reverse on the next click.
                    val visible = editor.transformationMethod is PasswordTransformationMethod
                    editor.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
                    // Swapping the transformation resets the cursor, so it is moved back to the
                    // end.
                    editor.setSelection(editor.text.length)
                    (getChildAt(1) as TextView).text = if (visible) "隐藏" else "显示"
                },
                LinearLayout.LayoutParams(dp(64), dp(48)).apply { marginStart = dp(8) },
            )
        }
        addView(row)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) }
    }
    private fun button(label: String, click: () -> Unit): TextView {
        lateinit var button: TextView
        // lateinit lets the click lambda refer to the button it belongs to so it can record itself
        // as lastActionButton.
        button = PaperUi.action(this, label) { lastActionButton = button; click() }
        return button
    }
    private fun primary(label: String, click: () -> Unit): TextView {
        lateinit var button: TextView
        button = PaperUi.action(this, label, true) {
            // On the three form pages an invalid field stops the click before lastActionButton
            // changes; center-page buttons skip validation.
            if (formPage in setOf("login", "register", "reset") && !validateForm()) return@action
            lastActionButton = button; click()
        }.apply { tag = "form-submit"; layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(6); bottomMargin = dp(8) } }
        return button
    }
    /**
     * Checks fields in order and stops at the first problem; fields before it get their errors
     * cleared, fields after it keep any old error.
     */
    private fun validateForm(): Boolean {
        var invalid: EditText? = null
        for (field in fields) {
            val label = field.tag.toString(); val value = field.text.toString()
            val message = when {
                value.isBlank() -> "请输入$label"
                label.contains("手机号") && !Regex("1[0-9]{10}").matches(value) -> "请输入有效的手机号"
                // The length rule applies only to labels containing that text, which is the reset
                // page's new-password field, and never on the login page.
                formPage != "login" && label.contains("至少 12 位") && value.length < 12 -> "密码至少 12 位"
                else -> null
            }
            field.error = message
            if (message != null) { invalid = field; break }
        }
        invalid?.requestFocus()
        return invalid == null
    }
    /**
     * Neighboring buttons each take a 12dp margin on the shared side, giving a 24dp gap between
     * them.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(dp(28), dp(6), dp(28), dp(4)); views.forEachIndexed { i, view -> addView(view, LinearLayout.LayoutParams(0, dp(48), 1f).apply { if (i > 0) marginStart = dp(12); if (i < views.lastIndex) marginEnd = dp(12) }) } }
    /**
     * The ready check stops the initial focus request once the activity is finishing or destroyed.
     */
    private fun focusForInput(field: EditText) = PaperUi.requestInitialInput(field) { !isFinishing && !isDestroyed }
    private fun status(message: String = "", error: Boolean = false) = TextView(this).apply { setPadding(0, dp(6), 0, dp(8)); setStatus(this, message, error) }
    private fun card(head: String, body: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = PaperUi.panelSurface(context); setPadding(dp(16), dp(14), dp(16), dp(14)); addView(title(head, 16f)); addView(TextView(context).apply { text = body; textSize = 14f; setTextColor(PaperPalette.secondary); setPadding(0, dp(7), 0, 0) }); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
    }
    private fun planCard(plan: JSONObject, click: () -> Unit) = card(
        "${plan.getString("name")} · ¥${"%.2f".format(plan.getInt("priceFen") / 100.0)}",
        "${plan.getInt("periodDays")} 天\n${plan.optJSONArray("features")?.let { features -> (0 until features.length()).joinToString("、") { features.optString(it) } }.orEmpty()}",
    ).apply { addView(primary("订阅或续订", click)) }
    /**
     * Truncates toward zero: 18dp at density 2.625 is 47.25, giving 47 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
