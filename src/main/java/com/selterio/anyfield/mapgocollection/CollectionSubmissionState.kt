/*
 * Keeps an in-memory record of submission batches, with at most one unfinished batch per account
 * and project pair. begin validates the numbers and registers a batch. progress swaps in updated
 * copies while the batch is unfinished, and finish marks it done. completed and remove let callers
 * collect and drop finished batches. Every method is synchronized on the instance, and batches are
 * immutable copies that are replaced whole.
 */
package com.selterio.anyfield.mapgocollection

import java.util.UUID

class CollectionSubmissionState {
    data class Batch(
        val id: String,
        val account: String,
        val project: String,
        val numbers: List<String>,
        val message: String = "正在准备提交…",
        val completed: Int = 0,
        val failures: Map<String, String> = emptyMap(),
        val finished: Boolean = false,
    ) {
        /**
         * A batch counts as failed as soon as any number has a failure entry.
         */
        val failed: Boolean get() = failures.isNotEmpty()
        val result: String get() = when {
            !failed -> "提交完成 · ${numbers.size} 个编号"
            // If every number failed, the batch is reported as not completed. Otherwise the
            // message gives counts: with 5 numbers, completed 5 and 2 failures, success is 5 - 2 =
            // 3.
            failures.size == numbers.size -> "提交未完成 · ${numbers.size} 个编号，请到采集列表处理。"
            else -> {
                val success = completed - failures.size
                "提交完成 · $success 成功，${failures.size} 未完成，请到采集列表处理。"
            }
        }
    }

    /**
     * Insertion order makes active and completed list batches in the order they were begun.
     */
    private val batches = linkedMapOf<String, Batch>()

    @Synchronized
    fun begin(account: String, project: String, numbers: List<String>): Batch {
        require(numbers.isNotEmpty() && numbers.all(CollectionRules::validNumber)) { "请选择需要提交的编号。" }
        // This throws IllegalStateException, while the require above throws
        // IllegalArgumentException, so callers can tell a busy project from a bad selection.
        check(batches.values.none { it.account == account && it.project == project && !it.finished }) { "该项目正在提交，可继续采集，完成后再提交。" }
        // Duplicates are dropped before storing, so numbers.size in result counts distinct
        // numbers.
        return Batch(UUID.randomUUID().toString(), account, project, numbers.distinct()).also { batches[it.id] = it }
    }

    @Synchronized
    fun active(account: String, project: String): Batch? =
        batches.values.firstOrNull { it.account == account && it.project == project && !it.finished }

    @Synchronized
    fun get(id: String): Batch? = batches[id]

    @Synchronized
    fun progress(id: String, message: String, completed: Int? = null, failures: Map<String, String>? = null) {
        // Unknown ids are ignored without error.
        val current = batches[id] ?: return
        // Once finished, later progress calls are dropped so the final state stays fixed.
        if (!current.finished) {
            batches[id] = current.copy(
                message = message,
                completed = completed ?: current.completed,
                failures = failures?.toMap() ?: current.failures,
            )
        }
    }

    @Synchronized
    fun finish(id: String): Batch? {
        val current = batches[id] ?: return null
        // Calling this again on a finished batch just returns it finished again; it returns null
        // only for unknown ids.
        return current.copy(finished = true).also { batches[id] = it }
    }

    @Synchronized
    fun remove(id: String) {
        batches.remove(id)
    }

    @Synchronized
    fun completed(account: String): List<Batch> =
        batches.values.filter { it.account == account && it.finished }
}
