/*
 * A remote house entry with flags for downloading and continuing it.
 */
package com.selterio.anyfield.propertysurvey.application

data class RemoteHouse(
    val objectId: String,
    val number: String,
    val canDownload: Boolean,
    val canContinue: Boolean,
)
