/*
 * Carries the empty sheets of a survey workbook export, defaulting to none.
 */
package com.selterio.anyfield.mapgocollection

data class SurveyWorkbookExport(
    val emptySheets: List<EmptyExportSheet> = emptyList(),
)
