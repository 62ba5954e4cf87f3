/*
 * Hands out per-installation counters that are stored as one JSON object in a file, keyed by
 * installation id. Each call to next reads the file, increments that installation's count, writes
 * the whole object back through atomicSurveyFile, and returns the new count with a random UUID.
 * The method is synchronized, so calls on one instance run one at a time.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.util.UUID

import org.json.JSONObject

class FieldActivitySequence(private val file: File) {
    @Synchronized
    fun next(installation: String, project: String): FieldActivity {
        val values = if (file.isFile) JSONObject(file.readText()) else JSONObject()
        // A stored sequence must be a whole number that a JSON double can hold exactly.
        val previous = values.opt(installation)?.let {
            if (it !is Number || it.toDouble() != it.toLong().toDouble() || it.toLong() !in 0 until (1L shl 53)) {
                error("作业状态无法保存，请保留资料并联系管理员。")
            }
            it.toLong()
        } ?: 0L
        // A missing key starts at 0, so the first activation is 1, and a stored 5 yields 6.
        val next = previous + 1
        if (next !in 1 until (1L shl 53)) error("作业状态无法保存，请重新打开软件。")
        val updated = values.put(installation, next)
        atomicSurveyFile(file, updated.toString()) {}
        val activityId = UUID.randomUUID().toString()
        return FieldActivity(installation, project, activityId, next)
    }
}
