/*
 * Resets the house browser's shared search state whenever the search text changes, redraws the
 * browser at once, and, when a transfer exists, schedules the first remote page after a 250 ms
 * pause. The Ref holders and collections passed in are changed in place, so the renderer and the
 * page loader see the same query, generation counter and paging state. Each change raises the
 * generation, which lets a delayed load tell that a newer search has replaced it.
 */
package com.selterio.anyfield.propertysurvey

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.selterio.anyfield.propertysurvey.application.HouseTransfer
import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import java.util.LinkedHashSet

internal class HouseBrowserSearchWatcher(
    private val currentQuery: Ref.ObjectRef<String>,
    private val generation: Ref.LongRef,
    private val loading: Ref.BooleanRef,
    private val remoteError: Ref.ObjectRef<String?>,
    private val remote: LinkedHashMap<String, RemoteHouse>,
    private val page: Ref.IntRef,
    private val totalPages: Ref.IntRef,
    private val transfer: HouseTransfer?,
    private val controller: PropertySurveyWorkspaceController,
    private val refreshSelection: Ref.ObjectRef<() -> Unit>,
    private val list: LinearLayout,
    private val allHouses: List<String>,
    private val objectValues: Map<String, Map<String, String>>,
    private val localDrafts: Map<String, HouseDraft>,
    private val selecting: Ref.BooleanRef,
    private val selected: LinkedHashSet<String>,
    private val statusGeneration: Map<String, Long>,
    private val browser: Ref.ObjectRef<View>,
    private val loadPage: Ref.ObjectRef<(String, Int, Long) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {
        Unit
    }

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        // Surrounding whitespace is dropped and null text becomes an empty query, so " oak " and
        // "oak" search the same way.
        currentQuery.element = value?.toString().orEmpty().trim()
        // Raising the counter first makes any pending or running load for the old query stale; for
        // example, generation 4 becomes 5 and a delayed callback holding 4 does nothing.
        val searchGeneration = generation.element + 1L
        generation.element = searchGeneration
        loading.element = false
        remoteError.element = null
        // Remote results and paging are cleared so the render below shows no results from the
        // previous query.
        remote.clear()
        page.element = 0
        totalPages.element = 0
        // Rendering runs on every change, while only the remote load is delayed.
        showHouseBrowserRender(
            refreshSelection, list, remote, loading, remoteError, controller, transfer, page,
            totalPages, allHouses, objectValues, localDrafts, selecting, selected, currentQuery,
            statusGeneration, browser, generation, loadPage, currentQuery.element,
        )
        // Without a transfer, no remote request is scheduled for this query.
        transfer?.let {
            // Only load when no newer search started and the same browser panel is still shown.
            controller.rootFrame.postDelayed({
                if (generation.element == searchGeneration &&
                    controller.houseBrowserPanel === browser.element
                ) {
                    // The load asks for page 1, although the page counter was reset to 0 above.
                    loadPage.element(currentQuery.element, 1, searchGeneration)
                }
            }, 250L)
        }
    }

    override fun afterTextChanged(value: Editable?) = Unit
}
