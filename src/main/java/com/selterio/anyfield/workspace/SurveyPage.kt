/*
 * Builds the generic survey form inside ProjectActivity and keeps its per-page view state.
 * renderSurveyPage lays out a page's sections, surveySection adds the record list and pane tabs of
 * repeat sections, and surveyFields and surveyEditor build the inputs, saving choices at once and
 * queueing typed text. The activity's maps selectedRepeatRecords, mobileDetailSections,
 * genericPaneChoices and genericScrollPositions hold the view choices. Most handlers update one of
 * these maps and call renderPage to rebuild, and genericFormState and restoreGenericFormState
 * carry the maps through saved state as JSON. Adding or removing a record flushes queued answers
 * before the repository write, then reloads the project with the still-queued answers laid back on
 * top.
 */
package com.selterio.anyfield.workspace

import android.app.AlertDialog
import android.app.Dialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.PaperPalette
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.project.SurveyAnswerKey
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusTone
import com.selterio.anyfield.propertysurvey.application.WindowLayoutPolicy
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.template.FieldDefinition
import com.selterio.anyfield.template.FieldType
import com.selterio.anyfield.template.FormSection
import com.selterio.anyfield.template.GenericFormAdapter
import com.selterio.anyfield.template.RecordVariant
import com.selterio.anyfield.template.SectionCardinality
import com.selterio.anyfield.template.TemplatePage
import com.selterio.anyfield.ui.SurveyPaneLayout
import org.json.JSONObject

/** Wide windows show every section, with repeat records beside their fields. */
internal fun genericWideWindow(activity: ProjectActivity): Boolean =
    WindowLayoutPolicy.isWide(activity.resources.configuration.screenWidthDp.toFloat())

/**
 * The form's transient choices (selected records, open sections, panes, scroll positions) as one
 * string for the saved state and the access checkpoint; null when there is nothing to keep.
 */
internal fun genericFormState(activity: ProjectActivity): String? = with(activity) {
    // Copies each live ScrollView's current offset into genericScrollPositions before the
    // emptiness check, so a form that was only scrolled still yields state.
    activeGenericScrolls.forEach { (key, scroll) -> genericScrollPositions[key] = scroll.scrollY }
    // Null only when all four maps are empty; one non-empty map yields an object with all four
    // groups, the empty ones as {}.
    if (selectedRepeatRecords.isEmpty() && mobileDetailSections.isEmpty() &&
        genericPaneChoices.isEmpty() && genericScrollPositions.isEmpty()
    ) return null
    // Result shape, for example:
    // {"records":{"p1/s2":"r7"},"details":{},"panes":{"p1/s2":true},"scrolls":{"p1":240}}, with
    // keys built as in renderSurveyPage and surveySection.
    JSONObject()
        .put("records", JSONObject(selectedRepeatRecords.toMap()))
        .put("details", JSONObject(mobileDetailSections.toMap()))
        .put("panes", JSONObject(genericPaneChoices.toMap()))
        .put("scrolls", JSONObject(genericScrollPositions.toMap()))
        .toString()
}

/** Malformed state is dropped; the form then opens as new. */
internal fun restoreGenericFormState(activity: ProjectActivity, raw: String?) {
    // Null or unparsable text returns before any map is touched; the maps are written into, not
    // cleared, so existing entries not named in the state stay.
    val state = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
    fun each(name: String, put: (JSONObject, String) -> Unit) {
        val values = state.optJSONObject(name) ?: return
        // Each entry is copied on its own, so a value of the wrong type (a string read by getInt,
        // say) skips only that key; a missing group is skipped by the null check above.
        values.keys().forEach { key -> runCatching { put(values, key) } }
    }
    each("records") { values, key -> activity.selectedRepeatRecords[key] = values.getString(key) }
    each("details") { values, key -> activity.mobileDetailSections[key] = values.getString(key) }
    each("panes") { values, key -> activity.genericPaneChoices[key] = values.getBoolean(key) }
    each("scrolls") { values, key -> activity.genericScrollPositions[key] = values.getInt(key) }
}

