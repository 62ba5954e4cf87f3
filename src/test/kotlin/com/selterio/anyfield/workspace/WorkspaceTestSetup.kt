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
import com.selterio.anyfield.access.AccessApprovalStore
import com.selterio.anyfield.access.ClientAccessApproval
import com.selterio.anyfield.access.ClientAccessPolicy
import com.selterio.anyfield.access.ClientAccessScope
import com.selterio.anyfield.access.ClientAccessTime
import com.selterio.anyfield.access.ClientAccessTransport
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.telemetry.TelemetryState
import com.selterio.anyfield.template.InstalledTemplate
import java.io.File
import java.net.ConnectException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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

    fun enter(vararg permissions: String): Application {
        val app = AnyFieldProcess.restart { app ->
            TelemetryState(File(app.noBackupFilesDir, "telemetry-v1/state.json")).apply { acceptBasic(); acceptForegroundLocation() }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, *permissions)
            AccessApprovalStore(app).write(approval(app))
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

    private fun approval(app: Application): ClientAccessApproval {
        val now = ClientAccessTime(
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT),
        )
        return ClientAccessApproval(
            ClientAccessScope(ENDPOINT, ClientAccessScope.fingerprint(ENDPOINT, ""), 138L),
            ClientAccessPolicy.ANONYMOUS_PRINCIPAL_ID,
            true,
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

    /** A local project of the template, made through the app's own repository. */
    fun project(app: Application, template: InstalledTemplate): SurveyProject {
        val repository = repository(app)
        return repository.javaClass.getMethod("create", String::class.java, InstalledTemplate::class.java, Boolean::class.javaPrimitiveType, String::class.java)
            .invoke(repository, "东区调查", template, false, null) as SurveyProject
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
