/*
 * Holds at most one file per role; all lists the files present, configuration first, and EMPTY
 * holds none.
 */
package com.selterio.anyfield.template

data class TemplateFileSlots(
    val configuration: TemplateFileReference?,
    val drawingFrame: TemplateFileReference?,
) {
    val all: List<TemplateFileReference>
        get() = listOfNotNull(configuration, drawingFrame)

    companion object {
        val EMPTY = TemplateFileSlots(configuration = null, drawingFrame = null)
    }
}