/**
 * The generic form of a survey page or a standalone photo/attachment page. A narrow window with
 * several sections lists them and opens one at a time (Back returns to the list); repeat sections
 * switch between their records and the selected record's fields by tab or by swipe.
 */
internal fun ProjectActivity.renderSurveyPage(page: TemplatePage) {
    val wide = genericWideWindow(this)
    // A stored detail id that no longer names a section of this page is forgotten, so the narrow
    // view falls back to the section list.
    val detail = page.sections.firstOrNull { it.id == mobileDetailSections[page.id] }
    if (detail == null) mobileDetailSections.remove(page.id)
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(32))
        addView(pageTitle(page.title))
    }
    when {
        // Wide windows and single-section pages show every section inline and ignore any stored
        // detail; otherwise the list shows one card per section, and tapping a card stores it as
        // the detail and re-renders.
        wide || page.sections.size == 1 -> page.sections.forEach { surveySection(body, page, it, wide) }
        detail == null -> page.sections.forEach { section ->
            body.addView(infoCard(sectionSummary(page, section)).apply {
                setOnClickListener {
                    mobileDetailSections[page.id] = section.id
                    renderPage(page)
                }
            }, blockParams())
        }
        else -> {
            body.addView(PaperUi.textAction(this, "‹ ${page.title}") {
                mobileDetailSections.remove(page.id)
                renderPage(page)
            }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
            surveySection(body, page, detail, false)
        }
    }
    // Each opened section keeps its own scroll offset: page "p1" with detail "s2" uses "p1/s2",
    // while the section list and the wide view share "p1".
    val scrollKey = if (wide || detail == null) page.id else "${page.id}/${detail.id}"
    val scroll = ScrollView(this).apply {
        addView(PaperUi.formColumn(this@renderSurveyPage, body, if (wide) 1080 else 680))
        setOnScrollChangeListener { _, _, y, _, _ -> genericScrollPositions[scrollKey] = y }
    }
    // Only the newest ScrollView is kept, so genericFormState reads the view on screen and not one
    // from a replaced render.
    activeGenericScrolls.clear()
    activeGenericScrolls[scrollKey] = scroll
    // The saved offset is applied in a posted runnable, after the ScrollView has laid out its
    // content.
    genericScrollPositions[scrollKey]?.let { y -> scroll.post { scroll.scrollTo(0, y) } }
    contentHost.addView(scroll, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
    ))
}

/**
 * Single-record sections show the title alone; repeat sections append the stored record count,
 * e.g. "成员（3）" for three records.
 */
private fun ProjectActivity.sectionSummary(page: TemplatePage, section: FormSection): String =
    if (section.cardinality == SectionCardinality.ONE) {
        section.title
    } else {
        "${section.title}（${projectRepository.repeatRecordIds(project, page.id, section.id).size}）"
    }

private fun ProjectActivity.blockParams() = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT,
).apply { topMargin = dp(8) }

/** "成员 2 · 成人 · 张三": record label and number, then the variant and summary fields. */
internal fun ProjectActivity.recordLabel(pageId: String, section: FormSection, recordId: String, index: Int): String {
    val selector = section.record?.variantSelector
    // The variant label comes from matching the selector field's stored answer against the
    // variants; an answer that matches none leaves no variant part.
    val variant = selector?.let { s ->
        s.variants.firstOrNull { it.value == project.answer(pageId, section.id, recordId, s.fieldId) }?.label
    }
    val parts = listOfNotNull(variant, section.numberFieldId?.let { project.answer(pageId, section.id, recordId, it) }) +
        selector?.summaryFieldIds.orEmpty().map { project.answer(pageId, section.id, recordId, it) }
    // Blank number and summary answers are dropped, so a fresh record reads just its label and
    // 1-based index, e.g. "成员 1"; without a record label the section title stands in.
    return (listOf("${section.record?.label ?: section.title} ${index + 1}") + parts.filter(String::isNotBlank))
        .joinToString(" · ")
}

