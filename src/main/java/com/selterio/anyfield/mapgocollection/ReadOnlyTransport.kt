/*
 * FieldTransport whose every send throws IllegalStateException, so no request goes out.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

internal class ReadOnlyTransport : FieldTransport {
  override fun send(path: String, method: String, body: JSONObject?): Nothing {
    error("Read only")
  }
}
