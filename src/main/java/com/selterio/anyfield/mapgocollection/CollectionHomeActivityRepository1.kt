package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebClient
import org.json.JSONObject

/** Collection transport backed by the activity's AnyWebClient; a payload turns the request into a POST. */
class CollectionHomeActivityRepository1 internal constructor(private val client: AnyWebClient) : CollectionTransport {
    /**
     * A null payload means GET, and any payload, even an empty object, means POST; true is always
     * passed last.
     */
    override fun request(path: String, payload: JSONObject?): JSONObject? =
        client.request(path, if (payload == null) "GET" else "POST", payload, true)

    override fun download(asset: TemplateAsset) = client.download(asset.path, size = asset.size)

}
