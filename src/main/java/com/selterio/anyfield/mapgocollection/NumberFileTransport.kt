/*
 * Adds raw file transfer to FieldTransport: downloadFile fetches a path's bytes with a
 * caller-given size cap, and putFile uploads bytes and returns the server's JSON reply.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface NumberFileTransport : FieldTransport {
    fun downloadFile(path: String, maxBytes: Int): ByteArray

    @Throws(AnyWebHttpException::class, IOException::class, JSONException::class)
    fun putFile(path: String, bytes: ByteArray): JSONObject
}
