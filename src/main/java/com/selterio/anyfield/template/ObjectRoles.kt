/*
 * Keeps role JSON as text and reparses it on each role lookup.
 */
package com.selterio.anyfield.template

import org.json.JSONObject

public data class ObjectRoles(
  val rawJson: String,
) {
  /**
   * Returns null when the name is missing or not an object; malformed JSON throws.
   */
  public fun role(name: String): JSONObject? =
    JSONObject(rawJson).optJSONObject(name)
}
