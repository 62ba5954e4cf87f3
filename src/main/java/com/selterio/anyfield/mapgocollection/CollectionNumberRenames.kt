/*
 * Renames a survey number inside one project as a journaled, resumable step. rename checks its
 * preconditions under the project state lock and writes a journal entry. complete then moves sync
 * state, photo plans, measurement visits, field tasks and the survey file to the new number, and
 * marks the entry complete last. recover replays every entry not yet complete. Both paths first
 * hold the upload locks of both numbers.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.util.UUID
import org.json.JSONObject

internal class CollectionNumberRenames(
    private val root: File,
    private val project: CollectionProject,
    private val sync: CollectionSync,
    private val guard: () -> Unit = {},
) {
    // Journals live under a hash of the account id plus the project id. Each one is named
    // <requestId>.json, and the archived old survey goes to <requestId>/survey.json.
    private val directory = File(
        root,
        "CollectionRenames/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}",
    )

    fun rename(
        old: String,
        next: String,
        photos: (JSONObject) -> List<JSONObject>,
    ) {
        require(CollectionRules.validNumber(old) && CollectionRules.validNumber(next) && old != next) {
            "请填写不同的有效房屋编号。"
        }
        withLeases(old, next) {
            // The state lock covers only the checks and the journal write. complete runs after it
            // is released, but still inside the upload leases.
            val journalPair = synchronized(CollectionDataLocks.state(root, project)) {
                guard()
                // Only one unfinished rename per project is allowed, so an interrupted one must be
                // recovered first.
                check(pending().isEmpty()) { "上次修改编号尚未完成，请重新打开项目后重试。" }
                val local = sync.read(old)
                check(!local.optBoolean("deleteLocal") &&
                    !local.has("renamePending") &&
                    !local.has("recreation")
                ) { "该编号还有待处理操作，请完成后再修改。" }
                val repository = SurveyRepository(root, project, guard)
                // The target must have neither a survey file nor a sync record, so nothing
                // existing is overwritten.
                check(!repository.path(next).exists() &&
                    next !in sync.knownNumbers()
                ) { "本机已有 $next 的资料，请先核对，不能直接覆盖。" }
                // An unsynced local document takes priority over the stored survey.
                val document = local.optJSONObject("document")
                    ?: repository.load(old).json()
                val request = UUID.randomUUID().toString()
                val item = JSONObject()
                    .put("accountId", project.accountId)
                    .put("projectId", project.id)
                    .put("requestId", request)
                    .put("old", old)
                    .put("next", next)
                    .put("before", local)
                    .put("document", document)
                    .put("photoIds", JSONObject())
                    .put("complete", false)
                val file = File(directory, "$request.json")
                // The journal is on disk before any data moves, so a crash after this point leaves
                // an entry for recover.
                atomicSurveyFile(file, item.toString(), guard)
                file to item
            }
            try {
                complete(journalPair.first, journalPair.second, photos)
            } catch (error: Throwable) {
                // Rollback happens only while the item has no photos entry. After that, the
                // journal is kept so recover can finish the rename.
                if (!journalPair.second.has("photos")) {
                    sync.cancelRenamePreparation(
                        old,
                        journalPair.second.getString("requestId"),
                    )
                    journalPair.first.delete()
                }
                throw error
            }
        }
    }

    fun recover(photos: (JSONObject) -> List<JSONObject>) {
        pending().forEach { file ->
            val item = JSONObject(file.readText())
            withLeases(
                item.getString("old"),
                item.getString("next"),
            ) {
                // The file is read again after the leases are taken, because another caller may
                // have completed it meanwhile.
                val latest = JSONObject(file.readText())
                if (!latest.optBoolean("complete")) {
                    complete(file, latest, photos)
                }
            }
        }
    }

    // Returns an empty list when the directory does not exist.
    private fun pending(): List<File> = directory.listFiles().orEmpty()
        .filter { it.extension == "json" && !JSONObject(it.readText()).optBoolean("complete") }

    private fun complete(
        file: File,
        item: JSONObject,
        photos: (JSONObject) -> List<JSONObject>,
    ) {
        guard()
        // Refuses a journal that belongs to another account or project.
        check(
            item.getString("accountId") == project.accountId &&
                item.getString("projectId") == project.id,
        )
        sync.prepareRename(item.getString("old"), item.getString("requestId"))
        // Lets the photos callback persist the journal through savePhotoPlan on this thread. It is
        // cleared in the finally block.
        journalSaver.set { atomicSurveyFile(file, item.toString(), guard) }
        val plans = try {
            photos(item)
        } finally {
            journalSaver.remove()
        }
        sync.installRenamed(item, plans)
        CollectionMeasurementVisits(
            root,
            project,
            guard,
        ).rename(item)
        CollectionFieldTasks(root, project.accountId, project.id, guard = guard)
            .renameLocal(item.getString("old"), item.getString("next"))

        val repository = SurveyRepository(root, project, guard)
        val oldPath = repository.path(item.getString("old"))
        if (oldPath.isFile) {
            val archived = File(directory, "${item.getString("requestId")}/survey.json")
            // On a retry the first archived copy is kept.
            if (!archived.isFile) {
                atomicSurveyFile(
                    archived,
                    oldPath.readText(),
                    guard,
                )
            }
            // A failed delete throws and leaves the journal incomplete, so recover repeats every
            // step. Each step must therefore tolerate running twice.
            check(oldPath.delete()) { "原编号资料尚未整理完成，请重新打开项目后重试。" }
        }
        item.put("complete", true)
        atomicSurveyFile(file, item.toString(), guard)
    }

    private fun withLeases(
        left: String,
        right: String,
        block: () -> Unit,
    ) {
        // Locks are always taken in sorted order of the numbers.
        val ordered = listOf(left, right).sorted()
        val locks = ordered.map {
            CollectionDataLocks.upload(root, project, it)
        }
        // tryLock fails at once instead of waiting while an upload holds the number.
        check(locks[0].tryLock()) { "该编号正在提交，请完成后再修改。" }
        try {
            check(locks[1].tryLock()) { "目标编号正在提交，请完成后再修改。" }
            try {
                block()
            } finally {
                locks[1].unlock()
            }
        } finally {
            locks[0].unlock()
        }
    }

    companion object {
        // Saves the current rename journal while photo plans are being built.
        private val journalSaver = ThreadLocal<(() -> Unit)?>()

        /**
         * Throws unless called on the same thread from inside the photos callback of complete.
         */
        internal fun savePhotoPlan() {
            requireNotNull(journalSaver.get())()
        }

        /**
         * Builds a copy of the survey under the new number, with collaboration and registration
         * versions reset. It also writes the number into every record field whose defaultSource is
         * objectNumber.
         */
        fun document(
            project: CollectionProject,
            raw: JSONObject,
            number: String,
        ): SurveyDocument {
            val copy = copyJson(raw)
                .put("ObjectNumber", number)
                .put("CollaborationVersion", JSONObject.NULL)
                .put("RegistrationVersion", 0)
            val document = SurveyDocument.read(copy)
            project.configuration.forms.forEach { form ->
                form.fields.filter { it.defaultSource == "objectNumber" }
                    .forEach { field ->
                        document.forms[form.id].orEmpty().forEach { record ->
                            record.values.put(field.id, number)
                        }
                    }
            }
            return document
        }
    }
}
