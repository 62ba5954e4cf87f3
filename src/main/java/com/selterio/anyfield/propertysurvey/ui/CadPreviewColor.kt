/*
 * Maps a color index to an opaque ARGB int, with alpha 0xFF always ORed in. Indices 1 to 6, 8 and
 * 9 are fixed colors, 10 to 249 are computed from a hue, brightness and strength, and 250 to 255
 * form a gray ramp. Every other index, including 0, 7, negative values and values above 255, is
 * opaque black.
 */
package com.selterio.anyfield.propertysurvey.ui

import kotlin.math.abs

object CadPreviewColor {
    fun argb(index: Int): Int {
        return when (index) {
            1 -> 0xFF0000
            2 -> 0xFFFF00
            3 -> 0x00FF00
            4 -> 0x00FFFF
            5 -> 0x0000FF
            6 -> 0xFF00FF
            8 -> 0x808080
            9 -> 0xC0C0C0
            in 10..249 -> {
                // The last digit of palette picks the channel strength from the list by pairs and
                // picks full or half brightness by parity. The tens part gives hue in quarter
                // steps from 0 to 5.75.
                val palette = index - 10
                val hueRegion = palette % 10
                val saturation = listOf(255.0, 165.0, 127.0, 76.0, 38.0)[hueRegion / 2]
                val value = if (hueRegion % 2 == 0) 1.0 else 0.5
                val variant = palette / 10
                val hue = variant / 4.0
                val chroma = value * saturation
                // chroma is the largest channel before lifting, and secondLargest falls off
                // linearly toward even hues. minimum lifts all channels, so half-brightness rows
                // fade toward the strength value rather than toward black.
                val hueDistance = abs(((hue % 2) - 1).toDouble())
                val secondLargest = chroma * (1 - hueDistance)
                val minimum = saturation - chroma
                // The whole part of hue picks which channel is largest. Index 11 has palette 1,
                // strength 255, brightness 0.5, chroma 127.5 and hue 0, giving 255, 127, 127,
                // which is 0xFF7F7F.
                val (r, g, b) = when (hue.toInt()) {
                    0 -> Triple(chroma, secondLargest, 0.0)
                    1 -> Triple(secondLargest, chroma, 0.0)
                    2 -> Triple(0.0, chroma, secondLargest)
                    3 -> Triple(0.0, secondLargest, chroma)
                    4 -> Triple(secondLargest, 0.0, chroma)
                    else -> Triple(chroma, 0.0, secondLargest)
                }
                ((r + minimum).toInt() shl 16) or
                    ((g + minimum).toInt() shl 8) or
                    (b + minimum).toInt()
            }
            in 250..255 -> intArrayOf(0x000000, 0x2D2D2D, 0x5B5B5B, 0x898989, 0xB7B7B7, 0xE5E5E5)[index - 250]
            else -> 0x000000
        } or
            (0xFF shl 24)
    }
}