private fun ProjectActivity.surveySection(body: LinearLayout, page: TemplatePage, section: FormSection, wide: Boolean) {
    body.addView(sectionTitle(section.title))
    if (section.cardinality == SectionCardinality.ONE) {
        body.addView(surveyFields(page, section, SurveyAnswerKey.PRIMARY_RECORD_ID))
        return
    }
    // "pageId/sectionId" keys this section's selection and pane choice in the activity maps and in
    // the saved state.
    val sectionKey = "${page.id}/${section.id}"
    val recordName = section.record?.label ?: "记录"
    val records = projectRepository.repeatRecordIds(project, page.id, section.id)
    // A stored selection that is not among the current records falls back to the first record;
    // with no records the entry is removed, so nothing stale is saved.
    val selected = selectedRepeatRecords[sectionKey]?.takeIf { it in records } ?: records.firstOrNull()
    if (selected != null) selectedRepeatRecords[sectionKey] = selected else selectedRepeatRecords.remove(sectionKey)
    val recordList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    records.forEachIndexed { index, recordId ->
        recordList.addView(PaperUi.action(this, recordLabel(page.id, section, recordId, index), recordId == selected) {
            selectedRepeatRecords[sectionKey] = recordId
            genericPaneChoices[sectionKey] = true
            renderPage(page)
        }, blockParams())
    }
    recordList.addView(PaperUi.textAction(this, section.record?.addLabel ?: "添加$recordName") {
        addSurveyRecord(page, section, sectionKey)
    }, blockParams())
    // Without any record the fields side shows a placeholder card and offers no delete action.
    val fields: View = if (selected == null) {
        infoCard("还没有$recordName")
    } else {
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(surveyFields(page, section, selected))
            addView(PaperUi.textAction(this@surveySection, "删除此$recordName") {
                removeSurveyRecord(page, section, sectionKey, selected)
            }, blockParams())
        }
    }
    // Wide: records and fields side by side, widths in a 1:2 ratio from the layout weights, with
    // no tabs and no use of the pane choice.
    if (wide) {
        body.addView(LinearLayout(this).apply {
            addView(recordList, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(fields, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                .apply { marginStart = dp(16) })
        })
        return
    }
    // Fields show only when chosen and a record exists, so a section with no records always opens
    // on its record list.
    val showFields = genericPaneChoices[sectionKey] == true && selected != null
    fun switchPane(toFields: Boolean) {
        // Asking for the pane already shown, or for fields with no record, does nothing; otherwise
        // the choice is stored and the page rebuilt.
        if (toFields == showFields || toFields && selected == null) return
        genericPaneChoices[sectionKey] = toFields
        renderPage(page)
    }
    val recordsTab = PaperUi.textAction(this, "$recordName（${records.size}）") { switchPane(false) }
    // The fields tab is titled with the selected record's label, numbered by its position in
    // records, or "字段" when none is selected.
    val fieldsTab = PaperUi.textAction(this, selected?.let { recordLabel(page.id, section, it, records.indexOf(it)) } ?: "字段") {
        switchPane(true)
    }
    genericFieldsTab = fieldsTab
    listOf(recordsTab to !showFields, fieldsTab to showFields).forEach { (tab, active) ->
        tab.setTextColor(if (active) PaperPalette.accent else PaperPalette.secondary)
    }
    body.addView(LinearLayout(this).apply {
        addView(recordsTab)
        addView(fieldsTab)
    })
    // Only one pane is ever added; SurveyPaneLayout receives switchPane, so a pane change rebuilds
    // the page rather than swapping children.
    body.addView(SurveyPaneLayout(this, ::switchPane).apply {
        orientation = LinearLayout.VERTICAL
        addView(if (showFields) fields else recordList)
    })
}

