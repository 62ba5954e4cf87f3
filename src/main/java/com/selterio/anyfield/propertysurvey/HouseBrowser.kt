/*
 * Builds a full-screen house browser over rootFrame and keeps it current while it stays open. Its
 * mutable state lives in Ref boxes and collections. showHouseBrowser, showHouseBrowserRender and
 * HouseBrowserSearchWatcher share these and hand them on, so any of them can redraw the list with
 * the same state. Server pages come from loadPage, and each reply is checked against generation
 * and against the open panel before it is applied. Every render checks that houseBrowserPanel is
 * still the panel it built, and closeHouseBrowser clears that field, so a closed browser ignores
 * late callbacks.
 */
package com.selterio.anyfield.propertysurvey

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.application.TransferFailureMessage
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.ui.SurveyPageTokens
import com.selterio.anyfield.propertysurvey.ui.SurveySheets
import kotlin.jvm.internal.Ref

/**
 * The house browser of a collaborative project: the local houses with their upload state, the
 * project's houses on the server page by page, search, and a selection for batch upload.
 */
internal fun PropertySurveyWorkspaceController.showHouseBrowser() {
    // The open editor is committed, canvas input cleared and the surface saved before the house
    // list is read, so the list sees current data.
    closeSurveyEditor(true)
    clearCanvasInput()
    if (hasPaperView()) paperView.flushSave()
    // An earlier browser is removed silently; the list is only reopened, not closed for the host.
    closeHouseBrowser(notifyClosed = false)
    val transfer = callbacks.houseTransfer()
    val allHouses = repository.listHouseIds()
    // The current house uses the surface's in-memory draft. Other houses are loaded from the
    // repository, and one that fails to load has no draft here but still appears in allHouses.
    val localDrafts = allHouses.mapNotNull { id ->
        val draft = if (hasPaperView() && paperView.draft.houseId == id) paperView.draft
        else runCatching { repository.loadExisting(id, template) }.getOrNull()
        draft?.let { id to it }
    }.toMap()
    // This is a snapshot of each house's fields, taken once and searched by matches() in the
    // render.
    val objectValues = localDrafts.mapValues { (_, draft) -> draft.houseFields.toMap() }
    // The revision per house is shown as "修订 n" and is also fixed at opening.
    val statusGeneration = localDrafts.mapValues { (_, draft) -> draft.revision }
    val currentQuery = Ref.ObjectRef<String>().apply { element = "" }
    // generation is the id a page request carries. A reply whose id no longer matches generation
    // is dropped.
    val generation = Ref.LongRef()
    val loading = Ref.BooleanRef()
    val remoteError = Ref.ObjectRef<String?>()
    // Server houses are keyed by objectId in arrival order; later pages add to the map, and a
    // repeated objectId replaces its entry.
    val remote = LinkedHashMap<String, RemoteHouse>()
    // page and totalPages start at 0 and are set from each successful reply.
    val page = Ref.IntRef()
    val totalPages = Ref.IntRef()
    val selecting = Ref.BooleanRef()
    val selected = LinkedHashSet<String>()
    val browser = Ref.ObjectRef<View>()
    // loadPage and refreshSelection are boxed so the render can reach them, and they are filled in
    // later.
    val loadPage = Ref.ObjectRef<(String, Int, Long) -> Unit>()
    val refreshSelection = Ref.ObjectRef<() -> Unit>()
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    // The query is read from currentQuery at each call, so a render after a search uses the new
    // text.
    fun render() = showHouseBrowserRender(
        refreshSelection, list, remote, loading, remoteError, this, transfer, page, totalPages, allHouses,
        objectValues, localDrafts, selecting, selected, currentQuery, statusGeneration, browser, generation,
        loadPage, currentQuery.element,
    )

    // At most one request runs at a time. A call while loading, or without a transfer, does
    // nothing.
    loadPage.element = { query, pageNumber, requested ->
        if (transfer != null && !loading.element) {
            loading.element = true
            remoteError.element = null
            // This render shows the loading footer before the request starts.
            render()
            // The reply is handled on the UI thread, because the shared state and views are
            // touched only there.
            transfer.list(query, pageNumber) { result ->
                runOnUiThread {
                    // A newer search or a closed browser drops this page.
                    if (generation.element != requested || houseBrowserPanel !== browser.element) return@runOnUiThread
                    // loading is cleared only for the current request. A stale reply returns above
                    // and leaves it set.
                    loading.element = false
                    result.onSuccess { received ->
                        received.houses.forEach { remote[it.objectId] = it }
                        page.element = received.page
                        totalPages.element = received.totalPages
                    }.onFailure { remoteError.element = TransferFailureMessage.from(it, "云端房屋无法加载") }
                    render()
                }
            }
        }
    }

    val title = TextView(this).apply {
        text = template.objectTerm.ifBlank { "房屋" }
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(SurveyPageTokens.ink)
    }
    val header = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(getDp(16), getDp(10), getDp(12), getDp(6))
        addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        // The New and Close buttons open the new-house dialog and close the browser.
        addView(SurveySheets.button(activity, "新建") { createNewHouse() }, LinearLayout.LayoutParams(-2, getDp(40)))
        addView(SurveySheets.button(activity, "关闭") { closeHouseBrowser() }, LinearLayout.LayoutParams(-2, getDp(40)).apply { marginStart = getDp(8) })
    }
    val search = EditText(this).apply {
        hint = "搜索${template.objectNumberLabel.ifBlank { "编号" }}"
        isSingleLine = true
        textSize = 15f
        // The tags let the search field and panel be found by tag.
        tag = "house-browser-search"
    }
    val selectionBar = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(getDp(16), getDp(4), getDp(12), getDp(4))
        visibility = View.GONE
    }
    val selectionLabel = TextView(this).apply { textSize = 14f; setTextColor(SurveyPageTokens.ink) }
    selectionBar.addView(selectionLabel, LinearLayout.LayoutParams(0, -2, 1f))
    selectionBar.addView(SurveySheets.button(activity, "上传", true) {
        // Only selected houses with a loaded draft are uploaded; the others are dropped from the
        // batch.
        val drafts = selected.mapNotNull { localDrafts[it] }
        uploadHouses(drafts) { render() }
    }, LinearLayout.LayoutParams(-2, getDp(40)))
    // Delete does nothing with an empty selection. Otherwise it asks first, deletes only local
    // data, and closes the browser when the delete completes.
    selectionBar.addView(SurveySheets.button(activity, "删除") {
        val ids = selected.toList()
        if (ids.isEmpty()) return@button
        confirmAction("删除所选 ${ids.size} 栋的本机资料？", "删除") { confirmed ->
            if (confirmed) deleteHouses(ids) { closeHouseBrowser() }
        }
    }, LinearLayout.LayoutParams(-2, getDp(40)).apply { marginStart = getDp(8) })
    // Cancel leaves selection mode and empties the selection.
    selectionBar.addView(SurveySheets.button(activity, "取消") {
        selecting.element = false
        selected.clear()
        render()
    }, LinearLayout.LayoutParams(-2, getDp(40)).apply { marginStart = getDp(8) })
    // The bar shows only in selection mode, with the count, e.g. "已选 3 栋".
    refreshSelection.element = {
        selectionBar.visibility = if (selecting.element) View.VISIBLE else View.GONE
        selectionLabel.text = "已选 ${selected.size} 栋"
    }
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        // Being clickable, the panel takes taps itself, so they do not reach the drawing surface
        // beneath.
        isClickable = true
        tag = "house-browser"
        addView(header)
        addView(search, LinearLayout.LayoutParams(-1, getDp(46)).apply { setMargins(getDp(16), 0, getDp(16), getDp(6)) })
        addView(selectionBar)
        addView(ScrollView(this@showHouseBrowser).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    // The browser box and houseBrowserPanel hold the same panel. Renders and callbacks compare the
    // two to tell whether this browser is still open.
    browser.element = panel
    houseBrowserPanel = panel
    // The watcher receives the same boxes and collections, so a search changes the state that the
    // render and loadPage read.
    search.addTextChangedListener(
        HouseBrowserSearchWatcher(
            currentQuery, generation, loading, remoteError, remote, page, totalPages, transfer, this,
            refreshSelection, list, allHouses, objectValues, localDrafts, selecting, selected, statusGeneration,
            browser, loadPage,
        ),
    )
    // Upload progress redraws this browser only while it is the one shown.
    houseUploadChanged = { if (houseBrowserPanel === panel) render() }
    rootFrame.addView(panel, FrameLayout.LayoutParams(-1, -1))
    render()
    // The local upload state of each house is asked once when the browser opens.
    transfer?.let { source ->
        localDrafts.values.forEach { draft ->
            source.status(draft) { status ->
                if (houseUploads[draft.surveyRecordId]?.stage !in setOf("queued", "uploading")) {
                    houseUploads[draft.surveyRecordId] = status
                    if (houseBrowserPanel === panel) render()
                }
            }
        }
    }
    // The first page is requested with the current generation, starting from page 1.
    loadPage.element(currentQuery.element, 1, generation.element)
}

