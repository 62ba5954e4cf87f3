package com.selterio.anyfield.stubserver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.selterio.anyfield.AccountActivity
import com.selterio.anyfield.AnyFieldOpening
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.mapgocollection.CollectionAccountActivity
import com.selterio.anyfield.telemetry.TelemetryState
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Sign-in against the replacement sign-in and billing stand-ins, through the app's account screens.
@RunWith(RobolectricTestRunner::class)
class AccountServerTest {
  private lateinit var app: Application
  private val phone = "139" + (10_000_000..99_999_999).random()

  @Before fun start() {
    StubServer.startOnce()
    app = restart()
  }

  /** A new process with the usage notice and precise location already agreed to. */
  private fun restart(prepare: (Application) -> Unit = {}) = AnyFieldProcess.restart {
    TelemetryState(File(it.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
    shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    prepare(it)
  }

  /** Brings up each screen the app starts until the named one is up. */
  private fun next(name: String): Activity {
    var found: Activity? = null
    until {
      generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.packageName == app.packageName }.forEach { intent ->
        val started = AnyFieldProcess.start(intent).get()
        if (intent.component!!.className == name) found = started
      }
      found != null
    }
    return found!!
  }

  /** Runs the main thread until the screen's background work has come back. */
  private fun until(condition: () -> Boolean) {
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
    error("timed out")
  }

  private fun fill(activity: Activity, hint: String, text: String) {
    fun find(view: View): EditText? = when {
      view is EditText && view.hint?.toString() == hint && view.isShown -> view
      view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
      else -> null
    }
    checkNotNull(find(activity.window.decorView)) { "no field “$hint”" }.setText(text)
  }

  private fun shows(activity: Activity, text: String) = text in AnyFieldProcess.texts(activity.window.decorView)

  /** The code the server wrote to its log for the phone. */
  private fun smsCode(purpose: String) = AnyWebClient(app).request("/stub-admin/sms?phone=$phone&purpose=$purpose").getString("code")

  @Test
  fun aPhoneRegistersWithItsSmsCodeAndSignsInUnpaid() {
    val screen = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    AnyFieldProcess.click(screen, "注册或开通")
    fill(screen, "手机号", phone)
    AnyFieldProcess.click(screen, "获取短信验证码")
    until { AnyFieldProcess.texts(screen.window.decorView).any { it.endsWith("秒后重发") } }
    val code = smsCode("anyfield_open")
    fill(screen, "短信验证码", code)
    AnyFieldProcess.click(screen, "下一步")
    until { shows(screen, "完善注册资料") }
    fill(screen, "姓名", "李测绘"); fill(screen, "公司名称", "东区测绘队")
    fill(screen, "设置密码", "field-survey-2026"); fill(screen, "确认密码", "field-survey-2026")
    AnyFieldProcess.click(screen, "确认开通")
    until { shows(screen, "登录账号") }

    fill(screen, "手机号", phone); fill(screen, "密码", "field-survey-2026")
    AnyFieldProcess.click(screen, "登录")
    until { shows(screen, "李测绘") }
    assertTrue(shows(screen, "东区测绘队 · $phone"))
    // Billing answers unpaid; the device was bound on the way.
    assertTrue(shows(screen, "当前设备没有 AnyField 会员。免费功能可继续使用。"))
    assertTrue(AnyFieldProcess.texts(screen.window.decorView).any { it.endsWith("· " + DeviceIdentity.displayCode(app)) })
    val me = AnyWebClient(app).request("/api/account/me", authenticated = true).getJSONObject("user")
    assertEquals(AnyWebClient(app).accountId, me.getString("id"))
    // The code was accepted once.
    val again = runCatching { AnyFieldOpening.check(AnyWebClient(app), phone, code) }.exceptionOrNull()
    assertEquals(400, (again as AnyWebHttpException).status)
  }

  @Test
  fun aRevokedSignInIsRenewedThroughTheCollectionLogin() {
    val client = AnyWebClient(app, sessionEvents = { _, _ -> })
    client.request("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", "anyfield_open"))
    AnyFieldOpening.open(client, phone, smsCode("anyfield_open"), JSONObject(), "李测绘", "东区测绘队", "first-password", "first-password")
    val login = client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", phone).put("password", "first-password").put("product", "anyfield"))
    // Signed in from an earlier run; the password was reset since, which ends that sign-in on the server.
    app = restart { AnyWebClient(it, sessionEvents = { _, _ -> }).establishSession(login.getString("accessToken"), login.getJSONObject("user"), login.getString("expiresAt")) }
    client.request("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", "reset_password"))
    client.request("/api/auth/reset-password", "POST", JSONObject().put("phone", phone).put("smsCode", smsCode("reset_password")).put("newPassword", "second-password-2026"))

    // The check answers 401 for the dropped sign-in, and the gate hands over to the collection login.
    Robolectric.buildActivity(Activity::class.java).setup()
    val relogin = next(CollectionAccountActivity::class.java.name)
    fill(relogin, "请输入手机号", phone); fill(relogin, "请输入密码", "second-password-2026")
    AnyFieldProcess.click(relogin, "登录")
    until { relogin.isFinishing }
    assertEquals(login.getJSONObject("user").getString("id"), AnyWebClient(app).accountId)
    // The new sign-in is checked again, and the replacement refuses it as it refuses everyone.
    until { ClientAccessCoordinator.get(app).status().message == "此为替代服务器，不授予 AnyField 使用许可。" }
  }
}
