/*
 * Network contract: downloads asset bytes and sends JSON requests to a path, with an optional
 * payload.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

internal interface CollectionTransport {
    fun download(asset: TemplateAsset): ByteArray

    fun request(path: String, payload: JSONObject? = null): JSONObject
}
