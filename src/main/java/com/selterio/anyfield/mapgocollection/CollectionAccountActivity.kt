/*
 * Drives the AnyField account screens inside one activity: login, registration or opening,
 * password reset and the account center. Helpers alongside turn failures into user-facing Chinese
 * text, write a diagnostic file and hide the keyboard. Each screen is rebuilt in place by begin,
 * then filled with field and action. Every network step goes through run, which sets busy,
 * disables the controls and runs the block on the single worker thread. Back on the UI thread it
 * re-enables the controls, then calls the success callback or shows the error. form,
 * rememberedPhone and cooldowns carry state across rebuilds.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.io.IOException
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.AnyFieldOpening
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.applyAnyFieldOrientation
import com.selterio.anyfield.applyAnyFieldSystemBars
import com.selterio.anyfield.access.AppAccessDraftPreserver
import java.util.concurrent.Executors

// Only messages containing CJK ideographs (U+4E00..U+9FFF) are shown to the user as-is.
internal fun collectionBusinessError(error: Throwable): String = when (error) {
    is AnyWebHttpException -> if (error.code.isBlank() && error.status != 401) {
        // An HTTP error with a blank code and a status other than 401 shows the server message
        // only if it holds an ideograph. For example, status 500 with the message "Internal error"
        // gets the generic retry text. Coded or 401 errors are worded by NumberErrors.
        error.message?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } }
            ?: "操作未完成，请重试。"
    } else NumberErrors.message(error)
    is CollectionUploadException -> error.businessMessage
    is IOException -> "无法连接服务，请检查网络后重试。"
    is JSONException -> "项目配置不完整，请联系管理员重新发布。"
    is SecurityException -> "照片权限不足，请允许访问全部照片后重试。"
    else -> error.message
        ?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } }
        ?.takeUnless { message ->
            message.contains("Exception") || message.contains("/api/") || message.length > 300
        }
        ?: "操作未完成，请重试或联系管理员。"
}

/**
 * Overwrites one file in noBackupFilesDir on each call, so only the latest failure is kept. Stacks
 * are flattened to class.method:line strings.
 */
internal fun recordCollectionFailure(context: Context, error: Throwable) {
    // runCatching absorbs any failure while building or writing, so recording never throws into
    // the caller's error path.
    runCatching {
        val diagnostic = JSONObject()
            .put("at", Instant.now().toString())
            .put("type", error.javaClass.name)
            .put("businessReason", collectionBusinessError(error))
            .put("httpStatus", (error as? AnyWebHttpException)?.status ?: JSONObject.NULL)
            .put("stack", JSONArray(
                error.stackTrace.map { "${it.className}.${it.methodName}:${it.lineNumber}" },
            ))
        if (error is FieldLocationDiagnostic) diagnostic.put("diagnosticCode", error.code)
        if (error is AnyWebHttpException) {
            diagnostic.put("code", error.code).put("details", error.details)
        }
        // Only the direct cause is recorded. Deeper causes are not walked.
        error.cause?.let { cause ->
            diagnostic.put("causeType", cause.javaClass.name)
                .put(
                    "causeStack",
                    JSONArray(cause.stackTrace.map { "${it.className}.${it.methodName}:${it.lineNumber}" }),
                )
        }
        File(context.noBackupFilesDir, "mapgo-collection-diagnostic.json")
            .writeText(diagnostic.toString())
    }
}

/**
 * Returns whether the keyboard was judged visible and hides it in that case, so callers such as
 * onBackPressed can consume the event.
 */
internal fun dismissVisibleIme(activity: Activity): Boolean {
    val decor = activity.window.decorView
    val imeVisible = if (Build.VERSION.SDK_INT >= 30) {
        decor.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    } else {
        // Before API 30, treat the keyboard as visible when it hides more than a quarter of the window.
        val visibleFrame = Rect()
        decor.getWindowVisibleDisplayFrame(visibleFrame)
        // Example: with a decor 2000 px tall and the frame bottom at 1400, the 600 px gap exceeds
        // 500, so the keyboard counts as visible.
        decor.height - visibleFrame.bottom > decor.height / 4
    }
    if (imeVisible) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(decor.windowToken, 0)
    }
    return imeVisible
}

