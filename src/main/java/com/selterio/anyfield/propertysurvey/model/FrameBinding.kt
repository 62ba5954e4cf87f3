/*
 * Pairs a tag with a source and its type; emptyPolicy defaults to "blank".
 */
package com.selterio.anyfield.propertysurvey.model

data class FrameBinding(
    val tag: String,
    val sourceType: String,
    val source: String,
    val emptyPolicy: String = "blank"
)
