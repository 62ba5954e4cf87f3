/*
 * Turns a valid date value in "date" input mode into a year/month/day display string, and returns
 * any other value unchanged.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import java.time.LocalDate

object SurveyDatePresentation {
    fun display(inputMode: String?, value: String): String {
        if (inputMode != "date" || !FormRuleEvaluator.validDate(value)) return value
        val date = LocalDate.parse(value)
        return "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    }
}
