/*
 * Chooses the cloud deletion endpoint: the owner deletes the whole project, and any other account
 * removes its membership.
 */
package com.selterio.anyfield

object ProjectDeletionRoute {
    fun route(
        cloudProjectId: String,
        ownerAccountId: String,
        accountId: String,
        signedIn: Boolean
    ): ProjectDeletionEndpoint {
        // A blank id or a signed-out state yields an empty path flagged installationAuthenticated.
        if (
            cloudProjectId.isBlank() ||
            ownerAccountId.isBlank() ||
            !signedIn ||
            accountId.isBlank()
        ) {
            return ProjectDeletionEndpoint("", true)
        }
        // With id p1 and owner a, account a gets /api/projects/p1 and account b gets
        // /api/projects/p1/membership.
        val path = if (accountId == ownerAccountId) {
            "/api/projects/$cloudProjectId"
        } else {
            "/api/projects/$cloudProjectId/membership"
        }
        return ProjectDeletionEndpoint(path, false)
    }
}
