// Replacement server (stub, not part of the app): the usage-rights check on service.example and the
// membership policy on www.survey-portal.example. The check is a licence server: its replacement always
// refuses (allowed:false with a message, in the shape ClientAccessPolicy validates). No key is made for the
// signed membership policy, so none is served.
package com.selterio.anyfield.stubserver

import java.time.Instant
import org.json.JSONObject

object AccessRoutes : StubArea {
    override fun register(server: StubServer) {
        server.route("GET", "/api/v1/products/anyfield/access-check", setOf(StubHosts.SERVICE)) { call ->
            val nonce = call.query["nonce"].orEmpty()
            if (call.query["contract"] != "v2" || !Regex("[a-zA-Z0-9-]{16,80}").matches(nonce)) {
                throw StubError(400, "INVALID_REQUEST", "验证请求无效")
            }
            val deviceCode = call.header("X-Any-Device-Code")
            if (!Regex("[a-f0-9]{64}").matches(deviceCode)) throw StubError(400, "INVALID_DEVICE", "设备登记信息无效")
            // An unknown or expired bearer is answered 401, which the app treats as a revoked sign-in.
            val account = AccountRoutes.optionalAccount(call)
            call.store.area("access").child("checks").put(deviceCode, JSONObject()
                .put("accountId", account?.getString("id") ?: JSONObject.NULL).put("checkedAt", Instant.now().toString()))
            StubReply.json(
                JSONObject().put("schema", "anyweb.client-access-check/v2").put("product", "anyfield").put("nonce", nonce)
                    .put("allowed", false).put("anonymous", account == null)
                    .put("message", "此为替代服务器，不授予 AnyField 使用许可。"),
                headers = mapOf("Cache-Control" to "no-store"),
            )
        }
        server.route("GET", "/api/v1/anyfield/access-policy", setOf(StubHosts.PORTAL)) { _ ->
            throw StubError(404, "ACCESS_POLICY_UNAVAILABLE", "替代服务器不提供签名的会员页面策略")
        }
    }
}
