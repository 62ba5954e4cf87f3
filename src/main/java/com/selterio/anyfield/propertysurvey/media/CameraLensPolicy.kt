/*
 * Picks the lens used for ordinary shots and an optional wide option from the reported lenses, and
 * works out the JPEG orientation value.
 */
package com.selterio.anyfield.propertysurvey.media

object CameraLensPolicy {
    data class Lens(
        val id: String,
        val rear: Boolean,
        val normalizedFocal: Double?,
        val minimumZoom: Float = 1f,
    )

    data class Choice(val id: String, val zoom: Float = 1f)
    data class Options(val normal: Choice, val wide: Choice?)

    fun select(lenses: List<Lens>): Options? {
        val rearLenses = lenses.filter { it.rear }
        /**
         * Uses the first rear lens, or the first lens of any kind if there is no rear lens; an
         * empty list returns null.
         */
        val normal = rearLenses.firstOrNull() ?: lenses.firstOrNull() ?: return null
        val normalFocal = normal.normalizedFocal
        val minimumZoom = normal.minimumZoom
        /**
         * A minimum zoom of 0.5 gives Choice(normal.id, 0.5). A value of 1.0 or 0 gives no zoom
         * wide.
         */
        val zoomWide = if (normal.rear && minimumZoom.isFinite() && minimumZoom in 0f..0.9f && minimumZoom > 0f) {
            Choice(normal.id, minimumZoom)
        } else {
            null
        }
        // Keep the rear wide lens separate from the ordinary back camera. A
        // front camera must never become the wide option when no rear lens
        // reports ultra-wide zoom support.
        val separateWide = if (normal.rear && normalFocal != null && normalFocal > 0.0) {
            rearLenses
                .filter { candidate ->
                    val candidateFocal = candidate.normalizedFocal
                    // A normal focal of 24 accepts only focals below 21.6, and the smallest
                    // qualifying focal wins.
                    candidate.id != normal.id && candidateFocal != null &&
                        candidateFocal > 0.0 && candidateFocal < normalFocal * 0.9
                }
                .minByOrNull { it.normalizedFocal!! }
                ?.let { Choice(it.id) }
        } else {
            null
        }
        /**
         * Zoom-based wide wins over a separate lens.
         */
        return Options(Choice(normal.id), zoomWide ?: separateWide)
    }

    fun jpegOrientation(sensor: Int, rotationDegrees: Int, front: Boolean): Int {
        val display = if (front) rotationDegrees else -rotationDegrees
        // Sensor 90 and rear rotation 270 give -180, and adding 360 yields 180.
        return ((sensor + display) % 360 + 360) % 360
    }
}
