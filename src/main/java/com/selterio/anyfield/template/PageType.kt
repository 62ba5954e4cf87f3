/*
 * Enumerates page kinds and maps wire strings to them ignoring case.
 */
package com.selterio.anyfield.template

public enum class PageType {
  FORM,
  MAP,
  CAPABILITY;

  public companion object {
    /**
     * Lowercases first, so "Map" yields MAP; any other value throws IllegalStateException.
     */
    public fun fromWire(value: String): PageType =
      when (value.lowercase()) {
        "form" -> FORM
        "map" -> MAP
        "capability" -> CAPABILITY
        else -> error("不支持的页面类型：$value")
      }
  }
}
