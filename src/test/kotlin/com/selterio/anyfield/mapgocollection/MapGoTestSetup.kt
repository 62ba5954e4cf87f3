package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.selterio.anyfield.AnyFieldOpening
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.access.AccessApprovalStore
import com.selterio.anyfield.access.AndroidClientAccessClock
import com.selterio.anyfield.access.ClientAccessApproval
import com.selterio.anyfield.access.ClientAccessCoordinator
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
import java.util.Random
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The collection tests' way in: a new account on the replacement server, behind the usage-rights check in the test's own run. */
object MapGoTestSetup {
    private const val ACCESS = "https://service.example/api/v1/products/anyfield/access-check?contract=v2"
    private const val PASSWORD = "secret-password-0"
    private val direct = ProxySelector.getDefault()

    /**
     * A new process of the app, signed in to a new account, that begins behind the usage-rights
     * check in this test's own run: the check's host can't be reached (a proxy that answers
     * nothing) and the approval it would have given this sign-in is written through the app's
     * AccessApprovalStore, which the coordinator honours offline for 24 h. leave() undoes the proxy.
     */
    fun enter(): Application {
        StubServer.startOnce()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "service.example") listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))) else direct.select(uri)
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        val client = AnyWebClient(RuntimeEnvironment.getApplication())
        val phone = "139" + (1..8).joinToString("") { Random().nextInt(10).toString() }
        portal("/api/auth/sms", JSONObject().put("phone", phone).put("purpose", "anyfield_open"))
        val code = portal("/stub-admin/sms?phone=$phone&purpose=anyfield_open").getString("code")
        AnyFieldOpening.open(client, phone, code, AnyFieldOpening.check(client, phone, code), "张三", "示例测绘", PASSWORD, PASSWORD)
        val login = client.request("/api/v1/auth/login", "POST", JSONObject().put("phone", phone).put("password", PASSWORD).put("product", "anyfield"))
        client.establishSession(login.getString("accessToken"), login.getJSONObject("user"), login.getString("expiresAt"))
        // The sign-in's own work (the check drops its approval on a new sign-in) ends before the new process.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        val app = AnyFieldProcess.restart { app ->
            TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES)
            val session = AnyWebClient(app).captureSession()
            val now = AndroidClientAccessClock(app).now()
            AccessApprovalStore(app).write(ClientAccessApproval(
                ClientAccessScope(ACCESS, ClientAccessScope.fingerprint(ACCESS, session.accessToken), 138L), session.accountId, false, now, now,
                JSONObject().put("versionCode", 138).put("versionName", "0.3.78").put("sizeBytes", 1).put("sha256", "0".repeat(64))
                    .put("downloadUrl", "https://service.example/downloads/anyfield/0.3.78/anyfield.apk").put("releaseNotes", JSONArray()).toString(),
                false,
            ))
        }
        waitUntil("the cached approval") { ClientAccessCoordinator.get(app).allowed() }
        return app
    }

    fun leave() = ProxySelector.setDefault(direct)

    /** Joins as the collection home does, through its repository on the app's client. */
    fun joined(app: Application, code: String): CollectionProject {
        val client = AnyWebClient(app)
        return CollectionRepository(File(app.filesDir, "mapgo-collection-projects-v1"), client.accountId, object : CollectionTransport {
            override fun request(path: String, payload: JSONObject?) = client.request(path, if (payload == null) "GET" else "POST", payload, true)
            override fun download(asset: TemplateAsset) = client.download(asset.path, maxBytes = asset.size)
        }) {}.join(code)
    }

    /** A GET (or a POST of body) to the portal host, as a test's own call. */
    fun portal(path: String, body: JSONObject? = null): JSONObject =
        (URL("https://www.survey-portal.example$path").openConnection() as HttpsURLConnection).run {
            if (body != null) { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toString().toByteArray()) } }
            check(responseCode == 200) { "$path -> $responseCode" }
            JSONObject(inputStream.bufferedReader().use { it.readText() })
        }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }
}
