/*
 * Permits automatic submission only on WLAN with internet access.
 */
package com.selterio.anyfield.mapgocollection

internal object CollectionAutoSubmitPolicy {
    fun allowed(wlan: Boolean, unmetered: Boolean, internet: Boolean): Boolean =
        wlan && internet
}
