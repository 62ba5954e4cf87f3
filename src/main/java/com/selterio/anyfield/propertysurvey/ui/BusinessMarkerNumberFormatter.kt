package com.selterio.anyfield.propertysurvey.ui

/** Formats business marker numbers as decimal text. */
internal object BusinessMarkerNumberFormatter : (Int) -> String {
    /**
     * Plain decimal with no padding or grouping; negatives keep the minus sign.
     */
    override fun invoke(number: Int): String = number.toString()
}
