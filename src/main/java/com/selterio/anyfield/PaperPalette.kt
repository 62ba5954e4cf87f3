package com.selterio.anyfield

import android.graphics.Color
import com.selterio.anyfield.mapgocollection.CollectionPalette

/**
 * The AnyField screens' colours. Those it shares with the collection module are taken from
 * CollectionPalette; the grey control surfaces follow the property-survey paper controls.
 */
object PaperPalette {
    val paper = CollectionPalette.paper
    val ink = CollectionPalette.ink
    val secondary = CollectionPalette.secondary
    val muted = CollectionPalette.muted
    val accent = CollectionPalette.accent
    val error = CollectionPalette.error
    val hairline = CollectionPalette.hairline
    val control = Color.rgb(238, 238, 238)
    val controlPressed = Color.rgb(225, 225, 225)
    val field = Color.rgb(247, 247, 247)
    val panel = Color.rgb(247, 247, 247)
    val sheet = Color.WHITE
}
