/*
 * Builds the spoken phrase: optional confirmation prefix, trimmed value, then the meter unit word.
 */
package com.selterio.anyfield.propertysurvey.input

object DistanceSpeechPhrase {
    fun format(value: String, confirmed: Boolean): String {
        val prefix = if (confirmed) "确认 " else ""
        return "$prefix${value.trim()} 米"
    }
}
