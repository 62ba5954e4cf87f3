/*
 * Minimal lookup contract: fetch a path and return the reply as a JSON object.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

interface NumberLookupTransport {
    fun get(path: String): JSONObject
}
