/*
 * Builds and runs an Android form-entry view over a SurveySession. attach lays out an optional
 * form switch, an optional record-tab row, a scrolling field area and a save action, then render
 * rebuilds the field area from the session's current form and record. Each edit goes through
 * changed, which writes to the session, redraws dependent choice fields and schedules a delayed
 * flush on the main-thread handler. Switching forms or records and opening linked records commit
 * the session first. close cancels the pending autosave, dismisses any choice dialog and stores
 * the scroll offset under a key built from account, project, object number, form and record or
 * list.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.plusAssign
import java.io.IOException
import java.time.LocalDate
import java.util.GregorianCalendar
import java.util.IdentityHashMap

/**
 * feedback receives a message and an error flag, which is true for failures and false only for the
 * success message. changeNumber receives the field, the typed value, the photo-rename checkbox
 * state and a completion callback that closes the dialog and re-renders. detailOnly suppresses
 * both tab rows and the list view, and sends deletion to recordDeleted instead of re-rendering.
 */
internal class CollectionSurveyPanel(
    private val host: Activity,
    val session: SurveySession,
    private val feedback: (String, Boolean) -> Unit,
    private val changeNumber: (SurveyField, String, Boolean, () -> Unit) -> Unit,
    private val beforeSave: () -> Boolean,
    private val onStage: () -> Unit = {},
    private val detailOnly: Boolean = false,
    private val openLinkedRecord: (SurveyForm, SurveyRecord) -> Unit,
    private val createLinkedRecord: (SurveyForm) -> Unit,
    private val recordChanged: () -> Unit = {},
    private val recordDeleted: () -> Unit = {},
    private val openProblemRecord: ((SurveySession.Problem) -> Unit)? = null
) {
    private fun dp(value: Int) = CollectionUi.dp(host, value)
    private var body: LinearLayout? = null
    private var tabs: LinearLayout? = null
    private var rows: LinearLayout? = null
    private var fields: LinearLayout? = null
    private var saveButton: TextView? = null
    private var saveDivider: View? = null
    private var scroll: ScrollView? = null
    private var choiceDialog: AlertDialog? = null
    // Bound to the main looper, so the autosave runnable runs on the UI thread alongside the views
    // it follows.
    private val handler = Handler(Looper.getMainLooper())
    // Maps field id to that field's primary view. render clears and refills it, and focusField and
    // isInteracting read it.
    private val controls = LinkedHashMap<String, View>()
    // Each pair is a choice field and the closure that redraws it; changed reruns the closures
    // whose field depends on the edited field id.
    private val refreshChoices = ArrayList<Pair<SurveyField, () -> Unit>>()
    // Wrapped in safe so a flush failure is reported through feedback instead of escaping from the
    // handler callback.
    private val autosave = Runnable { safe { session.flush() } }
    private val positions = host.getSharedPreferences("mapgo-survey-scroll-v1", android.content.Context.MODE_PRIVATE)
    // Stays empty until render reaches a record or a record list; close stores no offset while it
    // is blank.
    private var scrollKey = ""
    private var editingEnabled = true
    // Identity keys, so each view is matched by reference rather than by equals.
    private val previousEnabled = IdentityHashMap<View, Boolean>()

    // The flag also gates every button, tab and changed call. Views that a later render creates
    // are not passed through applyEditing, but their handlers still check the flag.
    fun setEditingEnabled(enabled: Boolean) {
        editingEnabled = enabled
        body?.let { applyEditing(enabled, it) }
    }

    // Only cancels an autosave that has not run yet; flush and commit call this first and then
    // persist directly, so the delayed flush cannot fire afterwards.
    fun close() {
        handler.removeCallbacks(autosave)
        choiceDialog?.dismiss()
        choiceDialog = null
        if (scrollKey.isNotBlank()) positions.edit()
            .putInt(scrollKey, scroll?.scrollY ?: 0)
            .apply()
    }

    // True while a choice dialog is showing or any registered field control holds focus.
    fun isInteracting() = choiceDialog?.isShowing == true || controls.values.any { it.hasFocus() }

    // Disabling remembers each view's own enabled state so that re-enabling restores it.
    private fun applyEditing(enabled: Boolean, view: View) {
        if (!enabled) {
            // putIfAbsent keeps the first recorded state, so disabling twice still restores
            // correctly: an enabled view disabled twice stays mapped to true and is re-enabled.
            previousEnabled.putIfAbsent(view, view.isEnabled)
            view.isEnabled = false
        } else previousEnabled.remove(view)?.let { view.isEnabled = it }
        if (view is ViewGroup) for (index in 0 until view.childCount) applyEditing(enabled, view.getChildAt(index))
    }

    // Runs close before persisting, so the scroll offset is saved and no queued autosave runs
    // after this flush.
    fun flush() {
        close()
        session.flush()
    }

    // Same order as flush, but ends with session.commit; every form and record switch calls this
    // before changing the selection.
    fun commit() {
        close()
        session.commit()
    }

    // Returns true when the action completes. On an exception it records the failure, shows the
    // storage-space message for IOException or the business error text otherwise, and returns
    // false so callers such as changed can stop.
    private fun safe(action: () -> Unit): Boolean {
        val failure = runCatching(action).exceptionOrNull() ?: return true
        val appContext = host.applicationContext
        recordCollectionFailure(appContext, failure)
        feedback(
            if (failure is IOException) "调查资料未能保存，请检查剩余空间后点击保存重试。"
            else collectionBusinessError(failure),
            true
        )
        return false
    }

    // Adds the TextView to target and returns it, so callers can restyle it afterwards, as the
    // field labels and the red reselection note do.
    private fun text(value: String, target: LinearLayout, bold: Boolean = false, small: Boolean = false) = TextView(host).apply {
        text = value
        textSize = if (small) 13f else 15f
        setTextColor(if (small) CollectionPalette.secondary else CollectionPalette.ink)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(8), 0, dp(8))
    }.also { target += it }

    // The click listener set here replaces the empty one passed to textAction, so each click is
    // ignored while editing is disabled and otherwise runs the action inside safe.
    private fun button(value: String, selected: Boolean, action: () -> Unit) =
        CollectionUi.textAction(host, value) {}.apply {
            setOnClickListener { if (editingEnabled) safe(action) }
            minimumHeight = dp(48)
        }

    private fun tab(value: String, selected: Boolean, action: () -> Unit) =
        CollectionUi.chip(host, value, selected) { if (editingEnabled) safe(action) }

    // When no form is visible at attach time, only a message is added and fields stays null, so a
    // later render returns at once.
    fun attach(root: LinearLayout) {
        body = root
        if (session.project.configuration.visibleForms.isEmpty()) {
            text("暂无可填写的调查项。已有资料可在采集列表中查看。", root)
            return
        }
        if (!detailOnly) {
            tabs = LinearLayout(host).apply {
                gravity = Gravity.CENTER
                setPadding(dp(16), 0, dp(16), 0)
            }.also {
                // The form switch sits in a horizontal scroller so a long list of form names can
                // scroll instead of being cut off.
                root += HorizontalScrollView(host).apply {
                    isFillViewport = true
                    isHorizontalScrollBarEnabled = false
                    addView(it)
                }.also { scroll -> scroll.layoutParams = LinearLayout.LayoutParams(-1, -2) }
            }
            rows = LinearLayout(host).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), 0, dp(16), 0)
            }
            // rows holds the record tabs and the add button; it exists only outside detail mode.
            root += rows!!
        }
        fields = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(24))
        }
        // Zero height with weight 1 makes the scroller take all space left between the tab rows
        // and the save button.
        scroll = ScrollView(host).apply {
            isFillViewport = true
            addView(fields)
        }
        root += scroll!!.apply {
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        saveDivider = CollectionUi.divider(host).also { root += it }
        saveButton = CollectionUi.action(host, "保存", true) {
            saveExplicit()
        }.also {
            root += it.apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply {
                    setMargins(dp(16), dp(8), dp(16), dp(12))
                }
            }
        }
        render()
    }

    // Rebuilds everything below the tabs from session state, after clearing views, controls and
    // refresh closures so nothing from the previous record stays registered. The save button is
    // shown again first and hidden later only for the empty and list cases.
    fun render() {
        val target = fields ?: return
        target.removeAllViews()
        rows?.removeAllViews()
        tabs?.removeAllViews()
        controls.clear()
        refreshChoices.clear()
        saveButton?.visibility = View.VISIBLE
        saveDivider?.visibility = View.VISIBLE
        val visibleForms = session.project.configuration.visibleForms
        if (visibleForms.isEmpty()) {
            text("暂无可填写的调查项，请联系管理员调整配置。", target)
            saveButton?.visibility = View.GONE
            saveDivider?.visibility = View.GONE
            return
        }
        // selectForm takes an index into all forms, not into the visible ones. With forms [A
        // hidden, B, C], the first visible form is B, and indexOf gives 1.
        if (session.form.hidden) session.selectForm(
            session.project.configuration.forms.indexOf(visibleForms.first())
        )
        tabs?.let {
            it += CollectionUi.connectedSwitch(
                host, visibleForms.map { item -> item.name },
                visibleForms.indexOf(session.form), false
            ) { index ->
                safe {
                    if (editingEnabled) {
                        commit()
                        session.selectForm(session.project.configuration.forms.indexOf(visibleForms[index]))
                        render()
                    }
                }
            }.also { control ->
                control.layoutParams = LinearLayout.LayoutParams(-2, dp(48))
            }
        }
        // Without a document only the switch and a prompt to enter the root item are shown.
        if (session.document == null) {
            text("请先输入${session.project.configuration.rootName}。", target)
            return
        }
        val form = session.form
        // A form with many records that has a photo category shows a record list instead of an
        // editor outside detail mode; its scroll key ends in "list" rather than a record id.
        if (form.cardinality == "many" && form.photoCategory != null && !detailOnly) {
            scrollKey = listOf(
                session.project.accountId,
                session.project.id,
                session.document!!.objectNumber,
                form.id,
                "list"
            ).joinToString(".")
            // Posted so the saved offset is applied after the new content has been laid out.
            scroll?.post { scroll?.scrollTo(0, positions.getInt(scrollKey, 0)) }
            saveButton?.visibility = View.GONE
            saveDivider?.visibility = View.GONE
            // Both list callbacks commit the session before handing off to the host to open or
            // create a linked record.
            CollectionRecordList.render(
                host,
                target,
                form,
                session.records,
                { record ->
                    if (editingEnabled) safe {
                        commit()
                        openLinkedRecord(form, record)
                    }
                },
                {
                    if (editingEnabled) safe {
                        commit()
                        createLinkedRecord(form)
                    }
                }
            )
            return
        }
        if (!detailOnly && form.cardinality == "many") {
            val tabItems = LinearLayout(host).apply { gravity = Gravity.CENTER_VERTICAL }
            session.records.forEachIndexed { index, record ->
                val label = record.values[form.numberField].orEmpty().ifBlank { "记录 ${index + 1}" }
                tabItems += tab(label, index == session.recordIndex) {
                    commit()
                    session.selectRecord(index)
                    render()
                }.also { control ->
                    control.layoutParams = LinearLayout.LayoutParams(-2, dp(48)).apply {
                        marginEnd = dp(8)
                    }
                }
            }
            rows?.let { row ->
                row += HorizontalScrollView(host).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(tabItems)
                }.also { it.layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f) }
            }
            rows?.let { row ->
                row += tab("新增", false) {
                    close()
                    session.add()
                    render()
                }.also {
                    it.layoutParams = LinearLayout.LayoutParams(dp(72), dp(48)).apply { marginStart = dp(8) }
                }
            }
        }
        // Reached when a form that allows many records has none yet.
        val record = session.record ?: run {
            text("暂无${form.name}记录，点击新增。", target)
            return
        }
        // Called on every render that reaches a record, not only after edits.
        recordChanged()
        scrollKey = listOf(
            session.project.accountId,
            session.project.id,
            session.document!!.objectNumber,
            form.id,
            record.id
        ).joinToString(".")
        scroll?.post { scroll?.scrollTo(0, positions.getInt(scrollKey, 0)) }
        // Counts visible required fields whose validation fails; hidden fields are never counted.
        val pending = form.fields.filter { !it.hidden && it.required }
            .count { SurveyFieldPolicy.validate(it, record.values[it.id].orEmpty(), record.values) != null }
        if (form.cardinality == "many" && !detailOnly) {
            text(
                AttachmentPhotoRules.label(form, record).ifBlank { form.name },
                target,
                bold = true
            )
        }
        if (pending > 0) text("还有 $pending 项需要填写", target, small = true)
        // Two columns only when the screen is at least 600dp wide.
        val wide = host.resources.configuration.screenWidthDp >= 600
        val columns = if (wide) 2 else 1
        var currentRow: LinearLayout? = null
        var inRow = 0
        // Fields filled from the object number are left out of the editor.
        form.fields.filter { !it.hidden && it.defaultSource != "objectNumber" }.forEach { field ->
            val cell = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(8), 0, dp(8))
            }
            val label = text(field.label + if (field.required) " *" else "", cell, bold = true)
            label.textSize = 14f
            label.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            label.setTextColor(CollectionPalette.secondary)
            val fieldControl = control(field, record, cell)
            fieldControl.contentDescription = field.label
            // Ties the label to the control's generated id so accessibility services read the
            // label with it.
            label.labelFor = fieldControl.id
            controls[field.id] = fieldControl
            // Multiline and multi-choice cells always take the full width and end the current row.
            // In two columns, text, text, multiline, text gives a paired row, a full-width cell,
            // then a row with one cell.
            if (columns == 1 || field.type in listOf("multiline", "multi_choice")) {
                target += cell
                currentRow = null
                inRow = 0
            } else {
                if (currentRow == null || inRow == 2) {
                    target += LinearLayout(host).also {
                        currentRow = it
                        inRow = 0
                    }
                }
                currentRow!!.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    marginEnd = dp(16)
                })
                inRow++
            }
        }
        // Shown only for forms with many records. On confirm the record is deleted after close,
        // then the host is told in detail mode or the panel redraws.
        if (form.cardinality == "many") button("删除此记录", false) {
            AlertDialog.Builder(host)
                .setTitle("删除记录")
                .setMessage("删除当前${form.name}记录？照片会保留，可在照片采集页重新对应。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除") { _, _ ->
                    safe {
                        close()
                        session.delete()
                        if (detailOnly) recordDeleted() else render()
                    }
                }.showCollection()
        }.also {
            target += it.apply {
                layoutParams = LinearLayout.LayoutParams(-2, dp(48)).apply {
                    gravity = Gravity.END
                }
            }
        }
    }

    // Drops edits while editing is disabled, for read-only fields, or when the record is no longer
    // the session's current one, which guards watchers left over from an earlier render. After a
    // successful edit it redraws dependent choices from a snapshot and restarts the 400 ms delay:
    // keys typed 100 ms apart give one flush 400 ms after the last.
    private fun changed(field: SurveyField, value: String, editing: SurveyRecord) {
        if (!editingEnabled || session.record !== editing || field.readOnly) return
        if (!safe { session.edit(field, value) }) return
        recordChanged()
        refreshChoices.toList()
            .filter { SurveyFieldPolicy.dependencies(it.first).contains(field.id) }
            .forEach { it.second() }
        handler.removeCallbacks(autosave)
        handler.postDelayed(autosave, 400)
    }

    // Adds the EditText and a hidden warning line below it. Text changes go to changed, and losing
    // focus validates the stored value.
    private fun input(field: SurveyField, record: SurveyRecord, target: LinearLayout): EditText {
        lateinit var warning: TextView
        val control = EditText(host).apply {
            id = View.generateViewId()
            CollectionUi.field(this, field.readOnly, field.type == "date")
            inputType = when {
                field.type == "number" -> InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    InputType.TYPE_NUMBER_FLAG_SIGNED
                field.inputMode == "phone" -> InputType.TYPE_CLASS_PHONE
                field.type == "multiline" -> InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> InputType.TYPE_CLASS_TEXT
            }
            if (field.type != "multiline") setSingleLine() else minLines = 3
            gravity = (if (field.type == "multiline") Gravity.TOP else Gravity.CENTER_VERTICAL) or
                    Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // Ten characters is exactly the yyyy-MM-dd text that LocalDate.toString produces.
            filters = if (field.type == "date") arrayOf<InputFilter>(InputFilter.LengthFilter(10)) else emptyArray()
            hint = if (field.readOnly) "自动" else "请填写${field.label}"
            // The initial text is set before the watcher is attached, so filling the field does
            // not call changed.
            setText(record.values[field.id].orEmpty())
            isEnabled = !field.readOnly
            warning = TextView(host).apply {
                textSize = 13f
                setTextColor(CollectionPalette.error)
                visibility = View.GONE
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke hides the warning; it comes back only when focus leaves and
                    // validation fails.
                    warning.visibility = View.GONE
                    changed(field, text?.toString().orEmpty(), record)
                }
            })
            setOnFocusChangeListener { _, focused ->
                if (!focused) {
                    // Validates the value held in record.values, not the text currently in the
                    // EditText.
                    val error = SurveyFieldPolicy.validate(field, record.values[field.id].orEmpty(), record.values)
                    warning.text = error
                    warning.visibility = if (error == null) View.GONE else View.VISIBLE
                }
            }
        }
        target += control.apply {
            layoutParams = LinearLayout.LayoutParams(
                -1,
                if (field.type == "multiline") -2 else dp(48)
            )
        }
        target += warning
        return control
    }

    // An editable number field on a photo form becomes a button that opens the rename dialog.
    // Choice types get the choice picker, and everything else gets a text input, with Today, Pick
    // and Clear buttons added for editable dates.
    private fun control(field: SurveyField, record: SurveyRecord, target: LinearLayout): View {
        if (field.id == session.form.numberField && session.form.photoCategory != null && !field.readOnly) {
            val control = button(record.values[field.id].orEmpty(), false) {
                editNumber(field, record)
            }
            control.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            control.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            CollectionUi.field(control)
            target += control.apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(48))
            }
            return control
        }
        if (field.type in listOf("single_choice", "multi_choice")) return choice(field, record, target)
        val editText = input(field, record, target)
        if (field.type == "date" && !field.readOnly) target += LinearLayout(host).apply {
            listOf("今天", "选择", "清空").forEach { label ->
                addView(button(label, false) {
                    // Setting the text goes through the text watcher, so these shortcuts are saved
                    // like typed input.
                    if (label == "今天") editText.setText(LocalDate.now().toString())
                    else if (label == "清空") editText.setText("") else {
                        dismissVisibleIme(host)
                        // The picker starts at the current value, or at today when the field is
                        // blank or not a valid date.
                        val current = runCatching { LocalDate.parse(editText.text.toString()) }
                            .getOrElse { LocalDate.now() }
                        // The picker's month is 0-based: choosing March delivers 2, and month + 1
                        // makes it 3 for LocalDate.
                        DatePickerDialog(host, { _, year, month, day ->
                            editText.setText(LocalDate.of(year, month + 1, day).toString())
                        }, current.year, current.monthValue - 1, current.dayOfMonth).also { dialog ->
                            dialog.datePicker.minDate = GregorianCalendar(1900, 0, 1).timeInMillis
                            dialog.datePicker.maxDate = GregorianCalendar(2100, 11, 31).timeInMillis
                            dialog.showCollection()
                        }
                    }
                }.also { it.layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f) })
            }
        }
        return editText
    }

    // The positive button gets its listener in the show listener, which replaces the default
    // dismiss. The dialog closes only when changeNumber invokes the completion callback, which
    // also redraws.
    private fun editNumber(field: SurveyField, record: SurveyRecord) {
        val input = EditText(host).apply {
            setText(record.values[field.id].orEmpty())
            setSingleLine()
            contentDescription = field.label
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            CollectionUi.field(this)
        }
        val options = CheckBox(host).apply {
            text = "将本人本机照片一并改名"
            isChecked = true
            minimumHeight = dp(48)
            CollectionUi.checkbox(this)
        }
        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(input)
            addView(options)
        }
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(host)
            .setTitle("修改${field.label}")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Cancels the pending autosave and stores the scroll offset before the number
                // change is handed off.
                close()
                changeNumber(field, input.text.toString(), options.isChecked) {
                    dialog.dismiss()
                    render()
                }
            }
        }
        dialog.showCollection()
    }

    // The wrapper gets a generated id so the field label can point at it, and its redraw closure
    // is registered so parent edits can rebuild it.
    private fun choice(field: SurveyField, record: SurveyRecord, target: LinearLayout): View {
        val wrap = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            id = View.generateViewId()
        }
        target += wrap
        refreshChoices += field to { refresh(wrap, record, field) }
        refresh(wrap, record, field)
        return wrap
    }

    // Rebuilds the wrapper from the record's stored values each time. In manual mode a plain text
    // input replaces the picker button.
    private fun refresh(wrap: LinearLayout, record: SurveyRecord, field: SurveyField) {
        wrap.removeAllViews()
        val value = record.values[field.id].orEmpty()
        val choices = SurveyFieldPolicy.options(field, record.values)
        val waiting = SurveyFieldPolicy.waitingParents(field, record.values)
        if (SurveyFieldPolicy.manual(field, record.values)) {
            input(field, record, wrap)
            return
        }
        val multiple = field.type == "multi_choice"
        // For multi-choice a null result means the stored text could not be decoded, which marks
        // it invalid.
        val storedValues = SurveyFieldPolicy.tryDecodeChoices(value)
        // A single-choice value is invalid when it is non-blank and matches no current option. For
        // example, stored B with options A and C is invalid, so the label asks for reselection and
        // a red note shows the old value.
        val invalid = if (multiple) {
            storedValues == null || storedValues.any { item -> choices.none { it.value == item } }
        } else value.isNotBlank() && choices.none { it.value == value }
        // Precedence is waiting on parents, then invalid, then empty, then the displayed value.
        val label = when {
            waiting.isNotEmpty() -> if (value.isNotBlank()) SurveyFieldPolicy.display(field, value) else "请选择"
            invalid -> "请重新选择"
            value.isBlank() || multiple && storedValues.orEmpty().isEmpty() ->
                if (multiple) "请选择（可多选）" else "请选择"
            else -> SurveyFieldPolicy.display(field, value)
        }
        val control = button(label, false) {
            dismissVisibleIme(host)
            // The dialog is kept so close can dismiss it and isInteracting can see it. A selection
            // is saved through changed, then this wrapper is redrawn.
            choiceDialog = CollectionChoicePicker.show(host, field, choices, value) { selected ->
                changed(field, selected, record)
                refresh(wrap, record, field)
            }
        }.apply {
            // Disabled when read-only, while parent fields are unfilled, or for single choice with
            // no options; multi-choice stays enabled even with no options.
            isEnabled = !field.readOnly && waiting.isEmpty() && (multiple || choices.isNotEmpty())
            contentDescription = "${field.label}：$label"
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            CollectionUi.field(this, field.readOnly, true)
            if (waiting.isNotEmpty()) setTextColor(CollectionPalette.muted)
            else if (value.isBlank()) setTextColor(CollectionPalette.placeholder)
            maxLines = if (multiple) 3 else 1
            ellipsize = TextUtils.TruncateAt.END
        }
        wrap += control.apply {
            layoutParams = LinearLayout.LayoutParams(-1, if (multiple) -2 else dp(48))
        }
        // Names the parent fields still needed, joined with 、, and uses a generic name for ids not
        // found in the current form.
        if (waiting.isNotEmpty()) text(
            listOf(
                value.takeIf { it.isNotBlank() }
                    ?.let { "已填写：${SurveyFieldPolicy.display(field, it)}。 " }.orEmpty(),
                "请先填写${waiting.joinToString("、") { id ->
                    session.form.fields.firstOrNull { it.id == id }?.label ?: "相关项目"
                }}。"
            ).joinToString(""),
            wrap,
            small = true
        )
        else if (invalid && value.isNotBlank()) text(
            "已填写：${SurveyFieldPolicy.display(field, value)}，请重新选择。",
            wrap,
            small = true
        ).setTextColor(CollectionPalette.error)
    }

    // Stops when beforeSave vetoes or no forms exist. A returned problem selects its form and
    // record; photo forms with many records are handed to openProblemRecord, and other forms are
    // redrawn and the problem field is focused. A null result means success: onStage runs and the
    // success message is shown.
    private fun saveExplicit() {
        safe {
            if (!beforeSave()) return@safe
            if (session.project.configuration.forms.isEmpty()) return@safe
            close()
            session.saveExplicit()?.let { error ->
                session.selectForm(error.formIndex)
                session.selectRecord(error.recordIndex)
                if (!detailOnly && session.form.cardinality == "many" && session.form.photoCategory != null &&
                    openProblemRecord != null
                ) {
                    openProblemRecord.invoke(error)
                    feedback(error.message, true)
                    return@safe
                }
                render()
                feedback(error.message, true)
                focusField(error.field.id)
            } ?: run {
                onStage()
                feedback("操作成功", false)
            }
        }
    }

    // Scrolls to the control's enclosing cell so its label shows too, adding each ancestor's top
    // up to the field container after layout: a cell at 40 inside a row at 300 scrolls to 340.
    fun focusField(fieldId: String) {
        val control = controls[fieldId] ?: return
        control.requestFocus()
        scroll?.post {
            val cell = control.parent as? View ?: control
            var top = cell.top
            var parent = cell.parent as? View
            while (parent != null && parent !== fields) {
                top += parent.top
                parent = parent.parent as? View
            }
            scroll?.smoothScrollTo(0, top)
        }
    }
}
