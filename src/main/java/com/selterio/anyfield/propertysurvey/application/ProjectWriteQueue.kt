/*
 * Serialises writes per project and keeps in-memory draft snapshots. The execute method runs one
 * project's tasks strictly in order on a shared two-thread pool. The remember method holds the
 * newest unsaved snapshot per project/house key as JSON until saved sees that exact revision
 * written, and nextRevision hands out increasing revisions per object.
 */
package com.selterio.anyfield.propertysurvey.application

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** 项目级草稿写入队列。 */
object ProjectWriteQueue {
    private val pool = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "anyfield-project-writer").apply { isDaemon = true }
    }
    private val writers = ConcurrentHashMap<String, SerialWriter>()
    private val revisions = ConcurrentHashMap<String, AtomicLong>()
    private val pending = ConcurrentHashMap<String, String>()

    fun remember(snapshot: HouseDraft) {
        val json = snapshot.toJson().toString()
        // A stored snapshot of the same record with a higher revision wins. For example, stored
        // revision 5 beats an incoming 4, while an equal revision or a different surveyRecordId
        // replaces it.
        pending.compute(snapshot.projectId + "/" + snapshot.houseId) { _, old ->
            if (old != null) {
                val existing = JSONObject(old)
                if (existing.optString("surveyRecordId") == snapshot.surveyRecordId &&
                    existing.optLong("revision") > snapshot.revision
                ) return@compute old
            }
            json
        }
    }

    fun forgetHouse(projectId: String, houseId: String) {
        pending.remove("$projectId/$houseId")
    }

    fun forgetProject(projectId: String) {
        pending.keys.removeIf { it.startsWith("$projectId/") }
        revisions.keys.removeIf { it.startsWith("$projectId/") }
    }

    @Throws(JSONException::class)
    fun pending(projectId: String, houseId: String): HouseDraft? =
        pending["$projectId/$houseId"]?.let { HouseDraft.fromJson(JSONObject(it)) }

    fun saved(snapshot: HouseDraft) {
        pending.computeIfPresent(snapshot.projectId + "/" + snapshot.houseId) { _, raw ->
            val queued = JSONObject(raw)
            // Removes the entry only if both revision and record id match, so a newer snapshot
            // remembered in the meantime survives.
            if (queued.getLong("revision") == snapshot.revision &&
                queued.getString("surveyRecordId") == snapshot.surveyRecordId
            ) {
                null
            } else {
                raw
            }
        }
    }

    fun nextRevision(projectId: String, objectId: String, baseline: Long): Long {
        val counter = revisions.getOrPut("$projectId/$objectId") { AtomicLong(baseline) }
        // The result is never at or below the baseline. For example, with counter 3 and baseline 7
        // the call returns 8, and repeating it returns 9.
        return counter.updateAndGet { maxOf(it, baseline) + 1L }
    }

    fun execute(projectId: String, task: () -> Unit) {
        writers.getOrPut(projectId) { SerialWriter() }.submit(task)
    }

    private class SerialWriter {
        private val queue = ConcurrentLinkedQueue<() -> Unit>()
        private val running = AtomicBoolean(false)

        fun submit(task: () -> Unit) {
            queue.add(task)
            drain()
        }

        private fun drain() {
            // Only one drain loop runs per writer, which keeps tasks in submission order. Failing
            // tasks are swallowed so later ones still run.
            if (!running.compareAndSet(false, true)) return
            pool.execute {
                try {
                    while (true) {
                        val task = queue.poll() ?: break
                        runCatching { task() }
                    }
                } finally {
                    running.set(false)
                    // Re-checks the queue after clearing the flag, since a task added between the
                    // last poll and the reset would otherwise wait for the next submit.
                    if (queue.isNotEmpty()) {
                        drain()
                    }
                }
            }
        }
    }
}
