package com.selterio.anyfield

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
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
import com.selterio.anyfield.access.ClientAccessTransport
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.stubserver.StubServer
import com.selterio.anyfield.telemetry.TelemetryState
import com.selterio.anyfield.template.InstalledTemplate
import com.selterio.anyfield.template.TemplateRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.URL
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app for a screen or sync test, makes what the test starts from (an account, a project)
 * and drives its screens: finds views by text or hint and waits for background work.
 */
object ScreenKit {
    private const val ACCESS_ENDPOINT = "https://service.example/api/v1/products/anyfield/access-check?contract=v2"
    private const val HELD = "正在验证，暂时无法作业"

    /**
     * A new process of the app that begins behind the licence and purchase checks, in this test's own
     * run: consent given, precise location and the given permissions granted and, with a login answer
     * of the server (see signUp), signed in. The approval the usage-rights check would have given the
     * sign-in is written through the app's AccessApprovalStore, which the coordinator honours for 24 h
     * while the check's host can't be reached (its transport here can't connect); a throwaway key
     * pair's public key and a signed baseline policy (no paid pages) are placed among the test's assets.
     */
    fun startBehindChecks(vararg permissions: String, login: JSONObject? = null): Application {
        StubServer.startOnce()
        // The earlier process's runtimes first finish what a sign-in asked of them (the check drops
        // its approval on a new sign-in), so they leave the approval written below alone.
        repeat(20) { idle(); Thread.sleep(25) }
        val app = startConsented(*permissions) { app ->
            // The sign-in as a restarted process finds it on disk.
            login?.let { AnyWebClient(app, sessionEvents = { _, _ -> }).establishSession(it.getString("accessToken"), it.getJSONObject("user"), it.getString("expiresAt")) }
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
            addPolicyAssets(app)
        }
        val coordinator = ClientAccessCoordinator.get(app)
        ClientAccessCoordinator::class.java.getDeclaredField("transport").apply { isAccessible = true }
            .set(coordinator, ClientAccessTransport(ACCESS_ENDPOINT, { throw ConnectException("access host unreachable") }))
        waitUntil("the cached approval") { coordinator.allowed() }
        return app
    }

