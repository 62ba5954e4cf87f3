/*
 * Lifecycle of a capability; requireExecutable in the registry accepts only AVAILABLE.
 */
package com.selterio.anyfield.capability

enum class CapabilityState {
    AVAILABLE,
    FRAMEWORK_ONLY,
    RETIRED
}
