/*
 * Builds the docked input panel that edits a value over the drawing canvas, and keeps it and the
 * canvas laid out around the navigation bar and the system keyboard. installCanvasInputStation
 * tears down any previous panel and builds an editor plus a shared key grid. That grid shows a
 * numeric pad, a paged structure picker or a distance-meter overlay. A text watcher checks every
 * edit with CanvasLiveInputPolicy and commits valid changes at once. The layout helpers read
 * controller state (isPhoneLayout, canvasInputMeterMode, canvasInputKeyboardMode,
 * navigationSafeBottom) and so must run again whenever any of that state changes. The last chosen
 * input source is kept in shared preferences and restored after the panel is attached.
 */
package com.selterio.anyfield.propertysurvey

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

import com.selterio.anyfield.propertysurvey.input.CanvasInputLayoutPolicy
import com.selterio.anyfield.propertysurvey.input.CanvasLiveInputPolicy
import com.selterio.anyfield.propertysurvey.input.DistanceMeterPanel
import com.selterio.anyfield.propertysurvey.input.StructureInputPolicy
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.ui.CanvasInputSource
import com.selterio.anyfield.propertysurvey.ui.CanvasInputSourcePolicy

/**
 * Reserves space under the paper view so the panel does not cover the canvas. Only phone layouts
 * subtract the panel height; tablets float the panel and add only the navigation inset. Example:
 * phone, meter mode, panel shown and active, navigationSafeBottom 48 gives a bottom margin of
 * dp(METER_PANEL_HEIGHT_DP) + 48. When the panel is hidden or inactive, the margin is 0.
 */
internal fun PropertySurveyWorkspaceController.updateCanvasInputLayout() {
    if (!hasPaperView()) return
    // The method does nothing if the paper view's params are not FrameLayout params.
    val canvasLayout = paperView.layoutParams as? FrameLayout.LayoutParams ?: return
    val panelHeight = if (isPhoneLayout && canvasInputVisible && canvasInputActive) {
        getDp(if (canvasInputMeterMode) CanvasInputLayoutPolicy.METER_PANEL_HEIGHT_DP else CanvasInputLayoutPolicy.PHONE_PANEL_HEIGHT_DP)
    } else 0
    val nextBottom = panelHeight + if (canvasInputVisible && canvasInputActive) navigationSafeBottom else 0
    // The params are written back only on change, because assigning layoutParams requests a new
    // layout pass.
    if (canvasLayout.bottomMargin != nextBottom) {
        canvasLayout.bottomMargin = nextBottom
        paperView.layoutParams = canvasLayout
    }
}

/**
 * Width is full on phones. Otherwise it is a fixed meter width, or a tablet width that depends on
 * whether explicit actions are shown. Height follows a fixed order: keyboard mode wins over meter
 * mode, then phone, then tablet. The panel is anchored to the bottom-end corner.
 */
internal fun PropertySurveyWorkspaceController.canvasInputPanelLayoutParams(): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(
        if (isPhoneLayout) ViewGroup.LayoutParams.MATCH_PARENT else getDp(
            if (canvasInputMeterMode) CanvasInputLayoutPolicy.TABLET_METER_PANEL_WIDTH_DP else CanvasInputLayoutPolicy.tabletPanelWidth(
                canvasInputExplicitActions
            )
        ),
        when {
            canvasInputKeyboardMode -> getDp(CanvasInputLayoutPolicy.KEYBOARD_PANEL_HEIGHT_DP)
            canvasInputMeterMode -> getDp(CanvasInputLayoutPolicy.METER_PANEL_HEIGHT_DP)
            isPhoneLayout -> getDp(CanvasInputLayoutPolicy.PHONE_PANEL_HEIGHT_DP)
            else -> getDp(CanvasInputLayoutPolicy.TABLET_PANEL_HEIGHT_DP)
        },
        Gravity.BOTTOM or Gravity.END
    ).apply {
        // On API 30 and later in keyboard mode, the panel sits above the larger of the IME bottom
        // and the navigation inset. For example, IME 800 and nav 48 give 800. Older APIs use only
        // the navigation inset.
        bottomMargin =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && canvasInputKeyboardMode) {
                maxOf(canvasInputImeBottom, navigationSafeBottom)
            } else navigationSafeBottom
    }

/**
 * Hides the page body (the frame tagged in installCanvasInputStation) while the system keyboard is
 * up, and shows it again afterwards.
 */
internal fun PropertySurveyWorkspaceController.setCanvasInputKeyboardChrome(keyboardVisible: Boolean) {
    canvasInputPanel
        ?.findViewWithTag<View>("canvas-input-page-body")
        ?.visibility = if (keyboardVisible) View.GONE else View.VISIBLE
}

/**
 * Rebuilds the params from the current flags; it must run after any mode flag or
 * navigationSafeBottom changes.
 */
internal fun PropertySurveyWorkspaceController.refreshCanvasInputPanelPosition() {
    canvasInputPanel?.layoutParams = canvasInputPanelLayoutParams()
}

/**
 * Works out how much of the navigation bar actually overlaps rootFrame. On API 30 and later it
 * uses the bar inset ignoring visibility, so a bar that is hidden still counts.
 */
