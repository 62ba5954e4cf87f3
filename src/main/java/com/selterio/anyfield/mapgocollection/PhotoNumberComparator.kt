/*
 * Orders photos by the integer at the start of their names. Names without leading digits, or with
 * digits too large for Int, count as 0.
 */
package com.selterio.anyfield.mapgocollection

import kotlin.text.Regex

private class PhotoNumberComparator : Comparator<CollectionPhoto> {
  override fun compare(o1: CollectionPhoto?, o2: CollectionPhoto?): Int {
    val left = Regex("^\\d+").find(o1!!.name)?.value?.toIntOrNull() ?: 0
    val right = Regex("^\\d+").find(o2!!.name)?.value?.toIntOrNull() ?: 0
    return left.compareTo(right)
  }
}
