/*
 * Result of a client access check: allowed with its approval, update required with release data,
 * or blocked.
 */
package com.selterio.anyfield.access

sealed class ClientAccessValidation {
    data class Allowed(val approval: ClientAccessApproval) : ClientAccessValidation()
    data class UpdateRequired(val releaseJson: String, val message: String) : ClientAccessValidation()
    data class Blocked(val message: String) : ClientAccessValidation()
}
