/*
 * Builds slash-separated string keys for answers, record lists and record revisions, each prefixed
 * by its kind.
 */
package com.selterio.anyfield.project

object SurveyAnswerKey {
    /**
     * For example, of("p1", "s1", "primary", "f1") gives answer/p1/s1/primary/f1.
     */
    fun of(pageId: String, sectionId: String, recordId: String, fieldId: String): String =
        "answer/$pageId/$sectionId/$recordId/$fieldId"

    fun records(pageId: String, sectionId: String): String =
        "records/$pageId/$sectionId"

    fun revision(pageId: String, sectionId: String, recordId: String): String =
        "revision/$pageId/$sectionId/$recordId"

    const val PRIMARY_RECORD_ID = "primary"
}
