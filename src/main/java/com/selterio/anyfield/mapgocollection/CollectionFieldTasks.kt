/*
 * Keeps a per-account, per-project JSON cache of field tasks on disk. Alongside the tasks it
 * stores local saved, uploaded and registered timestamps, keyed by house number. refresh pulls
 * every open and done task page by page from the transport, checks that the paging is consistent
 * and replaces the cached list. cached reads that list back, prunes old completed tasks and merges
 * in the local state. File access runs under one process-wide lock after current(), which compares
 * this instance's generation pair with counters that clearAccount and clearProject bump; network
 * calls run outside the lock, with checks before and after.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * guard runs at the start of every current() check. transport is used only by registerNumber and
 * refresh, and they fail through requireNotNull when it is null.
 */
internal class CollectionFieldTasks(
    private val root: File,
    private val accountId: String,
    private val projectId: String,
    private val transport: FieldTransport? = null,
    private val guard: () -> Unit = {}
) {
    // This absolute path is also the generations key that clearAccount bumps, so both must build
    // the hashed directory path the same way.
    private val accountKey = File(root, "CollectionFieldTasks/" + CollectionRules.sha256(accountId.toByteArray())).absolutePath
    // The cache file path doubles as the generations key that clearProject bumps.
    private val key = "$accountKey/${CollectionRules.sha256(projectId.toByteArray())}.json"
    private val file = File(key)
    // The account and project counters are captured once, under the shared lock; current()
    // compares the pair by value.
    private val generation = synchronized(lock) { epochs() }
    // projectId must be exactly 64 lowercase hex characters and accountId must not be blank.
    init { require(accountId.isNotBlank() && projectId.matches(Regex("[0-9a-f]{64}"))) }
    private fun epochs() = (generations[accountKey] ?: 0L) to (generations[key] ?: 0L)
    // Fails once the account or project cache has been cleared after this instance was created.
    internal fun current() { guard(); if (generation != epochs()) error("任务已更新，请重新打开我的任务。") }
    private fun read(): JSONObject {
        // A missing file reads as a cache holding only an empty saved map, so cached() returns
        // null and the mark methods start from nothing.
        current(); if (!file.isFile) return JSONObject().put("saved", JSONObject())
        if (file.length() > MAX_CACHE_BYTES) error("任务清单无法读取，请联网刷新。")
        val cache = JSONObject(file.readText())
        // A file whose schema or stored ids differ from this instance is rejected, not reused.
        if (cache.optString("accountId") != accountId || cache.optString("projectId") != projectId ||
            cache.optString("schema") != "anyfield.field-task-cache/v1") error("任务清单无法读取，请联网刷新。")
        val savedRows = cache.getJSONObject("saved")
        // Every saved and registered key must be a valid number and every value an ISO instant, or
        // parsing throws; the uploaded map is not checked here.
        savedRows.keys().forEach { id -> require(CollectionRules.validNumber(id)); Instant.parse(savedRows.getString(id)) }
        cache.optJSONObject("registered")?.also {
            it.keys().forEach { id -> require(CollectionRules.validNumber(id)); Instant.parse(it.getString(id)) }
        }
        return cache
    }
    private fun write(body: JSONObject) {
        // The identity fields are stamped on every write so that the next read() passes its match
        // check.
        current(); body.put("schema", CACHE_SCHEMA).put("accountId", accountId).put("projectId", projectId)
        // The limit is counted in UTF-8 bytes, the same bound that read() applies to the file
        // length.
        val text = body.toString(); require(text.toByteArray().size <= MAX_CACHE_BYTES) { "任务清单过大，请联系项目管理员。" }
        atomicSurveyFile(file, text) { current() }
    }

    fun cached(now: Instant = Instant.now()): FieldTaskList? = synchronized(lock) {
        // null means no refresh has stored a task list yet; parsing updatedAt rejects a malformed
        // timestamp.
        val raw = read(); if (!raw.has("tasks")) return null
        Instant.parse(raw.getString("updatedAt"))
        val saved = raw.getJSONObject("saved")
        // Completed tasks are kept for 30 days after completion.
        val parsed = jsonRows(raw.getJSONArray("tasks")).map(::parseTask).filter {
            // Open tasks are always kept. A done task stays while completedAt is not before now
            // minus 2,592,000 seconds (30 × 86,400): completed exactly 30 days ago stays, one
            // second earlier is dropped.
            it.status != "done" || (it.completedAt != null && !Instant.parse(it.completedAt).isBefore(now.minusSeconds(2_592_000)))
        }
        // The pruned list is written back only when a row was removed, so a plain read does not
        // rewrite the file.
        if (parsed.size != raw.getJSONArray("tasks").length()) {
            raw.put("tasks", JSONArray(parsed.map(FieldTask::json))); write(raw)
        }
        val registered = raw.optJSONObject("registered") ?: JSONObject()
        val pendingNumbers = CollectionTaskNumbers(root, accountId, projectId, guard)
        val tasks = parsed.map {
            // A task without a server number takes a locally queued number, if any, so the lookups
            // by number below still find its local state.
            val number = it.number.ifBlank { pendingNumbers.number(it.taskId).orEmpty() }
            // localUploadedThrough is taken from the registered map, not the uploaded one.
            it.copy(number = number,
                localSavedAt = saved.optString(number).takeIf(String::isNotEmpty),
                localUploadedThrough = registered.optString(number).takeIf(String::isNotEmpty))
        }
        FieldTaskList(tasks, raw.getString("updatedAt"))
    }

    // The saved time only moves forward; an equal or earlier instant leaves the file untouched.
    fun markSurveySaved(number: String, at: Instant = Instant.now()) = synchronized(lock) {
        require(CollectionRules.validNumber(number))
        val body = read(); val rows = body.getJSONObject("saved")
        val current = rows.optString(number).takeIf(String::isNotEmpty)?.let(Instant::parse)
        if (current == null || at > current) { rows.put(number, at.toString()); write(body) }
    }
    // The saved time moves to next unless next already has one; old is dropped from all three maps
    // without carrying its uploaded or registered value. The file is written even when nothing
    // changed.
    fun renameLocal(old: String, next: String) = synchronized(lock) {
        val body = read(); listOf("saved", "uploaded", "registered").forEach { field ->
            val rows = body.optJSONObject(field) ?: return@forEach
            if (rows.has(old)) { if (field == "saved" && !rows.has(next)) rows.put(next, rows.getString(old)); rows.remove(old) }
        }
        write(body)
    }

    fun markSurveyUploaded(number: String, through: Instant) = synchronized(lock) {
        require(CollectionRules.validNumber(number))
        val body = read(); val rows = body.optJSONObject("uploaded") ?: JSONObject().also { body.put("uploaded", it) }
        val current = rows.optString(number).takeIf(String::isNotEmpty)?.let(Instant::parse)
        if (current == null || through > current) { rows.put(number, through.toString()); write(body) }
    }

    fun markMeasurementRegistered(number: String, through: Instant) = synchronized(lock) {
        require(CollectionRules.validNumber(number))
        val body = read(); val rows = body.optJSONObject("registered") ?: JSONObject().also { body.put("registered", it) }
        val current = rows.optString(number).takeIf(String::isNotEmpty)?.let(Instant::parse)
        if (current == null || through > current) { rows.put(number, through.toString()); write(body) }
    }

    // The number format is checked before any network call.
    fun registerNumber(taskId: String, number: String): FieldTask {
        require(number.matches(Regex("[A-Z0-9-]{1,20}")), { "请填写有效房屋编号。" })
        synchronized(lock) { current() }
        // The request is sent outside the lock so other cache users are not blocked while it is in
        // flight.
        val response = requireNotNull(transport).send("/api/v1/mapgo/projects/$projectId/field-tasks/$taskId/number", "POST", JSONObject().put("number", number))
        return synchronized(lock) {
            current()
            // The reply must report ok and echo both taskId, as bookingId, and the number;
            // otherwise the call fails before anything is stored.
            if (!response.getBoolean("ok") || response.getString("bookingId") != taskId || response.getString("number") != number) {
                error("编号未确认，请刷新后重试。")
            }
            val body = read()
            // getJSONArray throws if no refresh has stored tasks yet. The returned task is parsed
            // from the stored row, so it carries no local saved or uploaded fields.
            val array = body.getJSONArray("tasks"); val rows = List(array.length(), array::getJSONObject)
            val changed = rows.firstOrNull { it.getString("taskId") == taskId } ?: error("任务已更新，请刷新后重试。")
            changed.put("number", number); write(body); parseTask(changed)
        }
    }
    // JVM monitors are reentrant, so the nested cached() and markSurveySaved() calls take the same
    // lock safely.
    fun startLocal(taskId: String, number: String, at: Instant = Instant.now()): FieldTask = synchronized(lock) {
        current(); val list = cached(at)
        // Exactly one cached task must match; none or a duplicate both raise the error.
        val task = list?.tasks?.filter { it.taskId == taskId }?.singleOrNull() ?: error("任务尚未保存到手机，请联网刷新后重试。")
        check(task.number.isBlank() || task.number == number) { "该任务已填写其他编号，请先核对原编号。" }
        val numberTask = CollectionTaskNumbers(root, accountId, projectId, guard).queue(taskId, number, at)
        val visits = CollectionMeasurementVisits(root, accountId, projectId, guard)
        // The instant returned by record becomes the saved time; a null result throws.
        val savedAt = visits.record(number, Instant.parse(numberTask.getString("occurredAt")))!!
        markSurveySaved(number, savedAt)
        task.copy(number = number, localSavedAt = savedAt.toString())
    }

    fun refresh(now: Instant = Instant.now()): FieldTaskList {
        synchronized(lock) { current() }
        try {
            val merged = ArrayList<FieldTask>(); val ids = LinkedHashSet<String>()
            // Open pages are fetched before done pages, and ids is shared by both, so a task
            // listed under both statuses fails the refresh.
            listOf("open", "done").forEach { status ->
                var expectedTotal = -1; var loaded = 0; var page = 1
                // The do-while makes at least one request per status even when total is 0; an
                // empty page is accepted only when loaded already equals the total.
                do {
                    synchronized(lock) { current() }
                    val body = requireNotNull(transport).send(
                        "/api/v1/mapgo/projects/$projectId/field-tasks?status=$status&page=$page&pageSize=100",
                        "GET"
                    )
                    synchronized(lock) { current() }
                    require(body.getString("schema") == "mapgo.field-tasks/v1")
                    Instant.parse(body.getString("serverTime"))
                    val counts = body.getJSONObject("counts")
                    require(counts.getInt("open") >= 0 && counts.getInt("done") >= 0)
                    val pagination = body.getJSONObject("pagination")
                    val pageSize = pagination.getInt("pageSize"); val total = pagination.getInt("total")
                    require(pagination.getInt("page") == page && pageSize in 1..100 && total in 0..100000)
                    // The total from the first page is fixed; a different total on a later page
                    // aborts the refresh.
                    if (expectedTotal < 0) expectedTotal = total else require(expectedTotal == total) { "任务有更新，请重新刷新。" }
                    val expectedStatusTotal = counts.getInt(status); require(expectedTotal == expectedStatusTotal)
                    val rows = jsonRows(body.getJSONArray("tasks")).map(::parseTask)
                    require(rows.size <= pageSize && (rows.isNotEmpty() || loaded == expectedTotal))
                    rows.forEach { require(it.status == status && ids.add(it.taskId)); merged += it }
                    loaded += rows.size; require(loaded <= expectedTotal)
                    // Only the last page may be short: with total 250 and pageSize 100, pages 1
                    // and 2 bring 100 each and page 3 brings 50, reaching 250.
                    if (loaded < expectedTotal) require(rows.size == pageSize)
                    page++
                } while (loaded < expectedTotal)
            }
            return synchronized(lock) {
                current()
                // A missing or unreadable cache is replaced by one with an empty saved map; a
                // readable one keeps its saved, uploaded and registered maps.
                val body = runCatching { read() }.getOrDefault(JSONObject().put("saved", JSONObject()))
                current()
                body.put("tasks", JSONArray(merged.map { it.json() })).put("updatedAt", now.toString())
                // The result goes through cached() so that it gets the same pruning and merging of
                // local state.
                write(body); requireNotNull(cached(now))
            }
        } catch (throwable: AnyWebHttpException) {
            // A 401 clears the whole account and a 403, or a 404 with PROJECT_NOT_FOUND, clears
            // this project; the exception is rethrown either way, and other exception types are
            // not caught.
            if (throwable.status == 401) clearAccount(root, accountId)
            else if (throwable.status == 403 || (throwable.status == 404 && throwable.code == "PROJECT_NOT_FOUND")) clearProject(root, accountId, projectId)
            throw throwable
        }
    }

    companion object {
        private const val CACHE_SCHEMA = "anyfield.field-task-cache/v1"
        private const val MAX_CACHE_BYTES = 8_388_608L
        /**
         * One lock and one counter map serve every instance in the process; counters only grow and
         * are never removed.
         */
        private val lock = Any(); private val generations = LinkedHashMap<String, Long>()
        fun clearAccount(root: File, accountId: String): Unit = synchronized(lock) {
            // A blank account bumps nothing and deletes nothing.
            if (accountId.isBlank()) return
            val directory = File(root, "CollectionFieldTasks/" + CollectionRules.sha256(accountId.toByteArray()))
            // The counter is bumped before deletion, so existing instances are invalidated even if
            // the delete then fails.
            generations[directory.absolutePath] = (generations[directory.absolutePath] ?: 0L) + 1L
            if (directory.exists() && !directory.deleteRecursively()) error("联系人信息未能清除，请重试。")
        }
        fun clearProject(root: File, accountId: String, projectId: String) = synchronized(lock) {
            val file = File(root, "CollectionFieldTasks/${CollectionRules.sha256(accountId.toByteArray())}/${CollectionRules.sha256(projectId.toByteArray())}.json")
            generations[file.absolutePath] = (generations[file.absolutePath] ?: 0L) + 1L
            if (file.exists() && !file.delete()) error("联系人信息未能清除，请重试。")
        }
        private fun parseText(row: JSONObject, name: String, max: Int): String =
            row.getString(name).also { require(it.length <= max && it.none(Char::isISOControl)) }
        /**
         * Each text field is checked for length and control characters before its format, and any
         * failure throws.
         */
        internal fun parseTask(row: JSONObject): FieldTask {
            val id = parseText(row, "taskId", 200); val number = parseText(row, "number", 100)
            val address = if (row.has("address")) parseText(row, "address", 240) else ""
            require(id.isNotBlank() && (number.isBlank() || CollectionRules.validNumber(number)))
            require(number.isNotBlank() || address.isNotBlank())
            // The regex fixes the shape and LocalDate.parse rejects impossible days, such as day
            // 31 in a 30-day month.
            val date = parseText(row, "bookingDate", 10); require(date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
            LocalDate.parse(date)
            val start = parseText(row, "slotStart", 5); val end = parseText(row, "slotEnd", 5)
            require(start.matches(Regex("\\d{2}:\\d{2}")) && end.matches(Regex("\\d{2}:\\d{2}")))
            // The slot must end strictly after it starts; equal times are rejected.
            require(LocalTime.parse(start) < LocalTime.parse(end))
            val status = parseText(row, "status", 4); require(status in setOf("open", "done"))
            val assignedAt = parseText(row, "assignedAt", 40); Instant.parse(assignedAt)
            val completedAt = if (row.isNull("completedAt")) {
                null
            } else {
                parseText(row, "completedAt", 40).also(Instant::parse)
            }
            // A done task must carry completedAt, which cached() relies on for pruning.
            require(status != "done" || completedAt != null)
            val recordId = if (row.isNull("recordId")) {
                null
            } else {
                // A recordId, when present, must be 64 lowercase hex characters.
                parseText(row, "recordId", 64).also { require(it.matches(Regex("[0-9a-f]{64}"))) }
            }
            return FieldTask(id, number, recordId, date, parseText(row, "slotName", 100),
                start, end, parseText(row, "contactName", 200), parseText(row, "contactPhone", 80),
                status, assignedAt, completedAt,
                isRepeat = row.optBoolean("isRepeat"), address = address)
        }
    }
}
