/*
 * Stores upload batch results in a private SharedPreferences file keyed by batch id. For uploads
 * started by hand, it posts one notification that opens PrivacyGateActivity. save bounds the
 * store, results reads entries back for one account, and acknowledge removes a handled entry.
 * interrupts tells whether a stored entry came from a manual upload. clearLegacy cancels
 * notifications still showing on the older channel.
 */
package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.selterio.anyfield.telemetry.PrivacyGateActivity
import org.json.JSONObject

object CollectionSubmissionNotices {
    private const val RESULTS = "collection-upload-results-v1"
    private const val LEGACY_CHANNEL = "collection-upload-result-v1"
    private const val MANUAL_CHANNEL = "collection-upload-result-v2"
    /**
     * The id is fixed, so each new manual result notification replaces the one before it.
     */
    private const val MANUAL_RESULT = 2062

    fun save(context: Context, result: CollectionSubmissionState.Batch, automatic: Boolean) {
        val item = JSONObject()
            .put("id", result.id).put("account", result.account).put("project", result.project)
            .put("message", result.result).put("failed", result.failed)
            .put("automatic", automatic)
        val preferences = context.getSharedPreferences(RESULTS, Context.MODE_PRIVATE)
        val editor = preferences.edit().putString(result.id, item.toString())
        // preferences.all is read before the commit, so the new entry is not counted. For example,
        // with 40 stored entries, 9 keys are removed, leaving 31 old entries plus the new one.
        preferences.all.keys.take((preferences.all.size - 31).coerceAtLeast(0)).forEach(editor::remove)
        // commit writes synchronously, unlike the apply used in acknowledge.
        editor.commit()
    }

    fun show(context: Context, result: CollectionSubmissionState.Batch, automatic: Boolean) {
        // Nothing is posted for automatic uploads, nor on API 33 and above without
        // POST_NOTIFICATIONS; the result stays available through save and results.
        if (automatic || Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The channel is created on every call; for an existing channel Android keeps the
        // importance the user set.
        manager.createNotificationChannel(
            NotificationChannel(
                MANUAL_CHANNEL, "资料提交结果", NotificationManager.IMPORTANCE_LOW
            )
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and SINGLE_TOP
        // avoids stacking a second activity when it is already on top.
        val pending = PendingIntent.getActivity(
            context, 0, Intent(context, PrivacyGateActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            MANUAL_RESULT,
            Notification.Builder(context, MANUAL_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("资料提交结果").setContentText(result.result)
                .setStyle(Notification.BigTextStyle().bigText(result.result))
                .setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setOnlyAlertOnce(true).build()
        )
    }

    /**
     * optBoolean defaults to true, so an entry without the flag counts as automatic and does not
     * interrupt.
     */
    fun interrupts(result: JSONObject) = !result.optBoolean("automatic", true)

    fun results(context: Context, account: String): List<JSONObject> {
        // A value that is not a string or not valid JSON fails inside runCatching and is skipped.
        return context.getSharedPreferences(RESULTS, Context.MODE_PRIVATE).all.values
            .mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
            .filter { it.optString("account") == account }
    }

    fun acknowledge(context: Context, id: String) {
        context.getSharedPreferences(RESULTS, Context.MODE_PRIVATE).edit()
            .remove(id).apply()
    }

    fun clearLegacy(context: Context) {
        // Any failure here, including a null manager hitting the !! operator, goes to
        // recordCollectionFailure instead of being thrown.
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.activeNotifications
                .filter { it.notification.channelId == LEGACY_CHANNEL }
                .forEach { manager.cancel(it.tag, it.id) }
        }.onFailure { recordCollectionFailure(context, it) }
    }
}
