/*
 * Stacks a module's panel only when the module has one and the width is below 620 dp.
 */
package com.selterio.anyfield.propertysurvey.ui

object ArtifactLayoutPolicy {
    fun shouldStackPanel(moduleHasPanel: Boolean, widthDp: Float): Boolean =
        moduleHasPanel && widthDp < 620f
}
