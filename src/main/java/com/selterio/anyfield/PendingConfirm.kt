/*
 * Captures the context, client, baseline store and baseline key, so a later call with only a
 * response and an expected body can run ProjectCloudSync.confirm.
 */
package com.selterio.anyfield

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class PendingConfirm(
    private val context: Context,
    private val client: AnyWebClient,
    private val baselineStore: SharedPreferences,
    private val baselineKey: String
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(response: JSONObject, expectedBody: JSONObject) = ProjectCloudSync.confirm(
        context, client, baselineStore, baselineKey, response, expectedBody
    )
}
