/*
 * Holds the same four values as PendingConfirm. When invoked with a response and an expected body,
 * it passes them unchanged to ProjectCloudSync.confirm as well.
 */
package com.selterio.anyfield

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class PendingConfirmAlt(
    private val context: Context,
    private val client: AnyWebClient,
    private val baselineStore: SharedPreferences,
    private val baselineKey: String
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(response: JSONObject, expectedBody: JSONObject) = ProjectCloudSync.confirm(
        context, client, baselineStore, baselineKey, response, expectedBody
    )
}
