/*
 * Immutable description of one survey input with its type, defaults, limits and options; only id
 * and label lack defaults.
 */
package com.selterio.anyfield.mapgocollection

import java.math.BigDecimal

/**
 * Generated equals compares min and max by BigDecimal.equals, so limits 1.0 and 1.00 differ.
 */
data class SurveyField(
    val id: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val readOnly: Boolean = false,
    val defaultSource: String = "manual",
    val defaultValue: String = "",
    val inputMode: String = "",
    val rememberLast: Boolean = false,
    val min: BigDecimal? = null,
    val max: BigDecimal? = null,
    val integerOnly: Boolean = false,
    val decimalPlaces: Int? = null,
    val maxLength: Int? = null,
    val allowManual: Boolean = false,
    val options: List<SurveyOption> = emptyList(),
    val exportLabel: String = "",
    val hidden: Boolean = false,
)
