// Replacement server (stub, not part of the app): app updates on service.example, the host of the
// usage-rights check, whose release answers name it (the check itself still always refuses). A release is
// published with POST /stub-admin/releases?versionCode=&versionName=&fileName= (the APK as the body); the
// server answers the release JSON an access check would carry (GET /stub-admin/releases/latest gives it
// again) and serves the APK at /downloads/anyfield/<versionName>/<fileName>.
package com.selterio.anyfield.stubserver

import org.json.JSONArray
import org.json.JSONObject

object UpdateRoutes : StubArea {
    private val service = setOf(StubHosts.SERVICE)

    override fun register(server: StubServer) {
        server.route("POST", "/stub-admin/releases", service) { call ->
            val versionCode = call.query["versionCode"]?.toLongOrNull() ?: 0L
            val versionName = call.query["versionName"].orEmpty()
            val fileName = call.query["fileName"].orEmpty()
            if (versionCode <= 0 || !Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(versionName) ||
                !Regex("[A-Za-z0-9._-]+\\.apk").matches(fileName) || call.body.size !in 1..10_485_760
            ) throw StubError(400, "INVALID_RELEASE", "版本信息无效")
            call.store.putBlob("release/$versionName/$fileName", call.body)
            val release = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("sizeBytes", call.body.size).put("sha256", StubStore.sha256(call.body))
                .put("downloadUrl", "https://${StubHosts.SERVICE}/downloads/anyfield/$versionName/$fileName").put("releaseNotes", JSONArray())
            call.store.area(AREA).put("latest", release)
            StubReply.json(release)
        }
        server.route("GET", "/stub-admin/releases/latest", service) { call ->
            StubReply.json(call.store.area(AREA).optJSONObject("latest") ?: throw StubError(404, "NO_RELEASE", "尚未发布版本"))
        }
        server.route("GET", "/downloads/anyfield/{versionName}/{fileName}", service) { call ->
            val bytes = call.store.blob("release/${call.param("versionName")}/${call.param("fileName")}")
                ?: throw StubError(404, "NOT_FOUND", "更新包不存在")
            StubReply(200, bytes, "application/vnd.android.package-archive")
        }
    }

    private const val AREA = "updates"
}
