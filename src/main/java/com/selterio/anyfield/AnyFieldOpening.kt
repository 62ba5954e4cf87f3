/*
 * Opens the product for a phone number in two calls. check validates the phone and SMS code
 * locally, then posts them to the server. open builds the registration body from that check's
 * response. Both calls share the same product, phone and smsCode identity fields.
 */
package com.selterio.anyfield

import org.json.JSONObject

internal object AnyFieldOpening {
    fun check(client: AnyWebClient, phone: String, code: String): JSONObject {
        // Requires exactly 11 digits starting with 1 and then 3 to 9. For example, 13812345678
        // passes and 12812345678 fails.
        require(Regex("1[3-9][0-9]{9}").matches(phone)) { "请输入有效的手机号" }
        require(Regex("[0-9]{6}").matches(code)) { "请输入六位短信验证码" }
        return client.request("/api/auth/product-opening/check", "POST", identity(phone, code))
    }

    fun open(
        client: AnyWebClient,
        phone: String,
        code: String,
        checked: JSONObject,
        name: String?,
        company: String?,
        password: String?,
        confirm: String?,
    ): JSONObject {
        val body = identity(phone, code)
        // For an existing account, getJSONObject and getString throw JSONException if the check
        // response lacks profile.updatedAt.
        if (checked.optBoolean("exists")) {
            // 既有账号提交本次校验看到的资料版本。
            body.put("expectedUpdatedAt", checked.getJSONObject("profile").getString("updatedAt"))
        } else {
            require(!name.isNullOrBlank()) { "请输入姓名" }
            require(!company.isNullOrBlank()) { "请输入公司名称" }
            body.put("fullName", name.trim()).put("companyName", company.trim())
        }
        // A password is sent only when the account has none yet. It must be 1 to 128 characters
        // long and equal confirm.
        if (!checked.optBoolean("hasPassword")) {
            require(!password.isNullOrEmpty() && password.length <= 128) { "请设置有效的密码" }
            require(password == confirm) { "两次输入的密码不一致" }
            body.put("password", password)
        }
        return client.request("/api/auth/register", "POST", body)
    }

    private fun identity(phone: String, code: String): JSONObject =
        JSONObject().put("product", "anyfield").put("phone", phone).put("smsCode", code)
}
