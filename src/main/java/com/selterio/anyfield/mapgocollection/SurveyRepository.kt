/*
 * Stores survey documents as JSON files under per-account, per-project folders, naming each file
 * by a SHA-256 digest of the object number, and writes every file through `atomicSurveyFile`.
 * `load` and `save` run under a shared state lock, and the injected guard is called before
 * touching disk so it can abort by throwing. `save` refuses numbers that the sync record marks as
 * renamed or being prepared, rejects stale registration versions, rebases a document edited from
 * an older collaboration version onto the stored receipt, and archives the old file to History
 * when the template or configuration changed. It then stamps the current template and writes the
 * file, and `onSaved` fires only after that write succeeds.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * 原子写入资料档：先写入同目录的暂存档并同步到磁碟，再原子替换目标档。
 * guard 在写入前与替换前各检查一次，抛出即放弃写入。
 */
fun atomicSurveyFile(target: File, text: String, guard: () -> Unit) {
    // The first guard call comes before any directory or temp file is created, so throwing here
    // leaves the disk untouched.
    guard()
    if (!target.parentFile!!.isDirectory) {
        check(target.parentFile!!.mkdirs()) { "资料未能保存，请检查手机剩余空间后重试。" }
    }
    // The temp file sits in the target's own directory so the move stays on one file system, which
    // ATOMIC_MOVE needs, and the random UUID keeps concurrent writes from sharing a temp name.
    val pending = File(target.parentFile, "." + UUID.randomUUID() + ".pending")
    try {
        FileOutputStream(pending).use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            // Forces the bytes to storage before the rename, so the replaced target never points
            // at unflushed data.
            out.fd.sync()
        }
        // A second check comes after the data is durable but before the swap, and throwing here
        // leaves the old target as it was.
        guard()
        Files.move(
            pending.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // After a successful move this path no longer exists and delete simply returns false,
        // while after a failure it removes the partial temp file.
        pending.delete()
    }
}

/** The extension form of [atomicSurveyFile] that some callers use. */
@JvmName("atomicSurveyFileReceiver")
fun File.atomicSurveyFile(text: String, guard: () -> Unit) = atomicSurveyFile(this, text, guard)

