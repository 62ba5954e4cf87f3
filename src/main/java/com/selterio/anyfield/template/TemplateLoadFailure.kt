/*
 * Pairs a template id with the message that explains why loading it failed.
 */
package com.selterio.anyfield.template

data class TemplateLoadFailure(
    val templateId: String,
    val message: String,
)
