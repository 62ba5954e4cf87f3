/*
 * Binds a delivery permission, a client and a snapshot path, so a caller holding only a request
 * body can get the JSON reply from ProjectCloudSync.sendRequest.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.ProjectDeliveryPermission
import org.json.JSONObject

internal class PendingSendRequest(
    private val delivery: ProjectDeliveryPermission,
    private val client: AnyWebClient,
    private val snapshotPath: String
) : (JSONObject) -> JSONObject {
    override fun invoke(body: JSONObject) =
            ProjectCloudSync.sendRequest(delivery, client, snapshotPath, body)
}
