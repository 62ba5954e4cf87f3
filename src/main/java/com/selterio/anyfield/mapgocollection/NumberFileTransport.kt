package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Also serves the number lookup: its reads are authenticated GETs through the same client.
 */
interface NumberFileTransport : FieldTransport, NumberLookupTransport {
    override fun get(path: String): JSONObject = send(path, "GET")

    fun downloadFile(path: String, maxBytes: Int): ByteArray

    @Throws(AnyWebHttpException::class, IOException::class, JSONException::class)
    fun putFile(path: String, bytes: ByteArray): JSONObject
}