private fun ProjectActivity.surveyFields(page: TemplatePage, section: FormSection, recordId: String): View {
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // answers() reads the project anew on each call, so issue checks see later edits, while values
    // is the snapshot used for initial texts and for field visibility.
    fun answers() = section.fields.associate { it.id to project.answer(page.id, section.id, recordId, it.id) }
    val values = answers()
    val selector = section.record?.variantSelector
    // The record's issues (required fields, formats, media counts) show under their fields and follow each edit.
    val issueViews = mutableMapOf<String, TextView>()
    // Media is read from storage on the first issue check only and reused afterwards, so media
    // added after this render is not counted until the page is rebuilt.
    val media by lazy {
        MediaStore(filesDir).list(project.id)
            .filter { it.owner.pageId == page.id && it.owner.sectionId == section.id && it.owner.recordId == recordId }
    }
    fun showIssues() {
        // Each field's media count is the number of this record's items whose owner field id
        // equals the field's id.
        val issues = GenericFormAdapter.issues(section, answers()) { field -> media.count { it.owner.fieldId == field.id } }
            .associate { it.fieldId to it.message }
        // Only fields shown in this render have an issue line; each one is cleared and hidden when
        // its field has no issue.
        issueViews.forEach { (fieldId, view) ->
            view.text = issues[fieldId].orEmpty()
            view.visibility = if (fieldId in issues) View.VISIBLE else View.GONE
        }
    }
    // Visibility is decided once from the snapshot, so typing does not change which fields appear
    // until the page renders again, as a choice tap does.
    GenericFormAdapter.visibleFields(section, values).forEach { field ->
        val value = values[field.id].orEmpty()
        val editable = GenericFormAdapter.editable(field)
        column.addView(TextView(this).apply {
            text = buildString {
                append(field.label)
                if (field.unit.isNotBlank()) append("（${field.unit}）")
                // For example, label 面积 with unit ㎡ on a required field reads "面积（㎡） *".
                if (GenericFormAdapter.required(field)) append(" *")
            }
            textSize = 14f
            setTextColor(PaperPalette.secondary)
            setPadding(0, dp(12), 0, dp(5))
        })
        column.addView(when {
            field.type in genericMediaTypes -> surveyMedia(page, section, recordId, field)
            // The variant selector field is shown as plain text with its variant label rather than
            // as an input; its value is set when the record is added.
            field.id == selector?.fieldId -> TextView(this).apply {
                text = selector.variants.firstOrNull { it.value == value }?.label ?: value
                textSize = 16f
                setTextColor(PaperPalette.ink)
            }
            field.type == FieldType.SINGLE_CHOICE -> HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                addView(LinearLayout(this@surveyFields).apply {
                    field.options.forEach { option ->
                        addView(PaperUi.action(this@surveyFields, option.label, option.value == value) {
                            // Tapping the chosen option again saves an empty answer, clearing it;
                            // choices are saved at once and the page rebuilt, whereas typed text
                            // is queued.
                            saveAnswer(page.id, section.id, recordId, field, if (option.value == value) "" else option.value)
                            renderPage(page)
                        }.apply { isEnabled = editable }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { marginEnd = dp(8) })
                    }
                })
            }
            else -> surveyEditor(page, section, recordId, field, value, editable, ::showIssues)
        })
        // Each field is followed by its issue line, registered under the field id so showIssues
        // can fill it.
        column.addView(TextView(this).apply {
            textSize = 13f
            setTextColor(PaperPalette.error)
            setPadding(0, dp(4), 0, 0)
        }.also { issueViews[field.id] = it })
    }
    // Runs once after every issue line exists, so the form opens with its current issues shown.
    showIssues()
    return column
}

