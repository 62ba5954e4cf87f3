package com.selterio.anyfield.workspace

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.access.AccessApprovalStore
import com.selterio.anyfield.access.ClientAccessApproval
import com.selterio.anyfield.access.ClientAccessPolicy
import com.selterio.anyfield.access.ClientAccessScope
import com.selterio.anyfield.access.ClientAccessTime
import com.selterio.anyfield.access.ClientAccessTransport
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.telemetry.TelemetryState
import com.selterio.anyfield.template.InstalledTemplate
import com.selterio.anyfield.template.TemplateRepository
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

/**
 * A test's own way in behind the licence and purchase checks, in its own run only: the privacy
 * consent given, an access approval written through AccessApprovalStore while the access host is
 * unreachable (honoured for 24 h), and a throwaway key pair whose public key and signed baseline
 * policy (no paid pages) are placed among the test's assets. The project screens are reached by
 * name, as they stay out of the build until the start's cycle comes in.
 */
object WorkspaceTestSetup {
    private const val ENDPOINT = "https://service.example/api/v1/products/anyfield/access-check?contract=v2"

    /** Starts the app behind the checks; with a login answer of the server (see signUp) it starts signed in. */
    fun enter(vararg permissions: String, login: JSONObject? = null): Application {
        val app = AnyFieldProcess.restart { app ->
            TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, *permissions)
            // The sign-in as a restarted process finds it on disk.
            login?.let { AnyWebClient(app, sessionEvents = { _, _ -> }).establishSession(it.getString("accessToken"), it.getJSONObject("user"), it.getString("expiresAt")) }
            AccessApprovalStore(app).write(approval(app, login))
            addPolicyAssets(app)
        }
        // The access host can't be reached from here on: the check falls back to the approval.
        val coordinator = coordinator(app)
        coordinator.javaClass.getDeclaredField("transport").apply { isAccessible = true }
            .set(coordinator, ClientAccessTransport(ENDPOINT, { throw ConnectException("access host unreachable") }))
        settle { coordinator.javaClass.getMethod("allowed").invoke(coordinator) == true }
        return app
    }

    private fun coordinator(app: Application): Any {
        val companion = Class.forName("com.selterio.anyfield.access.ClientAccessCoordinator").getField("Companion").get(null)
        return companion.javaClass.getMethod("get", Context::class.java).invoke(companion, app)
    }

    private fun approval(app: Application, login: JSONObject?): ClientAccessApproval {
        val token = login?.getString("accessToken").orEmpty()
        val now = ClientAccessTime(
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT),
        )
        return ClientAccessApproval(
            ClientAccessScope(ENDPOINT, ClientAccessScope.fingerprint(ENDPOINT, token), 138L),
            login?.getJSONObject("user")?.getString("id") ?: ClientAccessPolicy.ANONYMOUS_PRINCIPAL_ID,
            login == null,
            now,
            now,
            JSONObject().put("versionCode", 138).put("versionName", "0.3.78").put("sizeBytes", 1024)
                .put("sha256", "0".repeat(64)).put("downloadUrl", "https://service.example/downloads/anyfield/0.3.78/anyfield.apk")
                .put("releaseNotes", JSONArray()).toString(),
            false,
        )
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
            .put("keyId", "workspace-test").put("payloadBase64", Base64.getEncoder().encodeToString(payload))
            .put("signatureBase64", Base64.getEncoder().encodeToString(signature))
        val assets = File.createTempFile("workspace-test-assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(assets.outputStream()).use { zip ->
            mapOf(
                "access-policy-key-id.txt" to "workspace-test".toByteArray(),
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

    /** A project of the template made through the app's own repository: local, or a collaboration project of the account. */
    fun project(app: Application, template: InstalledTemplate, accountId: String? = null): SurveyProject {
        val repository = repository(app)
        return repository.javaClass.getMethod("create", String::class.java, InstalledTemplate::class.java, Boolean::class.javaPrimitiveType, String::class.java)
            .invoke(repository, "东区调查", template, accountId != null, accountId) as SurveyProject
    }

    /** A template the replacement server publishes, installed as the new-project screen installs it. */
    fun installed(app: Application, templateId: String): InstalledTemplate {
        val templates = TemplateRepository(app)
        return templates.installedTemplates().firstOrNull { it.definition.id == templateId }
            ?: templates.downloadTemplate(templates.refreshPublishedCatalog().single { it.templateId == templateId })
    }

    /** A new account on the replacement server, signed in: its login answer. */
    fun signUp(): JSONObject {
        val phone = "139" + (10_000_000..99_999_999).random()
        portal("POST", "/api/auth/sms", JSONObject().put("phone", phone).put("purpose", "anyfield_open"))
        val code = portal("GET", "/stub-admin/sms?phone=$phone&purpose=anyfield_open").getString("code")
        portal("POST", "/api/auth/register", JSONObject().put("product", "anyfield").put("phone", phone).put("smsCode", code)
            .put("fullName", "测试员").put("companyName", "测绘队").put("password", "field-survey-2026"))
        return portal("POST", "/api/v1/auth/login", JSONObject().put("product", "anyfield").put("phone", phone).put("password", "field-survey-2026"))
    }

    /** Calls the server as another install or the console would. */
    fun portal(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL("https://www.survey-portal.example$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
        }
        val text = (if (connection.responseCode < 300) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        check(connection.responseCode < 300) { "$method $path: ${connection.responseCode} $text" }
        return JSONObject(text)
    }

    fun stored(app: Application, projectId: String): SurveyProject {
        val repository = repository(app)
        return repository.javaClass.getMethod("find", String::class.java).invoke(repository, projectId) as SurveyProject
    }

    private fun repository(app: Application): Any =
        Class.forName("com.selterio.anyfield.project.ProjectRepository")
            .getConstructor(Context::class.java, Function0::class.java)
            .newInstance(app, { "workspace-test" })

    /** Opens the project's workspace and waits until its pages are shown. */
    fun open(app: Application, project: SurveyProject): Activity {
        val activity = AnyFieldProcess.start(
            Intent().setClassName(app, "com.selterio.anyfield.ProjectActivity").putExtra("project_id", project.id),
        ).get()
        settle { project.name in AnyFieldProcess.texts(activity.window.decorView) }
        return activity
    }

    /** Runs the main thread until the condition holds (work on other threads posts back to it). */
    fun settle(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(30)
        }
        check(condition()) { "the screen did not get there" }
    }

    fun <T : View> find(root: View, type: Class<T>, match: (T) -> Boolean = { true }): T? = when {
        type.isInstance(root) && match(type.cast(root)) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type, match) }
        else -> null
    }

    /** Presses the text as a finger does: the view showing it or the row it stands in. */
    fun click(root: View, text: String) {
        val shown = checkNotNull(find(root, TextView::class.java) { it.isShown && it.text.toString() == text }) { "“$text” is not shown" }
        generateSequence<View>(shown) { it.parent as? View }.first { it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
