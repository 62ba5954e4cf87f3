/*
 * Names a photo folder with a minimum count, optional display name and hidden flag.
 */
package com.selterio.anyfield.mapgocollection

data class PhotoFolder(
    val name: String,
    val minimum: Int,
    val displayName: String? = null,
    val hidden: Boolean = false
) {
    /**
     * Without a displayName, removes every "照片" from name, so "A照片" gives "A".
     */
    val label: String
        get() = displayName ?: name.replace("照片", "")
}
