/*
 * Holds a collection's folders and forms and derives the visible lists, with folders ordered by
 * displayOrder and hidden ones removed.
 */
package com.selterio.anyfield.mapgocollection

data class CollectionConfiguration(
    val rootName: String,
    val startPage: String,
    val folders: List<PhotoFolder>,
    val forms: List<SurveyForm> = emptyList(),
    val digest: String = "",
    val displayOrder: List<String> = CollectionRules.directories,
    val captureDigest: String = digest,
    val workbookExport: SurveyWorkbookExport = SurveyWorkbookExport(),
) {
    val displayFolders: List<PhotoFolder>
        get() = displayOrder.map { name -> folders.single { it.name == name } }.filterNot { it.hidden }
    val visibleForms: List<SurveyForm>
        get() = forms.filterNot(SurveyForm::hidden)
}
