/*
 * Works like PendingSendRequest: invoking it with a body forwards the stored delivery, client and
 * snapshot path to ProjectCloudSync.sendRequest.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.ProjectDeliveryPermission
import org.json.JSONObject

internal class PendingSendRequestAlt(
    private val delivery: ProjectDeliveryPermission,
    private val client: AnyWebClient,
    private val snapshotPath: String
) : (JSONObject) -> JSONObject {
    override fun invoke(body: JSONObject) =
            ProjectCloudSync.sendRequest(delivery, client, snapshotPath, body)
}
