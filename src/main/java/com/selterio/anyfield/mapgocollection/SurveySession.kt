/*
 * Keeps one survey document open at a time and tracks which form and which record in it are
 * selected, with `records` and `record` derived live from `document`, `formIndex` and
 * `recordIndex`. `open` loads a document by object number, normalizes record ids, fills defaults
 * and saves it. After that, `edit`, `add`, `delete` and `saveExplicit` change it and persist each
 * change through `flush`. Selection changes go through `commit`, which saves first and then hands
 * the current record to the value memory. `problem` and `saveExplicit` report the first validation
 * failure as a `Problem`.
 */
package com.selterio.anyfield.mapgocollection

import java.time.Instant
import java.time.LocalDate

/**
 * `user` and `today` are called each time a default is computed. `onWorkStarted` receives the
 * object number and the current time just before `edit`, `add` or `delete` changes data.
 */
internal class SurveySession(
    val repository: SurveyRepository,
    private val memory: SurveyValueMemory,
    private val user: () -> String,
    private val today: () -> String = { LocalDate.now().toString() },
    private val onWorkStarted: (String, Instant) -> Unit = { _, _ -> }
) {
    // Identifies the failing form by its position in the configuration, the record by its position
    // in that form's list, and the field, together with a user-facing message.
    data class Problem(
        val formIndex: Int,
        val recordIndex: Int,
        val field: SurveyField,
        val message: String
    )

    // Stays null until `open` succeeds and after `clear`. Most mutating methods require it to be
    // set.
    var document: SurveyDocument? = null
        private set
    var formIndex: Int = 0
        private set
    var recordIndex: Int = 0
        private set

    val project: CollectionProject get() = repository.project
    // Throws if `formIndex` is outside the configured forms, for example when the list is empty.
    val form: SurveyForm get() = project.configuration.forms[formIndex]
    val records: MutableList<SurveyRecord>
        get() = document?.forms?.get(form.id) ?: mutableListOf()
    val record: SurveyRecord? get() = records.getOrNull(recordIndex)

    fun restoreSelection(formId: String, recordId: String) {
        val formIndexes = project.configuration.forms
        // Falls back to the first visible form when the requested one is missing or hidden. If
        // every form is hidden, the selection is left unchanged.
        val selectedFormIndex = formIndexes.indexOfFirst { it.id == formId && !it.hidden }
            .takeIf { it >= 0 }
            ?: formIndexes.indexOfFirst { !it.hidden }
        if (selectedFormIndex < 0) return
        formIndex = selectedFormIndex
        // An unknown record id gives -1, which is coerced to the first record.
        recordIndex = records.indexOfFirst { it.id == recordId }.coerceAtLeast(0)
    }

    // Fills only fields that have no key yet, in `initializationOrder`, so later fields can use
    // values set earlier. With prefix "R" and index 2, "recordNumber" gives "R3".
    fun defaults(form: SurveyForm, record: SurveyRecord, number: String, index: Int) {
        SurveyFieldPolicy.initializationOrder(form).forEach { field ->
            if (!record.values.containsKey(field.id)) {
                // A remembered value wins over the field's configured default source.
                val defaulted = memory.get(project, form, field, record.values) ?: when (field.defaultSource) {
                    "objectNumber" -> number
                    "fixed" -> field.defaultValue
                    "today" -> today()
                    "currentUser" -> user().trim()
                    "recordNumber" -> form.numberPrefix + (index + 1)
                    else -> ""
                }
                // The check runs with `required` false, so a blank default passes. A default that
                // fails validation is stored as "".
                val accepted = if (SurveyFieldPolicy.validate(field, defaulted, record.values, false) == null) defaulted else ""
                record.values[field.id] = accepted
                // A multi-choice value that decodes to no choices is stored but is not counted as
                // auto-filled.
                if (accepted.isNotBlank() &&
                    (field.type != "multi_choice" ||
                        SurveyFieldPolicy.decodeChoices(accepted).isNotEmpty())
                ) {
                    record.autoFilled += field.id
                    record.confirmed = false
                }
            }
        }
    }

    fun open(number: String) {
        // Reopening the same number is a no-op. Otherwise the previous document is committed
        // before it is replaced.
        if (document?.objectNumber == number) return
        commit()
        val loaded = repository.load(number)
        project.configuration.forms.forEach { form ->
            val formRecords = loaded.forms.getOrPut(form.id) { mutableListOf() }
            val oneCreated = !form.hidden &&
                form.cardinality == "one" &&
                formRecords.isEmpty()
            // Only visible single-record forms get a "main" record created.
            if (oneCreated) formRecords += SurveyRecord(id = "main")
            // A single existing record is renamed to "main" even on hidden forms.
            if (form.cardinality == "one" &&
                formRecords.size == 1 &&
                formRecords[0].id != "main"
            ) formRecords[0] = formRecords[0].copy(id = "main")
            if (form.cardinality == "many") {
                // Bring bare 32-digit hex ids into the dashed UUID layout.
                formRecords.indices.forEach { index ->
                    val id = formRecords[index].id
                    // Only lowercase hex matches. For example, "0123456789abcdef0123456789abcdef"
                    // becomes "01234567-89ab-cdef-0123-456789abcdef".
                    if (id.matches(Regex("[0-9a-f]{32}"))) {
                        formRecords[index] = formRecords[index].copy(
                            id = "${id.take(8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}"
                        )
                    }
                }
            }
            formRecords.forEachIndexed { index, record ->
                // Existing records keep today-dated fields blank instead of stamping them now.
                if (!oneCreated) {
                    // Putting "" in advance makes `defaults` skip these fields, because it only
                    // fills absent keys.
                    form.fields.filter {
                        it.type == "date" && it.defaultSource == "today"
                    }.forEach { record.values.putIfAbsent(it.id, "") }
                }
                defaults(form, record, number, index)
            }
        }
        // The normalized document is saved before it becomes current. If `load` or `save` throws,
        // the old document stays selected, although it has already been committed.
        repository.save(loaded)
        document = loaded
        recordIndex = 0
    }

    fun edit(field: SurveyField, value: String) {
        // Throws before any state or callback is touched.
        if (field.readOnly) error("${field.label}不能修改。")
        val current = record
        if (current != null) {
            // An unchanged value skips the callback, the timestamp and the save.
            if (current.values[field.id] == value) return
            val now = Instant.now()
            onWorkStarted(requireNotNull(document).objectNumber, now)
            current.values[field.id] = value
            current.modifiedAt[field.id] = now.toString()
            current.autoFilled -= field.id
            current.confirmed = false
        }
        // Runs even when no record is selected.
        flush()
    }

    // Unlike `open`, this neither normalizes ids nor blanks date fields, and it does not save. It
    // also keeps the current form and clamps the record position.
    fun reload() {
        val currentNumber = document?.objectNumber ?: return
        val loaded = repository.load(currentNumber)
        project.configuration.forms.forEach { form ->
            val formRecords = loaded.forms.getOrPut(form.id) { mutableListOf() }
            if (!form.hidden &&
                form.cardinality == "one" &&
                formRecords.isEmpty()
            ) formRecords += SurveyRecord(id = "main")
            formRecords.forEachIndexed { index, record ->
                defaults(form, record, currentNumber, index)
            }
        }
        document = loaded
        // With 3 records and `recordIndex` 4, the result is 2. With no records, it is 0.
        recordIndex = recordIndex.coerceAtMost((records.size - 1).coerceAtLeast(0))
    }

    fun clear() {
        document = null
        recordIndex = 0
    }

    fun flush() {
        document?.let(repository::save)
    }

    fun commit() {
        flush()
        // Memory is committed only when there is a document, at least one form and a selected
        // record.
        if (document != null && project.configuration.forms.isNotEmpty()) {
            val current = record ?: return
            memory.commit(project, form, current)
        }
    }

    // The index is not checked here. An invalid value fails later, when `form` is read.
    fun selectForm(index: Int) {
        commit()
        formIndex = index
        recordIndex = 0
    }

    fun selectRecord(index: Int) {
        // The bounds check runs before `commit`, so a bad index persists nothing.
        require(index in records.indices)
        commit()
        recordIndex = index
    }

    // Returns the count of consecutive numbers already in use, starting from 1. With prefix "R"
    // and records R1 and R2, it returns 2, so `defaults` proposes R3.
    fun nextRecordIndex(): Int {
        var number = 0
        while (records.any { it.values[form.numberField] == form.numberPrefix + (number + 1) }) {
            number++
        }
        return number
    }

    fun add(recordNumber: String? = null) {
        check(document != null && form.cardinality == "many")
        commit()
        // The requested number must parse and must not equal the parsed number of any existing
        // record. Otherwise nothing changes.
        recordNumber?.let { requested ->
            val number = AttachmentPhotoRules.number(
                form,
                SurveyRecord(values = mutableMapOf(form.numberField to requested))
            )
            require(
                number != null &&
                    records.none { AttachmentPhotoRules.number(form, it) == number }
            ) { "记录编号无效或重复，请修改后重试。" }
        }
        onWorkStarted(document!!.objectNumber, Instant.now())
        val added = SurveyRecord()
        defaults(form, added, document!!.objectNumber, nextRecordIndex())
        if (recordNumber != null) {
            // An explicit number replaces the default and is no longer treated as auto-filled.
            added.values[form.numberField] = recordNumber
            added.autoFilled -= form.numberField
        }
        records += added
        // If saving fails, the new record is removed again and the selection stays where it was.
        runCatching {
            flush()
            recordIndex = records.lastIndex
        }.onFailure { records -= added; throw it }
    }

    fun delete() {
        check(form.cardinality == "many" && record != null)
        // Pending edits are saved before removal, so a rollback after a failed save starts from
        // stored data.
        flush()
        onWorkStarted(document!!.objectNumber, Instant.now())
        val index = recordIndex
        val removed = records.removeAt(index)
        runCatching {
            flush()
            // Selection moves to the previous record. Deleting the first record keeps index 0.
            recordIndex = maxOf(0, index - 1)
        }.onFailure { records.add(index, removed); throw it }
    }

    // Scans every record, not only the selected one, by form order and then record order, and
    // returns the first problem found.
    fun problem(): Problem? {
        val loaded = document ?: return null
        project.configuration.forms.forEachIndexed { formIndex, form ->
            loaded.forms[form.id].orEmpty().indices.forEach { index ->
                recordProblem(formIndex, index)?.let { return it }
            }
        }
        return null
    }

    private fun recordProblem(formIndex: Int, recordIndex: Int): Problem? {
        val form = project.configuration.forms[formIndex]
        val records = document?.forms?.get(form.id).orEmpty()
        val browsed = records.getOrNull(recordIndex) ?: return null
        form.fields.forEach { field ->
            val value = browsed.values[field.id].orEmpty()
            // A field counts as required only while both it and its form are visible.
            val required = field.required && !field.hidden && !form.hidden
            var message = SurveyFieldPolicy.validate(field, value, browsed.values, required)
            if (message == null &&
                form.cardinality == "many" &&
                field.id == form.numberField &&
                value.isNotEmpty()
            ) {
                // Duplicates are compared after trimming, so "R1 " clashes with "R1".
                records.indices.any { duplicateIndex ->
                    duplicateIndex != recordIndex &&
                        records[duplicateIndex].values[field.id].orEmpty().trim() == value.trim()
                }.takeIf { it }?.let { message = "${field.label}重复，请修改。" }
            }
            message?.let {
                return Problem(
                    formIndex,
                    recordIndex,
                    field,
                    if (field.hidden || form.hidden) "$it 该项已隐藏，请联系管理员恢复显示后修改。" else it
                )
            }
        }
        return null
    }

    fun saveExplicit(): Problem? {
        val current = record ?: error("请先新增${form.name}记录。")
        // A validation failure returns before anything is saved or confirmed.
        recordProblem(formIndex, recordIndex)?.let { return it }
        // Saves edits separately, so a failure here leaves `confirmed` untouched.
        flush()
        val previous = current.confirmed
        current.confirmed = true
        runCatching { flush() }.onFailure {
            current.confirmed = previous
            throw it
        }
        // Values are remembered only after the confirmed state has been stored.
        memory.commit(project, form, current)
        return null
    }
}
