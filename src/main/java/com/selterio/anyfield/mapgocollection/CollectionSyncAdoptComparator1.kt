/*
 * Orders numeric strings from largest to smallest value; non-numeric input throws
 * NumberFormatException.
 */
package com.selterio.anyfield.mapgocollection

class CollectionSyncAdoptComparator1 : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o2.toInt(), o1.toInt())
    }
}
