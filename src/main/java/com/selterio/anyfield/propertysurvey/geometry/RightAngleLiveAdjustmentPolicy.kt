/*
 * Picks which arm of a right angle may move during live adjustment, or null when neither may.
 */
package com.selterio.anyfield.propertysurvey.geometry

object RightAngleLiveAdjustmentPolicy {
    enum class Arm { A, B }

    fun movableArm(
        edgeAIsAxis: Boolean,
        edgeBIsAxis: Boolean,
        outerADependencyCount: Int,
        outerBDependencyCount: Int,
    ): Arm? {
        // An outer endpoint is free with at most one dependency; e.g. counts 2 and 2 with no axis
        // give null.
        val outerAMovable = outerADependencyCount <= 1
        val outerBMovable = outerBDependencyCount <= 1
        if (edgeAIsAxis && outerBMovable) return Arm.B
        if (edgeBIsAxis && outerAMovable) return Arm.A
        // Otherwise move the arm whose outer endpoint is free, preferring B when both are.
        if (outerAMovable && !outerBMovable) return Arm.A
        if (outerBMovable && !outerAMovable) return Arm.B
        if (outerAMovable && outerBMovable) return Arm.B
        return null
    }
}
