/*
 * Holds one task snapshot and derives sorted open and done views, recomputed on every access.
 */
package com.selterio.anyfield.mapgocollection

internal data class FieldTaskList(val tasks: List<FieldTask>, val updatedAt: String) {
    val open: List<FieldTask> get() = tasks.filter { !it.done }.sortedWith(compareBy({ it.bookingDate }, { it.slotStart }, { it.number }))
    /**
     * Newest first, by local save time, else completion, else assignment time.
     */
    val done: List<FieldTask> get() = tasks.filter { it.done }.sortedByDescending { it.localSavedAt ?: it.completedAt ?: it.assignedAt }
}