internal fun PropertySurveyWorkspaceController.updateNavigationSafeBottom(insets: WindowInsets?) {
    if (insets == null) return
    val navigationBottom =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
            ).bottom
        } else insets.systemWindowInsetBottom
    val locationInWindow = IntArray(2)
    rootFrame.getLocationInWindow(
        locationInWindow
    )
    // This is the gap between rootFrame's bottom and the decor view's bottom. Example: decor 2400,
    // rootFrame top 100 and height 2200 give 100. With a bar inset of 140 the safe bottom becomes
    // 40; if rootFrame already ends above the bar, the result is 0.
    val rootBottomInset = maxOf(
        window.decorView.height - locationInWindow[1] -
                rootFrame.height,
        0
    )
    val nextSafeBottom = maxOf(navigationBottom - rootBottomInset, 0)
    // The panel and canvas are repositioned only when the value changes.
    if (navigationSafeBottom != nextSafeBottom) {
        navigationSafeBottom = nextSafeBottom
        refreshCanvasInputPanelPosition(); updateCanvasInputLayout()
    }
}

/**
 * Replaces any open input panel with a new one for one value. current seeds the editor. With
 * explicitConfirm the panel shows cancel, optional auxiliary and confirm buttons; without it, the
 * panel shows clear, meter and keyboard buttons. onCommit receives each valid live change.
 * suggestions, when non-empty, replace the template structure list in the picker.
 */
