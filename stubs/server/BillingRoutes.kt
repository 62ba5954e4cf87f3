// Replacement server (stub, not part of the app): the billing stand-in on www.survey-portal.example. It
// takes no payment: orders stay unpaid, so accounts have no subscription and no features. Only a test's
// own call (POST /stub-admin/subscriptions) sets a subscription.
package com.selterio.anyfield.stubserver

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BillingRoutes : StubArea {
    private val portal = setOf(StubHosts.PORTAL)
    private val plan = JSONObject().put("id", "anyfield-member-30").put("product", "anyfield").put("name", "AnyField 会员（30 天）")
        .put("priceFen", 1990).put("periodDays", 30)
        .put("features", JSONArray(listOf("property-survey.sketch.v1", "property-survey.result-drawing.v1")))

    override fun register(server: StubServer) {
        server.route("POST", "/api/v1/orders", portal) { call ->
            val account = AccountRoutes.account(call)
            val body = call.json()
            if (body.optString("planId") != plan.getString("id")) throw StubError(404, "PLAN_NOT_FOUND", "套餐不存在")
            val device = device(call.store, account, body.optString("deviceId"))
            AccountRoutes.checkSms(call.store, body.optString("phone"), "subscribe", body.optString("smsCode"), consume = true)
            val orderNo = "AF" + StubStore.digits(16)
            val order = JSONObject().put("orderNo", orderNo).put("accountId", account.getString("id")).put("planId", plan.getString("id"))
                .put("deviceId", device.getString("id")).put("amountFen", plan.getInt("priceFen")).put("status", "unpaid")
                .put("qrCode", "https://${StubHosts.PORTAL}/pay/$orderNo").put("createdAt", Instant.now().toString())
            call.store.area(AREA).child("orders").put(orderNo, order)
            StubReply.json(JSONObject().put("order", order))
        }
        server.route("GET", "/pay/{orderNo}", portal) { call ->
            call.store.area(AREA).child("orders").optJSONObject(call.param("orderNo")) ?: throw StubError(404, "ORDER_NOT_FOUND", "订单不存在")
            StubReply.text("此为替代服务器，不收款；订单保持未支付。", "text/plain; charset=utf-8")
        }
        server.route("POST", "/api/account/subscriptions/{id}/transfer-device", portal) { call ->
            val account = AccountRoutes.account(call)
            val body = call.json()
            val subscription = call.store.area(AREA).child("subscriptions").optJSONObject(call.param("id"))
                ?.takeIf { it.getString("accountId") == account.getString("id") }
                ?: throw StubError(404, "SUBSCRIPTION_NOT_FOUND", "订阅不存在")
            val device = device(call.store, account, body.optString("deviceId"))
            AccountRoutes.checkSms(call.store, account.getString("phone"), "transfer_subscription", body.optString("smsCode"), consume = true)
            subscription.put("deviceId", device.getString("id"))
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("GET", "/api/v1/entitlements", portal) { call ->
            val account = AccountRoutes.account(call)
            val active = subscriptions(call.store, account.getString("id"))
                .filter { it.getString("effectiveStatus") == "active" && it.getString("deviceId") == call.query["deviceId"] }
            val expirations = JSONObject()
            active.forEach { subscription ->
                plan.getJSONArray("features").let { features -> (0 until features.length()).map(features::getString) }.forEach { feature ->
                    val endsAt = subscription.getString("endsAt")
                    if (expirations.optString(feature) < endsAt) expirations.put(feature, endsAt)
                }
            }
            StubReply.json(JSONObject().put("features", JSONArray(expirations.keys().asSequence().toList())).put("capabilityExpiresAt", expirations))
        }
        // A test's own call: gives the account of `phone` a subscription on one of its devices.
        server.route("POST", "/stub-admin/subscriptions", portal) { call ->
            val body = call.json()
            val account = call.store.area("accounts").child("accounts").children().firstOrNull { it.getString("phone") == body.optString("phone") }
                ?: throw StubError(404, "ACCOUNT_NOT_FOUND", "账号不存在")
            val device = AccountRoutes.devices(call.store, account.getString("id"))
                .firstOrNull { body.optString("deviceId").isBlank() || it.getString("id") == body.optString("deviceId") }
                ?: throw StubError(404, "DEVICE_NOT_FOUND", "设备不存在")
            val now = Instant.now()
            val days = body.optLong("days", 30)
            val subscription = JSONObject().put("id", UUID.randomUUID().toString()).put("accountId", account.getString("id"))
                .put("product", "anyfield").put("planName", "AnyField 会员（$days 天）").put("deviceId", device.getString("id"))
                .put("startsAt", now.toString()).put("endsAt", now.plus(Duration.ofDays(days)).toString())
            call.store.area(AREA).child("subscriptions").put(subscription.getString("id"), subscription)
            StubReply.json(JSONObject().put("subscription", subscription))
        }
    }

    fun plans(): JSONArray = JSONArray().put(plan)

    /** The account's subscriptions with their effective status now. */
    fun subscriptions(store: StubStore, accountId: String): List<JSONObject> =
        store.area(AREA).child("subscriptions").children().filter { it.getString("accountId") == accountId }.map {
            JSONObject(it.toString()).put("effectiveStatus", if (Instant.parse(it.getString("endsAt")) > Instant.now()) "active" else "expired")
        }

    private fun device(store: StubStore, account: JSONObject, deviceId: String): JSONObject =
        AccountRoutes.devices(store, account.getString("id")).firstOrNull { it.getString("id") == deviceId && it.getString("status") == "active" }
            ?: throw StubError(404, "DEVICE_NOT_FOUND", "设备不存在或未登记")

    private const val AREA = "billing"
}
