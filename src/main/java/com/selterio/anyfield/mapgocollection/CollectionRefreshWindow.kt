/*
 * Throttles refreshes: begin refuses a repeat for the same identity within intervalMs of the last
 * accepted call, unless forced.
 */
package com.selterio.anyfield.mapgocollection

internal class CollectionRefreshWindow(private val intervalMs: Long = 5000L) {
  private var scope = ""
  private var last = Long.MIN_VALUE

  @Synchronized
  fun begin(identity: String, now: Long, force: Boolean = false): Boolean {
    // With the default 5000, calls at 1000 and then 5999 are refused, while 6000 is accepted. A
    // clock that goes backwards gives a negative gap, which is accepted.
    if (!force && identity == scope && last != Long.MIN_VALUE && now - last in 0 until intervalMs) return false
    scope = identity; last = now; return true
  }
}