internal fun PropertySurveyWorkspaceController.installCanvasInputStation(
    inputTitle: String,
    current: String,
    inputMode: String,
    suggestions: List<Pair<String, String>>,
    maxFractionDigits: Int?,
    explicitConfirm: ((String) -> Unit)?,
    explicitAuxiliaryLabel: String?,
    explicitAuxiliary: ((String) -> Unit)?,
    onCommit: (String) -> Unit,
    animateIn: Boolean
) {
    // The old editor's keyboard is hidden before its panel leaves the root, and any open meter
    // panel is closed so it stops reading.
    canvasInputEditor?.let { hideKeyboard(it) }
    canvasInputPanel?.let(rootFrame::removeView)
    activeDistanceMeterPanel?.close()
    activeDistanceMeterPanel = null
    canvasInputMeterMode = false
    ++canvasInputSession
    // && binds tighter than ||. So marker input means either business_marker mode, or integer mode
    // with the marker keyword in the title. Structure input needs a mode outside the three plain
    // ones plus the structure keyword in the title.
    val structureInput = inputMode !in setOf("decimal", "integer", "idle") && inputTitle.contains("结构")
    val markerInput = inputMode == "business_marker" || inputMode == "integer" && inputTitle.contains("标记")
    val decimalInput = inputMode == "decimal"
    // Reads the same preferences file and key that rememberInputSource writes.
    lastExplicitCanvasInputSource = CanvasInputSource.fromWire(
        getSharedPreferences("canvas-input-source-v1", Context.MODE_PRIVATE)
            .getString("last", null)
    )
    // This frame holds the numeric or structure page; setCanvasInputKeyboardChrome finds it by
    // this tag.
    val panel = FrameLayout(this).apply {
        tag = "canvas-input-page-body"
    }
    // Shows page dots for the structure pager; it stays invisible on the other pages.
    val guide = TextView(this).apply { textSize = 7.5f; setTextColor(Color.rgb(75, 75, 72)); gravity = Gravity.CENTER; visibility = View.INVISIBLE }
    val editor = EditText(this).apply {
        setText(current)
        setSelection(text.length)
        // The title is also the hint, so longer titles get smaller text: up to 5 characters 19sp,
        // 6–7 characters 17sp, longer 15.5sp.
        textSize = when {
            inputTitle.length <= 5 -> 19f
            inputTitle.length <= 7 -> 17f
            else -> 15.5f
        }
        setTextColor(Color.BLACK)
        setHintTextColor(Color.rgb(105, 105, 101))
        hint = inputTitle
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        setPadding(getDp(10), 0, getDp(10), 0)
        isSingleLine = true
        // Marker input uses a visible-password text class. The key listener set after it limits
        // accepted characters to digits and the hyphen.
        this.inputType = if (markerInput) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else inputTypeFor(this@installCanvasInputStation, inputMode)
        if (markerInput) {
            keyListener = DigitsKeyListener.getInstance("0123456789-")
        }
        imeOptions = EditorInfo.IME_ACTION_DONE
        // Focusing the editor does not pop the system keyboard; the on-screen pad is the default,
        // and showKeyboard opens the IME only on request.
        showSoftInputOnFocus = false
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = getDp(10).toFloat()
        }
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    // Holds the code of the first template structure whose aliases or code prefix the current
    // text, ignoring case, or "" if none matches. Tapping a structure key later stores that key's
    // alias here instead.
    var pendingStructureType =
        template.structures.firstOrNull { structure ->
            (structure.aliases + structure.code).any {
                current.startsWith(
                    it,
                    ignoreCase = true
                )
            }
        }
            ?.code.orEmpty()
    var meterInputActive = false
    var meterInputPanel: DistanceMeterPanel? = null
    // These are declared before assignment because the local helpers and the pages call each
    // other; backspace reopens the structure page, and structure keys open the numeric page.
    lateinit var showNumericPage: (String) -> Unit
    lateinit var showStructurePage: () -> Unit
    lateinit var keyGrid: FrameLayout
    // Stays null until after the panel is built. The first page shown below therefore skips the
    // meter-mode reset.
    var setMeterMode: ((Boolean) -> Unit)? = null
    val keyHeight = getDp(CanvasInputLayoutPolicy.KEY_HEIGHT_DP)
    val keyGap = getDp(CanvasInputLayoutPolicy.KEY_GAP_DP)
    // On phones the page width is the root width, or the display width before first layout, minus
    // padding on both sides. Tablets use a fixed grid width.
    val pageWidth = if (isPhoneLayout) {
        val panelWidth =
            rootFrame.width.takeIf { width -> width > 0 } ?: resources.displayMetrics.widthPixels
        panelWidth - getDp(CanvasInputLayoutPolicy.CONTENT_PADDING_DP) * 2
    } else getDp(CanvasInputLayoutPolicy.KEY_GRID_WIDTH_DP)
    // Four columns with three gaps. Example: page 1000, gap 10 gives (1000 − 30) / 4 = 242.
    val keyWidth = (pageWidth - keyGap * 3) / 4

    // Keeps the caret at the end after a programmatic replace.
    fun setEditorText(value: String) {
        editor.setText(value)
        editor.setSelection(editor.text.length)
    }

    // A "." is accepted only in decimal mode and only once. A "-" is accepted only for structure
    // or marker input. The fraction-digit check runs on the proposed text before the editor
    // changes, so a rejected key never reaches the text watcher. Example: limit 2, text "1.23",
    // key "4" proposes "1.234", which is refused with a notice.
    fun replaceSelection(value: String) {
        if (value == "." && (!decimalInput || editor.text.contains('.'))) return
        if (value == "-" && !structureInput && !markerInput) return
        // A missing selection (-1) is clamped to 0, and the end is never before the start.
        val start = maxOf(editor.selectionStart, 0)
        val end = maxOf(editor.selectionEnd, start)
        val proposed =
            editor.text.toString().replaceRange(start, end, value)
        val fractionDigits = maxFractionDigits
        if (fractionDigits != null && !MetricPrecision.acceptsFractionDigits(
                proposed,
                fractionDigits
            )
        ) {
            notify("模板边长只保留 $fractionDigits 位小数")
            return
        }
        editor.text.replace(start, end, value)
        editor.setSelection(minOf(start + value.length, editor.text.length))
    }

    // Deletes the selection if there is one, otherwise the character before the caret. For
    // structure input, once the text is no longer than the chosen prefix, the prefix is dropped
    // and the picker returns. Example: prefix "AB", text "AB-", one backspace leaves "AB" (2 ≤ 2),
    // which resets.
    fun backspace() {
        val start = maxOf(editor.selectionStart, 0)
        val end = maxOf(editor.selectionEnd, start)
        if (end > start) editor.text.delete(start, end)
        else if (start > 0) editor.text.delete(start - 1, start)
        if (structureInput && pendingStructureType.isNotBlank() && editor.text.length <= pendingStructureType.length) { pendingStructureType = ""; setEditorText(""); showStructurePage() }
    }

    // Empties the text and reopens the first page. Marker input uses "-" as the pad separator,
    // decimal input ".", and anything else none.
    fun clearInput() {
        pendingStructureType = ""; setEditorText("")
        if (structureInput) showStructurePage() else showNumericPage(if (markerInput) "-" else if (decimalInput) "." else "")
    }

    // Places a view on the key grid using margins computed by keyParams.
    fun addKey(container: FrameLayout, view: View, column: Int, row: Int, columnSpan: Int = 1, rowSpan: Int = 1, height: Int = keyHeight) =
        container.addView(view, keyParams(keyHeight, keyWidth, keyGap, column, row, columnSpan, rowSpan, height))

    // Blank cells from numericRows leave a hole. The backspace symbol maps to backspace(), and
    // every other cell inserts its own value through the same checks as typing.
    fun digitGrid(separator: String): View {
        val container = FrameLayout(this@installCanvasInputStation)
        CanvasInputLayoutPolicy.numericRows(separator).forEachIndexed { rowIndex, rowValues ->
            rowValues.forEachIndexed { column, value ->
                if (value.isBlank()) return@forEachIndexed
                val key = if (value == "⌫") textKey(value, "退一格", "canvas-action:backspace") { backspace() } else textKey(value, tagName = "canvas-digit:$value") { replaceSelection(value) }
                addKey(container, key, column, rowIndex)
            }
        }
        return container
    }

    // Routes a numeric field to the meter or back to the pad. Non-numeric, structure and marker
    // fields always get the system keyboard. If the meter is already active and not forced, the
    // call toggles back to the pad. If the meter is disconnected and not forced, settings open and
    // re-enter here with forceMeter true and rememberChoice false. A forced call builds the
    // overlay whether or not the meter is connected.
    fun inputModeForPage(forceMeter: Boolean = false, rememberChoice: Boolean = true) {
        if (structureInput || markerInput || !CanvasInputSourcePolicy.numeric(inputMode)) {
            showKeyboard(editor); return
        }
        if (meterInputActive && !forceMeter) {
            if (rememberChoice) rememberInputSource(
                CanvasInputSource.NUMERIC_PAD
            )
            showNumericPage(if (decimalInput) "." else "")
            return
        }
        if (rememberChoice) rememberInputSource(CanvasInputSource.DISTANCE_METER)
        if (!distanceMeterController.isConnected && !forceMeter) {
            openDistanceMeterSettings { inputModeForPage(true, false) }
            return
        }
        meterInputActive = true
        // Meter mode, which resizes the grid, is switched on only when connected, so the
        // disconnected overlay keeps the normal grid size.
        hideKeyboard(editor); setMeterMode?.invoke(distanceMeterController.isConnected); panel.visibility = View.GONE; guide.visibility = View.INVISIBLE
        // Any earlier overlay is removed first so repeated calls do not stack overlays.
        keyGrid.findViewWithTag<View>("canvas-meter-overlay")?.let(keyGrid::removeView)
        val meterOverlay = FrameLayout(this@installCanvasInputStation).apply {
            tag = "canvas-meter-overlay"
            setBackgroundColor(0)
        }
        if (distanceMeterController.isConnected) {
            // The meter panel is created on first use and reused within this panel session. A
            // reading is normalised to maxFractionDigits when a limit is set, falling back to the
            // raw text when normalisation yields nothing. It is then written to the editor, which
            // fires the live commit.
            val meterPanel = meterInputPanel ?: DistanceMeterPanel(
                context = this@installCanvasInputStation,
                controller = distanceMeterController,
                onNeedPermission = { openDistanceMeterSettings { inputModeForPage(true, false) } },
                onNeedBluetoothEnable = { openDistanceMeterSettings { inputModeForPage(true, false) } },
                onUseReading = { value ->
                    val fraction =
                        maxFractionDigits
                    val normalized =
                        if (fraction != null) MetricPrecision.normalize(value, fraction) else null
                    setEditorText(normalized?.text ?: value); paperView.requestFocus()
                },
                onReadingReceived = { value -> distanceSpeech.announce(value) },
                onConfirmReading = { value -> distanceSpeech.announce(value, true) },
                isSpeechEnabled = { distanceSpeech.isEnabled },
                onToggleSpeech = distanceSpeech::toggle,
                onOpenConnectionSettings = { openDistanceMeterSettings { inputModeForPage(true, false) } },
                onShowKeyboard = { rememberInputSource(CanvasInputSource.NUMERIC_PAD); showNumericPage(if (decimalInput) "." else "") },
                groupingToleranceMeters = { drawingSettings.meterGroupingToleranceMeters.toDouble() },
                onConnectionChanged = { active ->
                    if (!active && meterInputActive) {
                        // The flag is cleared before re-entering, so the forced call rebuilds the
                        // overlay in its disconnected form instead of toggling back to the pad.
                        meterInputActive = false
                        inputModeForPage(true, false)
                    }
                }
            ).also {
                meterInputPanel = it
            }
            activeDistanceMeterPanel = meterPanel
            meterPanel.activate()
            (meterPanel.parent as? ViewGroup)?.removeView(meterPanel)
            meterOverlay.addView(meterPanel, FrameLayout.LayoutParams(-1, -1))
        } else {
            // 未连接时只显示连接入口和返回数字键盘。
            val settings = textKey("去连接测距仪", "前往测距仪连接设置", "canvas-action:meter-settings") { openDistanceMeterSettings { inputModeForPage(true, false) } }.apply {
                textSize = 15f
            }
            val numericInput = InputSourceIconView(
                this@installCanvasInputStation,
                InputSourceIconView.Kind.KEYBOARD
            ).apply {
                tag = "canvas-action:keyboard"
                contentDescription = "返回数字键盘"
                background = keyBackground()
                setOnClickListener { rememberInputSource(CanvasInputSource.NUMERIC_PAD); showNumericPage(if (decimalInput) "." else "") }
            }
            meterOverlay.addView(settings, FrameLayout.LayoutParams(keyWidth * 3 + keyGap * 2, keyHeight, Gravity.CENTER))
            meterOverlay.addView(numericInput, FrameLayout.LayoutParams(keyWidth, keyHeight, Gravity.TOP or Gravity.END))
        }
        // The overlay fills the whole grid; the page body beneath it is GONE.
        keyGrid.addView(meterOverlay, FrameLayout.LayoutParams(-1, -1))
    }

    // Leaves meter mode, closes the meter panel, drops the overlay and rebuilds the digit grid
    // with the given separator. The grid is three key rows tall plus two gaps.
    showNumericPage = { separator ->
        meterInputActive = false
        setMeterMode?.invoke(false)
        panel.visibility = View.VISIBLE
        activeDistanceMeterPanel?.close()
        activeDistanceMeterPanel = null
        keyGrid.findViewWithTag<View>("canvas-meter-overlay")?.let(keyGrid::removeView)
        panel.removeAllViews()
        guide.visibility = View.INVISIBLE
        panel.addView(
            digitGrid(separator),
            FrameLayout.LayoutParams(pageWidth, keyHeight * 3 + keyGap * 2, Gravity.CENTER)
        )
    }

    // Lists suggestions, or every template structure as code-to-name pairs, in pages of 12 (3 rows
    // × 4 columns). Example: 30 entries give pages of 12, 12 and 6.
    showStructurePage = {
        meterInputActive = false
        setMeterMode?.invoke(false)
        panel.visibility = View.VISIBLE
        activeDistanceMeterPanel?.close()
        activeDistanceMeterPanel = null
        keyGrid.findViewWithTag<View>("canvas-meter-overlay")?.let(keyGrid::removeView)
        panel.removeAllViews()
        val entries = suggestions.ifEmpty { template.structures.map { it.code to it.name } }
        val pages = entries.chunked(12)
        val keyRowHeight = getDp(44)
        val pagerHeight = keyRowHeight * 3 + keyGap * 2
        // 横向分页：松手后吸附到整页。
        val scroll = CanvasPagerScrollView(this@installCanvasInputStation, Ref.FloatRef(), Ref.IntRef(), pageWidth, pages, guide)
        scroll.tag = "canvas-structure-pager"
        scroll.isHorizontalScrollBarEnabled = false
        scroll.isFillViewport = true
        scroll.overScrollMode = View.OVER_SCROLL_NEVER
        val strip = LinearLayout(this@installCanvasInputStation).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        for (page in pages) {
            // Slots are filled row by row, so index 5 maps to column 1, row 1.
            val pageView = FrameLayout(this@installCanvasInputStation)
            val slots = buildList {
                for (row in 0 until 3) addAll((0 until 4).map { it to row })
            }
            page.forEachIndexed { index, (code, name) ->
                val (column, row) = slots[index]
                val structure = template.structures.firstOrNull { it.code == code }
                // The key shows the structure's entry alias, or the raw code when the code is not
                // in the template. Choosing it stores the alias as the prefix and opens the pad
                // with "-" for the floor.
                val alias = structure?.let { StructureInputPolicy.entryAlias(it) } ?: code
                val key = textKey(alias, "$name，录入别名 $alias，选择后输入楼层", "canvas-structure:$code") {
                    pendingStructureType = alias
                    setEditorText(alias)
                    showNumericPage("-")
                }
                key.maxLines = 2
                key.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, 2)
                addKey(pageView, key, column, row, height = keyRowHeight)
            }
            strip.addView(pageView, LinearLayout.LayoutParams(pageWidth, pagerHeight))
        }
        scroll.addView(strip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pagerHeight))
        scroll.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            updateDots(guide, pages, ((scrollX + pageWidth / 2) / pageWidth).coerceIn(pages.indices))
        }
        updateDots(guide, pages, 0)
        panel.addView(scroll, FrameLayout.LayoutParams(pageWidth, pagerHeight, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        panel.addView(
            guide,
            FrameLayout.LayoutParams(pageWidth, getDp(CanvasInputLayoutPolicy.KEY_GRID_HEIGHT_DP) - pagerHeight, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        )
    }

    // Commits valid edits live. lastAppliedValue starts at the trimmed seed, so an unchanged value
    // is not committed again. The editor text was set before this watcher was added, so seeding
    // never fires it.
    fun textWatcher() = object : TextWatcher {
        var lastInputValidationIssue: String? = null
        var lastAppliedValue: String? = current.trim()
        // Re-evaluates the editor text when it runs and records a non-blank value under the title.
        val rememberRunnable = Runnable {
            CanvasLiveInputPolicy.evaluate(
                editor.text.toString(),
                inputMode,
                markerInput,
                structureInput,
                maxFractionDigits,
                template.lengthDigits,
                template.structures
            )
                .value.takeUnless { it.isNullOrBlank() }?.let { value ->
                canvasInputHistoryStore.record(
                    inputTitle,
                    value
                )
            }
        }

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            val rawValue = text?.toString() ?: ""
            val evaluation =
                CanvasLiveInputPolicy.evaluate(
                    rawValue,
                    inputMode,
                    markerInput,
                    structureInput,
                    maxFractionDigits,
                    template.lengthDigits,
                    template.structures
                )
            // A warning is shown only when the issue differs from the last one, so repeated
            // invalid keystrokes do not re-post the same status.
            if (!evaluation.valid) {
                if (evaluation.issue != lastInputValidationIssue) {
                    updateWorkspaceStatus(evaluation.issue, PropertySurveyStatusTone.WARNING)
                    lastInputValidationIssue = evaluation.issue
                }
                return
            }
            lastInputValidationIssue = null
            // A valid evaluation without a value commits nothing.
            val value = evaluation.value ?: return
            if (value == lastAppliedValue) return
            lastAppliedValue = value
            onCommit(value)
            updateWorkspaceStatus(
                if (value.isBlank()) "已清空" else "已实时更新",
                PropertySurveyStatusTone.SUCCESS
            )
            // Each commit restarts the 600 ms timer, so history only records a value that stayed
            // unchanged for that long.
            editor.removeCallbacks(rememberRunnable)
            editor.postDelayed(rememberRunnable, 600)
        }

        override fun afterTextChanged(editable: Editable?) {}
    }

    editor.addTextChangedListener(textWatcher())
    // Fires on IME Done or on an Enter key-down. With explicitConfirm the value is checked and
    // submitted; otherwise the keyboard closes and focus moves to the canvas. It returns triggered
    // so other actions are not consumed.
    editor.setOnEditorActionListener { _, actionId, event ->
        val triggered =
            actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
        if (triggered) {
            if (explicitConfirm != null) confirmExplicitInput(
                editor,
                inputMode,
                markerInput,
                structureInput,
                maxFractionDigits,
                this,
                explicitConfirm
            ) else {
                hideKeyboard(editor); paperView.requestFocus()
            }
        }; triggered
    }
    // Holds the page body, and later the meter overlay on top of it.
    keyGrid = FrameLayout(this).apply {
        addView(panel, FrameLayout.LayoutParams(pageWidth, getDp(CanvasInputLayoutPolicy.KEY_GRID_HEIGHT_DP)))
    }
    // The title label overlays the top of the editor; the editor's 17dp top padding leaves room
    // for the 20dp label. The label is hidden from accessibility because the hint already carries
    // the title.
    val display = LinearLayout(this).apply {
        tag = "canvas-input-display"; orientation = LinearLayout.HORIZONTAL
        addView(
            FrameLayout(this@installCanvasInputStation).apply {
                editor.setPadding(getDp(10), getDp(17), getDp(10), 0)
                addView(
                    editor,
                    FrameLayout.LayoutParams(-1, -1)
                )
                addView(TextView(this@installCanvasInputStation).apply {
                    text = inputTitle; textSize = 11f; setTextColor(Color.DKGRAY); setPadding(
                    getDp(10), getDp(1), getDp(6), 0
                ); maxLines = 1; setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 2); importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(-1, getDp(20), Gravity.TOP))
            }, LinearLayout.LayoutParams(0, -1, 1f).apply { marginEnd = keyGap })
        if (explicitConfirm != null) {
            addView(
                textKey("取消", "取消当前标记", "canvas-action:cancel") { clearCanvasInput() },
                LinearLayout.LayoutParams(getDp(58), -1).apply {
                    marginEnd = keyGap
                })
            // The auxiliary button appears only with both a callback and a non-blank label.
            if (explicitAuxiliary != null && !explicitAuxiliaryLabel.isNullOrBlank()) {
                addView(
                    textKey(
                        explicitAuxiliaryLabel,
                        explicitAuxiliaryLabel,
                        "canvas-action:auxiliary",
                        onClick = {
                            runExplicitAuxiliary(
                                editor,
                                inputMode,
                                markerInput,
                                structureInput,
                                maxFractionDigits,
                                this@installCanvasInputStation,
                                explicitAuxiliary
                            )
                        }), LinearLayout.LayoutParams(getDp(58), -1).apply {
                    marginEnd = keyGap
                })
            }
            addView(
                textKey(
                    "确定",
                    "完成当前标记",
                    "canvas-action:confirm",
                    primary = true,
                    onClick = {
                        confirmExplicitInput(
                            editor,
                            inputMode,
                            markerInput,
                            structureInput,
                            maxFractionDigits,
                            this@installCanvasInputStation,
                            explicitConfirm
                        )
                    }),
                LinearLayout.LayoutParams(getDp(66), -1)
            )
        } else {
            addView(
                InputSourceIconView(
                    context,
                    InputSourceIconView.Kind.CLEAR
                ).apply {
                    tag =
                        "canvas-action:clear"
                    contentDescription =
                        "清空当前输入"
                    background =
                        keyBackground()
                    setOnClickListener {
                        clearInput()
                    }
                },
                LinearLayout.LayoutParams(
                    keyHeight,
                    -1
                ).apply {
                    marginEnd =
                        keyGap
                })
            // The meter button is offered only for plain numeric fields.
            if (
                CanvasInputSourcePolicy.numeric(
                    inputMode
                ) &&
                !structureInput &&
                !markerInput
            ) addView(
                InputSourceIconView(
                    context,
                    InputSourceIconView.Kind.DISTANCE_METER
                ).apply {
                    tag =
                        "canvas-action:meter"
                    contentDescription =
                        "选择测距仪输入"
                    background =
                        keyBackground()
                    setOnClickListener {
                        inputModeForPage(
                            forceMeter = false,
                            rememberChoice =
                                true
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    keyHeight,
                    -1
                ).apply {
                    marginEnd =
                        keyGap
                })
            addView(
                InputSourceIconView(
                    context,
                    InputSourceIconView.Kind.KEYBOARD
                ).apply {
                    tag =
                        "canvas-action:keyboard"
                    contentDescription =
                        "选择系统键盘输入"
                    background =
                        keyBackground()
                    setOnClickListener {
                        // canvasInputKeyboardMode means the system keyboard is up, so the button
                        // hides it and remembers the pad. Otherwise it remembers the keyboard,
                        // drops any meter overlay, and shows the IME.
                        if (canvasInputKeyboardMode) {
                            rememberInputSource(CanvasInputSource.NUMERIC_PAD)
                            hideKeyboard(editor)
                        } else {
                            rememberInputSource(CanvasInputSource.SYSTEM_KEYBOARD)
                            if (meterInputActive) showNumericPage(if (decimalInput) "." else "")
                            showKeyboard(editor)
                        }
                    }
                },
                LinearLayout.LayoutParams(
                    keyHeight,
                    -1
                )
            )
        }
    }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(getDp(6), getDp(6), getDp(6), getDp(6)); setBackgroundColor(
        0
    )
        addView(
            display,
            LinearLayout.LayoutParams(-1, getDp(CanvasInputLayoutPolicy.DISPLAY_HEIGHT_DP)).apply { bottomMargin = getDp(4) })
        addView(keyGrid, LinearLayout.LayoutParams(pageWidth, getDp(CanvasInputLayoutPolicy.KEY_GRID_HEIGHT_DP)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
    }
    // Structure input with no recognised prefix starts on the picker. Everything else starts on
    // the pad: structure and marker with "-", decimal with ".".
    if (structureInput && pendingStructureType.isBlank()) showStructurePage() else showNumericPage(
        if (structureInput || markerInput) "-" else if (decimalInput) "." else ""
    )
    // This rounded root is what canvasInputPanel holds. It starts at 0.35 alpha when animating in
    // and fades to full below.
    val scrim = FrameLayout(this).apply {
        alpha = if (animateIn) 0.35f else 1f
        background = GradientDrawable().apply {
            setColor(Color.argb(250, 239, 239, 239))
            cornerRadius = getDp(16).toFloat()
        }
        elevation = getDp(8).toFloat()
        addView(content, FrameLayout.LayoutParams(-1, -1))
    }
    canvasInputEditor = editor
    canvasInputPanel = scrim

    // The flag is set first because the grid resize and both layout helpers read it. The grid
    // widens only on tablets.
    setMeterMode = { active ->
        canvasInputMeterMode = active
        keyGrid.layoutParams = keyGrid.layoutParams.apply {
            width = if (active && !isPhoneLayout) getDp(CanvasInputLayoutPolicy.METER_GRID_WIDTH_DP) else pageWidth
            height = getDp(if (active) CanvasInputLayoutPolicy.METER_GRID_HEIGHT_DP else CanvasInputLayoutPolicy.KEY_GRID_HEIGHT_DP)
        }
        refreshCanvasInputPanelPosition()
        updateCanvasInputLayout()
    }

    // The panel is shown only when the input is both visible and active.
    scrim.visibility = if (canvasInputVisible && canvasInputActive) View.VISIBLE else View.GONE
    rootFrame.addView(
        scrim,
        canvasInputPanelLayoutParams()
    )
    updateCanvasInputLayout()
    // The fade runs only for a panel that is shown; a hidden one stays at 0.35 alpha.
    if (scrim.visibility == View.VISIBLE && animateIn) {
        scrim.animate().alpha(1f).setDuration(140).start()
    }
    editor.requestFocusFromTouch()
    // Picks the starting source from the remembered choice and the field kind.
    val initialSource = CanvasInputSourcePolicy.restored(
        inputMode,
        structureInput,
        markerInput,
        lastExplicitCanvasInputSource
    )
    // 恢复上次选择的输入来源；数字键盘模式下同时隐藏系统输入法。
    editor.post {
        // Posted so it runs after the panel is attached. A remembered meter is forced without
        // re-saving the choice. The pad on API 30 and later also hides the IME through both window
        // and editor controllers and keeps the navigation bars shown.
        when (initialSource) {
            CanvasInputSource.DISTANCE_METER -> inputModeForPage(
                forceMeter = true,
                rememberChoice = false
            )

            CanvasInputSource.SYSTEM_KEYBOARD -> showKeyboard(editor)
            CanvasInputSource.NUMERIC_PAD -> hideKeyboard(editor).also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.hide(
                        WindowInsets.Type.ime()
                    )
                    window.insetsController?.show(WindowInsets.Type.navigationBars())
                    editor.windowInsetsController?.hide(
                        WindowInsets.Type.ime()
                    )
                }
            }
        }
    }
}

/**
 * Updates the in-memory choice and writes it to preferences; apply() saves asynchronously.
 */
private fun PropertySurveyWorkspaceController.rememberInputSource(source: CanvasInputSource) {
    lastExplicitCanvasInputSource = source
    getSharedPreferences(
        "canvas-input-source-v1",
        Context.MODE_PRIVATE
    )
        .edit()
        .putString("last", source.wireValue)
        .apply()
}

/**
 * Colours by state, in order: dark pressed, dark, light pressed, white.
 */
private fun PropertySurveyWorkspaceController.surface(pressed: Boolean = false, dark: Boolean = false) = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = getDp(10).toFloat(); setColor(if (dark && pressed) Color.rgb(35, 35, 35) else if (dark) Color.rgb(48, 48, 48) else if (pressed) Color.rgb(225, 225, 225) else Color.WHITE) }

