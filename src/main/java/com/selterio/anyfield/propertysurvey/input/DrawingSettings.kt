/*
 * Holds the tuning thresholds for pen and touch drawing input as one mutable data class, measured
 * in dp, degrees, ratios, milliseconds and meters. Both defaults overloads end in normalized,
 * which clamps every field into a fixed range on a copy. Callers that edit the var fields directly
 * get no range checks until they call normalized again.
 */
package com.selterio.anyfield.propertysurvey.input

import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import kotlin.math.max

/**
 * The properties carry no validation of their own, so any value, including negative ones, can be
 * stored until normalized is applied.
 */
data class DrawingSettings(
    var nodeStartCaptureDp: Float,
    var nodeSnapEnterDp: Float,
    var nodeSnapExitDp: Float,
    var smartLineSnapDp: Float,
    var edgeSelectionDp: Float,
    var structureSelectionDp: Float,
    var tapSlopDp: Float,
    var longPressSlopDp: Float,
    var dimensionDragDp: Float,
    var angleBrakeDegrees: Float,
    var axisToleranceDegrees: Float,
    var rightAngleToleranceDegrees: Float,
    var simplifyToleranceDp: Float,
    var smartMinimumSegmentDp: Float,
    var smartMinimumSpanDp: Float,
    var closeToleranceDp: Float,
    var crossingOverrunDp: Float,
    var crossingTailRatio: Float,
    var arcMinimumSagDp: Float,
    var arcMinimumSagRatio: Float,
    var arcMaximumTurnDegrees: Float,
    var arcMaximumSagRatio: Float,
    var arcMaximumPathRatio: Float,
    var penJitterPathDp: Float,
    var penJitterSpanDp: Float,
    var multiSelectWindowMs: Float,
    var targetFlashMs: Float,
    var meterGroupingToleranceMeters: Float,
) {
    // Returns a clamped copy; this instance is left unchanged.
    fun normalized(): DrawingSettings = copy().apply {
        // Each field is clamped on its own against constant bounds. For example, a
        // nodeStartCaptureDp of 50 becomes 40, and 5 becomes 12.
        nodeStartCaptureDp = nodeStartCaptureDp.coerceIn(12f, 40f)
        nodeSnapEnterDp = nodeSnapEnterDp.coerceIn(2f, 50f)
        nodeSnapExitDp = nodeSnapExitDp.coerceIn(2f, 70f)
        smartLineSnapDp = smartLineSnapDp.coerceIn(1f, 40f)
        edgeSelectionDp = edgeSelectionDp.coerceIn(4f, 60f)
        structureSelectionDp = structureSelectionDp.coerceIn(1f, 24f)
        tapSlopDp = tapSlopDp.coerceIn(2f, 40f)
        longPressSlopDp = longPressSlopDp.coerceIn(2f, 60f)
        dimensionDragDp = dimensionDragDp.coerceIn(5f, 100f)
        angleBrakeDegrees = angleBrakeDegrees.coerceIn(0f, 15f)
        axisToleranceDegrees = axisToleranceDegrees.coerceIn(1f, 40f)
        rightAngleToleranceDegrees = rightAngleToleranceDegrees.coerceIn(1f, 40f)
        simplifyToleranceDp = simplifyToleranceDp.coerceIn(1f, 30f)
        smartMinimumSegmentDp = smartMinimumSegmentDp.coerceIn(4f, 100f)
        smartMinimumSpanDp = smartMinimumSpanDp.coerceIn(8f, 160f)
        closeToleranceDp = closeToleranceDp.coerceIn(12f, 60f)
        crossingOverrunDp = crossingOverrunDp.coerceIn(2f, 100f)
        // This bound and those for the other ratio fields are unitless fractions rather than dp,
        // so their ranges sit well below 1 or just above it.
        crossingTailRatio = crossingTailRatio.coerceIn(0.05f, 0.90f)
        arcMinimumSagDp = arcMinimumSagDp.coerceIn(2f, 80f)
        arcMinimumSagRatio = arcMinimumSagRatio.coerceIn(0.03f, 0.30f)
        arcMaximumTurnDegrees = arcMaximumTurnDegrees.coerceIn(8f, 120f)
        arcMaximumSagRatio = arcMaximumSagRatio.coerceIn(0.10f, 1.20f)
        arcMaximumPathRatio = arcMaximumPathRatio.coerceIn(1.05f, 3.00f)
        penJitterPathDp = penJitterPathDp.coerceIn(1f, 50f)
        penJitterSpanDp = penJitterSpanDp.coerceIn(1f, 30f)
        // These two fields are durations in milliseconds, so 650 stays 650 while 10_000 becomes
        // 5_000.
        multiSelectWindowMs = multiSelectWindowMs.coerceIn(300f, 5_000f)
        targetFlashMs = targetFlashMs.coerceIn(100f, 1_500f)
        meterGroupingToleranceMeters = meterGroupingToleranceMeters.coerceIn(0.01f, 1.00f)
    }

    companion object {
        /**
         * Only the template's nodeSnapDp is used here; every other value comes from the constants
         * in the overload below.
         */
        fun defaults(template: ProjectTemplate): DrawingSettings =
            defaults(template.nodeSnapDp)

        fun defaults(nodeSnapDp: Float = 20f): DrawingSettings {
            // The snap distance is raised to at least 20. A template value of 12 gives snap 20,
            // while 30 stays 30.
            val snap = nodeSnapDp.coerceAtLeast(20f)
            // The result is normalized before returning, so a large template value is capped. For
            // example, 65 gives an enter distance of 50 and an exit distance of 70 rather than 65
            // and 73.
            return DrawingSettings(
                nodeStartCaptureDp = nodeSnapDp.coerceAtLeast(18f),
                nodeSnapEnterDp = snap,
                nodeSnapExitDp = max(snap + 8f, 28f),
                smartLineSnapDp = 12f,
                edgeSelectionDp = 6f,
                structureSelectionDp = 2f,
                tapSlopDp = 10f,
                longPressSlopDp = 28f,
                dimensionDragDp = 40f,
                angleBrakeDegrees = 5f,
                axisToleranceDegrees = 15f,
                rightAngleToleranceDegrees = 16f,
                simplifyToleranceDp = 5f,
                smartMinimumSegmentDp = 12f,
                smartMinimumSpanDp = 18f,
                closeToleranceDp = 20f,
                crossingOverrunDp = 36f,
                crossingTailRatio = 0.38f,
                arcMinimumSagDp = 3f,
                arcMinimumSagRatio = 0.08f,
                arcMaximumTurnDegrees = 78f,
                arcMaximumSagRatio = 0.75f,
                arcMaximumPathRatio = 2f,
                penJitterPathDp = 18f,
                penJitterSpanDp = 8f,
                multiSelectWindowMs = 650f,
                targetFlashMs = 220f,
                meterGroupingToleranceMeters = 0.10f,
            ).normalized()
        }
    }
}
