// Replacement server (stub, not part of the app): the sign-in stand-in on www.survey-portal.example.
// Accounts start empty and are made through the app's own register flow. No SMS can be sent: each code
// is written to the server's log (and readable at GET /stub-admin/sms?phone=&purpose=), checked by the
// opening check and accepted once by the step that uses it.
package com.selterio.anyfield.stubserver

import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

object AccountRoutes : StubArea {
    private val portal = setOf(StubHosts.PORTAL)
    private val purposes = setOf("anyfield_open", "reset_password", "subscribe", "transfer_subscription")
    private val phonePattern = Regex("1[0-9]{10}")

    override fun register(server: StubServer) {
        server.route("POST", "/api/auth/sms", portal) { call ->
            val body = call.json()
            val phone = phone(body)
            val purpose = body.optString("purpose")
            if (purpose !in purposes) throw StubError(400, "INVALID_PURPOSE", "验证码用途无效")
            val code = StubStore.digits(6)
            sms(call.store).put("$phone/$purpose", JSONObject().put("code", code).put("expiresAt", Instant.now().plus(SMS_LIFETIME).toString()))
            StubServer.log("sms to $phone for $purpose: $code")
            StubReply.json(JSONObject().put("message", "验证码已发送"))
        }
        server.route("GET", "/stub-admin/sms", portal) { call ->
            val sent = sms(call.store).optJSONObject("${call.query["phone"]}/${call.query["purpose"]}")
                ?: throw StubError(404, "SMS_NOT_SENT", "没有发出的验证码")
            StubReply.json(JSONObject().put("code", sent.getString("code")))
        }
        server.route("POST", "/api/auth/product-opening/check", portal) { call ->
            val body = call.json()
            val phone = phone(body)
            checkSms(call.store, phone, "anyfield_open", body.optString("smsCode"), consume = false)
            val account = byPhone(call.store, phone)
            StubReply.json(
                if (account == null) JSONObject().put("exists", false).put("hasPassword", false)
                else JSONObject().put("exists", true).put("hasPassword", account.has("passwordHash"))
                    .put("profile", JSONObject().put("fullName", account.getString("fullName")).put("updatedAt", account.getString("updatedAt")))
            )
        }
        server.route("POST", "/api/auth/register", portal) { call ->
            val body = call.json()
            val phone = phone(body)
            if (body.optString("product") != "anyfield") throw StubError(400, "INVALID_PRODUCT", "产品无效")
            checkSms(call.store, phone, "anyfield_open", body.optString("smsCode"), consume = false)
            val existing = byPhone(call.store, phone)
            if (existing != null && body.optString("expectedUpdatedAt") != existing.getString("updatedAt")) {
                throw StubError(409, "PROFILE_CHANGED", "账号资料已变化，请重新验证手机号")
            }
            if (existing == null && (body.optString("fullName").isBlank() || body.optString("companyName").isBlank())) {
                throw StubError(400, "PROFILE_REQUIRED", "请填写姓名和公司名称")
            }
            val password = body.optString("password")
            if ((existing == null || !existing.has("passwordHash")) && password.length !in 1..128) {
                throw StubError(400, "PASSWORD_REQUIRED", "请设置有效的密码")
            }
            checkSms(call.store, phone, "anyfield_open", body.optString("smsCode"), consume = true)
            val now = Instant.now().toString()
            val account = existing ?: JSONObject().put("id", UUID.randomUUID().toString()).put("phone", phone)
                .put("fullName", body.getString("fullName").trim()).put("companyName", body.getString("companyName").trim())
                .put("createdAt", now).also { accounts(call.store).put(it.getString("id"), it) }
            if (!account.has("passwordHash")) setPassword(account, password)
            account.put("updatedAt", now).put("anyfieldOpenedAt", now)
            StubServer.log("account ${account.getString("id")} opened for $phone")
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("POST", "/api/v1/auth/login", portal) { call ->
            val body = call.json()
            val account = byPhone(call.store, phone(body))
            if (body.optString("product") != "anyfield") throw StubError(400, "INVALID_PRODUCT", "产品无效")
            if (account == null || !passwordMatches(account, body.optString("password"))) {
                throw StubError(401, "INVALID_CREDENTIALS", "手机号或密码错误")
            }
            val token = StubStore.token()
            val expiresAt = Instant.now().plus(LOGIN_LIFETIME).toString()
            sessions(call.store).put(token, JSONObject().put("accountId", account.getString("id")).put("expiresAt", expiresAt))
            StubReply.json(JSONObject().put("accessToken", token).put("user", user(account)).put("expiresAt", expiresAt))
        }
        server.route("POST", "/api/auth/reset-password", portal) { call ->
            val body = call.json()
            val phone = phone(body)
            val account = byPhone(call.store, phone) ?: throw StubError(404, "ACCOUNT_NOT_FOUND", "该手机号尚未注册")
            val password = body.optString("newPassword")
            if (password.length !in 12..128) throw StubError(400, "WEAK_PASSWORD", "密码需为 12 至 128 位")
            checkSms(call.store, phone, "reset_password", body.optString("smsCode"), consume = true)
            setPassword(account, password)
            account.put("updatedAt", Instant.now().toString())
            // A new password ends every session of the account.
            val sessions = sessions(call.store)
            sessions.keys().asSequence().toList().filter { sessions.getJSONObject(it).getString("accountId") == account.getString("id") }.forEach(sessions::remove)
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("POST", "/api/auth/logout", portal) { call ->
            account(call)
            sessions(call.store).remove(call.bearer())
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("GET", "/api/account/me", portal) { call ->
            StubReply.json(JSONObject().put("user", user(account(call))))
        }
        server.route("GET", "/api/account/center", portal) { call ->
            val account = account(call)
            StubReply.json(
                JSONObject().put("user", user(account))
                    .put("devices", JSONArray(devices(call.store, account.getString("id"))))
                    .put("subscriptions", JSONArray(BillingRoutes.subscriptions(call.store, account.getString("id"))))
                    .put("plans", BillingRoutes.plans())
            )
        }
        server.route("POST", "/api/v1/devices/bind", portal) { call ->
            val account = account(call)
            val body = call.json()
            val deviceCode = body.optString("deviceCode")
            if (body.optString("product") != "anyfield" || !Regex("[a-f0-9]{64}").matches(deviceCode)) {
                throw StubError(400, "INVALID_DEVICE", "设备登记信息无效")
            }
            val device = devices(call.store, account.getString("id")).firstOrNull { it.getString("deviceCode") == deviceCode }
                ?: JSONObject().put("id", UUID.randomUUID().toString()).put("accountId", account.getString("id")).put("product", "anyfield")
                    .put("deviceCode", deviceCode).put("boundAt", Instant.now().toString())
                    .also { call.store.area(AREA).child("devices").put(it.getString("id"), it) }
            device.put("status", "active").put("name", body.optString("name").take(80))
                .put("platform", body.optString("platform").take(80)).put("appVersion", body.optString("appVersion").take(40))
            StubReply.json(JSONObject().put("device", device))
        }
    }

    /** The account of the call's bearer token; 401 without a valid one. */
    fun account(call: StubCall): JSONObject =
        optionalAccount(call) ?: throw StubError(401, "UNAUTHORIZED", "请先登录")

    /** The account of the call's bearer token, null when none was sent; 401 when it is unknown or expired. */
    fun optionalAccount(call: StubCall): JSONObject? {
        val token = call.bearer().ifBlank { return null }
        val session = sessions(call.store).optJSONObject(token)
        if (session == null || Instant.parse(session.getString("expiresAt")) <= Instant.now()) {
            throw StubError(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        }
        return accounts(call.store).getJSONObject(session.getString("accountId"))
    }

    /** Checks the SMS code last sent to the phone for the purpose; a consumed code is gone. */
    fun checkSms(store: StubStore, phone: String, purpose: String, code: String, consume: Boolean) {
        val sent = sms(store).optJSONObject("$phone/$purpose")
        if (sent == null || sent.getString("code") != code.trim() || Instant.parse(sent.getString("expiresAt")) <= Instant.now()) {
            throw StubError(400, "INVALID_SMS_CODE", "短信验证码错误或已失效")
        }
        if (consume) sms(store).remove("$phone/$purpose")
    }

    fun devices(store: StubStore, accountId: String): List<JSONObject> =
        store.area(AREA).child("devices").children().filter { it.getString("accountId") == accountId }

    fun user(account: JSONObject): JSONObject = JSONObject().put("id", account.getString("id"))
        .put("fullName", account.getString("fullName")).put("companyName", account.getString("companyName"))
        .put("phone", account.getString("phone"))

    private fun phone(body: JSONObject): String = body.optString("phone").trim().also {
        if (!phonePattern.matches(it)) throw StubError(400, "INVALID_PHONE", "请输入有效的手机号")
    }

    private fun byPhone(store: StubStore, phone: String): JSONObject? =
        accounts(store).children().firstOrNull { it.getString("phone") == phone }

    private fun setPassword(account: JSONObject, password: String) {
        val salt = StubStore.token()
        account.put("passwordSalt", salt).put("passwordHash", hash(password, salt))
    }

    private fun passwordMatches(account: JSONObject, password: String): Boolean =
        account.has("passwordHash") && hash(password, account.getString("passwordSalt")) == account.getString("passwordHash")

    private fun hash(password: String, salt: String): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), 10_000, 256))
            .encoded.joinToString("") { "%02x".format(it) }

    private fun accounts(store: StubStore) = store.area(AREA).child("accounts")
    private fun sessions(store: StubStore) = store.area(AREA).child("sessions")
    private fun sms(store: StubStore) = store.area(AREA).child("sms")

    private const val AREA = "accounts"
    private val SMS_LIFETIME = Duration.ofMinutes(10)
    private val LOGIN_LIFETIME = Duration.ofDays(30)
}
