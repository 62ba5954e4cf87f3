package com.selterio.anyfield.telemetry

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * JSON over HTTPS to the telemetry service. Tokens are sent only when present: the installation
 * token as X-Any-Installation-Token, the account token as a bearer.
 */
class HttpsTelemetryTransport(private val baseUrl: String) : TelemetryTransport {
    override fun request(
        path: String,
        method: String,
        body: JSONObject?,
        installationToken: String,
        accountToken: String,
    ): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + path)
        require(url.protocol == "https") { "遥测地址必须使用 HTTPS" }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            if (installationToken.isNotBlank()) connection.setRequestProperty("X-Any-Installation-Token", installationToken)
            if (accountToken.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $accountToken")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw TelemetryHttpException(status)
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
