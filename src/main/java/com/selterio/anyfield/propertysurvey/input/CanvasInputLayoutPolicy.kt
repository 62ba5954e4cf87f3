/*
 * Gathers the dp sizes of the canvas number pad and its panels on phones and tablets, and the key
 * layout of the numeric grid.
 */
package com.selterio.anyfield.propertysurvey.input

object CanvasInputLayoutPolicy {
    const val DISPLAY_HEIGHT_DP = 50
    const val KEY_HEIGHT_DP = 48
    const val KEY_GAP_DP = 4
    const val CONTENT_PADDING_DP = 6

    const val PHONE_PANEL_HEIGHT_DP = 218
    const val TABLET_PANEL_HEIGHT_DP = PHONE_PANEL_HEIGHT_DP
    const val TABLET_PANEL_WIDTH_DP = 228
    const val TABLET_EXPLICIT_PANEL_WIDTH_DP = 324
    const val TABLET_METER_PANEL_WIDTH_DP = TABLET_EXPLICIT_PANEL_WIDTH_DP
    const val KEYBOARD_PANEL_HEIGHT_DP = 114
    const val KEY_WIDTH_DP = 51
    /**
     * Four key columns with three gaps between them: 51*4 + 4*3 = 216 dp.
     */
    const val KEY_GRID_WIDTH_DP = KEY_WIDTH_DP * 4 + KEY_GAP_DP * 3
    /**
     * Three key rows with two gaps: 48*3 + 4*2 = 152 dp.
     */
    const val KEY_GRID_HEIGHT_DP = KEY_HEIGHT_DP * 3 + KEY_GAP_DP * 2

    const val STRUCTURE_ROWS = 3
    const val STRUCTURE_COLUMNS = 4
    /**
     * A 3 × 4 grid gives 12 structure choices per page.
     */
    const val STRUCTURES_PER_PAGE = STRUCTURE_ROWS * STRUCTURE_COLUMNS
    const val METER_PANEL_HEIGHT_DP = 270
    const val METER_GRID_HEIGHT_DP = 204
    const val METER_GRID_WIDTH_DP = 312

    fun tabletPanelWidth(explicitActions: Boolean): Int = when {
        explicitActions -> TABLET_EXPLICIT_PANEL_WIDTH_DP
        else -> TABLET_PANEL_WIDTH_DP
    }

    /**
     * Three rows of four keys. The caller supplies the key beside 6, and the first row ends with a
     * backspace key.
     */
    fun numericRows(separatorKey: String): List<List<String>> = listOf(
        listOf("7", "8", "9", "⌫"),
        listOf("4", "5", "6", separatorKey),
        listOf("1", "2", "3", "0"),
    )
}
