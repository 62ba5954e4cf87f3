/*
 * One page of remote houses with its page number and total page count.
 */
package com.selterio.anyfield.propertysurvey.application

data class RemoteHousePage(
    val houses: List<RemoteHouse>,
    val page: Int,
    val totalPages: Int,
)
