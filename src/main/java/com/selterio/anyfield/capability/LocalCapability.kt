/*
 * Describes one locally known capability: renderer, state, schema, dependencies, allowed
 * parameters and usages, with defaults for most fields. minimumVersionFor combines the
 * capability-wide minimum client version with an optional per-usage override.
 */
package com.selterio.anyfield.capability

import kotlin.math.max

data class LocalCapability(
    val id: String,
    val title: String,
    val renderer: RendererKind,
    val state: CapabilityState,
    val note: String,
    val workspaceModule: String = "",
    val implementationVersion: Int = 1,
    val configurationSchema: String = "anyfield.template-page/v2",
    val outputDataCategories: List<String> = emptyList(),
    val dependencies: List<String> = emptyList(),
    val minClientVersionCode: Int = 1,
    val allowedParameters: List<String> = emptyList(),
    val usages: Set<CapabilityUsage> = setOf(CapabilityUsage.PAGE),
    val usageMinClientVersionCode: Map<CapabilityUsage, Int> = emptyMap(),
) {
    fun minimumVersionFor(usage: CapabilityUsage): Int {
        // The larger value wins, so an override can raise the floor but not lower it. For example,
        // base 5 with override 3 gives 5, and with override 8 gives 8. A usage with no entry falls
        // back to the base.
        return max(minClientVersionCode, usageMinClientVersionCode[usage] ?: minClientVersionCode)
    }
}
