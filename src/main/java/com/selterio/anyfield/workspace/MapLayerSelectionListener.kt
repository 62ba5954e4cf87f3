package com.selterio.anyfield.workspace

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.template.MapConfiguration
import com.selterio.anyfield.template.MapLayerDefinition
import com.selterio.anyfield.template.SpatialRecordLink
import com.selterio.anyfield.template.TemplatePage
import com.selterio.anyfield.ui.MapCaptureView
import kotlin.jvm.internal.Ref

// Reloads the record choices for the selected layer and keeps the previously chosen record selected when it is still listed.
internal class MapLayerSelectionListener(
    private val surface: Ref.ObjectRef<MapCaptureView>,
    private val recordChoices: Ref.ObjectRef<List<Triple<SpatialRecordLink, String, String>>>,
    private val activity: ProjectActivity,
    private val page: TemplatePage,
    private val editableLayers: List<MapLayerDefinition>,
    private val recordSelector: Spinner,
    private val markerExpanded: Ref.BooleanRef,
    private val toolbar: LinearLayout,
    private val map: MapConfiguration,
    private val layerSelector: Spinner
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val mapSurface = surface.element
            ?: throw UninitializedPropertyAccessException("lateinit property surface has not been initialized")
        mapSurface.cancel()
        // Read before the choices are replaced, while the selector still lists the old records.
        val previousRecord = `renderMapPage$selectedRecord`(recordChoices, recordSelector)?.second
        // A position with no editable layer loads choices for an empty layer id.
        recordChoices.element = mapRecordChoices(activity, page, editableLayers.getOrNull(position)?.id ?: "")
        // The placeholder only fills the spinner; recordChoices itself stays empty.
        val labels = recordChoices.element.map { it.third }.ifEmpty { listOf("暂无可关联的调查记录") }
        recordSelector.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
        // Records match on their second field; with no match the new adapter's default selection
        // stands.
        val index = recordChoices.element.indexOfFirst { it.second == previousRecord }
        if (index >= 0) recordSelector.setSelection(index)
        // The marker panel collapses and the toolbar is rebuilt against the new choices.
        markerExpanded.element = false
        `renderMapPage$renderToolbar`(
            toolbar, activity, surface, markerExpanded, map, editableLayers,
            layerSelector, recordChoices, recordSelector, page
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
