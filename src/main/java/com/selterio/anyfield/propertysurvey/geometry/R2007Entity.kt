/*
 * Sealed root of the R2007Entity types; each one exposes a layer name.
 */
package com.selterio.anyfield.propertysurvey.geometry

sealed interface R2007Entity {
    val layer: String
}
