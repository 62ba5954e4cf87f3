/*
 * Holds two sets of string keys, one named land and one named base.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class ResultBoundaryKeys(
    val land: Set<String>,
    val base: Set<String>
)
