/*
 * The context a capability is checked for: a template page, a form field, or a standalone
 * operation.
 */
package com.selterio.anyfield.capability

enum class CapabilityUsage {
    PAGE,
    FIELD,
    OPERATION
}