class CollectionAccountActivity : Activity(), AppAccessDraftPreserver {
    private lateinit var client: AnyWebClient
    private lateinit var header: FrameLayout
    private lateinit var body: LinearLayout
    /**
     * A single thread runs blocks in submission order. Because of the busy flag, run keeps at most
     * one of them in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * busy is read and written on the UI thread. Actions, links and back handling check it to
     * ignore input while a request runs.
     */
    private var busy = false
    /**
     * Password inputs of the current screen, blanked on every rebuild and in onStop.
     */
    private val secrets = mutableListOf<EditText>()
    /**
     * Maps each input to the row holding it, so sms can put its button beside the code field.
     */
    private val fieldRows = mutableMapOf<EditText, LinearLayout>()
    /**
     * Per "phone:purpose" key, the elapsedRealtime millis before which no new SMS may be
     * requested. Kept only for the life of the activity.
     */
    private val cooldowns = mutableMapOf<String, Long>()
    /**
     * Names the current screen. onBackPressed and run's retry button read it.
     */
    private var form = "login"
    /**
     * Carries the typed phone between the login, register and reset screens for prefill.
     */
    private var rememberedPhone = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        applyAnyFieldOrientation()
        client = AnyWebClient(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(CollectionPalette.paper)
        }
        header = FrameLayout(this)
        root.addView(header)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(24))
        }
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(CollectionUi.formColumn(this@CollectionAccountActivity, body)) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        applyAnyFieldSystemBars(root)
        // A signed-in user goes to the account center unless relogin is requested. In that case a
        // successful login finishes back to the caller.
        if (client.isSignedIn() && !intent.getBooleanExtra("relogin", false)) center() else login()
    }

    private fun begin(page: String, title: String) {
        secrets.forEach { it.setText("") }
        secrets.clear(); fieldRows.clear(); form = page
        body.removeAllViews(); header.removeAllViews()
        // The header's back action calls onBackPressed, so it shares the keyboard and busy
        // handling of system back.
        header.addView(CollectionUi.header(this, title, { onBackPressed() }, "AnyField"))
    }
    /**
     * Adds a label and a row with a length-limited, single-line input to body. Secret inputs also
     * get a show/hide toggle and are added to secrets.
     */
    private fun field(title: String, hint: String, length: Int, type: Int = InputType.TYPE_CLASS_TEXT, secret: Boolean = false) = EditText(this).also { input ->
        val label = TextView(this).apply { text = title; textSize = 14f; setTextColor(CollectionPalette.secondary); setPadding(0, dp(6), 0, dp(6)) }
        body.addView(label)
        input.hint = hint; input.setSingleLine(); input.inputType = type; CollectionUi.field(input); input.filters = arrayOf(InputFilter.LengthFilter(length))
        // 关闭状态保存与自动填充。
        input.gravity = Gravity.START or Gravity.CENTER_VERTICAL; input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
        input.isSaveEnabled = false; input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        if (secret) input.transformationMethod = PasswordTransformationMethod.getInstance()
        val row = LinearLayout(this).also { fieldRows[input] = it }
        row.addView(input, LinearLayout.LayoutParams(0, dp(48), 1f))
        // The toggle is child 1 of the row, hence getChildAt(1). After switching, the cursor moves
        // to the end of the text.
        if (secret) { secrets += input; row.addView(CollectionUi.textAction(this, "显示") { input.transformationMethod = if (input.transformationMethod == null) PasswordTransformationMethod.getInstance() else null; (row.getChildAt(1) as TextView).text = if (input.transformationMethod == null) "隐藏" else "显示"; input.setSelection(input.length()) }, LinearLayout.LayoutParams(dp(64), dp(48)).apply { marginStart = dp(6) }) }
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        CollectionUi.revealOnFocus(input, label)
    }
    /**
     * Strong actions fill the width. Either kind ignores taps while busy.
     */
    private fun action(title: String, strong: Boolean = false, action: () -> Unit): TextView {
        val view = if (strong) CollectionUi.action(this, title, true) { if (!busy) action() } else CollectionUi.textAction(this, title) { if (!busy) action() }
        body.addView(view, LinearLayout.LayoutParams(if (strong) -1 else -2, dp(48)).apply { topMargin = dp(12) })
        return view
    }

    private fun login(message: String = "") {
        begin("login", "登录账号")
        val phone = field("手机号", "请输入手机号", 11, InputType.TYPE_CLASS_PHONE).apply { setText(rememberedPhone) }
        val password = field("密码", "请输入密码", 128, secret = true)
        action("登录", true) {
            // Runs on the worker. A thrown IllegalArgumentException, such as the one for an empty
            // password, reaches the user through run, and its Chinese message passes the ideograph
            // check unchanged.
            run({ rememberedPhone = CollectionRules.phone(phone.text.toString()); if (password.text.isEmpty()) throw IllegalArgumentException("请输入密码。"); client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", rememberedPhone).put("password", password.text.toString()).put("product", "anyfield")) }) {
                val token = it.getString("accessToken"); val user = it.getJSONObject("user"); client.establishSession(token, user, it.getString("expiresAt")); password.setText(""); setResult(RESULT_OK)
                // Callers that asked for returnOnLogin or relogin get control back through finish.
                // Otherwise the account center is shown.
                if (intent.getBooleanExtra("returnOnLogin", false) || intent.getBooleanExtra("relogin", false)) finish() else center()
            }
        }
        val actions = LinearLayout(this).apply { gravity = Gravity.CENTER }
        // Both links save the current phone text first, so the next screen prefills it.
        actions.addView(CollectionUi.textAction(this, "注册或开通") { if (!busy) { rememberedPhone = phone.text.toString(); register() } }, LinearLayout.LayoutParams(0, dp(48), 1f))
        actions.addView(CollectionUi.textAction(this, "忘记密码") { if (!busy) { rememberedPhone = phone.text.toString(); reset() } }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(12) })
        body.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        // Posted to the view queue, so the message is shown after the rebuilt form.
        if (message.isNotBlank()) body.post { CollectionUi.feedback(this, message) }
    }

    private fun register() {
        begin("register", "注册或开通 AnyField")
        body.addView(TextView(this).apply { text = "已有账号只需验证手机号，资料和密码沿用。"; textSize = 14f; setTextColor(CollectionPalette.secondary) })
        val phone = field("手机号", "请输入手机号", 11, InputType.TYPE_CLASS_PHONE).apply { setText(rememberedPhone) }
        val code = field("短信验证码", "请输入验证码", 6, InputType.TYPE_CLASS_NUMBER)
        sms(phone, code, "anyfield_open")
        action("下一步", true) {
            // The check result decides the next screen. The trimmed code is passed on for the
            // final open call.
            run({ rememberedPhone = CollectionRules.phone(phone.text.toString()); if (code.text.isBlank()) throw IllegalArgumentException("请输入短信验证码。"); AnyFieldOpening.check(client, rememberedPhone, code.text.toString().trim()) }) { checked -> finishRegistration(rememberedPhone, code.text.toString().trim(), checked) }
        }
        action("返回登录") { rememberedPhone = phone.text.toString(); login() }
    }

    private fun finishRegistration(phone: String, code: String, checked: JSONObject) {
        // exists picks the title. A profile, when present, replaces the name and company inputs
        // with a read-only summary.
        begin("register", if (checked.optBoolean("exists")) "开通 AnyField" else "完善注册资料")
        val existing = checked.optJSONObject("profile")
        val person: EditText?; val company: EditText?
        if (existing != null) {
            body.addView(TextView(this).apply { text = "${existing.optString("fullName")} · $phone"; textSize = 17f; setTextColor(CollectionPalette.ink) })
            body.addView(TextView(this).apply { text = "账号资料沿用，开通后即可使用 AnyField。"; textSize = 14f; setTextColor(CollectionPalette.secondary); setPadding(0, dp(12), 0, dp(12)) })
            person = null; company = null
        } else { person = field("姓名", "请输入姓名", 80); company = field("公司名称", "请输入公司名称", 120) }
        // A password and its confirmation are asked for only when hasPassword is false. Inputs
        // that are not shown go to AnyFieldOpening.open as null.
        val password = if (checked.optBoolean("hasPassword")) null else field("设置密码", "请输入密码", 128, secret = true)
        val confirm = password?.let { field("确认密码", "再次输入密码", 128, secret = true) }
        action("确认开通", true) {
            run({ AnyFieldOpening.open(client, phone, code, checked, person?.text?.toString(), company?.text?.toString(), password?.text?.toString(), confirm?.text?.toString()) }) {
                // After opening, the user still signs in explicitly. The notice is shown on the
                // fresh login form.
                login("AnyField 已开通，请登录。")
            }
        }
        action("重新验证手机号") { register() }
        action("返回登录") { login() }
    }

    private fun reset() {
        begin("reset", "找回密码")
        val phone = field("手机号", "请输入手机号", 11, InputType.TYPE_CLASS_PHONE).apply { setText(rememberedPhone) }
        val code = field("短信验证码", "请输入验证码", 10, InputType.TYPE_CLASS_NUMBER)
        val password = field("新密码", "至少 12 位", 128, secret = true)
        val confirm = field("确认新密码", "再次输入密码", 128, secret = true)
        sms(phone, code, "reset_password")
        action("重置密码", true) {
            // The phone, a non-blank code and CollectionRules.password on both entries are checked
            // in that order, and the request is sent only if all pass.
            run({ rememberedPhone = CollectionRules.phone(phone.text.toString()); if (code.text.isBlank()) throw IllegalArgumentException("请输入短信验证码。"); CollectionRules.password(password.text.toString(), confirm.text.toString()); client.request("/api/auth/reset-password", "POST", JSONObject().put("phone", rememberedPhone).put("smsCode", code.text.toString().trim()).put("newPassword", password.text.toString())) }) {
                // Any stored session is dropped before returning to login.
                client.clearSession(); login("密码已重置，请重新登录。")
            }
        }
        action("返回登录") { rememberedPhone = phone.text.toString(); login() }
    }

    private fun center() {
        begin("center", "我的账号")
        // The screen first shows the default title, then is rebuilt with the fetched name. A 401
        // here sends the user to login through run.
        run({ client.request("/api/account/center", authenticated = true) }) {
            val user = it.getJSONObject("user")
            begin("center", user.optString("fullName").ifBlank { "我的账号" })
            // Missing keys show as empty text through optString.
            listOf("phone", "companyName").forEach { field -> body.addView(TextView(this).apply { text = user.optString(field); textSize = 16f; setTextColor(CollectionPalette.secondary); setPadding(0, 0, 0, dp(12)) }) }
            action("退出登录") {
                // 先快照并立即清除会话，退出请求在后台携带这份快照发送。
                val session = client.captureSession()
                client.clearSession(session)
                // The logout request uses its own client built from the snapshot, and its failures
                // are ignored.
                worker.execute {
                    runCatching { AnyWebClient(applicationContext, session).request("/api/auth/logout", "POST", authenticated = true) }
                }
                // CLEAR_TOP returns to a home activity already in the task instead of stacking a
                // new one.
                startActivity(Intent(this@CollectionAccountActivity, CollectionHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
        }
    }

    /**
     * Adds the SMS button and moves it into the code row. The cooldown is keyed by the normalized
     * phone and the purpose, so codes for registration and reset cool down separately.
     */
    private fun sms(phone: EditText, code: EditText, purpose: String) {
        val view = action("获取短信验证码") {
            // The cooldown is checked on the worker before any request. A blocked key fails with a
            // Chinese message that run shows.
            run({ val number = CollectionRules.phone(phone.text.toString()); val key = "$number:$purpose"; if ((cooldowns[key] ?: 0L) > SystemClock.elapsedRealtime()) throw IllegalArgumentException("请稍后再获取验证码。"); client.request("/api/auth/sms", "POST", JSONObject().put("phone", number).put("purpose", purpose)) }) {
                // A successful send blocks the key for 60 000 ms and shows the server message or a
                // default.
                cooldowns["${CollectionRules.phone(phone.text.toString())}:$purpose"] = SystemClock.elapsedRealtime() + 60_000; CollectionUi.feedback(this, it.optString("message", "验证码已发送。"))
            }
        }
        // Requires field to have registered the code row in fieldRows. Each button starts its own
        // one-second countdown loop.
        body.removeView(view); view.textSize = 13f; fieldRows.getValue(code).addView(view, LinearLayout.LayoutParams(dp(148), dp(48)).apply { marginStart = dp(6) }); view.post { tickCooldown(view, this, phone, purpose) }
    }
    private fun tickCooldown(view: TextView, activity: CollectionAccountActivity, phone: EditText, purpose: String) {
        // 视图脱离窗口后停止倒计时。
        if (!view.isAttachedToWindow) return
        // Adding 999 rounds up: 30 500 ms left gives (30500 + 999) / 1000 = 31 seconds. An
        // unparsable phone becomes the text "null" in the key.
        val left = maxOf(0L, ((cooldowns["${runCatching { CollectionRules.phone(phone.text.toString()) }.getOrNull()}:$purpose"] ?: 0L) - SystemClock.elapsedRealtime() + 999) / 1000)
        // The button also stays disabled while a request runs, and each tick overrides setControls
        // until the view detaches.
        view.text = if (left > 0) "$left 秒后重新获取" else "获取短信验证码"; view.isEnabled = !activity.busy && left == 0L
        view.postDelayed({ tickCooldown(view, activity, phone, purpose) }, 1000)
    }
    /**
     * Executes block on the worker and delivers its JSON to done on the UI thread. Failures are
     * recorded and turned into feedback.
     */
    private fun run(block: () -> JSONObject, done: (JSONObject) -> Unit) {
        // A second call while busy returns at once, so a double tap sends a single request.
        if (busy) return; busy = true; setControls(body, false); CollectionUi.feedback(this, "正在处理…")
        // The block and the diagnostic write both run on the worker thread, off the UI thread.
        worker.execute { val result = runCatching(block).onFailure { recordCollectionFailure(applicationContext, it) }; runOnUiThread {
            // Activity 已销毁或正在结束时丢弃结果。
            if (isDestroyed || isFinishing) return@runOnUiThread
            // Controls are re-enabled before done runs, because done usually rebuilds the screen.
            busy = false; setControls(body, true); result.onSuccess(done)
            // A 401 means an expired session and leads to login. On the center screen, other
            // errors also add a retry button that reloads it.
            result.onFailure { if (it is AnyWebHttpException && it.status == 401) login("登录已失效，请重新登录。") else { CollectionUi.feedback(this, collectionBusinessError(it), true); if (form == "center") action("重试") { center() } } }
        } }
    }
    /**
     * Recurses through every descendant, so nested rows and buttons follow the parent state.
     */
    private fun setControls(view: View, enabled: Boolean) { view.isEnabled = enabled; if (view is ViewGroup) for (index in 0 until view.childCount) setControls(view.getChildAt(index), enabled) }
    // 没有需要保存的草稿，直接报告成功。
    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) = onComplete(Result.success(Unit))

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 输入法可见时先只收起输入法。
        if (dismissVisibleIme(this)) return
        if (busy) return
        // From register or reset, back goes to login. A signed-in user without the recovery-login
        // extra leaves normally. Otherwise finishAffinity closes this activity's affinity group in
        // the task.
        if (form in listOf("register", "reset")) login() else if (client.isSignedIn() && !intent.getBooleanExtra("anyfield.access.recovery-login", false)) super.onBackPressed() else finishAffinity()
    }
    override fun onStop() {
        // 进入后台时清空密码字段。
        secrets.forEach { it.setText("") }
        super.onStop()
    }
    /**
     * shutdown refuses new work but lets queued tasks such as a pending logout finish. Results
     * arriving later are dropped by the isDestroyed check in run.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
    private fun dp(value: Int) = CollectionUi.dp(this, value)
}
