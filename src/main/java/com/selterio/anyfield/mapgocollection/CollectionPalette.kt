/*
 * Fixed colour ints for the collection screens, parsed once when the object is first used. They
 * group into text tones, fills and lines, an accent with pressed, soft and disabled variants, and
 * status colours paired with soft backgrounds. placeholder has the same value as secondary.
 */
package com.selterio.anyfield.mapgocollection

import android.graphics.Color

object CollectionPalette {
    val paper = Color.WHITE
    val ink = Color.parseColor("#1F2329")
    val secondary = Color.parseColor("#646A73")
    val muted = Color.parseColor("#8F959E")
    val placeholder = Color.parseColor("#646A73")
    val fill = Color.parseColor("#F5F6F7")
    val disabledFill = Color.parseColor("#EFF0F2")
    val hairline = Color.parseColor("#E5E6EB")
    val divider = Color.parseColor("#EEF0F2")
    val accent = Color.parseColor("#9D2933")
    val pressed = Color.parseColor("#7E2029")
    val soft = Color.parseColor("#F7ECED")
    val disabled = Color.parseColor("#D8A9AE")
    val error = Color.parseColor("#D93026")
    val segmented = Color.parseColor("#F2F3F5")
    val warning = Color.parseColor("#A34F05")
    val warningSoft = Color.parseColor("#FFF4E5")
    val success = Color.parseColor("#157A33")
    val successSoft = Color.parseColor("#E8F7EE")
}
