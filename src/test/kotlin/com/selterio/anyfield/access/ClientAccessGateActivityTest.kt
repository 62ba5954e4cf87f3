/*
 * Tests ClientAccessGateActivity against the access check that StubServer serves. In the first
 * test the coordinator's own check runs; the test opens the gate the app started and then retries
 * from it. In the second, reflection swaps the coordinator's private transport for a connection
 * that allows the client but names a newer release uploaded to the server. With DeviceArchives
 * shadowing the package manager, the gate downloads that release, checks it against the device's
 * package and signer, and starts the install. Both tests build a plain activity and then open, as
 * the gate, whatever activity the app started next.
 */
package com.selterio.anyfield.access

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.AppPackageInstaller
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.stubserver.StubServer
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Gives the lowercase hex SHA-256 of the bytes, which keys DeviceArchives.read and names the
 * exported update file.
 */
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The replacement access check on service.example refuses every client. */
@RunWith(RobolectricTestRunner::class)
class ClientAccessGateActivityTest {
    /**
     * The exact refusal text; the coordinator's status and the gate's message are both compared
     * with it.
     */
    private val refusal = "此为替代服务器，不授予 AnyField 使用许可。"

    /**
     * The gate's message is taken as the second shown text on its screen, so it depends on the
     * order of the gate's layout.
     */
    private fun message(gate: Activity) = ScreenKit.texts(gate)[1]

    @Test
    fun aRefusalOpensTheGateAndRetryChecksAgain() {
        StubServer.startOnce()
        // Consent given and precise location granted, so only the access check stands before work.
        val app = ScreenKit.startConsented()
        Robolectric.buildActivity(Activity::class.java).setup()
        // The coordinator's check, made on its own thread, comes back.
        waitUntil("the refusal") { ClientAccessCoordinator.get(app).status().message == refusal }
        // The app answers the refusal by starting the gate; the test takes that pending intent
        // from the shadow application and builds it.
        val gate = AnyFieldProcess.start(shadowOf(app).nextStartedActivity).get()
        assertEquals("com.selterio.anyfield.access.ClientAccessGateActivity", gate.javaClass.name)
        assertEquals(refusal, message(gate))

        ScreenKit.text(gate, "重新验证")!!.performClick()
        // Right after the tap the gate shows its checking text, before the second answer arrives
        // from the coordinator's thread.
        assertEquals("正在检查更新…", message(gate))
        waitUntil("the second refusal") { message(gate) == refusal }
        assertEquals(refusal, message(gate))
        // After the second refusal the gate is still open.
        assertFalse(gate.isFinishing)
    }

    @Test
    @Config(shadows = [DeviceArchives::class])
    fun anAnswerAskingForANewerVersionDownloadsTheServersReleaseAndOpensTheInstall() {
        StubServer.startOnce()
        // 4096 counting bytes form the uploaded archive, and their digest is what identifies it to
        // DeviceArchives.
        val apk = ByteArray(4096) { it.toByte() }
        // Uploads the archive to the server as release 139, version 0.3.79. The server's JSON
        // answer describes the release and is put into the check answer below.
        val release = (URL("https://service.example/stub-admin/releases?versionCode=139&versionName=0.3.79&fileName=AnyField-0.3.79.apk")
            .openConnection() as HttpsURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(apk) }
            JSONObject(inputStream.bufferedReader().readText())
        }
        val app = ScreenKit.startConsented()
        // In this test's own run the check's answer asks for the release; the replacement check refuses.
        val answer = { nonce: String -> JSONObject().put("schema", "anyweb.client-access-check/v2").put("product", "anyfield")
            .put("nonce", nonce).put("allowed", true).put("anonymous", true).put("principalId", ClientAccessPolicy.ANONYMOUS_PRINCIPAL_ID)
            .put("checkedAt", Instant.now().toString()).put("validUntil", Instant.now().plusSeconds(10).toString()).put("release", release) }
        // Sets the coordinator's private transport field by reflection, so the check gets its
        // answer without any network call; the device code comes from DeviceIdentity.
        ClientAccessCoordinator::class.java.getDeclaredField("transport").apply { isAccessible = true }.set(ClientAccessCoordinator.get(app),
            ClientAccessTransport("https://service.example/api/v1/products/anyfield/access-check?contract=v2", { url -> object : HttpURLConnection(url) {
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
                override fun getResponseCode() = 200
                // Cache-Control is the only header set, to no-store; every other header reads as
                // null.
                override fun getHeaderField(name: String?) = if (name == "Cache-Control") "no-store" else null
                // The nonce is everything after "nonce=" in the query, so it must be the query's
                // last parameter.
                override fun getInputStream(): InputStream = answer(url.query.substringAfter("nonce=")).toString().byteInputStream()
            } }, deviceCode = { DeviceIdentity.deviceCode(app) }))
        // The device's part: the package manager reads the archive's manifest and signer, and allows installs.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(32) { 7 }))) }
        // The running app and the archive are given the same signing info, so the downloaded
        // archive can match the installed package.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        // DeviceArchives reports this package, version 0.3.79 and code 139, for any archive whose
        // bytes hash the same as apk.
        DeviceArchives.read[sha256(apk)] = PackageInfo().apply {
            packageName = app.packageName; versionName = "0.3.79"; longVersionCode = 139; signingInfo = signer
        }
        // Allowing package installs lets the gate go on from the download to the install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil("the required update") { ClientAccessCoordinator.get(app).status().requiredRelease != null }
        val gate = AnyFieldProcess.start(shadowOf(app).nextStartedActivity).get()
        // The update is tapped only after the coordinator reports the drafts saved.
        waitUntil("the drafts saved") { ClientAccessCoordinator.get(app).draftsSaved() }
        ScreenKit.click(gate, "更新到 0.3.79")
        waitUntil("the install") { AppPackageInstaller.isInstalling(gate) }
        assertTrue(AppPackageInstaller.matchesRelease(gate, release))
        // The download lands in the exports folder, named by version and the first 12 hex
        // characters of the digest, and must hold exactly the uploaded bytes.
        assertArrayEquals(apk, File(gate.getExternalFilesDir("exports"), "AnyField-update-0.3.79-${sha256(apk).take(12)}.apk").readBytes())
        assertEquals("正在安装更新…", message(gate))
        // While the install runs, the coordinator still does not allow work.
        assertFalse(ClientAccessCoordinator.get(app).allowed())
    }

    /** The package manager as a device has it: it reads an archive's package, version and signer (here, by the archive's digest). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class DeviceArchives : ShadowApplicationPackageManager() {
        /**
         * Reads the whole archive, hashes it and looks the hash up, so an archive the test did not
         * register gives null.
         */
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
            read[sha256(File(archiveFilePath).readBytes())]

        companion object {
            /**
             * Lives in the companion object, so every shadow instance sees the entries the test
             * puts in before the gate reads the archive.
             */
            val read = mutableMapOf<String, PackageInfo>()
        }
    }
}
