/*
 * Calls a JSON HTTP API at the build-configured base URL and keeps the signed-in account's token,
 * id, login expiry and cached membership and capability data in one private preferences file. Each
 * request captures an AccountSession snapshot first, then compares it with the stored login before
 * the transfer, between streamed chunks and after the response, so a login change part-way aborts
 * the call. Every session-dependent preference write runs under a lock shared by all instances and
 * is checked against the snapshot before it is committed. Membership and access-policy refreshes
 * run on daemon threads, and each kind has a process-wide flag so that only one runs at a time.
 * Login changes clear the affected account's collection task files and are reported through
 * sessionEvents.
 */
package com.selterio.anyfield

import android.content.Context
import android.net.Network
import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.mapgocollection.CollectionFieldTasks
import com.selterio.anyfield.mapgocollection.Grid26Once
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * A non-null session pins every snapshot to that value; without one, each capture reads the stored
 * login again.
 */
class AnyWebClient(
    private val context: Context,
    private val session: AccountSession? = null,
    private val sessionEvents: AccountSessionEvents = AccountSessionEvents.Default
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("anyfield-anyweb-account-v1", Context.MODE_PRIVATE)
    /**
     * Each read takes a fresh snapshot, so reading accessToken and then accountId can mix two
     * logins if the login changes in between.
     */
    val accessToken: String get() = captureSession().accessToken
    val accountId: String get() = captureSession().accountId
    /**
     * The name is stored per account under "full_name.<accountId>" and is empty when nothing has
     * been saved for that id.
     */
    fun getCurrentUserName(): String = preferences.getString(
        "full_name.${captureSession().accountId}",
        ""
    ).orEmpty()
    /**
     * The network call runs outside the lock; the write then checks under the lock that the login
     * is still the one captured, so a name fetched for an earlier login is never stored for a
     * newer one. It throws IllegalStateException when the login has changed or the commit fails.
     */
    fun refreshCurrentUserName() {
        val expectedSession = captureSession()
        val user = request("/api/account/center", authenticated = true).getJSONObject("user")
        synchronized(accountSessionLock) {
            check(captureSession() == expectedSession) { "" }
            val saved = preferences.edit()
                .putString("full_name.${expectedSession.accountId}", user.optString("fullName"))
                .commit()
            check(saved) { "" }
        }
    }
    /**
     * Both keys are read under the shared lock, so the returned pair never mixes a token and an id
     * from two separate writes. Missing keys become empty strings.
     */
    fun captureSession(): AccountSession {
        if (session != null) return session
        synchronized(accountSessionLock) {
            return AccountSession(
                accountId = preferences.getString("account_id", "").orEmpty(),
                accessToken = preferences.getString("access_token", "").orEmpty()
            )
        }
    }
    /**
     * The token must always match, but the account id is compared only when the snapshot has one,
     * so a snapshot taken before updateAccount filled in the id still matches. Every caller in
     * this class holds accountSessionLock around this check.
     */
    private fun currentMatches(expectedSession: AccountSession): Boolean =
        preferences.getString("access_token", "") == expectedSession.accessToken &&
            (expectedSession.accountId.isBlank() ||
                preferences.getString("account_id", "") == expectedSession.accountId)
    /**
     * Clears the login only while the stored values still equal expectedSession, so a stale caller
     * cannot sign out a newer login.
     */
    fun clearSession(expectedSession: AccountSession = captureSession()) {
        val changed = synchronized(accountSessionLock) {
            if (!currentMatches(expectedSession)) false else preferences.edit()
                .remove("access_token")
                .remove("account_id")
                .remove("login_expires_at")
                .remove("member_until")
                .remove("member_checked_at")
                .remove("member_capabilities")
                .remove("capability_expires_at")
                .remove("entitlement_checked_at")
                .commit()
        }
        // changed is false when the stored login differs from the snapshot or the commit fails; in
        // both cases no files are cleared and no event fires.
        if (changed) {
            CollectionFieldTasks.clearAccount(appContext.filesDir, expectedSession.accountId)
            sessionEvents.changed(appContext, null)
        }
    }
    /**
     * This always clears the account's collection tasks but leaves the stored token alone. The
     * coordinator is told only when the default event sink is in use and a token was actually
     * sent.
     */
    internal fun rejectCredential(expectedSession: AccountSession = captureSession()) {
        CollectionFieldTasks.clearAccount(appContext.filesDir, expectedSession.accountId)
        if (sessionEvents === AccountSessionEvents.Default && expectedSession.accessToken.isNotBlank()) {
            ClientAccessCoordinator.get(appContext).credentialRejected(expectedSession)
        }
    }
    // Project and MapGo calls require an allowed client and the account that started them.
    private fun assertBusinessActive(path: String, expectedSession: AccountSession) {
        // For example, "/api/projects", "/api/v1/projects/7" and "/api/projects?x=1" count as
        // business paths, while "/api/projectsX" does not.
        val business = Regex("^/api(?:/v1)?/projects(?:/|$|\\?)").containsMatchIn(path) ||
            path == "/api/v1/project-invitations/redeem" ||
            path.startsWith("/api/v1/mapgo/")
        if (!business) return
        check(ClientAccessCoordinator.get(appContext).allowed()) {
            "等待使用验证通过后继续"
        }
        // A new client without a pinned session reads the stored login, so even a pinned client
        // fails this check once the stored login has moved on.
        val activeSession = AnyWebClient(appContext).captureSession()
        check(activeSession == expectedSession) {
            "账号已变化，等待原账号登录后继续"
        }
    }
    /**
     * The action runs while the shared lock is held, so session writes from other threads wait
     * until it returns.
     */
    fun <T> withActiveBusinessSession(path: String, action: () -> T): T = synchronized(accountSessionLock) {
        assertBusinessActive(path, captureSession())
        action()
    }
    // Writes in chunks so that a session change stops the transfer part-way.
    private fun writeBusinessStream(
        path: String,
        expectedSession: AccountSession,
        output: OutputStream,
        bytes: ByteArray
    ) {
        var offset = 0
        while (offset < bytes.size) {
            assertBusinessActive(path, expectedSession)
            // A 150 KiB payload is written as 64, 64 and 22 KiB chunks, with a session check
            // before each of them.
            val count = minOf(64 * 1024, bytes.size - offset)
            output.write(bytes, offset, count)
            offset += count
        }
    }
    /**
     * This returns false whenever the stored login differs from the snapshot. A missing expiry is
     * read as 0 and passed to AccountLoginExpiry.expired as it is.
     */
    fun isSessionExpired(
        expectedSession: AccountSession = captureSession(),
        now: Long = System.currentTimeMillis()
    ): Boolean = synchronized(accountSessionLock) {
        currentMatches(expectedSession) && AccountLoginExpiry.expired(
            hasCredential = expectedSession.accessToken.isNotBlank(),
            expiresAt = preferences.getLong("login_expires_at", 0L),
            now = now
        )
    }
    /**
     * One commit stores the new token, id, expiry and name and drops all cached membership and
     * capability data, so no entitlement cached for the earlier login carries over. The previous
     * account id is captured under the same lock, before the write.
     */
    fun establishSession(token: String, user: JSONObject, expiresAt: String? = null) {
        require(token.isNotBlank() && user.optString("id").isNotBlank()) {
            "登录身份无效"
        }
        val loginExpiresAt = AccountLoginExpiry.parse(expiresAt)
        val previousAccountId = synchronized(accountSessionLock) {
            val oldSession = captureSession()
            val saved = preferences.edit()
                .putString("access_token", token)
                .putString("account_id", user.getString("id"))
                .putLong("login_expires_at", loginExpiresAt)
                .putString("full_name.${user.getString("id")}", user.optString("fullName"))
                .remove("member_until")
                .remove("member_checked_at")
                .remove("member_capabilities")
                .remove("capability_expires_at")
                .remove("entitlement_checked_at")
                .commit()
            check(saved) { "无法保存登录身份" }
            oldSession.accountId
        }
        // A re-login to the same account keeps its tasks, and a blank previous id means there was
        // no earlier login to clean up.
        if (previousAccountId.isNotBlank() && previousAccountId != user.getString("id")) {
            CollectionFieldTasks.clearAccount(appContext.filesDir, previousAccountId)
        }
        sessionEvents.changed(appContext, user.getString("id"))
        ProjectMetadataSync.queueUnownedForAccount(appContext, user.getString("id"))
    }
    fun isSignedIn(): Boolean = accessToken.isNotBlank()
    fun memberUntil(): Long = preferences.getLong("member_until", 0L)
    /**
     * Membership needs a future end time and an entitlement check no older than 24 hours. For
     * example, if memberUntil is tomorrow but entitlement_checked_at is 25 hours old, the result
     * is false. Freshness comes from entitlement_checked_at, which is set only when
     * refreshMembershipAsync finds this device.
     */
    fun isMember(): Boolean {
        val now = System.currentTimeMillis()
        val checkedAt = preferences.getLong("entitlement_checked_at", 0L)
        return memberUntil() > now && checkedAt > 0L && now - checkedAt <= MEMBER_CACHE_MAX_AGE_MS
    }
    /**
     * A capability must appear in the cached feature list, and any parse failure of the cached
     * JSON returns false. The final decision passes that capability's expiry string, the check
     * time and the 24-hour limit to AccessDecision.hasGrant.
     */
    fun hasCapability(capabilityId: String): Boolean {
        val now = System.currentTimeMillis()
        val checkedAt = preferences.getLong("entitlement_checked_at", 0L)
        val capabilities = runCatching {
            JSONArray(preferences.getString("member_capabilities", "[]") ?: "[]")
        }.getOrNull() ?: return false
        if ((0 until capabilities.length()).none { capabilities.optString(it) == capabilityId }) return false
        val expirations = runCatching {
            JSONObject(preferences.getString("capability_expires_at", "{}") ?: "{}")
        }.getOrNull() ?: return false
        return AccessDecision.hasGrant(
            expirations.optString(capabilityId),
            checkedAt,
            now,
            MEMBER_CACHE_MAX_AGE_MS
        )
    }
    /**
     * The policy comes from AccessPolicyTrust, and the fallback flag is handed on unchanged for
     * AccessDecision to use.
     */
    fun pageRequiresMembership(
        templateId: String,
        pageId: String,
        capabilityId: String,
        fallbackMember: Boolean
    ): Boolean = AccessDecision.requiresMembership(
        AccessPolicyTrust.policy(appContext),
        templateId,
        pageId,
        capabilityId,
        fallbackMember
    )
    fun refreshAccessPolicyAsync(onUpdated: (() -> Unit)? = null) {
        // If a refresh is already running anywhere in the process, this call returns at once and
        // its callback is never invoked.
        if (!accessPolicyRefreshRunning.compareAndSet(false, true)) return
        Thread {
            try {
                // The request is sent without authentication. onUpdated runs on this background
                // thread, and only when AccessPolicyTrust accepts the response.
                if (AccessPolicyTrust.accept(appContext, request("/api/v1/anyfield/access-policy"))) {
                    onUpdated?.invoke()
                }
            } catch (_: Exception) {
            } finally {
                // The flag is reset even after a failure, so a later call can start a new refresh.
                accessPolicyRefreshRunning.set(false)
            }
        }.apply {
            isDaemon = true
            name = "AnyField-access-policy-refresh"
        }.start()
    }
    /**
     * First this finds this device's id among active "anyfield" devices whose deviceCode matches
     * the local one. Then it keeps the latest endsAt among active "anyfield" subscriptions bound
     * to that id. If no device matches, deviceId stays empty, and only subscriptions whose
     * deviceId is empty or missing count, because optString returns "" for a missing key.
     */
    fun updateMembership(
        center: JSONObject,
        expectedSession: AccountSession = captureSession()
    ) {
        val subscriptions = center.optJSONArray("subscriptions")
        val devices = center.optJSONArray("devices")
        val localDeviceCode = runCatching { DeviceIdentity.deviceCode(appContext) }.getOrDefault("")
        var deviceId = ""
        for (index in 0 until (devices?.length() ?: 0)) {
            val device = devices?.optJSONObject(index) ?: continue
            if (device.optString("product") == "anyfield" &&
                device.optString("status") == "active" &&
                device.optString("deviceCode") == localDeviceCode
            ) {
                deviceId = device.optString("id")
                break
            }
        }
        var memberUntil = 0L
        for (index in 0 until (subscriptions?.length() ?: 0)) {
            val entitlement = subscriptions?.optJSONObject(index) ?: continue
            if (entitlement.optString("product") != "anyfield" ||
                entitlement.optString("effectiveStatus") != "active" ||
                entitlement.optString("deviceId") != deviceId
            ) continue
            // An unparsable or missing endsAt counts as 0, so it can never raise memberUntil.
            val endsAt = runCatching { Instant.parse(entitlement.getString("endsAt")).toEpochMilli() }
                .getOrDefault(0L)
            if (endsAt > memberUntil) memberUntil = endsAt
        }
        // The result is written only if the stored login still matches the snapshot and the
        // response's user id equals the stored account id; otherwise the method returns without
        // writing. Finding no subscription stores 0, which makes isMember false.
        synchronized(accountSessionLock) {
            if (!currentMatches(expectedSession)) return
            val user = center.optJSONObject("user")
            if (user?.optString("id") != preferences.getString("account_id", "")) return
            val saved = preferences.edit()
                .putLong("member_until", memberUntil)
                .putLong("member_checked_at", System.currentTimeMillis())
                .commit()
            check(saved)
        }
    }
    /**
     * This throws when the stored login has moved on or the snapshot names another account. For
     * example, with a snapshot id that is blank and a user id of "a", the stored id becomes "a"
     * and an event fires.
     */
    fun updateAccount(user: JSONObject, expectedSession: AccountSession = captureSession()) {
        val accountId = user.optString("id")
        require(accountId.isNotBlank()) { "账号身份无效" }
        val changed = synchronized(accountSessionLock) {
            if (!currentMatches(expectedSession) || expectedSession.accountId.isNotBlank() &&
                expectedSession.accountId != accountId
            ) throw IllegalStateException("")
            val oldAccountId = preferences.getString("account_id", "").orEmpty()
            val saved = preferences.edit().putString("account_id", accountId).commit()
            check(saved)
            oldAccountId != accountId
        }
        if (changed) sessionEvents.changed(appContext, accountId)
    }
    fun refreshMembershipAsync(onUpdated: (() -> Unit)? = null) {
        // Signed-out calls and calls made while a refresh is running return without starting a
        // thread.
        if (!isSignedIn() || !membershipRefreshRunning.compareAndSet(false, true)) return
        val expectedSession = captureSession()
        // The pinned client sends the captured token even if the login changes during the refresh.
        // Its writes are still checked against the stored login.
        val sessionClient = AnyWebClient(appContext, expectedSession)
        Thread {
            try {
                val center = sessionClient.request("/api/account/center", authenticated = true)
                // The order matters: the account id is filled in first, so that updateMembership's
                // user-id comparison sees it.
                center.optJSONObject("user")?.let { sessionClient.updateAccount(it, expectedSession) }
                sessionClient.updateMembership(center, expectedSession)
                val localDeviceCode = runCatching { DeviceIdentity.deviceCode(appContext) }.getOrDefault("")
                val devices = center.optJSONArray("devices")
                val device = (0 until (devices?.length() ?: 0))
                    .mapNotNull { devices?.optJSONObject(it) }
                    .firstOrNull {
                        it.optString("product") == "anyfield" &&
                            it.optString("status") == "active" &&
                            it.optString("deviceCode") == localDeviceCode
                    }
                val deviceId = device?.optString("id").orEmpty()
                // The entitlement request needs the server-side device id; with no matching
                // device, the else branch drops the cached capabilities.
                if (deviceId.isNotBlank()) {
                    val entitlement = sessionClient.request(
                        "/api/v1/entitlements?product=anyfield&deviceId=$deviceId",
                        authenticated = true
                    )
                    val features = entitlement.optJSONArray("features") ?: JSONArray()
                    val capabilityExpirations = entitlement.optJSONObject("capabilityExpiresAt") ?: JSONObject()
                    synchronized(accountSessionLock) {
                        // A login change during the request throws here. The catch below swallows
                        // it, and onUpdated is skipped.
                        if (!currentMatches(expectedSession)) throw IllegalStateException("")
                        val saved = preferences.edit()
                            .putString("member_capabilities", features.toString())
                            .putString("capability_expires_at", capabilityExpirations.toString())
                            .putLong("entitlement_checked_at", System.currentTimeMillis())
                            .commit()
                        check(saved)
                    }
                } else synchronized(accountSessionLock) {
                    if (currentMatches(expectedSession)) {
                        // apply() writes asynchronously and is not checked, unlike the committed
                        // writes above.
                        preferences.edit()
                            .remove("member_capabilities")
                            .remove("capability_expires_at")
                            .remove("entitlement_checked_at")
                            .apply()
                    }
                }
                // The callback runs on the refresh thread, and only if every step before it
                // succeeded.
                onUpdated?.invoke()
            } catch (_: Exception) {
            } finally {
                membershipRefreshRunning.set(false)
            }
        }.apply {
            isDaemon = true
            name = "AnyField-membership-refresh"
        }.start()
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val MEMBER_CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L
        /**
         * This is shared by all instances, so clients created separately for the same context
         * still serialize their session writes.
         */
        private val accountSessionLock = Any()
        private val membershipRefreshRunning = AtomicBoolean(false)
        private val accessPolicyRefreshRunning = AtomicBoolean(false)
    }
    /**
     * Before any connection opens, the steps run in this order: take a snapshot, run the business
     * check, then pass the account, path, method and payload to Grid26Once.checkWrite. Redirects
     * are not followed. Timeouts default to 12 s for connecting and 25 s for reading unless
     * timeoutMillis overrides both, and a given Network routes the connection through it.
     */
    fun request(
        path: String,
        method: String = "GET",
        payload: JSONObject? = null,
        authenticated: Boolean = false,
        network: Network? = null,
        timeoutMillis: Int? = null
    ): JSONObject {
        val expectedSession = captureSession()
        assertBusinessActive(path, expectedSession)
        Grid26Once.checkWrite(appContext.filesDir, expectedSession.accountId, path, method, payload)
        val url = URL(BuildConfig.ANYWEB_BASE_URL + path)
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.requestMethod = method
        connection.instanceFollowRedirects = false
        connection.connectTimeout = timeoutMillis ?: 12000
        connection.readTimeout = timeoutMillis ?: 25000
        connection.setRequestProperty("Accept", "application/json")
        if (authenticated) {
            // An authenticated call with no stored token throws here, before anything is sent.
            check(expectedSession.accessToken.isNotBlank()) { "" }
            connection.setRequestProperty("Authorization", "Bearer ${expectedSession.accessToken}")
        }
        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (payload != null) {
                connection.outputStream.use {
                    writeBusinessStream(
                        path,
                        expectedSession,
                        it,
                        payload.toString().toByteArray(Charsets.UTF_8)
                    )
                }
            }
            // Reading the response code completes the exchange and blocks until the status line
            // arrives.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A successful body that is not valid JSON throws JSONException. An error body that
            // fails to parse becomes an empty object, so the status code still produces an
            // AnyWebHttpException.
            val json = if (text.isBlank()) {
                JSONObject()
            } else if (status in 200..299) {
                JSONObject(text)
            } else {
                runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            }
            if (status !in 200..299) {
                // The rejection is applied to the snapshot that sent the token, not to whatever
                // login is stored now.
                if (status == 401 && authenticated) rejectCredential(expectedSession)
                val error = AnyWebHttpException.response(status, json)
                // A denied or missing MapGo project drops its locally cached data.
                if (authenticated &&
                    ((status == 403 && error.code == "PROJECT_ACCESS_DENIED") ||
                        (status == 404 && error.code == "PROJECT_NOT_FOUND"))
                ) Regex("^/api/v1/mapgo/projects/([0-9a-f]{64})(?:/|$|\\?)")
                    .find(path)
                    ?.groupValues
                    ?.get(1)
                    ?.let { CollectionFieldTasks.clearProject(appContext.filesDir, expectedSession.accountId, it) }
                throw error
            }
            // This check runs after the response, so a reply that arrives after a login change is
            // discarded and not returned.
            assertBusinessActive(path, expectedSession)
            return json
        } finally {
            connection.disconnect()
        }
    }
    /**
     * This skips the business-session and Grid26Once checks, follows the connection's default
     * redirect setting, and sends the session token only when includeSession is set and a token
     * exists. A non-JSON error body throws JSONException from the parse before the status is
     * examined.
     */
    fun requestWithInstallation(
        path: String,
        method: String,
        payload: JSONObject?,
        installationToken: String,
        includeSession: Boolean = true
    ): JSONObject {
        // The token must be at least 40 characters from letters, digits, '_' and '-'; 39 such
        // characters are rejected with IllegalArgumentException.
        require(Regex("[A-Za-z0-9_-]{40,}").matches(installationToken)) {
            "安装登记凭据无效"
        }
        val expectedSession = captureSession()
        val connection = URL(BuildConfig.ANYWEB_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12000
        connection.readTimeout = 25000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Any-Installation-Token", installationToken)
        if (includeSession && expectedSession.accessToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer ${expectedSession.accessToken}")
        }
        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (payload != null) {
                connection.outputStream.use {
                    it.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status !in 200..299) {
                // A 401 rejects the credential only when a session token was actually attached to
                // this request.
                if (status == 401 && includeSession && expectedSession.accessToken.isNotBlank()) {
                    rejectCredential(expectedSession)
                }
                throw AnyWebHttpException.response(status, json)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }
    /**
     * Every upload is authenticated, and the timeouts are longer: 15 s to connect and 60 s to
     * read. The body is streamed through the same chunked session check as request.
     */
    fun upload(path: String, content: ByteArray, mimeType: String, method: String = "PUT"): JSONObject {
        val expectedSession = captureSession()
        assertBusinessActive(path, expectedSession)
        Grid26Once.checkWrite(appContext.filesDir, expectedSession.accountId, path, method)
        val connection = URL(BuildConfig.ANYWEB_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.doOutput = true
        // Fixed-length streaming sends Content-Length equal to content.size and stops the
        // connection from buffering the whole body first.
        connection.setFixedLengthStreamingMode(content.size)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", mimeType)
        check(expectedSession.accessToken.isNotBlank()) { "" }
        connection.setRequestProperty("Authorization", "Bearer ${expectedSession.accessToken}")
        try {
            connection.outputStream.use { writeBusinessStream(path, expectedSession, it, content) }
            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status !in 200..299) {
                // Unlike request, this also clears the credential on 401 without an authenticated
                // flag, because uploads always send the token.
                if (status == 401) rejectCredential(expectedSession)
                throw AnyWebHttpException.response(status, json)
            }
            assertBusinessActive(path, expectedSession)
            return json
        } finally {
            connection.disconnect()
        }
    }

    fun download(path: String, authenticated: Boolean = true, maxBytes: Int = 32 * 1024 * 1024): ByteArray {
        require(path.startsWith('/') && !path.startsWith("//") && !path.contains("://")) { "下载地址无效" }
        val expectedSession = captureSession()
        assertBusinessActive(path, expectedSession)
        val connection = URL(BuildConfig.ANYWEB_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12000
        connection.readTimeout = 60000
        connection.setRequestProperty(
            "Accept",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,application/octet-stream"
        )
        if (authenticated) {
            check(expectedSession.accessToken.isNotBlank()) { "" }
            connection.setRequestProperty("Authorization", "Bearer ${expectedSession.accessToken}")
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (status == 401 && authenticated) rejectCredential(expectedSession)
                // An error body that is not JSON becomes an empty object, so the HTTP status still
                // reaches AnyWebHttpException.
                throw AnyWebHttpException.response(status, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
            }
            // An unknown length reads as -1 and skips this early check, leaving the per-chunk
            // limit below to enforce the size.
            if (connection.contentLengthLong >= 0L && connection.contentLengthLong > maxBytes) {
                throw IllegalArgumentException("项目配置文件超过允许大小")
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // A session check before every read lets a login change stop a long download
                    // between chunks.
                    assertBusinessActive(path, expectedSession)
                    val count = input.read(chunk)
                    if (count < 0) break
                    // With 33,554,000 bytes already buffered, an 8,192-byte read exceeds the
                    // default limit and throws IllegalArgumentException before it is written.
                    require(output.size() + count <= maxBytes) { "项目配置文件超过允许大小" }
                    output.write(chunk, 0, count)
                }
            }
            // The final check stops bytes downloaded under one login from being returned after
            // another login has replaced it.
            assertBusinessActive(path, expectedSession)
            return output.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

}