/**
 * The pressed state comes first because a StateListDrawable uses the first matching entry, and the
 * empty set matches every state.
 */
private fun PropertySurveyWorkspaceController.keyBackground(dark: Boolean = false) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_pressed), surface(true, dark))
    addState(intArrayOf(), surface(false, dark))
}

/**
 * Single-character labels get 20sp and longer labels 13.5sp. Primary keys use the dark background
 * with white text. Keys are not focusable, so a tap does not take focus from the editor.
 */
private fun PropertySurveyWorkspaceController.textKey(text: String, description: String = text, tagName: String = "canvas-key:$text", primary: Boolean = false, onClick: () -> Unit) = TextView(this).apply {
    this.text = text
    textSize = if (text.length <= 1) 20f else 13.5f
    gravity = Gravity.CENTER
    setTextColor(if (primary) Color.WHITE else Color.BLACK)
    background = keyBackground(primary)
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    contentDescription = description
    tag = tagName
    isClickable = true
    isFocusable = false
    elevation = getDp(1).toFloat()
    setOnClickListener { onClick() }
}

/**
 * Size spans columns and rows plus their inner gaps, and margins place the cell. Example: key 242,
 * gap 10, span 2 gives 494 wide; column 3 gives a start margin of 756. Row offset uses the height
 * parameter, so shorter structure rows stack correctly.
 */
