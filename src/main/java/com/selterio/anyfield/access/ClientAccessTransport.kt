/*
 * Sends one verification request per call and maps its outcome to a ClientAccessResponse. verify
 * appends the nonce to the endpoint, sets timeouts and no-cache headers, and attaches a checked
 * device code and an optional bearer token. It then classifies the status: transient codes give
 * Unavailable, a capped 200 body gives Online, and anything else gives Rejected. Thrown errors
 * become responses rather than escaping.
 */
package com.selterio.anyfield.access

import com.selterio.anyfield.AccountSession

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.SSLException

import org.json.JSONObject

class ClientAccessTransport(
    private val endpoint: String,
    private val connectionFactory: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
    private val deviceCode: () -> String = { "" }
) {
    fun verify(session: AccountSession, nonce: String): ClientAccessResponse {
        // Set only once the request is fully configured; disconnected on every exit.
        var activeConnection: HttpURLConnection? = null
        return try {
            // With ?contract=v2 already present, the nonce is joined with & instead.
            val separator = if ('?' in endpoint) '&' else '?'
            val url = URL("$endpoint${separator}nonce=$nonce")
            require(url.protocol == "https") { "验证地址必须使用 HTTPS" }

            val connection = connectionFactory(url)
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store") // 明确禁止中间层或 HTTP 客户端缓存响应
            val code = deviceCode()
            // This runs before any network traffic, and the default supplier's empty string always
            // fails it, ending as Rejected.
            require(Regex("[a-f0-9]{64}").matches(code)) { "设备登记信息无效" }
            connection.setRequestProperty("X-Any-Device-Code", code)
            if (session.accessToken.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            activeConnection = connection

            val status = connection.responseCode
            when {
                status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                    status == 429 || status in 500..599 -> {
                    ClientAccessResponse.Unavailable("暂时无法连接验证服务")
                }
                status == HttpURLConnection.HTTP_OK -> {
                    // A 200 reply without no-store in Cache-Control is refused before its body is
                    // read.
                    require(connection.getHeaderField("Cache-Control")?.contains("no-store", ignoreCase = true) == true) { "验证响应缓存策略无效" }
                    val payload = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The check runs before writing, so a body of exactly 262144 bytes
                            // passes and one more byte is rejected.
                            require(output.size() + read <= 256 * 1024) { "验证响应过大" }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }.toString(Charsets.UTF_8)
                    ClientAccessResponse.Online(JSONObject(payload))
                }
                else -> {
                    // A 401 counts as revoked only when a token was actually sent.
                    val revoked = status == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        session.accessToken.isNotBlank()
                    ClientAccessResponse.Rejected(
                        if (revoked) {
                            "登录已失效，请重新登录"
                        } else {
                            "验证未通过，请重试或联系管理员"
                        },
                        revoked
                    )
                }
            }
        } catch (error: SSLException) {
            // SSLException extends IOException, so this catch must stay ahead of the IOException
            // one, or TLS failures would read as network outages.
            ClientAccessResponse.Rejected("验证服务的安全连接校验失败", false)
        } catch (error: IOException) {
            ClientAccessResponse.Unavailable("当前网络不可用")
        } catch (error: Exception) {
            // Catches failed require checks and malformed JSON bodies.
            ClientAccessResponse.Rejected("用户与版本验证响应无效", false)
        } finally {
            activeConnection?.disconnect()
        }
    }
}