/** 按账号隔离调查资料，文件名使用编号摘要而不是原始编号。 */
open class SurveyRepository(
    private val root: File,
    val project: CollectionProject,
    private val guard: () -> Unit = {},
) {
    // `load` and `save` synchronize on this lock obtained for the root and project, while
    // `documents` does not.
    private val stateLock = CollectionDataLocks.state(root, project)
    var onSaved: (SurveyDocument) -> Unit = {}

    // This is recomputed on each access from the account-id digest and the project id.
    private val directory: File
        get() = File(root, "Surveys/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}")

    fun path(number: String): File {
        require(CollectionRules.validNumber(number))
        return File(directory, "${CollectionRules.sha256(number.toByteArray())}.json")
    }

    fun load(number: String): SurveyDocument = synchronized(stateLock) {
        guard()
        val file = path(number)
        // A missing file yields a fresh document stamped with the project's current template id,
        // version and digest, and nothing is written.
        if (!file.isFile) return SurveyDocument(
            project.accountId,
            project.id,
            number,
            project.templateId,
            project.version.toString(),
            project.configuration.digest,
        )
        return SurveyDocument.read(JSONObject(file.readText())).also {
            // This rejects a file whose stored account, project or number differs from what was
            // asked for, even though its digest name matched.
            require(
                it.accountId == project.accountId &&
                    it.projectId == project.id &&
                    it.objectNumber == number,
            ) { "调查资料所属账号、项目或编号有误，请保留资料并联系管理员。" }
        }
    }

    open fun save(document: SurveyDocument): Unit = synchronized(stateLock) {
        guard()
        require(document.accountId == project.accountId && document.projectId == project.id) {
            "账号或项目已变化，请回到原项目保存。"
        }
        val syncScope = "${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}"
        val syncFile = File(
            root,
            "CollectionSync/$syncScope/${CollectionRules.sha256(document.objectNumber.toByteArray())}.json",
        )
        if (syncFile.isFile) {
            val syncRecord = JSONObject(syncFile.readText())
            // Either rename marker in the sync record blocks saving under this number.
            check(!syncRecord.has("renamedTo") && !syncRecord.has("renamePreparing")) {
                "该编号已修改或正在整理，请重新打开正确编号后继续采集。"
            }
        }
        val file = path(document.objectNumber)
        if (file.isFile) {
            val old = JSONObject(file.readText())
            // A document with a lower registration version than the stored one throws. For
            // example, with 3 stored, a document at 2 fails while 3 or 4 pass.
            document.registrationVersion >= old.optInt("RegistrationVersion", 0) ||
                error("该编号已重新新建，旧编辑已保留，请重新打开编号。")
            // The rebase runs before the template comparison and stamping, so it works against the
            // document as the editor left it.
            rebaseEditorAfterReceipt(document, old)
            // Any change in template id, version or configuration digest copies the old JSON to
            // History/<number digest>/<uuid>.json before it is overwritten.
            if (old.getString("TemplateId") != project.templateId ||
                old.getString("TemplateVersion") != project.version.toString() ||
                old.getString("ConfigurationDigest") != project.configuration.digest
            ) {
                atomicSurveyFile(
                    File(directory, "History/${file.nameWithoutExtension}/${UUID.randomUUID()}.json"),
                    old.toString(),
                    guard,
                )
            }
        }
        document.templateId = project.templateId
        document.templateVersion = project.version.toString()
        document.digest = project.configuration.digest
        // Target edits are recorded only for this one fixed project id, and only when a sync
        // record with a "grid26FillOnly" object exists.
        if (project.id == "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea" && syncFile.isFile) {
            val sync = JSONObject(syncFile.readText())
            sync.optJSONObject("grid26FillOnly")?.let { locked ->
                val previous = sync.optJSONObject("document")?.let(SurveyDocument::read)
                val edits = locked.optJSONArray("targetEdits") ?: JSONArray()
                val targets = mutableSetOf<String>()
                for (i in 0 until edits.length()) targets += edits.getString(i)
                document.forms.forEach { (formId, records) -> records.forEach { record ->
                    val old = previous?.forms?.get(formId)?.firstOrNull { it.id == record.id }
                    // `single` throws unless exactly one configured form has this id. The set key
                    // is "main" for forms with cardinality "one" and the row id otherwise.
                    val setKey = project.configuration.forms.single { it.id == formId }.let {
                        if (it.cardinality == "one") "main" else record.id
                    }
                    record.values.keys.forEach { fieldId ->
                        val changed = record.values[fieldId] != old?.values?.get(fieldId) &&
                            record.modifiedAt[fieldId] != old?.modifiedAt?.get(fieldId)
                        // This is true only for a record that is confirmed now and existed
                        // unconfirmed before, so a brand-new confirmed record (old is null) does
                        // not count.
                        val confirmed = record.confirmed && old?.confirmed == false
                        if (changed || confirmed) targets += Grid26Once.fieldKey(formId, setKey, fieldId)
                    }
                } }
                // Existing targets plus new ones are written back before the document file itself
                // is saved.
                locked.put("targetEdits", JSONArray(targets.toList()))
                atomicSurveyFile(syncFile, sync.toString(), guard)
            }
        }
        document.updatedAt = Instant.now().toString()
        atomicSurveyFile(file, document.json().toString(), guard)
        onSaved(document)
    }

    private fun rebaseEditorAfterReceipt(document: SurveyDocument, saved: JSONObject) {
        val base = document.collaborationVersion ?: return
        // Rebasing proceeds only when the stored version is newer than the editor's base. With
        // base 4, a stored 5 proceeds and a stored 4 returns.
        if (saved.isNull("CollaborationVersion") || saved.optInt("CollaborationVersion") <= base) return
        val syncFile = File(
            root,
            "CollectionSync/${CollectionRules.sha256(project.accountId.toByteArray())}/${project.id}/" +
                "${CollectionRules.sha256(document.objectNumber.toByteArray())}.json",
        )
        val baseline = if (syncFile.isFile) {
            JSONObject(syncFile.readText()).optJSONObject("editorBaselines")
                ?.optJSONObject(base.toString())
        } else null
        // Without a baseline saved under editorBaselines for this base version, the document is
        // saved unchanged.
        if (baseline == null) return
        val storedBase = SurveyDocument.read(baseline)
        val receipt = SurveyDocument.read(saved)
        fun snapshot(value: SurveyDocument) = NumberSnapshot.fromDocument(project, value, emptyList(), false)
        // 在改写本地记录之前取本地快照
        val localSnapshot = snapshot(document)
        val plan = NumberComparison.compare(
            snapshot(storedBase), localSnapshot, snapshot(receipt), JSONObject(),
        )
        // Every plan item is passed to resolve with the value true.
        val resolved = NumberComparison.resolve(plan, plan.items.associate { it.key to true }, project)
        val forms = linkedMapOf<String, MutableList<SurveyRecord>>()
        project.configuration.forms.forEach { form ->
            val incomingRows = NumberSnapshot.rows(resolved.snapshot, form.id).map { row ->
                val rowId = row.getString("rowId")
                val incoming = document.forms[form.id].orEmpty().find { it.id == rowId }
                val base = storedBase.forms[form.id].orEmpty().find { it.id == rowId }
                val saved = receipt.forms[form.id].orEmpty().find { it.id == rowId }
                // The local row wins when it is new or differs from the baseline. Otherwise the
                // receipt's row is used, or the local row if the receipt lacks it.
                val selected = if (
                    incoming != null && (base == null || !NumberSnapshot.same(incoming.json(), base.json()))
                ) incoming else saved ?: incoming
                val rowValues = linkedMapOf<String, String>()
                val fields = row.getJSONObject("fields")
                fields.keys().forEach { rowValues[it] = fields.getString(it) }
                // For an unconfirmed row, auto-filled fields missing from the merged values keep
                // the selected record's value.
                if (selected != null && !selected.confirmed) form.fields.forEach { field ->
                    if (field.id in selected.autoFilled && field.id !in rowValues) {
                        selected.values[field.id]?.let { rowValues[field.id] = it }
                    }
                }
                val selectedConfirmed = selected?.confirmed ?: false
                val selectedAutoFilled = selected?.autoFilled?.toList() ?: emptyList()
                val selectedModifiedAt = selected?.modifiedAt?.toMap() ?: emptyMap()
                (incoming ?: SurveyRecord(rowId)).apply {
                    values.clear()
                    values.putAll(rowValues)
                    confirmed = selectedConfirmed
                    autoFilled.clear()
                    autoFilled.addAll(selectedAutoFilled)
                    modifiedAt.clear()
                    modifiedAt.putAll(selectedModifiedAt)
                }
            }.toMutableList()
            forms[form.id] = incomingRows
            // 保留本地未确认、合并结果与本地快照中都没有、但回执中仍为未确认的行。
            val locallyPreserved = document.forms[form.id].orEmpty().filter { old ->
                !old.confirmed &&
                    incomingRows.none { it.id == old.id } &&
                    NumberSnapshot.rows(localSnapshot, form.id).none { it.getString("rowId") == old.id } &&
                    receipt.forms[form.id].orEmpty().any { it.id == old.id && !it.confirmed }
            }
            incomingRows += locallyPreserved
        }
        document.forms.clear()
        document.forms.putAll(forms)
        // Advancing to the receipt's version makes the next save compare against it and skip a
        // second rebase.
        document.collaborationVersion = receipt.collaborationVersion
    }

    fun documents(): List<SurveyDocument> {
        guard()
        // A null from listFiles becomes an empty list, and the History subfolder is skipped by the
        // json extension filter.
        return directory.listFiles().orEmpty().filter { it.extension == "json" }.map {
            SurveyDocument.read(JSONObject(it.readText()))
        }
    }
}
