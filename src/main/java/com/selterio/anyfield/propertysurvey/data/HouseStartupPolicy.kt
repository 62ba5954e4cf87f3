/*
 * Returns the active house id if it is still listed, otherwise the last id, and null when the list
 * is empty.
 */
package com.selterio.anyfield.propertysurvey.data

object HouseStartupPolicy {
    fun selectedHouseId(activeHouseId: String?, houseIds: List<String>): String? =
        houseIds.takeIf { it.isNotEmpty() }?.let { bound ->
            activeHouseId?.takeIf { it in bound } ?: bound.last()
        }
}
