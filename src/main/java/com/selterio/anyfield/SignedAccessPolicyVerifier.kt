/*
 * Checks a signed access-policy envelope and returns the decoded policy only after the envelope
 * fields, the RSA signature over the raw payload bytes and the policy's own structure all pass.
 * verify runs these checks in a fixed order and ends by hashing the payload. mayReplace then
 * compares two verified results by revision and that hash. Every failed check throws
 * IllegalArgumentException through require, so callers get either a fully checked policy or an
 * exception.
 */
package com.selterio.anyfield

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

object SignedAccessPolicyVerifier {
    fun verify(
        envelope: JSONObject,
        keyId: String,
        publicKeyBytes: ByteArray,
        clientVersionCode: Int,
    ): VerifiedAccessPolicy {
        require(envelope.getString("schema") == "anyfield.signed-access-policy/v1") { "权益策略缺少受信签名" }
        // Both the algorithm name and the caller-supplied keyId must match exactly, so an envelope
        // signed under another key id is refused before any cryptographic work.
        require(envelope.getString("algorithm") == "SHA256withRSA" && envelope.getString("keyId") == keyId) {
            "权益策略签名身份无效"
        }
        val encodedPayload = envelope.getString("payloadBase64")
        // The size caps apply to the Base64 text before decoding, so oversized input is rejected
        // before any decoding or RSA verification is done.
        require(encodedPayload.length <= 2_796_208 && envelope.getString("signatureBase64").length <= 4_096) { "权益策略超过大小上限" }
        val payload = Base64.getDecoder().decode(encodedPayload)
        val signature = Base64.getDecoder().decode(envelope.getString("signatureBase64"))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(payload)
        require(verifier.verify(signature)) { "权益策略签名校验失败" }
        // The signature covers the exact decoded bytes, so the JSON is parsed only after those
        // bytes have verified.
        val policy = JSONObject(payload.toString(Charsets.UTF_8))
        require(policy.getString("schema") == "anyfield.access-policy/v1") { "权益策略格式不支持" }
        // Reading the revision through toString accepts both 3 and "3". A fractional value such as
        // 3.5 yields null and is rejected.
        val revision = policy.get("revision").toString().toIntOrNull()
        require(revision != null && revision >= 0) { "权益策略修订无效" }
        val compatibility = policy.getJSONObject("compatibility")
        val minimum = compatibility.getInt("minClientVersionCode")
        // A missing maximum means no upper bound. For example, with a minimum of 40, client 52
        // passes and client 39 fails.
        val maximum = if (compatibility.has("maxClientVersionCode")) {
            compatibility.getInt("maxClientVersionCode")
        } else {
            Int.MAX_VALUE
        }
        require(minimum > 0 && maximum >= minimum && clientVersionCode in minimum..maximum) { "权益策略与客户端版本不兼容" }
        val templates = policy.getJSONArray("templates")
        require(templates.length() <= 2_000) { "权益策略模板数量无效" }
        val templateIds = mutableSetOf<String>()
        for (index in 0 until templates.length()) {
            val template = templates.getJSONObject(index)
            // Set.add returns false for an id already seen, so a duplicate templateId fails the
            // same check as a blank one.
            require(template.getString("templateId").isNotBlank() && templateIds.add(template.getString("templateId"))) {
                "权益策略模板重复或无效"
            }
            val pages = template.getJSONObject("pages")
            val pageKeys = pages.keys()
            while (pageKeys.hasNext()) {
                val pagePath = pageKeys.next()
                val page = pages.getJSONObject(pagePath)
                // capabilityId must be 2 to 120 characters from lowercase letters, digits, dot,
                // underscore and hyphen, and must start with a letter or digit. access must be
                // exactly free or member.
                require(
                    pagePath.isNotBlank() &&
                        Regex("[a-z0-9][a-z0-9._-]{1,119}").matches(page.getString("capabilityId")) &&
                        setOf("free", "member").contains(page.getString("access")),
                ) { "权益策略页面无效" }
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving the 64-character string that
        // mayReplace compares.
        val payloadSha256 = MessageDigest.getInstance("SHA-256").digest(payload)
            .joinToString("") { byte -> "%02x".format(byte) }
        return VerifiedAccessPolicy(policy, payloadSha256)
    }

    /**
     * Revisions may only rise. An equal revision with an identical hash returns false, so
     * reapplying the same policy changes nothing. A lower revision, or changed content under the
     * same revision, throws.
     */
    fun mayReplace(previous: VerifiedAccessPolicy, candidate: VerifiedAccessPolicy): Boolean {
        val previousRevision = previous.policy.getInt("revision")
        val candidateRevision = candidate.policy.getInt("revision")
        require(candidateRevision >= previousRevision) { "权益策略修订不能回退" }
        require(candidateRevision != previousRevision || candidate.payloadSha256 == previous.payloadSha256) { "同一权益策略修订不能改变内容" }
        return candidateRevision > previousRevision
    }
}