/**
 * Closing with no browser open does nothing. The field and the upload hook are cleared before the
 * view is removed, so late callbacks see no open panel.
 */
internal fun PropertySurveyWorkspaceController.closeHouseBrowser(notifyClosed: Boolean = true) {
    val panel = houseBrowserPanel ?: return
    houseBrowserPanel = null
    houseUploadChanged = null
    rootFrame.removeView(panel)
    // showHouseBrowser passes notifyClosed = false when it replaces an open browser.
    if (notifyClosed) callbacks.objectListClosed()
}

/**
 * Fills the browser list for the query: the matching local houses first, then the server's houses
 * that are not on this device, then the paging or error row.
 */
internal fun showHouseBrowserRender(
    refreshSelection: Ref.ObjectRef<() -> Unit>,
    list: LinearLayout,
    remote: LinkedHashMap<String, RemoteHouse>,
    loading: Ref.BooleanRef,
    remoteError: Ref.ObjectRef<String?>,
    controller: PropertySurveyWorkspaceController,
    transfer: HouseTransfer?,
    page: Ref.IntRef,
    totalPages: Ref.IntRef,
    allHouses: List<String>,
    objectValues: Map<String, Map<String, String>>,
    localDrafts: Map<String, HouseDraft>,
    selecting: Ref.BooleanRef,
    selected: LinkedHashSet<String>,
    currentQuery: Ref.ObjectRef<String>,
    statusGeneration: Map<String, Long>,
    browser: Ref.ObjectRef<View>,
    generation: Ref.LongRef,
    loadPage: Ref.ObjectRef<(String, Int, Long) -> Unit>,
    query: String,
) {
    // A render for a closed or replaced browser does nothing.
    if (controller.houseBrowserPanel !== browser.element) return
    list.removeAllViews()
    val context = controller
    val searchFields = controller.template.objectSearchFieldIds
    // A blank query matches every house. Otherwise the query must occur, ignoring case, in the
    // house id or in one of the template's search fields.
    fun matches(houseId: String): Boolean = query.isBlank() || houseId.contains(query, ignoreCase = true) ||
        searchFields.any { field -> objectValues[houseId]?.get(field)?.contains(query, ignoreCase = true) == true }
    // A null checked gives no checkbox mark. A current or checked row is shaded, and the current
    // row is also bold.
    fun row(titleText: String, detail: String, current: Boolean, checked: Boolean?): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(controller.getDp(16), controller.getDp(10), controller.getDp(16), controller.getDp(10))
            if (current || checked == true) setBackgroundColor(SurveyPageTokens.surface)
            addView(TextView(context).apply {
                text = (if (checked != null) (if (checked) "☑ " else "☐ ") else "") + titleText
                textSize = 16f
                typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setTextColor(SurveyPageTokens.ink)
            })
            addView(TextView(context).apply {
                text = detail
                textSize = 12.5f
                setTextColor(SurveyPageTokens.ink2)
            })
        }
    // The current house is the one on the surface, even when that house is marked deleted.
    val currentId = if (controller.hasPaperView()) controller.paperView.draft.houseId else null
    val localNumbers = allHouses.toSet()
    // Local houses come first, in repository order.
    allHouses.filter(::matches).forEach { houseId ->
        val draft = localDrafts[houseId]
        val upload = draft?.let { controller.houseUploads[it.surveyRecordId] }
        // Any other workStatus, or a house without a draft, shows as "作业中".
        val status = when (draft?.workStatus) {
            "complete" -> "已完成"
            "checked" -> "检查通过"
            "issues" -> "有待处理项"
            else -> "作业中"
        }
        // The parts that exist are joined, e.g. "已完成 · <upload label> · 修订 4";
        // statusGeneration[houseId] yields the revision.
        val detail = listOfNotNull(status, upload?.label, upload?.reason, statusGeneration[houseId]?.let { "修订 $it" }).joinToString(" · ")
        list.addView(row(houseId, detail, houseId == currentId, if (selecting.element) houseId in selected else null).apply {
            setOnClickListener {
                if (selecting.element) {
                    // remove returns false when the id was not selected, so this toggles the id in
                    // or out.
                    if (!selected.remove(houseId)) selected += houseId
                    showHouseBrowserRender(refreshSelection, list, remote, loading, remoteError, controller, transfer, page, totalPages, allHouses, objectValues, localDrafts, selecting, selected, currentQuery, statusGeneration, browser, generation, loadPage, currentQuery.element)
                } else {
                    controller.closeHouseBrowser()
                    controller.openHouse(houseId)
                }
            }
            // Returning true marks the long press as handled.
            setOnLongClickListener {
                // A long press starts the selection with this house.
                selecting.element = true
                selected += houseId
                showHouseBrowserRender(refreshSelection, list, remote, loading, remoteError, controller, transfer, page, totalPages, allHouses, objectValues, localDrafts, selecting, selected, currentQuery, statusGeneration, browser, generation, loadPage, currentQuery.element)
                true
            }
        })
    }
    if (transfer != null) {
        // Server houses whose number is also a local house id are left out, so each house shows
        // once.
        remote.values.filter { it.number !in localNumbers }.forEach { house ->
            val detail = when {
                house.canContinue -> "云端 · 可下载继续作业"
                house.canDownload -> "云端 · 可下载"
                else -> "云端 · 其他人作业中"
            }
            list.addView(row(house.number, detail, false, null).apply {
                setOnClickListener {
                    // A house that can be neither continued nor downloaded only shows a notice.
                    if (house.canContinue || house.canDownload) controller.downloadHouse(transfer, house) { }
                    else controller.notify("${house.number} 当前不可下载")
                }
            })
        }
        // Loading is shown before an error, and an error before "load more". When page has reached
        // totalPages there is no footer.
        val footer = when {
            loading.element -> "正在加载云端房屋…"
            remoteError.element != null -> "${remoteError.element}（点按重试）"
            page.element < totalPages.element -> "加载更多（${page.element}/${totalPages.element}）"
            else -> null
        }
        footer?.let { label ->
            list.addView(TextView(context).apply {
                text = label
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(SurveyPageTokens.ink2)
                setPadding(0, controller.getDp(14), 0, controller.getDp(14))
                // While loading, the footer has no click action.
                if (!loading.element) setOnClickListener {
                    // After an error the same page count is retried, plus one: e.g. a failed first
                    // load leaves page 0, so page 1 is requested. Otherwise the next page is
                    // loaded, e.g. 3 after 2 of 5.
                    val next = if (remoteError.element != null) page.element.coerceAtLeast(0) + 1 else page.element + 1
                    loadPage.element(currentQuery.element, next, generation.element)
                }
            })
        }
    }
    // The empty notice appears only when no row and no footer were added.
    if (list.childCount == 0) {
        list.addView(TextView(context).apply {
            text = "没有符合条件的${controller.template.objectTerm.ifBlank { "房屋" }}"
            gravity = Gravity.CENTER
            setTextColor(SurveyPageTokens.ink2)
            setPadding(0, controller.getDp(30), 0, 0)
        })
    }
    // The selection bar follows the current selection state on every render.
    refreshSelection.element?.invoke()
}
