/*
 * Handler that throws IllegalStateException for any payload, telling the user to reconnect and
 * reopen the number.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

private object ReconcileConflict : (JSONObject) -> Nothing {
  override fun invoke(payload: JSONObject): Nothing {
    throw IllegalStateException("照片原件已有更新，请联网后重新打开编号。")
  }
}
