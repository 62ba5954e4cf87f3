package com.selterio.anyfield.stubserver

import android.app.Activity
import android.app.Application
import com.selterio.anyfield.AccountActivity
import com.selterio.anyfield.AnyFieldOpening
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.smsCode
import com.selterio.anyfield.ScreenKit.type
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.mapgocollection.CollectionAccountActivity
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
    app = ScreenKit.startConsented()
  }

  /** Brings up each screen the app starts until the named one is up. */
  private fun next(name: String): Activity {
    var found: Activity? = null
    waitUntil(name) {
      generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.packageName == app.packageName }.forEach { intent ->
        val started = AnyFieldProcess.start(intent).get()
        if (intent.component!!.className == name) found = started
      }
      found != null
    }
    return found!!
  }

  private fun shows(activity: Activity, text: String) = text in ScreenKit.texts(activity)

  /** The replacement check refuses and holds the screens behind it: a tap here reaches the view itself. */
  private fun click(activity: Activity, text: String) = ScreenKit.text(activity, text)!!.performClick()

  @Test
  fun aPhoneRegistersWithItsSmsCodeAndSignsInUnpaid() {
    val screen = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    click(screen, "注册或开通")
    type(screen, "手机号", phone)
    click(screen, "获取短信验证码")
    waitUntil("the opening code") { ScreenKit.texts(screen).any { it.endsWith("秒后重发") } }
    val code = smsCode(phone, "anyfield_open")
    type(screen, "短信验证码", code)
    click(screen, "下一步")
    waitUntil("the profile page") { shows(screen, "完善注册资料") }
    type(screen, "姓名", "李测绘"); type(screen, "公司名称", "东区测绘队")
    type(screen, "设置密码", "field-survey-2026"); type(screen, "确认密码", "field-survey-2026")
    click(screen, "确认开通")
    waitUntil("the login page") { shows(screen, "登录账号") }

    type(screen, "手机号", phone); type(screen, "密码", "field-survey-2026")
    click(screen, "登录")
    waitUntil("the sign-in") { shows(screen, "李测绘") }
    assertTrue(shows(screen, "东区测绘队 · $phone"))
    // Billing answers unpaid; the device was bound on the way.
    assertTrue(shows(screen, "当前设备没有 AnyField 会员。免费功能可继续使用。"))
    assertTrue(ScreenKit.texts(screen).any { it.endsWith("· " + DeviceIdentity.displayCode(app)) })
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
    AnyFieldOpening.open(client, phone, smsCode(phone, "anyfield_open"), JSONObject(), "李测绘", "东区测绘队", "first-password", "first-password")
    val login = client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", phone).put("password", "first-password").put("product", "anyfield"))
    // Signed in from an earlier run; the password was reset since, which ends that sign-in on the server.
    app = ScreenKit.startConsented { AnyWebClient(it, sessionEvents = { _, _ -> }).establishSession(login.getString("accessToken"), login.getJSONObject("user"), login.getString("expiresAt")) }
    client.request("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", "reset_password"))
    client.request("/api/auth/reset-password", "POST", JSONObject().put("phone", phone).put("smsCode", smsCode(phone, "reset_password")).put("newPassword", "second-password-2026"))

    // The check answers 401 for the dropped sign-in, and the gate hands over to the collection login.
    Robolectric.buildActivity(Activity::class.java).setup()
    val relogin = next(CollectionAccountActivity::class.java.name)
    type(relogin, "请输入手机号", phone); type(relogin, "请输入密码", "second-password-2026")
    click(relogin, "登录")
    waitUntil("the login") { relogin.isFinishing }
    assertEquals(login.getJSONObject("user").getString("id"), AnyWebClient(app).accountId)
    // The new sign-in is checked again, and the replacement refuses it as it refuses everyone.
    waitUntil("the refusal") { ClientAccessCoordinator.get(app).status().message == "此为替代服务器，不授予 AnyField 使用许可。" }
  }
}
