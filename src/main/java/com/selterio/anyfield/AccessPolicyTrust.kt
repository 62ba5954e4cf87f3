/*
 * Holds the process-wide access policy. On first use it loads the verification key and a bundled
 * baseline from assets, verifies the baseline, and swaps in a stored signed policy only if the
 * verifier lets it replace the baseline. Later envelopes go through accept, which verifies the
 * envelope, checks replacement and persists it before updating memory. Both public methods are
 * synchronized on the object, so lazy loading and replacement never interleave.
 */
package com.selterio.anyfield

import android.content.Context

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException

import org.json.JSONException
import org.json.JSONObject

internal object AccessPolicyTrust {
    /**
     * Null until policy first runs. keyId and publicKey are filled in that same step and must be
     * set before verified is called.
     */
    private var current: VerifiedAccessPolicy? = null
    private var keyId: String? = null
    private var publicKey: ByteArray? = null

    @Synchronized
    fun policy(context: Context): JSONObject {
        if (current == null) {
            val app = context.applicationContext
            keyId = app.assets.open("access-policy-key-id.txt").bufferedReader().use { it.readText().trim() }
            publicKey = app.assets.open("access-policy-public.der").use { it.readBytes() }
            val baseline = JSONObject(
                app.assets.open("access-policy-baseline.json").bufferedReader().use { it.readText() },
            )
            current = verified(baseline)
            val cached = app.getSharedPreferences("anyfield-anyweb-account-v1", Context.MODE_PRIVATE)
                .getString("access_policy_signed", null)
            if (cached != null) {
                // A stored envelope that fails to parse or verify is ignored, and the baseline
                // stays in force.
                val cachedPolicy = runCatching { verified(JSONObject(cached)) }.getOrNull()
                if (cachedPolicy != null && runCatching { SignedAccessPolicyVerifier.mayReplace(current!!, cachedPolicy) }.getOrDefault(false)) {
                    // 缓存的签名策略仅在可替代内置基线时生效。
                    current = cachedPolicy
                }
            }
        }
        return current!!.policy
    }

    @Synchronized
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class,
    )
    fun accept(context: Context, envelope: JSONObject): Boolean {
        // Loads the key and current policy first, so the candidate can be verified and compared
        // against current.
        policy(context)
        val candidate = verified(envelope)
        if (!SignedAccessPolicyVerifier.mayReplace(current!!, candidate)) return false
        // commit writes synchronously. If it fails, check throws and current keeps its old value,
        // so memory never gets ahead of storage.
        check(context.applicationContext.getSharedPreferences("anyfield-anyweb-account-v1", Context.MODE_PRIVATE)
            .edit().putString("access_policy_signed", envelope.toString()).commit()) { "权益策略缓存保存失败" }
        current = candidate
        return true
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        JSONException::class,
    )
    /**
     * requireNotNull throws IllegalArgumentException if this runs before policy has loaded keyId
     * and publicKey.
     */
    private fun verified(envelope: JSONObject) =
        SignedAccessPolicyVerifier.verify(
            envelope,
            requireNotNull(keyId),
            requireNotNull(publicKey),
            138,
        )
}
