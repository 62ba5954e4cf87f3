/*
 * Orders SurveyRecordType values by ascending sort value; equal sorts compare as equal.
 */
package com.selterio.anyfield.propertysurvey

import com.selterio.anyfield.propertysurvey.model.SurveyRecordType

internal class SurveyRecordTypeSortComparator : Comparator<SurveyRecordType> {
    override fun compare(a: SurveyRecordType, b: SurveyRecordType): Int {
        return compareValues(a.sort, b.sort)
    }
}
