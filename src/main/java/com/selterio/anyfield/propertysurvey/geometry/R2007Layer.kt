/*
 * Immutable layer record: a name plus defaulted color, dashed and locked settings.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class R2007Layer(val name: String, val color: Int = 7, val dashed: Boolean = false, val locked: Boolean = false)