private fun keyParams(keyHeight: Int, keyWidth: Int, gap: Int, column: Int, row: Int, columnSpan: Int = 1, rowSpan: Int = 1, height: Int = keyHeight) = FrameLayout.LayoutParams(keyWidth * columnSpan + gap * (columnSpan - 1), height * rowSpan + gap * (rowSpan - 1)).apply {
    marginStart = column * (keyWidth + gap)
    topMargin = row * (height + gap)
}

/**
 * Draws one dot per page with the current one filled. A single page hides the dots but keeps their
 * space.
 */
internal fun updateDots(dots: TextView, pages: List<List<Pair<String, String>>>, current: Int) {
    dots.text = pages.indices.joinToString("  ") { if (it == current) "●" else "○" }
    dots.visibility = if (pages.size > 1) View.VISIBLE else View.INVISIBLE
}

/**
 * Submits only a valid, non-blank trimmed value. The cancel handler is cleared and the panel
 * removed before the callback runs. Otherwise a warning shows the policy issue or a default
 * prompt.
 */
private fun confirmExplicitInput(
    editor: EditText,
    inputType: String,
    markerInput: Boolean,
    structureInput: Boolean,
    maxFractionDigits: Int?,
    controller: PropertySurveyWorkspaceController,
    submit: ((String) -> Unit)?
) {
    val evaluation =
        CanvasLiveInputPolicy.evaluate(
            editor.text.toString(),
            inputType,
            markerInput,
            structureInput,
            maxFractionDigits,
            controller.template.lengthDigits,
            controller.template.structures
        )
    val value = evaluation.value?.trim().orEmpty()
    if (evaluation.valid && value.isNotBlank()) {
        controller.activeCanvasInputCancel = null; controller.clearCanvasInput(); submit?.invoke(value)
    } else controller.updateWorkspaceStatus(evaluation.issue ?: "请输入标记编号", PropertySurveyStatusTone.WARNING)
}