private fun ProjectActivity.surveyEditor(
    page: TemplatePage,
    section: FormSection,
    recordId: String,
    field: FieldDefinition,
    value: String,
    editable: Boolean,
    edited: () -> Unit,
): EditText = EditText(this).apply {
    // The stored value is set before the watcher is attached, so loading it does not queue an
    // answer.
    setText(value)
    hint = field.placeholder
    isEnabled = editable
    inputType = when (field.type) {
        // Number fields accept a decimal point and a sign.
        FieldType.NUMBER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED
        FieldType.MULTILINE -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        else -> InputType.TYPE_CLASS_TEXT
    }
    // Multiline fields start three lines tall; every other type is single-line.
    if (field.type == FieldType.MULTILINE) minLines = 3 else isSingleLine = true
    textSize = 16f
    setTextColor(PaperPalette.ink)
    background = PaperUi.inputLine(this@surveyEditor)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    // Each change queues the answer and then re-checks issues, so the issue lines follow the
    // typing.
    onEdited {
        queueAnswer(page.id, section.id, recordId, field, it)
        edited()
    }
}

private fun EditText.onEdited(edited: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    // Only the final text is passed on; a null Editable gives "".
    override fun afterTextChanged(s: Editable?) = edited(s?.toString().orEmpty())
})

/**
 * A repeat section with a variant selector asks for the variant first, in a dialog searchable
 * by label and group; others add a record at once.
 */
private fun ProjectActivity.addSurveyRecord(page: TemplatePage, section: FormSection, sectionKey: String) {
    val selector = section.record?.variantSelector
    val definition = selector?.let { s -> section.fields.firstOrNull { it.id == s.fieldId } }
    // Adds a plain record when the section has no selector, the selector's field is not among the
    // section's fields, or there are no variants; the page is rebuilt only if storing succeeded.
    if (selector == null || definition == null || selector.variants.isEmpty()) {
        if (newSurveyRecord(page.id, section, sectionKey) != null) renderPage(page)
        return
    }
    val dialog = Dialog(this)
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Rebuilds the list for a query: case-insensitive match on label or group, a blank query shows
    // all; groups keep the order of their first variant, and a blank group gets no heading.
    fun fill(query: String) {
        list.removeAllViews()
        selector.variants
            .filter { query.isBlank() || it.label.contains(query, true) || it.group.contains(query, true) }
            .groupBy(RecordVariant::group)
            .forEach { (group, variants) ->
                if (group.isNotBlank()) list.addView(sectionTitle(group))
                variants.forEach { variant ->
                    list.addView(
                        PaperUi.action(this, variant.label, click = SurveyRecordAction(this, page.id, section, sectionKey, definition, variant, dialog)),
                        blockParams(),
                    )
                }
            }
    }
    val search = EditText(this).apply {
        hint = selector.searchPlaceholder
        isSingleLine = true
        background = PaperUi.inputLine(this@addSurveyRecord)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // The query is trimmed, so typing only spaces shows the full list.
        onEdited { fill(it.trim()) }
    }
    fill("")
    dialog.setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(PaperPalette.sheet)
        setPadding(dp(18), dp(12), dp(18), dp(18))
        addView(sectionTitle(section.record?.addLabel ?: section.title))
        addView(search)
        // The variant list has a fixed 360dp height and scrolls inside it.
        addView(ScrollView(this@addSurveyRecord).apply { addView(list) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(360),
        ))
    })
    dialog.show()
    // The window is sized after show(), making the dialog as wide as the screen while its height
    // follows the content.
    dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
}

/**
 * Captures everything runSurveyRecordAction needs, so the action can be passed anywhere a plain ()
 * -> Unit callback is expected.
 */
private class SurveyRecordAction(
    private val activity: ProjectActivity,
    private val identifier: String,
    private val section: FormSection,
    private val sectionKey: String,
    private val definition: FieldDefinition,
    private val variant: RecordVariant,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        runSurveyRecordAction(
            activity, identifier, section, sectionKey, definition, variant, dialog
        )
    }
}

/**
 * Adds a record of the chosen variant to the repeat section of page `identifier`: the selector
 * field gets the variant's value and the fields still unanswered get its defaults.
 */
