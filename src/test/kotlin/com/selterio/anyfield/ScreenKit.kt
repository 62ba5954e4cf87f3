package com.selterio.anyfield

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.selterio.anyfield.access.AccessApprovalStore
import com.selterio.anyfield.access.AndroidClientAccessClock
import com.selterio.anyfield.access.ClientAccessApproval
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.access.ClientAccessPolicy
import com.selterio.anyfield.access.ClientAccessScope
import com.selterio.anyfield.stubserver.StubServer
import com.selterio.anyfield.telemetry.TelemetryState
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app for a screen or sync test and drives its screens: finds views by text or hint and
 * waits for background work.
 */
object ScreenKit {
    private const val ACCESS_ENDPOINT = "https://service.example/api/v1/products/anyfield/access-check?contract=v2"
    private val direct = ProxySelector.getDefault()

    /**
     * A new process of the app that begins behind the usage-rights check, in this test's own run:
     * the check's host is unreachable (a proxy that answers nothing), and the approval the check
     * would have given the current sign-in is written through the app's AccessApprovalStore, which
     * the coordinator honours offline for 24 h. Consent is given and precise location granted.
     */
    fun startBehindChecks(): Application {
        StubServer.startOnce()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "service.example") listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
                else direct.select(uri)
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        // The earlier process's runtimes first finish what a sign-in asked of them (the check drops
        // its approval on a new sign-in), so they leave the approval written below alone.
        repeat(20) { idle(); Thread.sleep(25) }
        val app = AnyFieldProcess.restart { app ->
            TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val session = AnyWebClient(app).captureSession()
            val now = AndroidClientAccessClock(app).now()
            val anonymous = session.accessToken.isBlank()
            AccessApprovalStore(app).write(ClientAccessApproval(
                ClientAccessScope(ACCESS_ENDPOINT, ClientAccessScope.fingerprint(ACCESS_ENDPOINT, session.accessToken), 138L),
                if (anonymous) ClientAccessPolicy.ANONYMOUS_PRINCIPAL_ID else session.accountId, anonymous, now, now,
                JSONObject().put("versionCode", 138).put("versionName", "0.3.78").put("sizeBytes", 1).put("sha256", "0".repeat(64))
                    .put("downloadUrl", "https://service.example/downloads/anyfield/0.3.78/anyfield.apk").put("releaseNotes", JSONArray()).toString(),
                false,
            ))
        }
        waitUntil("the cached approval") { ClientAccessCoordinator.get(app).allowed() }
        return app
    }

    /** Ends what startBehindChecks set for this test's run. */
    fun end() = ProxySelector.setDefault(direct)

    /** Signs in through the app's own client (the account screen's calls), registering the phone first. */
    fun signIn(app: Application, phone: String, password: String = "secret-password-0") {
        val client = AnyWebClient(app)
        portal("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", "anyfield_open"))
        AnyFieldOpening.open(client, phone, smsCode(phone, "anyfield_open"),
            AnyFieldOpening.check(client, phone, smsCode(phone, "anyfield_open")), "张三", "示例测绘", password, password)
        val login = client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", phone).put("password", password).put("product", "anyfield"))
        client.establishSession(login.getString("accessToken"), login.getJSONObject("user"), login.getString("expiresAt"))
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun roots(activity: Activity): List<View> =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView) + activity.window.decorView

    fun text(activity: Activity, text: String, clickable: Boolean = false): TextView? = roots(activity).asSequence().flatMap { views(it) }
        .filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text && it.isShown && (!clickable || it.isClickable) }

    fun shows(activity: Activity, part: String): Boolean = roots(activity).flatMap { views(it) }
        .filterIsInstance<TextView>().any { it.isShown && part in it.text.toString() }

    /** A tap, refused while the usage-rights check holds the screen (its overlay takes every touch). */
    fun click(activity: Activity, label: String) {
        check(views(activity.window.decorView).none { it.contentDescription == "正在验证，暂时无法作业" }) { "the screen is held by the usage-rights check" }
        val view = text(activity, label, clickable = true) ?: throw AssertionError("no \"$label\" on screen")
        view.performClick()
        idle()
    }

    fun type(activity: Activity, hint: String, value: String) {
        val field = roots(activity).flatMap { views(it) }.filterIsInstance<EditText>()
            .firstOrNull { it.hint?.toString() == hint && it.isShown } ?: error("no field \"$hint\"")
        field.setText(value)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The SMS code the replacement server logged for this phone and purpose (no SMS can be sent). */
    fun smsCode(phone: String, purpose: String): String = portal("/stub-admin/sms?phone=$phone&purpose=$purpose").getString("code")

    fun portal(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        (URL("https://www.survey-portal.example$path").openConnection() as HttpsURLConnection).run {
            requestMethod = method
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toString().toByteArray()) } }
            check(responseCode in 200..299) { "$method $path -> $responseCode" }
            JSONObject(inputStream.bufferedReader().use { it.readText() })
        }
}
