/*
 * Sends a request with an optional JSON body and returns the JSON reply.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

interface FieldTransport {
    fun send(path: String, method: String, body: JSONObject? = null): JSONObject
}
