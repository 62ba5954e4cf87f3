/*
 * Drives AccountActivity through its on-screen labels with the ScreenKit helpers: registration,
 * sign-in, sign-out, moving and renewing a subscription, a password reset, and the resend
 * countdown. Each test calls ScreenKit.startBehindChecks() before it builds an activity, and
 * open() gives a fresh activity each time. Server work finishes after a click returns, so each
 * step that needs an answer polls with waitUntil until a label or the sign-in state shows it. SMS
 * codes come from smsCode, keyed by the phone and the purpose of the code.
 */
package com.selterio.anyfield

import android.os.Looper
import android.provider.Settings
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.shows
import com.selterio.anyfield.ScreenKit.smsCode
import com.selterio.anyfield.ScreenKit.type
import com.selterio.anyfield.ScreenKit.waitUntil
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// The account screen against the replacement sign-in and billing servers.
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * setup() runs the whole lifecycle up to a visible activity; every call returns a new
     * instance, so a later open() sees the state stored by an earlier one.
     */
    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    /**
     * Starts from the first page, where the register entry is shown, and ends on the login page.
     * Each wait sits between a request and the step that needs its answer.
     */
    private fun register(activity: AccountActivity, phone: String, password: String) {
        click(activity, "注册或开通")
        type(activity, "手机号", phone)
        click(activity, "获取短信验证码")
        // The countdown label is the screen's sign that the send request ended; only after that is
        // the code for this phone and the "anyfield_open" purpose read.
        waitUntil("the opening code") { shows(activity, "秒后重发") }
        type(activity, "短信验证码", smsCode(phone, "anyfield_open"))
        click(activity, "下一步")
        waitUntil("the profile page") { shows(activity, "完善注册资料") }
        type(activity, "姓名", "张三"); type(activity, "公司名称", "示例测绘")
        type(activity, "设置密码", password); type(activity, "确认密码", password)
        click(activity, "确认开通")
        waitUntil("the login page") { shows(activity, "登录账号") }
    }

    /**
     * Types and clicks only, without waiting, so each caller waits for its own outcome, whether a
     * sign-in or a refusal.
     */
    private fun signIn(activity: AccountActivity, phone: String, password: String) {
        type(activity, "手机号", phone); type(activity, "密码", password)
        click(activity, "登录")
    }

    @Test
    fun registerSignInSeeThisDeviceBoundAndLogOut() {
        ScreenKit.startBehindChecks()
        val activity = open()
        register(activity, "13800000001", "secret-password-1")
        signIn(activity, "13800000001", "secret-password-1")
        // Polled because the sign-in finishes after the click. The state is read through a new
        // AnyWebClient over the activity.
        waitUntil("the sign-in") { AnyWebClient(activity).isSignedIn() }

        // The check would now approve the new sign-in; the app starts again with that approval.
        ScreenKit.startBehindChecks()
        val center = open()
        waitUntil("the account center") { shows(center, "本机设备") }
        // The device code that DeviceIdentity derives for this activity has to be on the account
        // center page.
        assertTrue(shows(center, DeviceIdentity.displayCode(center)))
        assertTrue(shows(center, "当前设备没有 AnyField 会员"))
        click(center, "退出账号")
        // Checked right after the click with no wait, so signing out has to take effect before
        // click() returns.
        assertFalse(AnyWebClient(center).isSignedIn())
        assertTrue(shows(center, "登录账号"))
    }

    @Test
    fun subscriptionOfAnotherDeviceMovesHereAndRenewingMakesAnUnpaidOrder() {
        // signUp's answer is handed to startBehindChecks, so the app starts already signed in; the
        // returned Application is used to set the device id.
        val app = ScreenKit.startBehindChecks(login = ScreenKit.signUp("13800000002"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "old-device")
        // open() sits inside the lambda, so every poll builds a new activity until one shows this
        // device bound as "old-device".
        waitUntil("the first device bound") { shows(open(), "本机设备") }
        // The billing stand-in answers unpaid; this test's own call gives the old device a subscription.
        ScreenKit.portal("/stub-admin/subscriptions", "POST", JSONObject().put("phone", "13800000002"))

        // Same account, new system device id: the subscription granted to "old-device" now belongs
        // to another device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "new-device")
        val activity = open()
        waitUntil("the other device's membership") { shows(activity, "其他设备会员") }
        assertTrue(shows(activity, "当前设备没有 AnyField 会员"))
        click(activity, "转到当前设备")
        click(activity, "发送转移确认码")
        waitUntil("the transfer code") { shows(activity, "秒后重发") }
        type(activity, "短信验证码", smsCode("13800000002", "transfer_subscription"))
        click(activity, "确认转移")
        // The label and the "有效至" line come as one text joined by a newline, so the check matches
        // both lines at once.
        waitUntil("the membership on this device") { shows(activity, "AnyField 会员（30 天）\n有效至") }
        assertFalse(shows(activity, "其他设备会员"))

        click(activity, "订阅或续订")
        click(activity, "发送订阅确认码")
        waitUntil("the subscription code") { shows(activity, "秒后重发") }
        type(activity, "短信验证码", smsCode("13800000002", "subscribe"))
        click(activity, "生成支付宝订单")
        // The order is shown once its amount, ¥19.90, appears.
        waitUntil("the unpaid order") { shows(activity, "金额 ¥19.90") }
    }

    @Test
    fun resetPasswordSignsInWithTheNewPasswordOnly() {
        ScreenKit.startBehindChecks()
        val activity = open()
        register(activity, "13800000003", "secret-password-3")
        click(activity, "忘记密码")
        type(activity, "手机号", "13800000003")
        click(activity, "获取短信验证码")
        waitUntil("the reset code") { shows(activity, "秒后重发") }
        type(activity, "短信验证码", smsCode("13800000003", "reset_password"))
        // The field asks for at least 12 characters; "renewed-password-3" has 18.
        type(activity, "新密码（至少 12 位）", "renewed-password-3"); type(activity, "确认新密码", "renewed-password-3")
        click(activity, "重置密码")
        waitUntil("the login page") { shows(activity, "登录账号") }
        // The old password is tried first and must be refused.
        signIn(activity, "13800000003", "secret-password-3")
        // The refusal shows only as the login button being enabled again, so that is taken as the
        // end of the failed attempt.
        waitUntil("the refusal") { ScreenKit.text(activity, "登录", clickable = true)?.isEnabled == true }
        assertFalse(AnyWebClient(activity).isSignedIn())
        signIn(activity, "13800000003", "renewed-password-3")
        waitUntil("the sign-in") { AnyWebClient(activity).isSignedIn() }
    }

    @Test
    fun resendComesBackWhenTheCountdownEndsWhileAnotherActionRuns() {
        ScreenKit.startBehindChecks()
        val activity = open()
        click(activity, "注册或开通")
        type(activity, "手机号", "13800000004")
        click(activity, "获取短信验证码")
        waitUntil("the opening code") { shows(activity, "秒后重发") }
        // A code that cannot be valid, so the next step is refused.
        type(activity, "短信验证码", "000000")
        // The countdown's last tick falls due while the wrong code is being checked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        click(activity, "下一步")
        waitUntil("the refusal") { ScreenKit.text(activity, "下一步", clickable = true)?.isEnabled == true }
        // Runs the main looper's due tasks, among them the countdown tick that fell due during the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The resend button must be usable again after both the check and the countdown have
        // ended.
        assertTrue(ScreenKit.text(activity, "获取短信验证码", clickable = true)!!.isEnabled)
    }
}
