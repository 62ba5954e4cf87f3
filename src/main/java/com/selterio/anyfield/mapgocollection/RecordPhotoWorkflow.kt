/*
 * Links a photo category to at most one survey form and handles the record side of taking a photo:
 * choosing or creating a record, suggesting a free number, and preparing a capture. The instance
 * methods read the session's configuration and document. select and create set the session's form
 * and record selection before returning session.record. capture returns a RecordPhotoCapture with
 * a file-name base, and the companion validateCapture checks that pair again later against the
 * current project and document. Every failure is thrown as an exception carrying a message for the
 * user.
 */
package com.selterio.anyfield.mapgocollection

internal class RecordPhotoWorkflow(
    private val session: SurveySession
) {
    fun form(category: String): SurveyForm? {
        val candidates = session.project.configuration.forms
            .filter { it.photoCategory == category }
        // More than one matching form throws, while no match makes singleOrNull return null.
        require(candidates.size <= 1) { "这个照片分类关联了多张调查表，请联系管理员修改配置。" }
        return candidates.singleOrNull()
    }

    /**
     * A missing document or form entry gives an empty list, not null.
     */
    fun rows(form: SurveyForm): List<SurveyRecord> =
        session.document?.forms?.get(form.id).orEmpty()

    fun select(form: SurveyForm, recordId: String): SurveyRecord {
        val index = rows(form).indexOfFirst { it.id == recordId }
        require(index >= 0) { "这条记录已删除，请重新选择编号。" }
        // The session is selected by the form's position in the configuration and the record's
        // position in rows, not by their ids.
        session.selectForm(session.project.configuration.forms.indexOfFirst { it.id == form.id })
        session.selectRecord(index)
        return session.record!!
    }

    fun suggestedNumber(form: SurveyForm, photoNames: List<String>): String {
        val recorded = rows(form).mapNotNull {
            AttachmentPhotoRules.number(form, it)?.toIntOrNull()
        }.toSet()
        val pending = photoNames.mapNotNull {
            AttachmentPhotoRules.parse(it)?.number?.toIntOrNull()
        }.toSet()
        val used = recorded + pending
        // Numbers from saved records and from pending photo names are merged, and the smallest
        // positive integer not in the set is chosen. For example, {1, 2, 4} gives 3, which is
        // returned as the prefix followed by "3". Numbers that are not numeric are ignored.
        val next = generateSequence(1) { current ->
            require(current < Int.MAX_VALUE) { "编号已用完，请联系管理员调整编号规则。" }
            current + 1
        }.first { it !in used }
        return form.numberPrefix + next
    }

    fun create(
        form: SurveyForm,
        recordNumber: String,
        photoNames: List<String>
    ): SurveyRecord {
        requireNotNull(session.document) {
            "请先填写${session.project.configuration.rootName}。"
        }
        // This draft record holds only the number field, so AttachmentPhotoRules.number judges the
        // typed number the same way it judges saved records. A null result falls through to the
        // exception below.
        val draft = SurveyRecord(values = mutableMapOf(form.numberField to recordNumber))
        val number = AttachmentPhotoRules.number(form, draft)
        if (number != null) {
            val recorded = rows(form).any { AttachmentPhotoRules.number(form, it) == number }
            val pending = photoNames.any { AttachmentPhotoRules.parse(it)?.number == number }
            require(!recorded && !pending) { "这个编号已有记录或照片，请选择已有记录，或使用其他编号。" }
            val formIndex = session.project.configuration.forms.indexOfFirst { it.id == form.id }
            session.selectForm(formIndex)
            session.add(recordNumber)
            return session.record!!
        }
        throw IllegalArgumentException(
            "请填写有效的" + form.fields.first { it.id == form.numberField }.label +
                "，使用项目规定的前缀和数字。"
        )
    }

    fun capture(
        form: SurveyForm,
        recordId: String,
        count: String
    ): Pair<RecordPhotoCapture, String> {
        val record = rows(form).singleOrNull { it.id == recordId }
        checkNotNull(record) { "请先选择编号，或新增编号后拍照。" }
        val number = AttachmentPhotoRules.number(form, record)
        checkNotNull(number) { "请先填写有效的记录编号，再为这条记录拍照。" }
        // The number must belong to exactly one record, because the photo name is built from the
        // record.
        require(rows(form).count { AttachmentPhotoRules.number(form, it) == number } == 1) {
            "记录编号重复，请修改后拍照。"
        }
        // Inputs such as "0", "-1" or "abc" all become null and fail the check.
        val photoCount = count.toIntOrNull()?.takeIf { it > 0 }
        checkNotNull(photoCount) { "本张照片数量应为大于 0 的整数。" }
        session.flush()
        // The extension is removed so the result matches how validateCapture rebuilds and compares
        // nameBase.
        val name = AttachmentPhotoRules
            .fileName(form, record, photoCount, emptySet())
            .substringBeforeLast('.')
        val capture = RecordPhotoCapture(form.id, record.id, number, photoCount)
        return capture to name
    }

    companion object {
        fun validateCapture(
            project: CollectionProject,
            document: SurveyDocument,
            category: String,
            nameBase: String,
            target: RecordPhotoCapture
        ) {
            // Each check below must still hold: same form id and category, record present, its
            // number unchanged and unique, and an identical rebuilt name base. Any mismatch
            // throws.
            val form = project.configuration.forms.singleOrNull {
                it.id == target.formId && it.photoCategory == category
            } ?: error("拍照对应的调查表已改变，请返回原记录核对后重试。")
            val rows = document.forms[form.id].orEmpty()
            val record = rows.singleOrNull { it.id == target.recordId }
                ?: error("拍照对应的记录已删除，照片尚未保存，请返回原记录核对。")
            val recorded = AttachmentPhotoRules.number(form, record)
            val current = rows.count { AttachmentPhotoRules.number(form, it) == target.recordNumber }
            require(recorded == target.recordNumber && current == 1) {
                "拍照对应的编号已改变或重复，照片尚未保存，请返回原记录核对。"
            }
            val expected = AttachmentPhotoRules
                .fileName(form, record, target.count, emptySet())
                .substringBeforeLast('.')
            require(expected == nameBase) { "照片对应的编号或数量有误，请返回原记录重新拍照。" }
        }
    }
}
