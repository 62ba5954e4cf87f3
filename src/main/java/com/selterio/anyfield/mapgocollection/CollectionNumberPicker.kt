/*
 * Attaches a drop-down picker to an EditText. As the user types, it looks up matching numbers and
 * lets them pick an existing number or create a new one. Focus, clicks and text changes call
 * show(), which renders any local result at once, then waits 250 ms and runs lookup on a worker
 * thread, posting the result back to the main thread for render(). Tapping a row or the create
 * action goes through select(), which either hands the number straight to choose or first runs
 * verifyNumber on the worker. A generation counter, bumped by each new request and by dismissal,
 * lets posted callbacks detect that they are stale.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class CollectionNumberPicker(
    private val host: Activity,
    private val anchor: EditText,
    private val lookup: (String) -> NumberLookupResult,
    private val isCurrent: () -> Boolean,
    private val choose: (String, Boolean, Int?) -> Boolean,
    private val afterDismiss: () -> Unit = {},
    private val verifyNumber: ((String) -> NumberLookupResult)? = null,
    private val localLookup: ((String) -> NumberLookupResult)? = null,
) {
    private val main = Handler(Looper.getMainLooper())
    // A single thread runs lookups and verifications one after another, so a cancelled task never
    // overlaps its replacement.
    private val worker = Executors.newSingleThreadExecutor()
    private val body = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }
    // The popup is not focusable, so the EditText keeps focus and the keyboard while the list is
    // open; INPUT_METHOD_NEEDED and ADJUST_RESIZE keep the popup usable alongside the keyboard.
    private val popup = PopupWindow(body, dp(260), ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
        setBackgroundDrawable(CollectionUi.rounded(host, CollectionPalette.paper, 12))
        elevation = dp(8).toFloat()
        isOutsideTouchable = true
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }
    // Each request captures ++generation as its token, and a posted result is applied only if the
    // token still equals generation; dismiss and the dismiss listener also bump it, so results
    // that arrive after closing the list are dropped.
    private var generation = 0
    private var scheduled: Runnable? = null
    private var pending: Future<*>? = null
    private var activeQuery: String? = null
    // Set when the last lookup or selection failed, so that show() reruns the lookup even when the
    // text is unchanged.
    private var failedQuery = false
    private var closed = false

    val isEditing: Boolean
        get() = popup.isShowing

    val isShowing: Boolean get() = popup.isShowing

    // The last result passed to render(), read by select() to decide the local path without a new
    // lookup.
    private var currentResult: NumberLookupResult? = null
    private fun dp(value: Int): Int = CollectionUi.dp(host, value)

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Only focused edits reopen the list, so text set while the field is unfocused does
            // not trigger a lookup.
            if (anchor.hasFocus()) show()
        }
    }

    init {
        // Clears activeQuery so the next show() always reruns, even for the same text, and cancels
        // queued and running work before notifying afterDismiss.
        popup.setOnDismissListener {
            activeQuery = null
            generation++
            scheduled?.let(main::removeCallbacks)
            pending?.cancel(true)
            main.post(afterDismiss)
        }
        anchor.addTextChangedListener(watcher)
        anchor.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) show() else dismiss()
        }
        anchor.setOnClickListener { show() }
    }

    fun show() {
        if (closed || !anchor.isAttachedToWindow || !isCurrent()) return
        val query = anchor.text.toString().trim()
        // Skips a redundant lookup when the list already shows a successful result for this exact
        // text.
        if (popup.isShowing && activeQuery == query && !failedQuery) return
        activeQuery = query
        failedQuery = false
        scheduled?.let(main::removeCallbacks)
        pending?.cancel(true)
        val token = ++generation
        // Renders the local result immediately; without localLookup this passes null, which shows
        // the searching state.
        render(query, localLookup?.invoke(query))
        val runnable = Runnable {
            pending = worker.submit {
                // Bails out if cancel(true) interrupted the task before it started looking up.
                if (Thread.currentThread().isInterrupted) return@submit
                val result = runCatching { lookup(query) }
                main.post {
                    // Drops the result if a newer request or a dismissal bumped generation, or if
                    // the picker was closed.
                    if (closed || token != generation || !isCurrent()) return@post
                    // Also drops it if focus moved away or the text changed during the lookup.
                    if (!anchor.hasFocus() || anchor.text.toString().trim() != query) return@post
                    result.onSuccess {
                        // A result carrying a failure marks the query failed, so refocusing or
                        // clicking retries it.
                        failedQuery = it.failure != null
                        render(query, it)
                    }
                    result.exceptionOrNull()?.let { error ->
                        failedQuery = true
                        // Cancellation leaves the list as it is but still marks the query failed
                        // so it will be retried.
                        if (error !is CancellationException) {
                            render(
                                query,
                                NumberLookupResult(
                                    emptyList(),
                                    false,
                                    failure = error as? Exception ?: IllegalStateException("编号暂时无法查询，请重试。"),
                                ),
                            )
                        }
                    }
                }
            }
        }
        // Debounces typing: each call removes the previous runnable, so only text that stays
        // unchanged for 250 ms reaches lookup.
        main.postDelayed(runnable, 250)
        scheduled = runnable
    }

    private fun select(number: String, create: Boolean, version: Int?) {
        // Local rows are resolved directly; anything else goes through verification.
        if (localLookup != null &&
            (create || currentResult?.rows?.any { row -> row.number == number && row.local } == true)
        ) {
            // Local path: a failure that is not temporary blocks the choice outright, while a
            // temporary failure lets it proceed.
            if (currentResult?.failure.let { it != null && !temporaryCollectionFailure(it) }) return
            if (create && currentResult?.canCreate != true) return
            // A deleted number is not chosen; re-rendering shows its deleted status instead.
            if (!create && currentResult?.deleted == true) {
                render(number, currentResult)
                return
            }
            choose(number, create, version)
            return
        }
        // Without verifyNumber, every non-local pick is accepted directly.
        val verify = verifyNumber ?: run {
            choose(number, create, version)
            return
        }
        scheduled?.let(main::removeCallbacks)
        pending?.cancel(true)
        val token = ++generation
        val query = anchor.text.toString().trim()
        // Shows the searching state while verification runs, keeping the typed query as the create
        // label.
        render(query, null)
        pending = worker.submit {
            val result = runCatching { verify(number) }
            main.post {
                if (closed || token != generation || !isCurrent() ||
                    anchor.text.toString().trim() != query
                ) return@post
                result.onSuccess {
                    failedQuery = it.failure != null
                    when {
                        // A deleted or half-created number is recreated with deletedVersion only
                        // when the user asked to create it and creation is allowed.
                        it.deleted -> if (create && it.canCreate) {
                            // choose returns false when it rejects the number, and the list then
                            // re-renders with the query marked failed so a retry is possible.
                            if (!choose(number, true, it.deletedVersion)) {
                                failedQuery = true
                                render(query, it)
                            }
                        } else {
                            // The watcher is detached around setText so writing the number back
                            // does not call show() and start a new lookup; activeQuery is then set
                            // to the new text.
                            anchor.removeTextChangedListener(watcher)
                            anchor.setText(number)
                            anchor.addTextChangedListener(watcher)
                            activeQuery = number
                            render(number, it)
                        }
                        it.resumingRecreation -> if (create && it.canCreate) {
                            if (!choose(number, true, it.deletedVersion)) {
                                failedQuery = true
                                render(query, it)
                            }
                        } else {
                            anchor.removeTextChangedListener(watcher)
                            anchor.setText(number)
                            anchor.addTextChangedListener(watcher)
                            activeQuery = number
                            render(number, it)
                        }
                        create -> if (it.canCreate) {
                            if (!choose(number, true, null)) {
                                failedQuery = true
                                render(query, it)
                            }
                        } else render(number, it)
                        // A permanent failure only shows its message; a temporary one still lets
                        // the picked number through.
                        it.failure != null && !temporaryCollectionFailure(it.failure) ->
                            render(query, it)
                        it.failure != null -> {
                            if (!choose(number, false, null)) {
                                failedQuery = true
                                render(query, it)
                            }
                        }
                        // Verification succeeded, but the number is chosen only if it appears
                        // among the returned rows; otherwise the refreshed list is shown.
                        it.rows.orEmpty().any { row -> row.number == number } -> if (!choose(
                                number,
                                false,
                                null,
                            )
                        ) {
                            failedQuery = true
                            render(query, it)
                        }
                        else -> {
                            render(query, it)
                        }
                    }
                }
                result.exceptionOrNull()?.takeIf { it !is CancellationException }?.let {
                    failedQuery = true
                    render(
                        query,
                        NumberLookupResult(emptyList(), false, failure = it as? Exception ?: IllegalStateException("编号暂时无法查询，请重试。")),
                    )
                }
            }
        }
    }

    private fun message(text: String) = TextView(host).apply {
        this.text = text
        textSize = 13f
        setTextColor(CollectionPalette.secondary)
        setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    // Rebuilds the whole popup body from scratch, then shows the popup or resizes it if already
    // showing.
    private fun render(query: String, result: NumberLookupResult?) {
        currentResult = result
        body.removeAllViews()
        val rows = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        result?.rows?.forEach { row ->
            rows.addView(
                CollectionUi.textAction(host, row.number) {
                    // Row taps recheck isCurrent at tap time, since the list can outlive the state
                    // it was built for.
                    if (isCurrent()) select(row.number, false, null)
                }.apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), 0, dp(12), 0)
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                    contentDescription = row.number
                },
                LinearLayout.LayoutParams(-1, dp(48)),
            )
        }
        val visible = Rect().also(anchor::getWindowVisibleDisplayFrame)
        val anchorTop = IntArray(2).also(anchor::getLocationOnScreen)[1]
        // Row space is what remains below the anchor minus 132 dp, clamped to 48–240 dp. Treating
        // dp() as linear, 400 dp free gives 268, clamped to 240; five 48 dp rows want 240, so the
        // list is 240 tall, and more rows scroll.
        val maxRows = (visible.bottom - anchorTop - anchor.height - dp(132))
            .coerceIn(dp(48), dp(240))
        if (rows.childCount > 0) body.addView(
            ScrollView(host).apply { addView(rows) },
            LinearLayout.LayoutParams(
                -1,
                minOf(rows.childCount * dp(48), maxRows),
            ),
        )
        val failure = result?.failure
        // The cases are checked in order, so invalid, resumable and deleted states take precedence
        // over failures, and a failure takes precedence over the "more" and empty states.
        val status = when {
            result == null -> "正在查找编号…"
            result.invalid -> "编号不能包含斜杠等文件名符号，请修改后重试。"
            result.resumingRecreation -> "上次新建尚未完成，请点击新建继续。"
            result.deleted -> "该编号已删除，可重新新建；旧资料保留在回收站。"
            failure != null && temporaryCollectionFailure(failure) ->
                if (localLookup == null) "暂时无法查询服务器，可选择已有编号或先在本机新建。" else ""
            failure != null -> collectionBusinessError(failure)
            result.more -> "匹配较多，请继续输入。"
            result.rows.isEmpty() -> if (query.isEmpty()) "输入编号以查找或新建。" else "暂无匹配编号。"
            else -> ""
        }
        if (status.isNotEmpty()) body.addView(message(status))
        if (query.isNotEmpty() && result?.invalid != true) {
            body.addView(CollectionUi.divider(host))
            body.addView(
                CollectionUi.textAction(host, "新建「$query」") {
                    // The create click rechecks that the text still equals the rendered query, so
                    // a stale button cannot create a different number.
                    if (
                        result?.canCreate == true &&
                        anchor.text.toString().trim() == query && isCurrent()
                    ) select(query, true, result.deletedVersion)
                }.apply {
                    isEnabled = result?.canCreate == true
                    alpha = if (isEnabled) 1f else 0.45f
                    maxLines = 2
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                },
                LinearLayout.LayoutParams(-1, dp(48)),
            )
        }
        // The popup is 260 dp wide, but never wider than the screen minus 32 dp.
        popup.width = minOf(dp(260), host.resources.displayMetrics.widthPixels - dp(32))
        if (popup.isShowing) popup.update(popup.width, ViewGroup.LayoutParams.WRAP_CONTENT)
        else popup.showAsDropDown(anchor, 0, dp(4), Gravity.END)
    }

    fun dismiss() {
        // Bumping generation here invalidates in-flight results even if the popup was not showing
        // and its listener does not run.
        generation++
        scheduled?.let(main::removeCallbacks)
        pending?.cancel(true)
        popup.dismiss()
    }

    fun close() {
        // Setting closed first makes show() and any posted callbacks no-ops; shutdownNow then
        // interrupts the worker, and the picker cannot be reused after this.
        closed = true
        dismiss()
        anchor.removeTextChangedListener(watcher)
        worker.shutdownNow()
    }
}
