package com.selterio.anyfield.access

/**
 * An activity whose unsaved work must survive a usage check or the privacy gate: it saves its
 * drafts before a gate opens and picks them up again once work may resume.
 */
interface AppAccessDraftPreserver {
    fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit)
    fun resumeAfterAppAccess() {}
}
