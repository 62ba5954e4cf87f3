/*
 * Shows a full-screen dialog for drawing arrows, ovals and text over a photo bitmap, and keeps
 * in-memory drafts so unfinished markup can be saved and restored. show builds a MarkupCanvas,
 * applies any draft for its recovery key, wires the tool, colour and action buttons, and records a
 * Session for the activity. snapshotForAccess and restoreAfterAccess move drafts in and out as one
 * JSON envelope scoped to a project. pauseForAccess and resumeAfterAccess freeze and unfreeze that
 * session. Marks are stored in source-bitmap pixels and mapped to the view through a fitted
 * rectangle, so the saved render is drawn at full image resolution.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

object PhotoArrowEditorDialog {
    /**
     * Weak keys and values let an activity that is gone be dropped even if its dialog was never
     * dismissed (a session holds its activity through the dialog and views); while the dialog is
     * shown, its listeners keep the session. Showing again for the same activity replaces the entry.
     */
    private val sessions = WeakHashMap<Activity, WeakReference<Session>>()
    /**
     * Draft snapshots as JSON strings, keyed by recovery key; a key belongs to a project when it
     * starts with "<projectId>/". show consumes a key's entry, while a save stores the final
     * snapshot back under the same key.
     */
    private val recoveredStates = mutableMapOf<String, String>()

    /**
     * Saves the live session's state under its key, then returns every draft of this project. The
     * saved state includes an in-progress drag and any open text prompt's point and typed text.
     * Example: with keys "p1/a" and "p2/b", projectId "p1" yields only "p1/a"; the slash also
     * keeps "p10/x" out.
     */
    fun snapshotForAccess(activity: Activity, projectId: String): String {
        val session = sessions[activity]?.get()
        session?.key?.let { key ->
            val value = session.editor.snapshot()
            session.textPoint?.let { point ->
                value.put("textPrompt", JSONObject().put("x", point.x).put("y", point.y).put("value", session.textInput?.text?.toString().orEmpty()))
            }
            recoveredStates[key] = value.toString()
        }
        return JSONObject().put("schema", "anyfield.photo-markup-recovery/v1")
            .put("drafts", JSONObject(recoveredStates.filterKeys { it.startsWith("$projectId/") })).toString()
    }

    /**
     * Any parse failure, wrong schema or non-string draft is swallowed. Keys are written one at a
     * time, so entries merged before a failure stay. Keys outside the project prefix are ignored,
     * matching keys overwrite, and other entries are kept.
     */
    fun restoreAfterAccess(raw: String, projectId: String) {
        runCatching {
            val value = JSONObject(raw)
            require(value.getString("schema") == "anyfield.photo-markup-recovery/v1")
            val drafts = value.getJSONObject("drafts")
            drafts.keys().forEach { key ->
                if (key.startsWith("$projectId/")) recoveredStates[key] = drafts.getString(key)
            }
        }
    }

    fun clearRecovery(key: String) {
        recoveredStates.remove(key)
    }

    /**
     * Commits any drag still in progress as a mark, then sets frozen so close, save and text
     * prompts do nothing. It also makes the editor window and every retained prompt ignore
     * touches.
     */
    fun pauseForAccess(activity: Activity) {
        sessions[activity]?.get()?.let { session ->
            session.frozen = true
            session.editor.pauseForAccess()
            session.dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            session.prompts.forEach { prompt -> prompt.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
        }
    }

    /**
     * Undoes pauseForAccess. Only the flag is cleared on the canvas, because the in-progress drag
     * was already committed when pausing.
     */
    fun resumeAfterAccess(activity: Activity) {
        sessions[activity]?.get()?.let { session ->
            session.frozen = false
            session.editor.accessFrozen = false
            session.dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            session.prompts.forEach { prompt -> prompt.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
        }
    }

    /**
     * Capture flow: the result goes to actions.onSave, so show's own onSave callback is a no-op
     * here.
     */
    fun showCapture(
        activity: Activity,
        bitmap: Bitmap,
        recoveryKey: String,
        actions: CaptureActions,
    ) = show(activity, bitmap, recoveryKey, actions) {}

    fun show(
        activity: Activity,
        bitmap: Bitmap,
        recoveryKey: String? = null,
        capture: CaptureActions? = null,
        onSave: (Bitmap) -> Unit,
    ) {
        val editor = MarkupCanvas(activity, bitmap)
        // Removing the entry means a draft is applied at most once; a draft that does not parse as
        // JSON is dropped.
        val hasRecovery = recoveryKey?.let {
            recoveredStates.remove(it)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
        }
        val recovery = hasRecovery
        if (recovery != null) editor.restore(recovery)
        // In capture mode markup starts hidden unless the restored draft already has marks;
        // editing mode always starts with markup on.
        editor.markupEnabled = capture == null || editor.hasMarks()
        // Both are assigned only after requestClose is built, because the close lambda and the
        // dialog refer to each other; the lambda runs only once the dialog is shown.
        lateinit var dialog: Dialog
        lateinit var session: Session
        // Ignored while frozen. With no marks it cancels and closes at once; otherwise it asks for
        // confirmation first.
        val requestClose = {
            if (!session.frozen) {
                if (!editor.hasMarks()) {
                    capture?.onCancel?.invoke()
                    dialog.dismiss()
                } else {
                    val prompt = AlertDialog.Builder(activity)
                        .setTitle("放弃未保存的标注？")
                        .setMessage(if (capture == null) "原照片不会改变。" else "这次拍摄的照片不会保存。")
                        .setNegativeButton("继续标注", null)
                        .setPositiveButton("放弃") { _, _ ->
                            recoveryKey?.let(::clearRecovery)
                            // Only the confirm path clears the draft. A close without marks leaves
                            // any entry that snapshotForAccess stored.
                            capture?.onCancel?.invoke()
                            dialog.dismiss()
                        }
                        .create()
                    // Registered so pauseForAccess can block touches on this prompt too.
                    session.retainPrompt(prompt)
                    prompt.show()
                }
            }
        }
        dialog = EditorDialog(activity) { requestClose() }
        session = Session(recoveryKey, editor, dialog)
        // Replaces any earlier session for this activity; the dismiss listener below removes the
        // entry only if it is still this session.
        sessions[activity] = WeakReference(session)
        dialog.setCanceledOnTouchOutside(false)
        // Late-initialised because refreshTools captures them before the views are built.
        lateinit var tools: MutableList<TextView>
        lateinit var colorsRow: LinearLayout
        val refreshTools = {
            refreshToolStates(tools, colorsRow, editor, activity)
        }
        val toolbar = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12f.dp(activity).toInt(), 0, 12f.dp(activity).toInt(), 0)
        }
        // Each tool is tagged with its Mode; refreshToolStates compares that tag with editor.mode
        // to highlight the active one.
        tools = mutableListOf(
            createTool(activity, editor, refreshTools, "箭头", Mode.ARROW),
            createTool(activity, editor, refreshTools, "圈选", Mode.CIRCLE),
            createTool(activity, editor, refreshTools, "文字", Mode.TEXT),
        )
        tools.forEach { tool ->
            toolbar.addView(tool, toolParams(activity))
        }
        // Colours pair by index with the names list below. The first one equals MarkupCanvas's
        // default markColor, so the red swatch starts selected.
        val colors = listOf(Color.rgb(214, 40, 40), Color.rgb(247, 127, 0), Color.rgb(29, 53, 87), Color.rgb(42, 157, 143), Color.WHITE)
        colorsRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            colors.forEachIndexed { index, color ->
                val name = listOf("红色", "橙色", "深蓝色", "青色", "白色")[index]
                addView(View(activity).apply {
                    contentDescription = name
                    isFocusable = true
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(color)
                        setStroke(1f.dp(activity).toInt(), Color.rgb(105, 105, 102))
                    }
                    setOnClickListener {
                        editor.markColor = color
                        refreshTools()
                    }
                    // refreshToolStates compares this tag with editor.markColor to pick the
                    // selected swatch.
                    tag = color
                }, LinearLayout.LayoutParams(48f.dp(activity).toInt(), 48f.dp(activity).toInt()).apply {
                    setMargins(3f.dp(activity).toInt(), 2f.dp(activity).toInt(), 3f.dp(activity).toInt(), 2f.dp(activity).toInt())
                })
            }
        }
        // Capture controls hold no undo button, so capture mode puts one in the toolbar.
        if (capture != null) toolbar.addView(SurveySheets.label(activity, "撤销", 14f).apply {
            gravity = Gravity.CENTER
            setOnClickListener { editor.undo() }
        }, toolParams(activity))
        lateinit var bottom: LinearLayout
        val controls = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.argb(247, 255, 255, 255))
            if (capture != null) setPadding(20f.dp(activity).toInt(), 0, 20f.dp(activity).toInt(), 12f.dp(activity).toInt())
        }
        if (capture != null) {
            // Drops the draft and closes before handing control to onRetake.
            controls.addView(SurveySheets.button(activity, "重拍") {
                recoveryKey?.let(::clearRecovery)
                dialog.dismiss()
                capture.onRetake()
            }, captureParams(activity))
            controls.addView(SurveySheets.button(activity, "标注") {
                editor.markupEnabled = true
                toolbar.visibility = View.VISIBLE
                colorsRow.visibility = View.VISIBLE
                // Re-apply the layout params so the bottom panel is laid out again
                bottom.layoutParams = bottom.layoutParams
            }, captureParams(activity))
            // render runs before dismiss because the dismiss listener recycles the source bitmap.
            // With no marks, null is passed instead of a copy.
            controls.addView(SurveySheets.button(activity, "保存", true) {
                if (!session.frozen) {
                    recoveryKey?.let { recoveredStates[it] = editor.snapshot().toString() }
                    capture.onSave(if (editor.hasMarks()) editor.render() else null)
                    dialog.dismiss()
                }
            }, captureParams(activity))
        } else {
            // The child order is back (0), undo (1), redo (2), save (3); onChange and the initial
            // state below enable buttons by these indices.
            controls.addView(action(activity, "返回", false, requestClose), actionParams(activity))
            controls.addView(action(activity, "撤销") { editor.undo() }, actionParams(activity))
            controls.addView(action(activity, "重做") { editor.redo() }, actionParams(activity))
            controls.addView(action(activity, "保存", primary = true) {
                if (!session.frozen && editor.hasMarks()) {
                    recoveryKey?.let { recoveredStates[it] = editor.snapshot().toString() }
                    onSave(editor.render())
                    dialog.dismiss()
                }
            }, actionParams(activity))
        }
        // Only editing mode is refreshed, because the capture row has three different buttons at
        // these indices.
        editor.onChange = { if (capture == null) controls.apply {
            getChildAt(1).isEnabled = editor.canUndo()
            getChildAt(2).isEnabled = editor.canRedo()
            getChildAt(3).isEnabled = editor.hasMarks()
        } }
        // Set once up front because a restored draft may already allow undo or redo.
        if (capture == null) {
            controls.getChildAt(1).isEnabled = editor.canUndo()
            controls.getChildAt(2).isEnabled = editor.canRedo()
            controls.getChildAt(3).isEnabled = editor.hasMarks()
        }
        bottom = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(247, 255, 255, 255))
            elevation = 8f.dp(activity)
            addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48f.dp(activity).toInt()))
            addView(colorsRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 52f.dp(activity).toInt()))
            // Hidden together with colorsRow until the "标注" button shows them and forces a
            // relayout.
            if (capture != null && !editor.markupEnabled) {
                toolbar.visibility = View.GONE
                colorsRow.visibility = View.GONE
            }
            addView(controls, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (if (capture != null) 62f else 52f).dp(activity).toInt()))
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (capture != null) Color.WHITE else Color.rgb(24, 25, 25))
            // Weight 1 with zero height lets the canvas take all height left over after the bottom
            // panel.
            addView(editor, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            PaperControls.safeInsets(this)
        }
        editor.requestText = { point ->
            promptForText(session, activity, editor, point)
        }
        dialog.setContentView(root)
        // The identity check keeps a newer session for the same activity in the map. Releasing
        // recycles the bitmap, so the canvas cannot draw or render after this.
        dialog.setOnDismissListener {
            if (sessions[activity]?.get() === session) sessions.remove(activity)
            editor.release()
        }
        dialog.show()
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            statusBarColor = Color.WHITE
            navigationBarColor = Color.WHITE
        }
        // Runs after the tools and swatches exist, so the default mode and colour are highlighted
        // on first show.
        refreshTools()
        // Reopens a text prompt that was open when the draft was saved, at its image-space point
        // and with its typed text. It is posted so it runs after show has finished.
        recovery?.optJSONObject("textPrompt")?.let { prompt ->
            editor.post { promptForText(session, activity, editor, PointF(prompt.optDouble("x").toFloat(), prompt.optDouble("y").toFloat()), prompt.optString("value")) }
        }
    }

    /**
     * Tracks an open prompt on the session and drops it on dismiss. If the session is already
     * frozen, the prompt blocks touches from the start.
     */
    private fun Session.retainPrompt(dialog: AlertDialog) {
        prompts += dialog
        dialog.setOnDismissListener { prompts -= dialog }
        if (frozen) dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun action(context: Activity, label: String, primary: Boolean = false, onClick: () -> Unit): TextView {
        return PaperControls.button(context, label, primary, onClick)
    }

    /**
     * The click switches the canvas mode and refreshes the highlight.
     */
    private fun createTool(activity: Activity, editor: MarkupCanvas, refresh: () -> Unit, label: String, mode: Mode): TextView {
        return TextView(activity).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 14f
            setOnClickListener {
                editor.mode = mode
                refresh()
            }
            tag = mode
        }
    }

    /**
     * Zero width with weight 1 gives every toolbar entry an equal share of the row.
     */
    private fun toolParams(activity: Activity) = LinearLayout.LayoutParams(0, 48f.dp(activity).toInt(), 1f).apply { setMargins(3f.dp(activity).toInt(), 0, 3f.dp(activity).toInt(), 0) }

    /**
     * The active tool gets a dark fill, white bold text and full opacity. The selected swatch gets
     * a 3 dp ring instead of 1 dp; all other swatches are dimmed.
     */
    private fun refreshToolStates(tools: List<TextView>, colorsRow: LinearLayout, editor: MarkupCanvas, activity: Activity) {
        tools.forEach { tool ->
            val isActive = tool.tag == editor.mode
            tool.setTextColor(if (isActive) Color.WHITE else Color.rgb(31, 31, 31))
            tool.background = PaperControls.surface(activity, if (isActive) Color.rgb(31, 31, 31) else Color.rgb(238, 238, 238))
            tool.setTypeface(tool.typeface, if (isActive) Typeface.BOLD else Typeface.NORMAL)
            tool.alpha = if (isActive) 1f else 0.72f
        }
        repeat(colorsRow.childCount) { index ->
            val swatch = colorsRow.getChildAt(index)
            val active = swatch.tag == editor.markColor
            swatch.isSelected = active
            (swatch.background as GradientDrawable).setStroke((if (active) 3f else 1f).dp(activity).toInt(), Color.rgb(105, 105, 105))
            swatch.alpha = if (active) 1f else 0.7f
        }
    }

    private fun actionParams(activity: Activity) = LinearLayout.LayoutParams(0, 48f.dp(activity).toInt(), 1f).apply { setMargins(4, 4, 4, 4) }

    private fun captureParams(activity: Activity) = LinearLayout.LayoutParams(0, 50f.dp(activity).toInt(), 1f).apply { setMargins(4f.dp(activity).toInt(), 0, 4f.dp(activity).toInt(), 0) }

    /**
     * Does nothing while frozen. The point and input are stored on the session so
     * snapshotForAccess can save unfinished text. On confirm the text is trimmed, and addText
     * ignores it if blank.
     */
    private fun promptForText(session: Session, activity: Activity, editor: MarkupCanvas, point: PointF, initialText: String = "") {
        if (session.frozen) return
        val input = EditText(activity).apply {
            hint = "输入标注文字"
            isSingleLine = false
            maxLines = 3
            setText(initialText)
        }
        session.textPoint = point
        session.textInput = input
        val dialog = AlertDialog.Builder(activity)
            .setTitle("添加文字")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("添加") { _, _ ->
                editor.addText(point, input.text.toString().trim())
            }
            .create()
        session.retainPrompt(dialog)
        // This replaces the listener set by retainPrompt, so it must also remove the prompt from
        // the list itself.
        dialog.setOnDismissListener {
            session.prompts -= dialog
            session.textPoint = null
            session.textInput = null
        }
        // Focuses the field and asks for the soft keyboard once the prompt is on screen.
        dialog.setOnShowListener {
            input.requestFocus()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        dialog.show()
    }

    /**
     * Largest rectangle with the image's aspect ratio that fits the view, centred. Example: view
     * 1000×800 and image 4000×3000 give scale min(0.25, 0.2667) = 0.25, a 1000×750 image area, and
     * the rectangle (0, 25, 1000, 775).
     */
    private fun fittedRect(viewWidth: Float, viewHeight: Float, imageWidth: Float, imageHeight: Float): RectF {
        val scale = min(viewWidth / imageWidth, viewHeight / imageHeight)
        val width = imageWidth * scale
        val height = imageHeight * scale
        return RectF((viewWidth - width) / 2f, (viewHeight - height) / 2f, (viewWidth + width) / 2f, (viewHeight + height) / 2f)
    }

    /**
     * Converts dp to pixels; 48 dp at density 2.75 is 132 px.
     */
    private fun Float.dp(context: Context) = this * context.resources.displayMetrics.density

    private enum class Mode { ARROW, CIRCLE, TEXT }
    /**
     * Per-show state shared by the close, save and prompt callbacks and by the access pause and
     * resume calls.
     */
    private data class Session(
        val key: String?,
        val editor: MarkupCanvas,
        val dialog: Dialog,
        val prompts: MutableList<AlertDialog> = mutableListOf(),
        var textPoint: PointF? = null,
        var textInput: EditText? = null,
        var frozen: Boolean = false,
    )

    /**
     * Capture callbacks: retake, cancel, and save with the marked render or null when there are no
     * marks.
     */
    data class CaptureActions(val onRetake: () -> Unit, val onCancel: () -> Unit, val onSave: (Bitmap?) -> Unit)

    /**
     * All coordinates are in source-bitmap pixels, independent of how the view is scaled.
     */
    private sealed class Mark {
        data class Arrow(val start: PointF, val end: PointF, val color: Int) : Mark()
        data class Circle(val start: PointF, val end: PointF, val color: Int) : Mark()
        data class Text(val point: PointF, val value: String, val color: Int) : Mark()
    }

    /**
     * A view that draws the photo fitted to its bounds with marks on top. It turns drags into
     * arrows or ovals and taps into text requests, and keeps undo/redo stacks that can be
     * serialized.
     */
    private class MarkupCanvas(context: Context, private val source: Bitmap) : View(context) {
        private val marks = mutableListOf<Mark>()
        /**
         * Undone marks, popped back by redo; any newly added mark clears it.
         */
        private val redo = mutableListOf<Mark>()
        /**
         * Recomputed on every onDraw and read by screenToImage, so before the first draw it is
         * empty and touches map to nothing.
         */
        private val destination = RectF()
        /**
         * start and end hold the gesture in progress, in image pixels; both are null when no
         * gesture is active.
         */
        private var start: PointF? = null
        private var end: PointF? = null
        var mode = Mode.ARROW
        var markColor = Color.rgb(214, 40, 40)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        var onChange: (() -> Unit)? = null
        var requestText: ((PointF) -> Unit)? = null
        var markupEnabled = true
        var accessFrozen = false

        init {
            contentDescription = "照片标注画布"
            isFocusable = true
            isClickable = true
        }

        /**
         * Draws the photo, the committed marks, and then a preview of the drag in progress.
         */
        override fun onDraw(canvas: Canvas) {
            destination.set(fittedRect(width.toFloat(), height.toFloat(), source.width.toFloat(), source.height.toFloat()))
            canvas.drawBitmap(source, null, destination, paint)
            marks.forEach { drawMark(canvas, it, false) }
            val a = start
            val b = end
            // No preview in TEXT mode, since a tap only asks for text.
            if (a != null && b != null && mode != Mode.TEXT) drawMark(canvas, shapeMark(a, b, markColor), true)
        }

        /**
         * While markup is off or the canvas is frozen, touches are consumed and ignored.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!markupEnabled) return true
            if (accessFrozen) return true
            // A touch outside the image is not claimed on ACTION_DOWN; later events of a gesture
            // already claimed are still consumed, at the last point inside the image.
            val point = screenToImage(event.x, event.y) ?: end?.takeIf { event.actionMasked != MotionEvent.ACTION_DOWN }
                ?: return event.actionMasked != MotionEvent.ACTION_DOWN
            // In TEXT mode ACTION_DOWN still records start and end below, but the release opens
            // the text prompt at the release point and adds no shape.
            if (mode == Mode.TEXT && event.actionMasked == MotionEvent.ACTION_UP) {
                start = null; end = null; parent?.requestDisallowInterceptTouchEvent(false)
                requestText?.invoke(point)
                return true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { start = point; end = point; parent?.requestDisallowInterceptTouchEvent(true); invalidate() }
                MotionEvent.ACTION_MOVE -> { end = point; invalidate() }
                MotionEvent.ACTION_UP -> {
                    start?.let { a ->
                        if (hypot((point.x - a.x).toDouble(), (point.y - a.y).toDouble()) >= min(source.width, source.height) * 0.025) {
                            marks += shapeMark(a, point, markColor)
                            redo.clear()
                        }
                    }
                    start = null
                    end = null
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                    onChange?.invoke()
                }
                // A cancelled gesture is discarded without adding a mark.
                MotionEvent.ACTION_CANCEL -> { start = null; end = null; parent?.requestDisallowInterceptTouchEvent(false); invalidate() }
            }
            return true
        }

        /**
         * Blank text is ignored. The mark uses the colour selected when the text is confirmed.
         */
        fun addText(point: PointF, value: String) {
            if (value.isBlank()) return
            marks += Mark.Text(point, value, markColor)
            redo.clear()
            invalidate()
            onChange?.invoke()
        }

        fun hasMarks(): Boolean = marks.isNotEmpty()
        /**
         * Same test as hasMarks: anything in marks can be undone.
         */
        fun canUndo(): Boolean = marks.isNotEmpty()
        fun canRedo(): Boolean = redo.isNotEmpty()

        /**
         * Moves the newest mark onto the redo stack.
         */
        fun undo() {
            if (marks.isNotEmpty()) {
                redo += marks.removeAt(marks.lastIndex)
                invalidate()
                onChange?.invoke()
            }
        }

        /**
         * Restores the most recently undone mark.
         */
        fun redo() {
            if (redo.isNotEmpty()) {
                marks += redo.removeAt(redo.lastIndex)
                invalidate()
                onChange?.invoke()
            }
        }

        /**
         * Draws the marks onto a mutable ARGB_8888 copy of the source, using image coordinates and
         * image-scaled sizes. It must run before release recycles the source.
         */
        fun render(): Bitmap {
            val result = source.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)
            marks.forEach { drawMarkOnImage(canvas, it) }
            return result
        }

        fun release() {
            if (!source.isRecycled) source.recycle()
        }

        /**
         * Unlike a finger release, this commits any drag longer than zero without applying the
         * 2.5% threshold, so nothing drawn is lost while frozen.
         */
        fun pauseForAccess() {
            val a = start
            val b = end
            if (a != null && b != null && mode != Mode.TEXT &&
                hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) > 0
            ) {
                marks += shapeMark(a, b, markColor)
                redo.clear()
                start = null
                end = null
                invalidate()
                onChange?.invoke()
            }
            accessFrozen = true
        }

        /**
         * The shape follows the current mode; anything other than ARROW becomes a circle, TEXT
         * included.
         */
        private fun shapeMark(start: PointF, end: PointF, color: Int): Mark {
            return if (mode == Mode.ARROW) Mark.Arrow(start, end, color) else Mark.Circle(start, end, color)
        }

        /**
         * An in-progress drag is written as an ordinary mark, so restoring it yields a committed
         * mark. The result records image size, mode, colour, marks and the redo stack. Each mark
         * has a kind, a colour and point "a" as [x, y], plus "b" for shapes or "value" for text.
         */
        fun snapshot(): JSONObject {
            val draft = marks.toMutableList()
            start?.let { a ->
                end?.takeIf { mode != Mode.TEXT }?.let { draft += shapeMark(a, it, markColor) }
            }
            fun encode(mark: Mark): JSONObject = JSONObject()
                .put("kind", when (mark) { is Mark.Arrow -> "arrow"; is Mark.Circle -> "circle"; is Mark.Text -> "text" })
                .put("color", when (mark) { is Mark.Arrow -> mark.color; is Mark.Circle -> mark.color; is Mark.Text -> mark.color })
                .apply {
                    fun point(name: String, value: PointF) = put(name, JSONArray().put(value.x).put(value.y))
                    when (mark) {
                        is Mark.Text -> { put("value", mark.value); point("a", mark.point) }
                        is Mark.Arrow -> { point("a", mark.start); point("b", mark.end) }
                        is Mark.Circle -> { point("a", mark.start); point("b", mark.end) }
                    }
                }
            val jsonMarks = JSONArray()
            draft.forEach { jsonMarks.put(encode(it)) }
            val jsonRedo = JSONArray()
            redo.forEach { jsonRedo.put(encode(it)) }
            return JSONObject().put("width", source.width).put("height", source.height)
                .put("mode", mode.name).put("color", markColor).put("marks", jsonMarks).put("redo", jsonRedo)
        }

        /**
         * Any error is swallowed. Both lists are decoded before anything is changed, so a bad mark
         * leaves marks and redo untouched.
         */
        fun restore(value: JSONObject) {
            runCatching {
                // A draft from an image of another size is rejected, since its points would not
                // line up with this bitmap.
                require(value.getInt("width") == source.width && value.getInt("height") == source.height)
                fun point(json: JSONObject, name: String): PointF {
                    val values = json.getJSONArray(name)
                    // NaN and infinite coordinates are rejected.
                    return PointF(values.getDouble(0).toFloat().also { require(!it.isNaN() && !it.isInfinite()) }, values.getDouble(1).toFloat().also { require(!it.isNaN() && !it.isInfinite()) })
                }
                fun decode(json: JSONObject): Mark {
                    val color = json.getInt("color")
                    return when (json.getString("kind")) {
                        "text" -> Mark.Text(point(json, "a"), json.getString("value"), color)
                        "arrow" -> Mark.Arrow(point(json, "a"), point(json, "b"), color)
                        "circle" -> Mark.Circle(point(json, "a"), point(json, "b"), color)
                        else -> error("未知照片标注")
                    }
                }
                // Each list is capped at 10,000 entries.
                fun list(name: String) = value.getJSONArray(name).also { require(it.length() <= 10_000) }
                    .let { array -> (0 until array.length()).map { decode(array.getJSONObject(it)) } }
                val decodedMarks = list("marks")
                val decodedRedo = list("redo")
                // An unknown mode name falls back to ARROW.
                mode = value.getString("mode").let { raw -> Mode.values().firstOrNull { it.name == raw } ?: Mode.ARROW }
                markColor = value.getInt("color"); marks.clear(); marks.addAll(decodedMarks); redo.clear(); redo.addAll(decodedRedo)
            }
        }

        /**
         * Screen rendering: points are mapped through destination, with fixed dp sizes (4 dp
         * stroke, 22 dp text) whatever the photo's resolution.
         */
        private fun drawMark(canvas: Canvas, mark: Mark, draft: Boolean) {
            paint.alpha = if (draft) 185 else 255
            when (mark) {
                is Mark.Arrow -> drawArrow(canvas, imageToScreen(mark.start), imageToScreen(mark.end), 4f.dp(context), mark.color)
                is Mark.Circle -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 4f.dp(context)
                    paint.color = mark.color
                    val a = imageToScreen(mark.start)
                    val b = imageToScreen(mark.end)
                    canvas.drawOval(RectF(a.x, a.y, b.x, b.y), paint)
                }
                is Mark.Text -> {
                    paint.style = Paint.Style.FILL
                    paint.color = mark.color
                    paint.textSize = 22f.dp(context)
                    paint.typeface = Typeface.DEFAULT_BOLD
                    val point = imageToScreen(mark.point)
                    canvas.drawText(mark.value, point.x, point.y, paint)
                }
            }
            // The shared paint's alpha is reset so later draws start from full opacity.
            paint.alpha = 255
        }

        /**
         * Export rendering: the stroke is 0.8% of the shorter side (at least 2 px) and text is
         * 4.5% of it (at least 20 px). A 4000×3000 photo gets a 24 px stroke and 135 px text.
         */
        private fun drawMarkOnImage(canvas: Canvas, mark: Mark) {
            val stroke = (min(source.width, source.height) * 0.008f).coerceAtLeast(2f)
            when (mark) {
                is Mark.Arrow -> drawArrow(canvas, mark.start, mark.end, stroke, mark.color)
                is Mark.Circle -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = stroke
                    paint.color = mark.color
                    canvas.drawOval(RectF(mark.start.x, mark.start.y, mark.end.x, mark.end.y), paint)
                }
                is Mark.Text -> {
                    paint.style = Paint.Style.FILL
                    paint.color = mark.color
                    paint.textSize = (min(source.width, source.height) * 0.045f).coerceAtLeast(20f)
                    paint.typeface = Typeface.DEFAULT_BOLD
                    canvas.drawText(mark.value, mark.point.x, mark.point.y, paint)
                }
            }
        }

        private fun drawArrow(canvas: Canvas, start: PointF, end: PointF, stroke: Float, color: Int) {
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = stroke
            paint.color = color
            canvas.drawLine(start.x, start.y, end.x, end.y, paint)
            // The two head lines leave the tip at ±2.62 rad (about 150°) from the shaft's
            // direction, so they point back along it. Each is 4.5 strokes long, for example 108 px
            // with a 24 px stroke.
            val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble())
            val head = stroke * 4.5f
            listOf(angle + 2.62, angle - 2.62).forEach { theta ->
                canvas.drawLine(end.x, end.y, end.x + cos(theta).toFloat() * head, end.y + sin(theta).toFloat() * head, paint)
            }
        }

        /**
         * Image pixels to view pixels via the fitted rectangle. With the 1000×750 example at top
         * 25, image point (2000, 1500) maps to (500, 400).
         */
        private fun imageToScreen(point: PointF) = PointF(
            destination.left + point.x / source.width * destination.width(),
            destination.top + point.y / source.height * destination.height(),
        )

        /**
         * Inverse of imageToScreen. It returns null outside the drawn image or before any layout,
         * when destination has no width.
         */
        private fun screenToImage(x: Float, y: Float): PointF? {
            if (!destination.contains(x, y) || destination.width() <= 0f) return null
            return PointF((x - destination.left) / destination.width() * source.width, (y - destination.top) / destination.height() * source.height)
        }
    }
}
