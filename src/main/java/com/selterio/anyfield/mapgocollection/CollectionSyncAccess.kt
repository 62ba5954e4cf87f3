/*
 * Hands out per-account cached sync stores and delivery policies for collection projects, and
 * builds the network transport they use. Each cache key joins a hash of the account id and access
 * token with the project id, version and configuration digest. A new token, project version or
 * configuration therefore gets a fresh object, and entries for any other identity are dropped on
 * each lookup. store also runs rename recovery every time it is called and converts IO failures
 * into IllegalStateException.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import java.io.IOException
import org.json.JSONObject

internal object CollectionSyncAccess {
    private val stores = linkedMapOf<String, CollectionSync>()
    private val deliveries = linkedMapOf<String, CollectionDeliveryPolicy>()

    /**
     * The NUL separator keeps the two parts distinct, so id "ab" with token "c" hashes differently
     * from id "a" with token "bc".
     */
    fun identity(account: AccountSession): String =
        CollectionRules.sha256("${account.accountId}\u0000${account.accessToken}".toByteArray())

    /**
     * Each call creates a new AnyWebClient for the given account; uploads are always sent as
     * image/jpeg with PUT.
     */
    fun transport(app: Context, account: AccountSession): NumberFileTransport = object : NumberFileTransport {
        override fun send(path: String, method: String, body: JSONObject?) =
            AnyWebClient(app, account).request(path, method, body, true)

        override fun putFile(path: String, bytes: ByteArray) =
            AnyWebClient(app, account).upload(path, bytes, "image/jpeg", "PUT")

        override fun downloadFile(path: String, maxBytes: Int) =
            AnyWebClient(app, account).download(path, maxBytes = maxBytes)
    }

    /**
     * This uses the same object monitor as the synchronized block in store.
     */
    @Synchronized
    fun delivery(context: Context, project: CollectionProject): CollectionDeliveryPolicy {
        val session = AnyWebClient(context).captureSession()
        // Rejects a project whose account differs from the session's account.
        check(session.accountId == project.accountId) { "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u56de\u5230\u539f\u8d26\u53f7\u5904\u7406\u8d44\u6599\u3002" }
        val identity = identity(session)
        // Only the current identity's entries survive, so switching account or token clears older
        // policies.
        deliveries.keys.filterNot { it.startsWith("$identity.") }.forEach(deliveries::remove)
        val key = "$identity.${project.id}.${project.version}.${project.configuration.digest}"
        return deliveries.getOrPut(key) { CollectionDeliveryPolicy() }
    }

    fun store(context: Context, project: CollectionProject): CollectionSync {
        val application = context.applicationContext
        val session = AnyWebClient(application).captureSession()
        check(session.accountId == project.accountId) { "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u56de\u5230\u539f\u8d26\u53f7\u5904\u7406\u8d44\u6599\u3002" }
        val identity = identity(session)
        val key = "$identity.${project.id}.${project.version}.${project.configuration.digest}"
        // verify compares the whole captured session, not only the account id, so a token change
        // also fails it.
        fun verify() = check(AnyWebClient(application).captureSession() == session) { "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u56de\u5230\u539f\u8d26\u53f7\u5904\u7406\u8d44\u6599\u3002" }
        // Only the store map is guarded; renaming recovery runs outside the lock.
        val sync = synchronized(this) {
            stores.keys.filterNot { it.startsWith("$identity.") }.let { stale -> stale.forEach(stores::remove) }.let {
                // The sync is built only once per key; later calls reuse it with the transport and
                // verify closure from the first call's session.
                stores.getOrPut(key) {
                    CollectionSync(
                        application.filesDir,
                        project,
                        transport(application, session),
                        ::verify,
                    )
                }
            }
        }
        try {
            // The callback receives each old number and renames that number's photos.
            CollectionNumberRenames(application.filesDir, project, sync, ::verify).recover { old ->
                CollectionPhotos(application) { verify() }.renameNumber(project, old)
            }
        } catch (cause: IOException) {
            // Only IOException is wrapped; other exceptions propagate unchanged.
            throw IllegalStateException("\u7f16\u53f7\u8d44\u6599\u672a\u80fd\u6574\u7406\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u5269\u4f59\u7a7a\u95f4\u548c\u7167\u7247\u8bbf\u95ee\u6743\u9650\u540e\u91cd\u65b0\u6253\u5f00\u9879\u76ee\u91cd\u8bd5\u3002", cause)
        }
        return sync
    }
}
