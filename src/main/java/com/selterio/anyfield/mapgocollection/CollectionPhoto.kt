/*
 * Value record for one photo: its URI, name, path and two flags.
 */
package com.selterio.anyfield.mapgocollection

import android.net.Uri

data class CollectionPhoto(
    val uri: Uri,
    val name: String,
    val path: String,
    val owned: Boolean,
    val pending: Boolean = false,
)
