/*
 * Sends one account's locally queued collection work to the server in a single bounded pass and
 * reports whether any is left. deliver runs five stages in a fixed order: renames, recreations,
 * task numbers, first-visit registrations, then deletions. The last four stages share a budget of
 * 50 attempts and a set of projects that answered 403 or 404, which are skipped for the rest of
 * the pass. Outstanding recreations and task numbers hold back visits for the same number. A 401
 * is rethrown and ends the pass, while other failures are recorded with the policy and passed to
 * the failed callback.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Delivers locally queued renames, recreations, task numbers, first-visit registrations and deletions. */
class CollectionRegistrationDelivery(
    private val root: File,
    private val accountId: String,
    private val installationId: String,
    private val transport: FieldTransport,
    private val policy: CollectionDeliveryPolicy = CollectionDeliveryPolicy(),
    private val guard: () -> Unit = {},
    private val failed: (Throwable) -> Unit = {},
) {
    // order is the row's index within its own project's pending list, not a position across all
    // projects.
    private data class Entry(val projectId: String, val visits: CollectionMeasurementVisits, val row: JSONObject, val order: Int)

    /** Pending first-visit rows of every project, in per-project queue order. */
    private fun entries(onFailure: (Throwable) -> Unit): List<Entry> {
        /**
         * guard returns nothing, so it can only stop a scan by throwing; it runs before any
         * directory is listed.
         */
        guard()
        /**
         * Projects live under the SHA-256 of the account id. Only directories named by 64
         * lowercase hex characters are kept, and two fixed names are left out, the second only
         * while Grid26Once.needs is true.
         */
        return File(root, "CollectionMeasurementVisits/${CollectionRules.sha256(accountId.toByteArray())}").listFiles().orEmpty()
            .filter { it.isDirectory && it.name != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" && (it.name != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" || !Grid26Once.needs(root, accountId)) && it.name.matches(Regex("[0-9a-f]{64}")) }
            .sortedBy { it.name }
            .flatMap { project ->
                val visits = CollectionMeasurementVisits(root, accountId, project.name, guard)
                // The later stable sortedBy on order interleaves projects: rows a0 and a1 of
                // project A and row b0 of project B come out as a0, b0, a1, so no single project's
                // queue holds up the others.
                visits.pending(onFailure).mapIndexed { index, row -> Entry(project.name, visits, row, index) }
            }
            .sortedBy { it.order }
    }

    /** Reports whether any delivery work remains or reading it failed. */
    fun hasPending(): Boolean {
        // Set when any queue cannot be read, so the caller still sees work as remaining and
        // retries.
        var degraded = false
        // any stops at the first project that has rows. A read failure counts as no rows but marks
        // the state as degraded.
        val pendingTasks = CollectionTaskNumbers.projects(root, accountId).any { projectId ->
            runCatching { CollectionTaskNumbers(root, accountId, projectId, guard).pending().isNotEmpty() }
                .onFailure { degraded = true; failed(it) }
                .getOrDefault(false)
        }
        val pendingDeletes = CollectionDeletionDelivery(root, accountId, transport, guard) { degraded = true; failed(it) }.pending().isNotEmpty()
        // The checks short-circuit, so later readers do not run once one finds work. renames takes
        // no failure callback, so its exceptions propagate to the caller.
        return pendingTasks || pendingDeletes || recreations { degraded = true }.isNotEmpty() || renames().isNotEmpty() || entries { degraded = true }.isNotEmpty() || degraded
    }

    /** Records with a pending rename that are not deleted locally. */
    private fun renames(): List<Pair<String, String>> =
        File(root, "CollectionSync/${CollectionRules.sha256(accountId.toByteArray())}").listFiles().orEmpty()
            .filter { it.isDirectory && it.name != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" && (it.name != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" || !Grid26Once.needs(root, accountId)) && it.name.matches(Regex("[0-9a-f]{64}")) }
            .flatMap { project ->
                synchronized(CollectionDataLocks.state(root, accountId, project.name)) {
                    // Reads run under the project's state lock. number is read before takeIf, so a
                    // file without number throws even when it has no renamePending. Any
                    // renamePending value counts, unless deleteLocal is true.
                    project.listFiles().orEmpty().filter { it.extension == "json" }.mapNotNull {
                        val json = JSONObject(it.readText())
                        (project.name to json.getString("number")).takeIf { json.has("renamePending") && !json.optBoolean("deleteLocal") }
                    }
                }
            }

    /** Records whose recreation has been prepared locally. */
    private fun recreations(onFailure: (Throwable) -> Unit): List<Pair<String, String>> {
        guard()
        return File(root, "CollectionSync/${CollectionRules.sha256(accountId.toByteArray())}").listFiles().orEmpty()
            .filter { it.isDirectory && it.name != "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc" && (it.name != "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" || !Grid26Once.needs(root, accountId)) && it.name.matches(Regex("[0-9a-f]{64}")) }
            .flatMap { project ->
                project.listFiles().orEmpty().filter { it.extension == "json" }.mapNotNull { file ->
                    try {
                        // Only the file read is locked; the checks below run outside the lock.
                        val json = synchronized(CollectionDataLocks.state(root, accountId, project.name)) { JSONObject(file.readText()) }
                        // check and require throw, and the catch below reports the failure and
                        // skips the file. A record of another account or project, or one with an
                        // invalid number, does not stop the scan.
                        check(json.getString("accountId") == accountId && json.getString("projectId") == project.name)
                        val number = json.getString("number")
                        require(CollectionRules.validNumber(number))
                        (project.name to number).takeIf { json.optJSONObject("recreation")?.optBoolean("localPrepared") == true }
                    } catch (e: Exception) {
                        // guard runs before reporting, so a throwing guard ends the whole scan
                        // instead of skipping one file.
                        guard(); onFailure(e); null
                    }
                }
            }
    }

    /** Delivers pending work; returns whether work remains or a failure occurred. */
    fun deliver(continueWork: () -> Boolean = { true }): Boolean {
        var degraded = false
        renames().takeIf { it.isNotEmpty() }?.let { pending ->
            val projects = CollectionRepository(File(root, "mapgo-collection-projects-v1"), accountId, object : CollectionTransport {
                override fun request(path: String, payload: JSONObject?) = error("Only verified local packages are read")
                override fun download(asset: TemplateAsset) = error("Only verified local packages are read")
            }, guard).joined().associateBy { it.id }
            // At most 20 renames are tried per pass. They do not count against the 50-attempt
            // budget, and continueWork returning false stops this loop.
            for ((projectId, number) in pending.take(20)) {
                if (!continueWork()) break
                val project = projects[projectId] ?: continue
                // The ledger key account.project.number names this retry entry; policy.ready
                // decides whether it is due now.
                val ledger = "$accountId.$projectId.$number"
                if (!policy.ready("renumber", ledger)) continue
                val sync = CollectionSync(root, project, transport, guard)
                try {
                    sync.resolveRename(number); policy.succeeded("renumber", ledger)
                } catch (e: Exception) {
                    // Cancellation is rethrown before anything records it as a failure.
                    if (e is CancellationException) throw e
                    // The failure is recorded in the policy, in the sync record and through the
                    // callback before a 401 is rethrown and aborts all later stages.
                    policy.failed("renumber", ledger, e); sync.recordFailure(number, e); failed(e); if (e is AnyWebHttpException && e.status == 401) throw e
                }
            }
        }
        // Visit rows are read before recreations and task numbers run, so this list reflects the
        // queue at the start of the pass.
        val pending = entries { degraded = true; failed(it) }
        var attempts = 0
        val terminalProjects = linkedSetOf<String>()
        // Successful recreations are removed. Keys that remain block visits for the same number
        // later in this pass.
        val recreationKeys = recreations { degraded = true; failed(it) }.toMutableSet()
        if (recreationKeys.isNotEmpty()) {
            val repository = CollectionRepository(File(root, "mapgo-collection-projects-v1"), accountId, object : CollectionTransport {
                override fun request(path: String, payload: JSONObject?) = error("Only verified local packages are read")
                override fun download(asset: TemplateAsset) = error("Only verified local packages are read")
            }, guard)
            // If listing joined projects fails, the map is empty and every recreation is skipped,
            // with the pass marked degraded.
            val projects = runCatching {
                repository.joined().associateBy { it.id }
            }.onFailure { degraded = true; failed(it) }.getOrDefault(emptyMap())
            for ((projectId, number) in recreationKeys.toList()) {
                guard()
                // continue rather than break, so the loop still calls guard for each remaining key
                // while skipping it.
                if (!continueWork() || attempts >= 50 || projectId in terminalProjects) continue
                val project = projects[projectId] ?: continue
                val ledger = "$accountId.$projectId.$number"
                if (!policy.ready("recreate", ledger)) continue
                attempts += 1
                try {
                    val sync = CollectionSync(root, project, transport, guard)
                    // expectedVersion comes from the stored recreation object; if the object is
                    // missing, this throws and counts as a failed attempt.
                    sync.recreate(number, sync.read(number).getJSONObject("recreation").getInt("expectedVersion"))
                    policy.succeeded("recreate", ledger)
                    recreationKeys.remove(projectId to number)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    policy.failed("recreate", ledger, e); failed(e)
                    // A 403 or 404 makes the project terminal, so its remaining recreations, task
                    // numbers, visits and deletions are skipped this pass.
                    if (e is AnyWebHttpException) { if (e.status == 401) throw e; if (e.status in setOf(403, 404)) terminalProjects += projectId }
                }
            }
        }
        // Holds project.number for every queued task-number row; an entry is removed only after a
        // successful send.
        val activeTaskNumbers = mutableSetOf<String>()
        CollectionTaskNumbers.projects(root, accountId).forEach { projectId ->
            guard()
            val ledger = CollectionTaskNumbers(root, accountId, projectId, guard)
            val queued = runCatching { ledger.pending() }
                .onFailure { degraded = true; failed(it) }
                .getOrDefault(emptyList())
            queued.forEach { row ->
                val key = "$accountId.$projectId.${row.getString("requestId")}"
                // Added before the skip checks, so a row skipped by budget, policy or a terminal
                // project still blocks visits for its number.
                activeTaskNumbers += "$projectId.${row.getString("number")}"
                // return@forEach skips only this row, not the project or the stage.
                if (!continueWork() || attempts >= 50 || !policy.ready("task-number", key) || projectId in terminalProjects) return@forEach
                attempts += 1
                try {
                    // The visit is recorded locally at the row's occurredAt before the send. An
                    // unparsable timestamp fails the row before anything is sent.
                    CollectionMeasurementVisits(root, accountId, projectId, guard).record(row.getString("number"), Instant.parse(row.getString("occurredAt")))
                    ledger.send(row, transport); policy.succeeded("task-number", key); activeTaskNumbers -= "$projectId.${row.getString("number")}"
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    ledger.failed(row, error); policy.failed("task-number", key, error); failed(error)
                    if (error is AnyWebHttpException) { if (error.status == 401) throw error; if (error.status in setOf(403, 404)) terminalProjects += projectId }
                }
            }
        }
        for (entry in pending) {
            guard()
            // Unlike the recreation loop, this loop breaks at once when the budget runs out or
            // continueWork is false.
            if (!continueWork() || attempts >= 50) break
            val key = "$accountId.${entry.projectId}.${entry.row.getString("requestId")}"
            if (entry.projectId in terminalProjects) continue
            // A visit waits while its number has an outstanding recreation or task number. For
            // example, a failed task number for project P number 7 keeps "P.7" in
            // activeTaskNumbers, so the visit for number 7 is not sent.
            if (entry.projectId to entry.row.getString("number") in recreationKeys || "${entry.projectId}.${entry.row.getString("number")}" in activeTaskNumbers || !policy.ready("visit", key)) continue
            attempts += 1
            try {
                // send returns the observed time, which the field task stores as its registration
                // time.
                val observedAt = entry.visits.send(entry.row, installationId, transport)
                policy.succeeded("visit", key)
                // A row without registrationVersion gives 0, which passes only when the baseline
                // start version is also 0 or missing.
                acknowledgeNumber(entry.projectId, entry.row.getString("number"), entry.row.optInt("registrationVersion"))
                CollectionFieldTasks(root, accountId, entry.projectId, guard = guard).markMeasurementRegistered(entry.row.getString("number"), observedAt)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                policy.failed("visit", key, e); failed(e)
                if (e is AnyWebHttpException) { if (e.status == 401) throw e; if (e.status in setOf(403, 404)) terminalProjects += entry.projectId }
            }
        }
        val deletions = CollectionDeletionDelivery(root, accountId, transport, guard) { degraded = true; failed(it) }
        for (entry in deletions.pending()) {
            guard()
            if (!continueWork() || attempts >= 50) break
            if (entry.projectId in terminalProjects) continue
            val ledger = "$accountId.${entry.projectId}.${entry.number}"
            // The entry supplies its own operation name, which serves as the policy category.
            if (!policy.ready(entry.operation, ledger)) continue
            attempts += 1
            try {
                deletions.resolve(entry); policy.succeeded(entry.operation, ledger)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                policy.failed(entry.operation, ledger, e); failed(e)
                if (e is AnyWebHttpException) { if (e.status == 401) throw e; if (e.status in setOf(403, 404)) terminalProjects += entry.projectId }
            }
        }
        // Rescans every queue after the pass. A degraded pass reports true even when nothing
        // remains.
        return hasPending() || degraded
    }

    /** Marks the number registered unless its baseline registration started at a newer version than the acknowledged one. */
    private fun acknowledgeNumber(projectId: String, number: String, registrationVersion: Int) {
        // Takes the same per-project state lock used when reading rename and recreation records.
        synchronized(CollectionDataLocks.state(root, accountId, projectId)) {
            guard()
            val file = File(root, "CollectionSync/${CollectionRules.sha256(accountId.toByteArray())}/$projectId/${CollectionRules.sha256(number.toByteArray())}.json")
            // A number without a work file is left as it is.
            if (!file.isFile) return
            val work = JSONObject(file.readText())
            check(work.getString("schema") == "anyfield.number-work/v2" && work.getString("accountId") == accountId && work.getString("projectId") == projectId && work.getString("number") == number)
            // A missing start version counts as 0. With startVersion 3, an acknowledged version of
            // 2 returns without marking, while 3 or higher marks the number registered.
            val required = work.optJSONObject("baselineSnapshot")?.optJSONObject("registration")?.optInt("startVersion") ?: 0
            if (required > registrationVersion) return
            // Sets registered true and registrationRequired false and writes the whole record back
            // through atomicSurveyFile.
            file.atomicSurveyFile(work.put("registered", true).put("registrationRequired", false).toString(), guard)
        }
    }
}