/**
 * Uses the same checks and teardown as confirmExplicitInput, but passes the value to the auxiliary
 * callback.
 */
private fun runExplicitAuxiliary(
    editor: EditText,
    inputType: String,
    markerInput: Boolean,
    structureInput: Boolean,
    maxFractionDigits: Int?,
    controller: PropertySurveyWorkspaceController,
    callback: ((String) -> Unit)?
) {
    val evaluation =
        CanvasLiveInputPolicy.evaluate(
            editor.text.toString(),
            inputType,
            markerInput,
            structureInput,
            maxFractionDigits,
            controller.template.lengthDigits,
            controller.template.structures
        )
    val value = evaluation.value?.trim().orEmpty()
    if (evaluation.valid && value.isNotBlank()) {
        controller.activeCanvasInputCancel = null; controller.clearCanvasInput(); callback?.invoke(
        value
    )
    } else controller.updateWorkspaceStatus(evaluation.issue ?: "请输入标记编号", PropertySurveyStatusTone.WARNING)
}

/**
 * Closes the survey editor and any meter panel, keeps onReturn in canvasInputSettingsReturn, then
 * opens the meter section of the general settings screen for a result. If the launch throws, the
 * kept callback is cleared and the user is notified.
 */
internal fun PropertySurveyWorkspaceController.openDistanceMeterSettings(onReturn: () -> Unit) {
    closeSurveyEditor()
    activeDistanceMeterPanel?.close()
    activeDistanceMeterPanel = null
    canvasInputSettingsReturn = onReturn
    runCatching {
        startActivityForResult(
            Intent().setClassName(
                packageName,
                "com.selterio.anyfield.GeneralSettingsActivity"
            ).putExtra("settings_section", "distance_meter"), PropertySurveyWorkspaceController.REQUEST_DISTANCE_METER_SETTINGS
        )
    }.onFailure { canvasInputSettingsReturn = null; notify("软件设置无法打开") }
}

/**
 * Runs the action only when no system keyboard is showing; otherwise it hides the keyboard and
 * skips the action. API 30 and later ask the insets directly. Older APIs treat a visible frame
 * under 80% of the root height as the keyboard: root 2000 and visible 1200 gives 1200 < 1600,
 * which counts as shown.
 */
internal fun PropertySurveyWorkspaceController.returnAfterIme(action: () -> Unit) {
    val imeVisible =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) rootFrame.rootWindowInsets?.isVisible(
            WindowInsets.Type.ime()
        ) == true else {
            Rect().also(
                rootFrame::getWindowVisibleDisplayFrame
            ).height() < rootFrame.rootView.height * 0.8f
        }
    if (imeVisible) { (getSystemService(
        Context.INPUT_METHOD_SERVICE
    ) as InputMethodManager).hideSoftInputFromWindow(
        rootFrame.windowToken, 0
    ) } else action()
}
