/*
 * Models one assigned field task and derives its display state from ISO-8601 timestamps, which
 * Instant.parse must accept or the getters throw. A task counts as done when the server status is
 * done or when it has a local save made on or after assignment and on the booking date in Beijing
 * time. pendingUpload marks such a save that has not yet been reported. json leaves out
 * localSavedAt and localUploadedThrough.
 */
package com.selterio.anyfield.mapgocollection

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

data class FieldTask(
    val taskId: String,
    val number: String,
    val recordId: String?,
    val bookingDate: String,
    val slotName: String,
    val slotStart: String,
    val slotEnd: String,
    val contactName: String,
    val contactPhone: String,
    val status: String,
    val assignedAt: String,
    val completedAt: String?,
    val localSavedAt: String? = null,
    val localUploadedThrough: String? = null,
    val isRepeat: Boolean = false,
    val address: String = ""
) {
    /**
     * Days are compared in Beijing time, so a save at 23:30 UTC belongs to the next calendar day
     * there (UTC+8).
     */
    private val locallyCompleted: Boolean get() = localSavedAt != null &&
        !Instant.parse(localSavedAt).isBefore(Instant.parse(assignedAt)) &&
        Instant.parse(localSavedAt).atZone(BEIJING).toLocalDate().toString() == bookingDate

    /**
     * A qualifying save must be strictly later than the last upload mark and, when the server
     * already has a done task with a completion time, later than that time too.
     */
    val pendingUpload: Boolean get() =
        localSavedAt != null && locallyCompleted &&
            (localUploadedThrough == null || Instant.parse(localSavedAt).isAfter(Instant.parse(localUploadedThrough))) &&
            (status != "done" || completedAt == null || Instant.parse(localSavedAt).isAfter(Instant.parse(completedAt)))

    val done: Boolean get() = status == "done" || locallyCompleted
    /**
     * Overdue starts only on the Beijing day after the booking date and never applies once the
     * task is done.
     */
    fun overdue(now: Instant = Instant.now()) = !done && LocalDate.parse(bookingDate) < now.atZone(BEIJING).toLocalDate()
    fun dayLabel(now: Instant = Instant.now()): String = LocalDate.parse(bookingDate).let { date ->
        when (date) {
            now.atZone(BEIJING).toLocalDate() -> "今天"
            now.atZone(BEIJING).toLocalDate().plusDays(1) -> "明天"
            else -> bookingDate
        }
    }
    /**
     * pendingUpload implies done, so it is checked first to keep the upload hint visible.
     */
    val completionLabel: String get() = when {
        pendingUpload -> "已测量 · 待登记"
        done -> "已测量"
        else -> ""
    }

    /**
     * Null ids become JSONObject.NULL so that their keys stay present in the output.
     */
    internal fun json(): JSONObject = JSONObject()
        .put("taskId", taskId)
        .put("number", number)
        .put("recordId", recordId ?: JSONObject.NULL)
        .put("bookingDate", bookingDate)
        .put("slotName", slotName)
        .put("slotStart", slotStart)
        .put("slotEnd", slotEnd)
        .put("contactName", contactName)
        .put("contactPhone", contactPhone)
        .put("status", status)
        .put("assignedAt", assignedAt)
        .put("completedAt", completedAt ?: JSONObject.NULL)
        .put("isRepeat", isRepeat)
        .put("address", address)

    companion object {
        val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")
    }
}