internal fun runSurveyRecordAction(
    activity: ProjectActivity,
    identifier: String,
    section: FormSection,
    sectionKey: String,
    definition: FieldDefinition,
    variant: RecordVariant,
    dialog: Dialog,
) {
    // The dialog closes before storing, so it is gone even when the record cannot be added;
    // newSurveyRecord then reports the failure in the status line.
    dialog.dismiss()
    with(activity) {
        // newSurveyRecord has already made this record the selection and switched to the fields
        // pane.
        val recordId = newSurveyRecord(identifier, section, sectionKey) ?: return
        saveAnswer(identifier, section.id, recordId, definition, variant.value)
        // A field counts as answered when its key is present in project.answers, even with an
        // empty value; those fields are passed to variantDefaults.
        val answered = section.fields
            .filter { project.answers.has(project.answerKey(identifier, section.id, recordId, it.id)) }
            .associate { it.id to project.answer(identifier, section.id, recordId, it.id) }
        // The variant's defaults are queued rather than saved at once, and a returned field id not
        // found in the section is skipped.
        GenericFormAdapter.variantDefaults(section, variant.value, answered).forEach { (fieldId, value) ->
            section.fields.firstOrNull { it.id == fieldId }?.let { queueAnswer(identifier, section.id, recordId, it, value) }
        }
        // The page is looked up by id; an id missing from the template leaves the view unrendered.
        template.pages.firstOrNull { it.id == identifier }?.let(::renderPage)
    }
}

/** The new record becomes the section's selected one; null when it could not be stored. */
private fun ProjectActivity.newSurveyRecord(pageId: String, section: FormSection, sectionKey: String): String? {
    // Queued answers are written before the repository changes the project, since the reload that
    // follows replaces the in-memory project.
    flushPendingAnswers()
    val result = runCatching { projectRepository.addRepeatRecord(project.id, pageId, section.id) }
    result.onSuccess { recordId ->
        reloadProjectKeepingPending()
        selectedRepeatRecords[sectionKey] = recordId
        genericPaneChoices[sectionKey] = true
        // The new record is noted in genericSyncRecords as a page, section and record id triple.
        genericSyncRecords += Triple(pageId, section.id, recordId)
        setWorkspaceStatus("已保存到本机", PropertySurveyStatusTone.SUCCESS)
    }
    // On failure the exception message goes to the status line and null is returned, so callers
    // skip re-rendering.
    result.exceptionOrNull()?.let { setWorkspaceStatus("保存失败：${it.message}", PropertySurveyStatusTone.ERROR) }
    return result.getOrNull()
}

private fun ProjectActivity.removeSurveyRecord(page: TemplatePage, section: FormSection, sectionKey: String, recordId: String) {
    AlertDialog.Builder(this)
        .setMessage("删除这条${section.record?.label ?: "记录"}？")
        .setNegativeButton("取消", null)
        .setPositiveButton("删除") { _, _ ->
            flushPendingAnswers()
            // Runs only after the confirm button; cancelling leaves the record and the view
            // unchanged.
            val result = runCatching { projectRepository.removeRepeatRecord(project.id, page.id, section.id, recordId) }
            result.onSuccess {
                reloadProjectKeepingPending()
                // Clearing selection and pane makes the next render select the first remaining
                // record and open on the record list.
                selectedRepeatRecords.remove(sectionKey)
                genericPaneChoices.remove(sectionKey)
                // The removed record is noted in genericSyncRecords in the same way an added one
                // is.
                genericSyncRecords += Triple(page.id, section.id, recordId)
                renderPage(page)
            }
            result.exceptionOrNull()?.let { setWorkspaceStatus("删除失败：${it.message}", PropertySurveyStatusTone.ERROR) }
        }
        .show()
}

/** Answers still waiting for the debounced write stay visible after the reload. */
private fun ProjectActivity.reloadProjectKeepingPending() {
    // Queued answers are laid over the reloaded answers after the refresh; in the other order the
    // refresh would replace them, and text typed a moment ago would vanish from the form.
    refreshProject()
    pendingAnswers.forEach { (key, change) -> project.answers.put(key, change.value) }
}
