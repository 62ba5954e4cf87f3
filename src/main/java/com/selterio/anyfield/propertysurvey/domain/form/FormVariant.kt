/*
 * Names one form variant: its selector value and the field ids it adds.
 */
package com.selterio.anyfield.propertysurvey.domain.form

data class FormVariant(val value: String, val fieldIds: List<String>)