    /** A new process of the app with the usage notice, precise location and the given permissions agreed to. */
    fun startConsented(vararg permissions: String, prepare: (Application) -> Unit = {}): Application = AnyFieldProcess.restart { app ->
        TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, *permissions)
        prepare(app)
    }

    private fun addPolicyAssets(app: Application) {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val payload = JSONObject().put("schema", "anyfield.access-policy/v1").put("revision", 0)
            .put("compatibility", JSONObject().put("minClientVersionCode", 1)).put("templates", JSONArray())
            .toString().toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(payload)
            sign()
        }
        val baseline = JSONObject().put("schema", "anyfield.signed-access-policy/v1").put("algorithm", "SHA256withRSA")
            .put("keyId", "screen-test").put("payloadBase64", Base64.getEncoder().encodeToString(payload))
            .put("signatureBase64", Base64.getEncoder().encodeToString(signature))
        val assets = File.createTempFile("screen-test-assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(assets.outputStream()).use { zip ->
            mapOf(
                "access-policy-key-id.txt" to "screen-test".toByteArray(),
                "access-policy-public.der" to keys.public.encoded,
                "access-policy-baseline.json" to baseline.toString().toByteArray(),
            ).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, assets.path)
    }

    /** A new account on the replacement server, registered with the SMS code it logged: its login answer. */
    fun signUp(phone: String = "139" + (10_000_000..99_999_999).random(), password: String = "secret-password-0"): JSONObject {
        portal("/api/auth/sms", "POST", JSONObject().put("phone", phone).put("purpose", "anyfield_open"))
        portal("/api/auth/register", "POST", JSONObject().put("product", "anyfield").put("phone", phone).put("smsCode", smsCode(phone, "anyfield_open"))
            .put("fullName", "张三").put("companyName", "示例测绘").put("password", password))
        return portal("/api/v1/auth/login", "POST", JSONObject().put("product", "anyfield").put("phone", phone).put("password", password))
    }

    /** The SMS code the replacement server logged for this phone and purpose (no SMS can be sent). */
    fun smsCode(phone: String, purpose: String): String = portal("/stub-admin/sms?phone=$phone&purpose=$purpose").getString("code")

    /** Calls the replacement portal (started first if need be) as another install or the server's console would. */
    fun portal(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        StubServer.startOnce()
        val connection = URL("https://www.survey-portal.example$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
        }
        val ok = connection.responseCode in 200..299
        val text = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        check(ok) { "$method $path: ${connection.responseCode} $text" }
        return JSONObject(text)
    }

    /** A template the replacement server publishes, installed as the new-project screen installs it. */
    fun installed(app: Application, templateId: String): InstalledTemplate {
        val templates = TemplateRepository(app)
        return templates.installedTemplates().firstOrNull { it.definition.id == templateId }
            ?: templates.downloadTemplate(templates.refreshPublishedCatalog().single { it.templateId == templateId })
    }

    /** A project of the template: local, or a collaboration project of the account. */
    fun project(app: Application, template: InstalledTemplate, accountId: String? = null): SurveyProject =
        ProjectRepository(app).create("东区调查", template, accountId != null, accountId)

    /** Opens the project's workspace and waits until its pages are shown. */
    fun open(app: Application, project: SurveyProject): Activity {
        val activity = AnyFieldProcess.start(Intent(app, ProjectActivity::class.java).putExtra("project_id", project.id)).get()
        waitUntil("the workspace") { project.name in texts(activity) }
        return activity
    }

    /** The camera's answer to a capture request: the picture (a small blue one) as JPEG where the request asked for it, then RESULT_OK. */
    fun photoTaken(activity: Activity, capture: Intent, picture: Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }): ByteArray {
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        return jpeg
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(root: View, match: (T) -> Boolean = { true }): T? = views(root).filterIsInstance<T>().firstOrNull(match)

    /** The texts shown below the view, in the order they stand. */
    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The message PaperUi.feedback shows at the foot of the screen, if one is up. */
    fun feedback(activity: Activity): String? =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<TextView>("paper.feedback")?.text?.toString()

    private fun roots(activity: Activity): List<View> =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView) + activity.window.decorView

    fun text(activity: Activity, text: String, clickable: Boolean = false): TextView? = roots(activity).asSequence().flatMap { views(it) }
        .filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text && it.isShown && (!clickable || it.isClickable) }

    fun shows(activity: Activity, part: String): Boolean = roots(activity).flatMap { views(it) }
        .filterIsInstance<TextView>().any { it.isShown && part in it.text.toString() }

    /** A tap on the screen's open dialog or the activity: see click(root, …). */
    fun click(activity: Activity, text: String, match: (View) -> Boolean = { true }) = tap(roots(activity), text, match)

    /**
     * A tap as a finger gives it: on a button showing the text, else on the row the text stands in.
     * Refused while the usage-rights check holds the screen (its overlay takes every touch).
     */
    fun click(root: View, text: String, match: (View) -> Boolean = { true }) = tap(listOf(root), text, match)

    private fun tap(roots: List<View>, text: String, match: (View) -> Boolean) {
        val shown = roots.flatMap { views(it) }.filter { it is TextView && it !is EditText && it.isShown && it.text.toString() == text && match(it) }
        val target = shown.firstOrNull { it.isClickable } ?: shown.firstOrNull()?.let { generateSequence(it) { view -> view.parent as? View }.firstOrNull { view -> view.isClickable } }
            ?: throw AssertionError("no \"$text\" on screen to tap")
        check(views(target.rootView).none { it.contentDescription == HELD }) { "the screen is held by the usage-rights check" }
        target.performClick()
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
}
