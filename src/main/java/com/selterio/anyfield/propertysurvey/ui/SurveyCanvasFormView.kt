/*
 * Draws the survey side panel of PropertySurveyView onto a Canvas and handles taps on it. It
 * covers the object list with search and status filters, the object field form, the attachment
 * record list and detail form, and per-category photo docks with horizontally scrolling
 * thumbnails. Each draw pass appends hit rectangles (buttonHits, fieldHits, attachmentRowHits,
 * photoDockHits, photoStripHits) and stores field bounds; handlePanelTap and the field-opening
 * functions later read them. Scroll positions live in shared view fields (panelScroll,
 * attachmentListScroll, photoDockOffsets, photoStripOffsets) and are clamped as content is drawn.
 * Opening a field hands a host editor a callback that writes into the draft through mutateSurvey,
 * and thumbnails are decoded off the main thread and cached by URI.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri

import com.selterio.anyfield.propertysurvey.application.WindowLayoutPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyDatePresentation
import com.selterio.anyfield.propertysurvey.domain.SurveyDefaultsPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.domain.VolumeSpecificationPolicy
import com.selterio.anyfield.propertysurvey.media.PhotoBitmapDecoder
import com.selterio.anyfield.propertysurvey.model.AttachmentRow
import com.selterio.anyfield.propertysurvey.model.PhotoCategory
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto
import com.selterio.anyfield.propertysurvey.model.TemplateField
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.ButtonHit
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.FieldHit
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.Panel
import com.selterio.anyfield.propertysurvey.ui.PropertySurveyView.SurveyFieldLayout

/**
 * Returns true only before gestureActionFlashUntil, and then only on alternating 105 ms slices.
 * Integer division counts whole slices since the epoch, and `% 2` keeps the even ones. For
 * example, 210–314 ms is slice 2 (on) and 315–419 ms is slice 3 (off). The result depends on the
 * clock alone, so the blink only appears if the view is redrawn repeatedly during the flash
 * window.
 */
internal fun PropertySurveyView.gestureFlashOn(): Boolean {
    val now = System.currentTimeMillis()
    return now < gestureActionFlashUntil && now / 105L % 2L == 0L
}

/**
 * Fills the panel background, which is panelBg on wide windows and white otherwise. It then draws
 * either the house list alone, or the header plus the clipped content of the current Panel
 * followed by the panel scroll indicator. On wide windows the header is a row of two tabs. On
 * narrow windows it is the object strip.
 */
internal fun PropertySurveyView.drawSurveyPanel(canvas: Canvas) {
    fill(canvas, panelRect, if (WindowLayoutPolicy.isWide(width / density)) panelBg else Color.WHITE)
    // The house list replaces the whole panel, so returning here skips the tabs, the content clip
    // and the scroll indicator.
    if (showHouseList) {
        drawHouseList(canvas)
        return
    }
    val top = panelRect.top
    val tabHeight = surveyTabHeight()
    val layout = template.surveyLayout
    // The attachments tab label carries the live record count, for example "<attachmentsLabel> 3".
    val tabs = listOf(Panel.HOUSE to layout.houseLabel, Panel.ATTACHMENTS to "${layout.attachmentsLabel} ${draft.attachments.size}")
    if (!WindowLayoutPolicy.isWide(width / density)) {
        drawSurveyObjectStrip(canvas)
    } else {
        // This local `width` shadows the view's width. The tab strip is capped at 640dp and
        // centered, so a 900dp panel gets a 640dp strip with two 320dp tabs.
        val width = minOf(panelRect.width(), dp(640f))
        val tabsLeft = panelRect.centerX() - width / 2f
        val tabWidth = width / tabs.size
        tabs.forEachIndexed { index, (panel, label) ->
            val rect = RectF(tabsLeft + index * tabWidth, top, tabsLeft + (index + 1) * tabWidth, top + tabHeight)
            // The selected tab is drawn bold and gets a 2.5dp underline bar inset 15dp from both
            // tab edges.
            text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(11.5f), this.panel == panel, center = true)
            if (this.panel == panel) fillRound(canvas, RectF(rect.left + dp(15f), rect.bottom - dp(2.5f), rect.right - dp(15f), rect.bottom), dp(1.25f), panelText)
            // Hit ids are built from the enum name, giving "panel_HOUSE" or "panel_ATTACHMENTS",
            // for performButton to switch panels.
            buttonHits += ButtonHit(rect, "panel_${panel.name}")
        }
    }
    // The save is paired with the restore at the end so the content clip does not leak into later
    // drawing.
    canvas.save()
    val contentTop = top + tabHeight
    // Clipping starts at contentTop so fields scrolled upward by panelScroll cannot paint over the
    // tab row.
    canvas.clipRect(panelRect.left, contentTop, panelRect.right, panelRect.bottom)
    when (panel) {
        Panel.HOUSE -> drawHouseFields(canvas, contentTop)
        Panel.ATTACHMENTS -> drawAttachmentFields(canvas, contentTop)
    }
    drawPanelScrollIndicator(canvas, contentTop)
    canvas.restore()
}

/**
 * Draws the full-panel object list. It has a header with the item count and a close target, a
 * search box with an add button, four filter tabs, and a list of houseItems filtered by query and
 * status that scrolls with panelScroll.
 */
internal fun PropertySurveyView.drawHouseList(canvas: Canvas) {
    val left = panelRect.left + dp(12f)
    val right = panelRect.right - dp(12f)
    val headerTop = panelRect.top + dp(17f)

    text(canvas, "${template.objectTerm}", left, headerTop + dp(5f), panelText, dp(16f), bold = true)
    text(canvas, "${houseItems.size}", right - dp(40f), headerTop + dp(5f), muted, dp(10.5f), false, true)
    val close = RectF(right - dp(31f), headerTop - dp(12f), right, headerTop + dp(20f))
    text(canvas, "", close.centerX(), close.centerY() + dp(5f), muted, dp(18f), center = true)
    buttonHits += ButtonHit(close, "house_list_close")

    val searchTop = headerTop + dp(34f)
    val buttonWidth = dp(70f)
    // The search box takes the remaining row width after the 70dp add button and a 7dp gap.
    val search = RectF(left, searchTop, right - buttonWidth - dp(7f), searchTop + dp(40f))
    fillRound(canvas, search, dp(8f), panelCard)
    strokeRound(canvas, search, dp(8f), panelBorder, dp(1f))
    drawSearchIcon(canvas, search.left + dp(15f), search.centerY(), muted)
    // A blank query shows objectNumberLabel in the muted colour as a placeholder. Otherwise the
    // query text is shown in panelText.
    text(canvas, if (houseQuery.isBlank()) "${template.objectNumberLabel}" else houseQuery, search.left + dp(30f), search.centerY() + dp(4.5f), if (houseQuery.isBlank()) muted else panelText, dp(11f))
    // The search box registers as a button hit, not a field hit, so tapping it goes through
    // performButton rather than openSurveyField.
    buttonHits += ButtonHit(search, "house_search")
    val addHouse = RectF(search.right + dp(7f), searchTop, right, searchTop + dp(40f))
    drawFilledButton(canvas, addHouse, "")
    buttonHits += ButtonHit(addHouse, "house_new_inline")

    val filterTop = searchTop + dp(50f)
    val filters = listOf("all" to "", "active" to "", "issues" to "", "complete" to "")
    val gap = dp(5f)
    // Filter tabs share the width equally after the 5dp gaps. For example, 300dp of content gives
    // (300 - 15) / 4 = 71.25dp per tab.
    val filterWidth = (right - left - gap * (filters.size - 1)) / filters.size
    filters.forEachIndexed { index, (key, label) ->
        val rect = RectF(left + index * (filterWidth + gap), filterTop, left + (index + 1) * filterWidth + index * gap, filterTop + dp(30f))
        val selected = houseStatusFilter == key
        if (selected) line(canvas, rect.left + dp(8f), rect.bottom - dp(1f), rect.right - dp(8f), rect.bottom - dp(1f), Color.BLACK, dp(1.3f))
        text(canvas, label, rect.centerX(), rect.centerY() + dp(4f), Color.BLACK, dp(10f), selected, center = true)
        buttonHits += ButtonHit(rect, "house_filter:$key")
    }

    val listTop = filterTop + dp(40f)
    // The query matches as a case-insensitive substring of houseId. The "active" filter keeps
    // every status except "issues" and "complete", so "checked" and unknown statuses count as
    // active. Any other filter key, including "all", keeps everything.
    val filteredHouses = houseItems.filter { house ->
        val matchesQuery = houseQuery.isBlank() || house.houseId.contains(houseQuery, ignoreCase = true)
        val matchesStatus = when (houseStatusFilter) {
            "active" -> house.status != "issues" && house.status != "complete"
            "issues" -> house.status == "issues"
            "complete" -> house.status == "complete"
            else -> true
        }
        matchesQuery && matchesStatus
    }
    // Rows start at listTop shifted up by panelScroll. Each row is 48dp tall and the step between
    // rows is 53dp.
    var y = listTop - panelScroll
    canvas.save()
    canvas.clipRect(panelRect.left, listTop, panelRect.right, panelRect.bottom)
    filteredHouses.forEach { house ->
        val row = RectF(left, y, right, y + dp(48f))
        // Only rows overlapping the visible list area are drawn and given hits. Skipped rows still
        // advance y, so positions stay consistent while scrolling.
        if (row.bottom >= listTop && row.top <= panelRect.bottom) {
            // The house matching draft.houseId gets an accent bar on its left edge and a bold
            // status text.
            val current = house.houseId == draft.houseId
            if (current) {
                fillRound(canvas, RectF(row.left, row.top + dp(8f), row.left + dp(3f), row.bottom - dp(8f)), dp(2f), accent)
            }
            // The shared paint is reset to fill and black here because other helpers leave it in
            // stroke mode or another colour.
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            canvas.drawCircle(row.left + dp(15f), row.centerY(), dp(4f), paint)
            text(canvas, house.houseId, row.left + dp(28f), row.centerY() + dp(5f), panelText, dp(13f), bold = true)
            val statusText = when (house.status) {
                "issues" -> ""
                "complete" -> ""
                "checked" -> ""
                else -> ""
            }
            text(canvas, statusText, row.right - dp(12f), row.centerY() + dp(4f), Color.BLACK, dp(10f), current, true)
            // RectF.intersect changes the rectangle in place, so a copy is trimmed to the visible
            // list. A half-scrolled row then cannot catch taps meant for the filters above it.
            val visibleRow = RectF(row)
            if (visibleRow.intersect(panelRect.left, listTop, panelRect.right, panelRect.bottom)) {
                buttonHits += ButtonHit(visibleRow, "house_open:${house.houseId}")
            }
        }
        y = row.bottom + dp(5f)
    }
    canvas.restore()
    // The empty-result message is drawn after the restore, outside the list clip.
    if (filteredHouses.isEmpty()) {
        text(canvas, "没有符合条件的${template.objectTerm}", panelRect.centerX(), listTop + dp(46f), muted, dp(12f), center = true)
    }
    // Content height counts 53dp per filtered row, including the trailing gap. For example, 10
    // houses give 530dp against the height from listTop to the panel bottom.
    clampPanelScroll(filteredHouses.size * dp(53f), panelRect.bottom - listTop)
}

/**
 * Strokes a magnifier: a 5dp-radius circle shifted 2dp up-left of the centre and a diagonal handle
 * from +2dp to +7dp. The path effect is cleared so a dashed effect left on the shared paint does
 * not dash the icon.
 */
internal fun PropertySurveyView.drawSearchIcon(canvas: Canvas, cx: Float, cy: Float, color: Int) {
    paint.style = Paint.Style.STROKE
    paint.color = color
    paint.strokeWidth = dp(1.3f)
    paint.pathEffect = null
    canvas.drawCircle(cx - dp(2f), cy - dp(2f), dp(5f), paint)
    canvas.drawLine(cx + dp(2f), cy + dp(2f), cx + dp(7f), cy + dp(7f), paint)
}

/**
 * A null rowId selects the object form, checked against draft.houseFields. Any other id selects
 * the attachment form, checked against that row's values, or an empty map if no row has the id.
 * Fields are first filtered by SurveyConditionPolicy.visible for the matching section.
 */
internal fun PropertySurveyView.visibleSurveyFields(rowId: String?): List<TemplateField> {
    val template = template
    val sectionId = if (rowId == null) template.objectSectionId else template.attachmentSectionId
    val values = if (rowId != null) draft.attachments.firstOrNull { it.id == rowId }?.values ?: emptyMap() else draft.houseFields
    val fields = (if (rowId == null) template.houseFields else template.attachmentFields)
        .filter { SurveyConditionPolicy.visible(it, template, sectionId, values) }
    if (rowId == null) {
        // On narrow windows the read-only object number field is left out of the object form. An
        // editable field with that id still appears.
        return if (!WindowLayoutPolicy.isWide(width / density)) fields.filterNot {
            it.readOnly && it.id == template.objectNumberFieldId
        } else fields
    }
    // Without attachment types the condition-filtered list is final. Otherwise the row's selected
    // variant narrows it further.
    if (template.attachmentTypes.isEmpty()) return fields
    val selectedType = SurveyRecordVariantPolicy.selected(template, values)
    return SurveyRecordVariantPolicy.visibleFields(fields, selectedType, values, template)
}

/**
 * Collects validation messages: object-field issues come first, then issues of each active
 * attachment. Each attachment issue is prefixed with attachmentsLabel and the row's 1-based
 * position in the full list, so inactive rows still take up numbers. For example, the third row
 * gives "<label>3<issue>".
 */
internal fun PropertySurveyView.surveyFieldIssues(): List<String> {
    val issues = SurveyConditionPolicy.fieldsIssues(
        template.houseFields,
        template,
        template.objectSectionId,
        draft.houseFields
    ).toMutableList()
    draft.attachments.forEachIndexed { index, row ->
        if (!SurveyPhotoPolicy.activeAttachment(draft, template, row)) return@forEachIndexed
        issues += SurveyConditionPolicy.fieldsIssues(
            visibleSurveyFields(row.id),
            template,
            template.attachmentSectionId,
            row.values
        ).map { "${template.surveyLayout.attachmentsLabel}${index + 1}$it" }
    }
    return issues
}

/**
 * Turns fields into rectangles for a one- or two-column grid and returns them with the row count.
 * Rectangles are in unscrolled coordinates starting at `top`; callers shift them by panelScroll
 * themselves.
 */
internal fun PropertySurveyView.layoutSurveyFields(
    fields: List<TemplateField>,
    left: Float,
    top: Float,
    right: Float,
    requestedColumns: Int,
    gap: Float = dp(14f),
    rowHeight: Float = dp(62f),
    fieldHeight: Float = dp(50f)
): Pair<List<SurveyFieldLayout>, Int> {
    // Column counts outside 1..2 are clamped, so 0 becomes 1 and 3 becomes 2.
    val effectiveColumns = requestedColumns.coerceIn(1, 2)
    val plan = SurveyLayoutPolicy.fieldPlacements(
        fields.map { field -> if (field.formWidth == "auto" && field.inputMode == "multiline") "full" else field.formWidth },
        effectiveColumns
    )
    // Example: left 0, right 300, gap 14 and two columns give cellWidth (300 - 14) / 2 = 143.
    // Column 1 then starts at 157, and a span of 2 is 143·2 + 14 = 300 wide.
    val cellWidth = (right - left - gap * (effectiveColumns - 1)) / effectiveColumns
    return plan.map { placement ->
        val field = fields[placement.index]
        val x = left + placement.column * (cellWidth + gap)
        // Each field is fieldHeight tall at row·rowHeight, which leaves rowHeight - fieldHeight
        // (12dp by default) between rows.
        val width = cellWidth * placement.span + gap * (placement.span - 1)
        SurveyFieldLayout(
            field,
            RectF(x, top + placement.row * rowHeight, x + width, top + placement.row * rowHeight + fieldHeight)
        )
    } to SurveyLayoutPolicy.rowCount(plan)
}

/**
 * Chooses one of three object-form layouts. A wide window with visible photo categories gets two
 * halves, fields on the left and the photo dock on the right. A wide window without photos gets a
 * single-column full-width list. A narrow window goes to drawSurveyObjectPage.
 */
internal fun PropertySurveyView.drawHouseFields(canvas: Canvas, contentTop: Float) {
    val (left, right) = surveyContentBounds()
    val hasPhotos = surveyPhotoCategories(template.objectSectionId, draft.houseFields).isNotEmpty()
    val wideSplit = hasPhotos && WindowLayoutPolicy.isWide(width / density)
    val spacing = dp(14f)
    val innerPadding = dp(12f)
    val cardInset = dp(42f)
    val rowHeight = dp(62f)
    val fieldHeight = dp(50f)
    val top = contentTop + dp(12f)
    val fields = visibleSurveyFields(null)
    if (wideSplit) {
        val splitGap = spacing
        val contentWidth = right - left
        // Example: 800dp of content gives halves of (800 - 14) / 2 = 393dp.
        val leftWidth = (contentWidth - splitGap) / 2f
        val fieldsPanel = RectF(left, top, left + leftWidth, panelRect.bottom - dp(12f))
        drawNeutralSurface(canvas, fieldsPanel, dp(16f))
        // The card title shows the label of the active object field (rowId null), or nothing when
        // no object field is active.
        text(canvas, activeSurveyField?.takeIf { it.rowId == null }?.label.orEmpty(), fieldsPanel.left + dp(16f), fieldsPanel.top + dp(27f), panelText, dp(14f), bold = true)
        val (visibleLayouts, rows) = layoutSurveyFields(
            fields, fieldsPanel.left + innerPadding, fieldsPanel.top + cardInset,
            fieldsPanel.right - innerPadding, minOf(SurveyLayoutPolicy.columnCount((fieldsPanel.width() - innerPadding * 2f) / density), 2)
        )
        // Unscrolled copies are stored under (null, fieldId). openSurveyFieldAtIndex reads them to
        // compute the reveal scroll on wide windows.
        visibleLayouts.forEach { layout -> surveyFieldBounds[null to layout.field.id] = RectF(layout.bounds) }
        canvas.save()
        canvas.clipRect(fieldsPanel.left, fieldsPanel.top + cardInset, fieldsPanel.right, fieldsPanel.bottom)
        visibleLayouts.forEach { layout ->
            val bounds = RectF(layout.bounds)
            // Only a copy is shifted by -panelScroll for drawing, and drawField registers its hit
            // at this on-screen position.
            bounds.offset(0f, -panelScroll)
            // Fields wholly above the card header or below the card bottom are neither drawn nor
            // given hits.
            if (bounds.bottom >= fieldsPanel.top + cardInset && bounds.top <= fieldsPanel.bottom) {
                val value = draft.houseFields[layout.field.id].orEmpty()
                drawField(canvas, bounds, layout.field.id, layout.field.label, value, null)
            }
        }
        canvas.restore()

        val photoPanel = RectF(fieldsPanel.right + splitGap, top, right, panelRect.bottom - dp(12f))
        drawNeutralSurface(canvas, photoPanel, dp(16f))
        text(canvas, "", photoPanel.left + dp(16f), photoPanel.top + dp(27f), panelText, dp(14f), bold = true)
        // The photo dock does not follow panelScroll; it keeps its own offset. Its visible window
        // starts at the card content top.
        drawSurveyPhotoDock(
            canvas, template.objectSectionId, draft.surveyRecordId, draft.houseFields,
            RectF(photoPanel.left + innerPadding, photoPanel.top + cardInset, photoPanel.right - innerPadding, photoPanel.bottom - innerPadding),
            photoPanel.top + cardInset
        )
        // The scrollable height is rows·rowHeight plus padding against the card area below its
        // header. For example, 8 rows give 8·62 + 12 = 508dp.
        clampPanelScroll(rows * rowHeight + innerPadding, fieldsPanel.bottom - (fieldsPanel.top + cardInset))
        return
    }
    // A wide window with no visible photo categories lists all fields in one column across the
    // content width.
    if (WindowLayoutPolicy.isWide(width / density)) {
        val fieldsPanel = RectF(left, contentTop + dp(4f), right, panelRect.bottom - dp(8f))
        drawNeutralSurface(canvas, fieldsPanel, dp(16f))
        val fieldsTop = fieldsPanel.top + dp(6f)
        val (visibleLayouts, rows) = layoutSurveyFields(
            fields, fieldsPanel.left + innerPadding, fieldsTop,
            fieldsPanel.right - innerPadding, 1
        )
        visibleLayouts.forEach { layout ->
            surveyFieldBounds[null to layout.field.id] = RectF(layout.bounds)
        }
        canvas.save()
        canvas.clipRect(fieldsPanel.left, fieldsTop, fieldsPanel.right, fieldsPanel.bottom)
        visibleLayouts.forEach { layout ->
            val bounds = RectF(layout.bounds)
            bounds.offset(0f, -panelScroll)
            if (bounds.bottom >= fieldsTop && bounds.top <= fieldsPanel.bottom) {
                val value = draft.houseFields[layout.field.id].orEmpty()
                drawField(canvas, bounds, layout.field.id, layout.field.label, value, null)
            }
        }
        canvas.restore()
        clampPanelScroll(rows * dp(62f) + innerPadding, fieldsPanel.bottom - fieldsTop)
        return
    }
    // Narrow windows render the object form as a page through drawSurveyObjectPage with a null row
    // id.
    drawSurveyObjectPage(canvas, template.objectSectionId, draft.surveyRecordId, draft.houseFields, null)
}

/**
 * Narrow windows show only the selected attachment as a page, and draw nothing when no row matches
 * selectedAttachmentId. Wide windows show the record list on the left and, on the right, the
 * selected record's fields and photo dock scrolling together by panelScroll.
 */
internal fun PropertySurveyView.drawAttachmentFields(canvas: Canvas, contentTop: Float) {
    val (left, right) = surveyContentBounds()
    val wide = WindowLayoutPolicy.isWide(width / density)
    val spacing = dp(14f); val pad = dp(12f); val top = contentTop + dp(12f)
    val usableHeight = panelRect.bottom - top - dp(12f)
    if (!wide) {
        val row = draft.attachments.firstOrNull { it.id == selectedAttachmentId } ?: return
        drawSurveyObjectPage(canvas, template.attachmentSectionId, row.id, row.values, row.id)
        return
    }
    val listRect: RectF
    val detailRect: RectF
    if (wide) {
        // The list takes 28% of the width, clamped to 240–320dp. For example, 1000dp gives (1000 -
        // 14)·0.28 ≈ 276dp, while 600dp gives about 164dp, which rises to 240dp.
        val listWidth = ((right - left - spacing) * 0.28f).coerceIn(dp(240f), dp(320f))
        listRect = RectF(left, top, left + listWidth, panelRect.bottom - dp(12f))
        detailRect = RectF(listRect.right + spacing, top, right, panelRect.bottom - dp(12f))
    } else {
        val listHeight = minOf(dp(190f), usableHeight * 0.3f)
        listRect = RectF(left, top, right, minOf(panelRect.bottom - dp(12f), top + listHeight))
        detailRect = RectF(left, listRect.bottom + spacing, right, panelRect.bottom - dp(12f))
    }
    drawAttachmentRecordList(canvas, listRect)
    // With no records the selection is cleared and the panel scroll content is set to zero height.
    if (draft.attachments.isEmpty()) {
        selectedAttachmentId = null
        clampPanelScroll(0f, panelRect.bottom - contentTop)
        return
    }
    // A missing or null selection falls back to the first record and is written back, so the list
    // highlight and later taps refer to the same row.
    val selectedIndex = draft.attachments.indexOfFirst { it.id == selectedAttachmentId }.coerceAtLeast(0)
    val row = draft.attachments[selectedIndex]
    selectedAttachmentId = row.id
    val photoCategories = surveyPhotoCategories(template.attachmentSectionId, row.values)
    val detailColumns = if (wide) minOf(SurveyLayoutPolicy.columnCount((detailRect.width() - pad * 2f) / density), 2) else 1
    val visibleFields = visibleSurveyFields(row.id)
    // Uses the same placement rules as layoutSurveyFields inside drawAttachmentDetail, so the
    // scroll height is known before anything is drawn.
    val visibleFieldHeight = SurveyLayoutPolicy.rowCount(
        SurveyLayoutPolicy.fieldPlacements(
            visibleFields.map { field -> if (field.formWidth == "auto" && field.inputMode == "multiline") "full" else field.formWidth },
            detailColumns
        )
    ) * dp(62f)
    // 50dp header plus field rows plus padding, the same sum drawAttachmentDetail uses for its
    // fieldsHeight.
    val detailContentHeight = dp(50f) + visibleFieldHeight + pad
    // The available height passed in is 146dp per category, so each card keeps its full height. At
    // widths of 330dp or more, 3 categories give 3·146 = 438dp. The dock below gets exactly this
    // height, so its own inner scroll stays at zero and panelScroll moves it instead.
    val fullDockHeight = photoDockHeight(photoCategories.size, dp(146f) * photoCategories.size, detailRect.width() - pad * 2f)
    // Total scroll content is the detail card, plus, when photos exist, the gap, the dock and its
    // padding on both sides.
    val totalContentHeight = detailContentHeight +
        (if (photoCategories.isEmpty()) 0f else spacing + fullDockHeight + pad * 2f)

    canvas.save(); canvas.clipRect(detailRect)
    // Both the detail card and the dock are shifted by the same panelScroll so they move as one
    // surface.
    val shiftedTop = detailRect.top - panelScroll
    val shiftedDetail = RectF(detailRect.left, shiftedTop, detailRect.right, shiftedTop + detailContentHeight)
    // The attachment record and its photos scroll as one detail surface.
    drawAttachmentDetail(canvas, row, selectedIndex, shiftedDetail, detailColumns, scrollable = false)
    val dockTop = shiftedDetail.bottom + spacing
    if (photoCategories.isNotEmpty()) {
        val dockRect = RectF(detailRect.left, dockTop, detailRect.right, dockTop + fullDockHeight + pad * 2f)
        drawNeutralSurface(canvas, dockRect, dp(16f))
        drawSurveyPhotoDock(
            canvas, template.attachmentSectionId, row.id, row.values,
            RectF(dockRect.left + pad, dockRect.top + pad, dockRect.right - pad, dockRect.bottom - pad),
            detailRect.top
        )
    }
    canvas.restore()
    clampPanelScroll(totalContentHeight, detailRect.height())
}

/**
 * Draws the record list card. It has a title, the record count and an add button, then rows that
 * scroll by attachmentListScroll, independently of panelScroll. Each row is 62dp tall with a 69dp
 * step and shows a number and name, a summary line and a clipped hit rectangle.
 */
internal fun PropertySurveyView.drawAttachmentRecordList(canvas: Canvas, panelBounds: RectF) {
    val pad = dp(12f)
    drawNeutralSurface(canvas, panelBounds, dp(16f))
    text(canvas, "${template.surveyLayout.attachmentsLabel}", panelBounds.left + dp(16f), panelBounds.top + dp(29f), panelText, dp(14f), bold = true)
    text(canvas, "${draft.attachments.size}", panelBounds.left + dp(105f), panelBounds.top + dp(28f), muted, dp(9.5f))
    val addButton = RectF(panelBounds.right - dp(84f), panelBounds.top + dp(8f), panelBounds.right - dp(12f), panelBounds.top + dp(40f))
    drawFilledButton(canvas, addButton, "", dp(10.5f))
    buttonHits += ButtonHit(addButton, "add_attachment")

    val listRect = RectF(panelBounds.left + pad, panelBounds.top + dp(50f), panelBounds.right - pad, panelBounds.bottom - pad)
    // The list viewport is kept in a view field as well as being used for clipping here.
    attachmentListViewport.set(listRect)
    // An empty list resets its scroll and content height and shows a centred message instead of
    // rows.
    if (draft.attachments.isEmpty()) {
        attachmentListScroll = 0f
        attachmentListContentHeight = 0f
        text(canvas, "${template.surveyLayout.attachmentsLabel}", listRect.centerX(), listRect.centerY() + dp(5f), muted, dp(13f), center = true)
        return
    }
    val rowHeight = dp(62f)
    val rowStep = rowHeight + dp(7f)
    attachmentListContentHeight = draft.attachments.size * rowStep
    // Clamps the stored scroll to the current content. For example, 10 rows give 690dp of content;
    // in a 400dp viewport the offset is limited to 0–290dp.
    attachmentListScroll = attachmentListScroll.coerceIn(0f, maxOf(0f, attachmentListContentHeight - listRect.height()))
    canvas.save(); canvas.clipRect(listRect)
    var y = listRect.top - attachmentListScroll
    draft.attachments.forEachIndexed { index, row ->
        val rowRect = RectF(listRect.left, y, listRect.right, y + rowHeight)
        // A row is highlighted when it is selected, or when it is the first row and nothing is
        // selected, which matches the fallback in drawAttachmentFields.
        val active = row.id == selectedAttachmentId || (selectedAttachmentId == null && index == 0)
        // A 2dp-offset translucent copy under the card acts as its shadow.
        fillRound(canvas, RectF(rowRect.left, rowRect.top + dp(2f), rowRect.right, rowRect.bottom + dp(2f)), dp(11f), Color.argb(20, 0, 0, 0))
        fillRound(canvas, rowRect, dp(11f), if (active) panelCardActive else Color.WHITE)
        if (active) {
            fillRound(canvas, RectF(rowRect.left + dp(3f), rowRect.top + dp(10f), rowRect.left + dp(6f), rowRect.bottom - dp(10f)), dp(2f), panelText)
        }
        // The number comes from the attachment number field, or the 1-based index when that field
        // is blank.
        val number = row.values[template.attachmentNumberFieldId].orEmpty().ifBlank { "${index + 1}" }
        // 有类型时显示类型名，否则回落到名称字段
        val name = if (template.attachmentTypes.isNotEmpty())
            SurveyRecordVariantPolicy.displayName(template, row.values)
        else row.values[template.attachmentNameFieldId].orEmpty().ifBlank { "选择调查对象" }
        val selectedType = SurveyRecordVariantPolicy.selected(template, row.values)
        val measurementSummaries = SurveyRecordVariantPolicy.listSummaries(
            template.attachmentFields,
            selectedType,
            row.values,
            template
        )
        // Counts draft photos whose formId is the attachment section and whose recordId is this
        // row.
        val photoCount = draft.photos.count {
            it.formId == template.attachmentSectionId && it.recordId == row.id
        }
        text(canvas, ellipsize("$number  $name", rowRect.width() - dp(28f), dp(12f)), rowRect.left + dp(14f), rowRect.top + dp(23f), panelText, dp(12f), bold = true)
        // The detail line joins the measurement summaries and the photo count, dropping a blank
        // summary and a zero count. It is drawn only if something remains.
        val details = listOfNotNull(
            measurementSummaries.joinToString("").takeIf { it.isNotBlank() },
            photoCount.takeIf { it > 0 }?.let { "$it" }
        ).joinToString("")
        if (details.isNotBlank()) {
            text(canvas, ellipsize(details, rowRect.width() - dp(28f), dp(9.5f)), rowRect.left + dp(14f), rowRect.bottom - dp(11f), muted, dp(9.5f))
        }
        val visibleRow = RectF(rowRect)
        // Row hits are trimmed to the viewport so partly hidden rows only respond where they are
        // visible.
        if (visibleRow.intersect(listRect)) attachmentRowHits += PropertySurveyView.AttachmentRowHit(visibleRow, row.id)
        y += rowStep
    }
    canvas.restore()
    // The thumb length is viewport²/content, with a 24dp minimum, and its position is proportional
    // to the scroll. For example, a 400dp viewport and 690dp of content give a thumb of about
    // 232dp; at a 145dp scroll it sits (400 - 232)·0.5 ≈ 84dp below the top.
    if (attachmentListContentHeight > listRect.height()) {
        val indicatorHeight = maxOf(dp(24f), listRect.height() * listRect.height() / attachmentListContentHeight)
        val indicatorTop = listRect.top + (listRect.height() - indicatorHeight) * attachmentListScroll /
            (attachmentListContentHeight - listRect.height())
        fillRound(canvas, RectF(listRect.right - dp(3f), indicatorTop, listRect.right - dp(1f), indicatorTop + indicatorHeight), dp(1f), Color.rgb(91, 103, 98))
    }
}

/**
 * Draws one record's detail card: a title, then the field grid from layoutSurveyFields starting
 * 50dp below the top. With scrollable = true it shifts itself by panelScroll, clips to bounds and
 * clamps the panel scroll. With false, the caller has already done these.
 */
internal fun PropertySurveyView.drawAttachmentDetail(
    canvas: Canvas,
    row: AttachmentRow,
    index: Int,
    bounds: RectF,
    columns: Int,
    scrollable: Boolean
) {
    val gap = dp(12f)
    val pad = dp(12f)
    val visibleFields = visibleSurveyFields(row.id)
    val rows = SurveyLayoutPolicy.rowCount(
        SurveyLayoutPolicy.fieldPlacements(
            visibleFields.map { if (it.formWidth == "auto" && it.inputMode == "multiline") "full" else it.formWidth },
            columns
        )
    )
    // The card height is the 50dp header, 62dp per field row and bottom padding. This is the same
    // sum drawAttachmentFields uses for its scroll content.
    val fieldsHeight = dp(50f) + rows * dp(62f) + pad
    val detailBounds = if (scrollable)
        RectF(bounds.left, bounds.top - panelScroll, bounds.right, bounds.top - panelScroll + fieldsHeight)
    else bounds

    canvas.save()
    if (scrollable) canvas.clipRect(bounds)
    drawNeutralSurface(canvas, detailBounds, dp(16f))
    val selectedField = activeSurveyField?.takeIf { it.rowId == row.id }
    // The title shows the active field's label when the active field belongs to this row,
    // otherwise the row's 1-based number.
    text(canvas, selectedField?.label ?: "${index + 1}", detailBounds.left + dp(16f), detailBounds.top + dp(29f), panelText, dp(14f), bold = true)

    val contentLeft = detailBounds.left + pad
    val (visibleLayouts, _) = layoutSurveyFields(
        visibleFields, contentLeft, detailBounds.top + dp(50f),
        detailBounds.right - pad, columns, gap = gap
    )
    visibleLayouts.forEach { layout ->
        val field = layout.field
        val fieldRect = RectF(layout.bounds)
        // Adding panelScroll back turns the already-shifted position into unscrolled content
        // coordinates. These are stored under (rowId, fieldId), the same convention used for
        // object fields.
        fieldRect.offset(0f, panelScroll)
        surveyFieldBounds[row.id to field.id] = fieldRect
        val fieldBounds = layout.bounds
        // Fields are drawn only while they overlap the bounds passed in. Fields outside them still
        // have their bounds recorded above.
        if (fieldBounds.bottom >= bounds.top && fieldBounds.top <= bounds.bottom) {
            val value = row.values[field.id].orEmpty()
            drawField(canvas, fieldBounds, field.id, field.label, value, row.id)
        }
    }
    canvas.restore()
    if (scrollable) clampPanelScroll(fieldsHeight, bounds.height())
}

/**
 * Returns the template's photo categories for the given form whose conditions pass against the
 * given values.
 */
internal fun PropertySurveyView.surveyPhotoCategories(formId: String, values: Map<String, String>): List<PhotoCategory> =
    template.photoCategories.filter {
        it.formId == formId && SurveyConditionPolicy.visible(it, template, values)
    }

/**
 * Returns the total dock height for a number of categories. Each card is 146dp wide-form (at
 * widths of 330dp or more) or 132dp, shrunk to share availableHeight but never below 112dp. For
 * example, 3 categories with 300dp available give 300 / 3 = 100dp, raised to 112dp, for 336dp in
 * all. No categories give 0.
 */
internal fun PropertySurveyView.photoDockHeight(
    categoryCount: Int,
    availableHeight: Float,
    availableWidth: Float = panelRect.width()
): Float {
    if (categoryCount <= 0) return 0f
    val cardHeight = dp(if (availableWidth / density >= 330f) 146f else 132f)
    val count = categoryCount.toFloat()
    return minOf(cardHeight, (availableHeight / count).coerceAtLeast(dp(112f))) * count
}

/**
 * Draws one card per visible photo category in a vertical stack. The stack scrolls by an offset
 * remembered per form and record. Each card has a title with the photo count, capture and import
 * buttons, and a horizontally scrolling thumbnail strip. Returns the stack height, or 0 when there
 * are no categories or the bounds have no height.
 */
internal fun PropertySurveyView.drawSurveyPhotoDock(
    canvas: Canvas,
    formId: String,
    recordId: String,
    values: Map<String, String>,
    bounds: RectF,
    visibleTop: Float
): Float {
    val categories = surveyPhotoCategories(formId, values)
    if (categories.isEmpty() || bounds.height() <= 0f) return 0f
    val cardHeight = dp(if (bounds.width() / density >= 330f) 146f else 132f)
    val contentHeight = cardHeight * categories.size
    // The key includes the form and record, so each record remembers its own dock scroll.
    val key = "photo-dock|$formId|$recordId"
    val maxScroll = maxOf(0f, contentHeight - bounds.height())
    // The stored offset is clamped and written back, so a dock that shrank since the last frame
    // does not keep an offset past its end.
    val scroll = (photoDockOffsets[key] ?: 0f).coerceIn(0f, maxScroll)
    photoDockOffsets[key] = scroll
    // A dock hit is added only when there is something to scroll. It is limited to the part
    // between visibleTop and the panel bottom.
    if (maxScroll > 0f) {
        val hitRect = RectF(
            bounds.left,
            maxOf(bounds.top, visibleTop),
            bounds.right,
            minOf(bounds.bottom, panelRect.bottom)
        )
        if (hitRect.height() > 0f) {
            photoDockHits += PropertySurveyView.PhotoDockHit(hitRect, key, maxScroll)
        }
    }
    canvas.save()
    canvas.clipRect(
        bounds.left,
        maxOf(bounds.top, visibleTop),
        bounds.right,
        minOf(bounds.bottom, panelRect.bottom)
    )
    categories.forEachIndexed { index, category ->
        val photos = SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id)
        val card = RectF(
            bounds.left,
            bounds.top - scroll + index * cardHeight,
            bounds.right,
            bounds.top - scroll + (index + 1) * cardHeight
        )
        // Cards wholly outside the visible window are skipped and register no buttons.
        if (card.bottom < visibleTop || card.top > panelRect.bottom) return@forEachIndexed
        // Counts photos whose URI uses the missing-photo scheme; the count is shown at the card's
        // bottom right.
        val missing = photos.count { it.uri.startsWith("property-survey-missing:") }
        val inner = RectF(card.left + dp(4f), card.top + dp(4f), card.right - dp(4f), card.bottom - dp(4f))
        // 卡片投影
        fillRound(canvas, RectF(inner.left, inner.top + dp(2f), inner.right, inner.bottom + dp(2f)), dp(11f), Color.argb(24, 0, 0, 0))
        fillRound(canvas, inner, dp(11f), Color.WHITE)
        // 名称前加上关联字段的标签
        val template = template
        val relatedFields = if (formId == template.objectSectionId) template.houseFields else template.attachmentFields
        val relatedName = relatedFields.firstOrNull { it.id == category.relatedFieldId }?.label
        val titleText = relatedName?.let { "$it${category.label}" } ?: category.label
        // Both buttons are right-aligned, 34–78dp below the card top: capture is 60dp wide and
        // import 100dp, with a 6dp gap between them.
        val captureRect = RectF(inner.right - dp(172f), inner.top + dp(34f), inner.right - dp(112f), inner.top + dp(78f))
        val importRect = RectF(inner.right - dp(106f), captureRect.top, inner.right - dp(6f), captureRect.bottom)
        text(canvas, ellipsize("$titleText${photos.size}", inner.width() - dp(20f), dp(11.5f)), inner.left + dp(10f), inner.top + dp(23f), panelText, dp(11.5f), bold = true)
        drawFilledButton(canvas, captureRect, "", dp(10.5f))
        drawFilledButton(canvas, importRect, "", dp(10.5f))
        // 只登记可视区内的按钮点击区域
        RectF(captureRect).also { if (it.intersect(bounds) && it.bottom >= visibleTop && it.top <= panelRect.bottom) buttonHits += ButtonHit(it, "survey_capture|$formId|$recordId|${category.id}") }
        RectF(importRect).also { if (it.intersect(bounds) && it.bottom >= visibleTop && it.top <= panelRect.bottom) buttonHits += ButtonHit(it, "survey_import|$formId|$recordId|${category.id}") }
        val required = SurveyConditionPolicy.minimumPhotos(category, template, values)
        // 横向滚动的照片缩略图列
        val contentTop = inner.top + dp(84f)
        val contentBottom = inner.bottom - dp(6f)
        // The thumbnail size is the height between 84dp below the card top and 6dp above its
        // bottom, kept within 36–112dp. A 146dp card has 138dp inside, which gives 48dp
        // thumbnails; a 132dp card gives 34dp, raised to 36dp.
        val thumb = minOf(dp(112f), (contentBottom - contentTop).coerceAtLeast(dp(36f)))
        val thumbGap = dp(5f)
        val stripRect = RectF(inner.left + dp(8f), contentTop, inner.right - dp(8f), contentBottom)
        if (photos.isEmpty()) {
            // With no photos, the card shows the required minimum in the warning colour when it is
            // above zero, or muted text otherwise.
            text(canvas, if (required > 0) "$required" else "", inner.left + dp(10f), contentTop + minOf(dp(24f), thumb * 0.62f), if (required > 0) warning else muted, dp(10f))
        } else {
            val stripKey = "$formId|$recordId|${category.id}"
            // Example: 5 photos of 48dp with 5dp gaps span 240 + 20 = 260dp. In a 300dp strip that
            // leaves nothing to scroll and maxOffset is 0.
            val totalWidth = photos.size * thumb + (photos.size - 1).coerceAtLeast(0) * thumbGap
            val maxOffset = maxOf(0f, totalWidth - stripRect.width())
            val offset = (photoStripOffsets[stripKey] ?: 0f).coerceIn(0f, maxOffset)
            photoStripOffsets[stripKey] = offset
            // The strip hit is registered even when maxOffset is 0, together with its key and
            // scroll limit.
            photoStripHits += PropertySurveyView.PhotoStripHit(RectF(stripRect), stripKey, maxOffset)
            canvas.save(); canvas.clipRect(stripRect)
            photos.forEachIndexed { photoIndex, photo ->
                val photoRect = RectF(stripRect.left - offset + photoIndex * (thumb + thumbGap), contentTop, stripRect.left - offset + photoIndex * (thumb + thumbGap) + thumb, contentTop + thumb)
                drawPhotoThumbnail(canvas, photo, photoRect)
                // Each thumbnail's hit is trimmed to the strip and carries the photo id as the
                // last '|' part.
                RectF(photoRect).also { visible -> if (visible.intersect(stripRect)) buttonHits += ButtonHit(visible, "survey_photo|$formId|$recordId|${category.id}|${photo.id}") }
            }
            canvas.restore()
            if (maxOffset > 0f) {
                val scrollRect = RectF(stripRect.left, stripRect.bottom - dp(2f), stripRect.right, stripRect.bottom)
                // The horizontal thumb is strip²/total wide, with a 22dp minimum, and sits in a
                // 2dp track along the strip bottom.
                val indicatorWidth = maxOf(dp(22f), scrollRect.width() * stripRect.width() / totalWidth)
                val indicatorLeft = scrollRect.left + (scrollRect.width() - indicatorWidth) * offset / maxOffset
                fillRound(canvas, RectF(indicatorLeft, scrollRect.top, indicatorLeft + indicatorWidth, scrollRect.bottom), dp(1f), Color.rgb(110, 118, 115))
            }
        }
        if (missing > 0) text(canvas, "$missing", inner.right - dp(8f), inner.bottom - dp(7f), warning, dp(8.5f), false, true)
    }
    canvas.restore()
    if (maxScroll > 0f) {
        val track = RectF(
            bounds.right - dp(2f),
            maxOf(bounds.top, visibleTop),
            bounds.right,
            minOf(bounds.bottom, panelRect.bottom)
        )
        // The vertical thumb is at least 24dp but never longer than its track, and its position is
        // proportional to scroll / maxScroll.
        val indicatorHeight = maxOf(dp(24f), track.height() * bounds.height() / contentHeight).coerceAtMost(track.height())
        val indicatorTop = track.top + (track.height() - indicatorHeight) * scroll / maxScroll
        fillRound(canvas, RectF(track.left, indicatorTop, track.right, indicatorTop + indicatorHeight), dp(1f), Color.rgb(110, 118, 115))
    }
    return contentHeight
}

/**
 * Draws categories in a single column. Each category has a 124dp header with full-width capture
 * and import buttons, followed by one centred square per photo, or one placeholder square when
 * there are none. The whole column scrolls by an offset kept in photoStripOffsets under a
 * per-record key.
 */
internal fun PropertySurveyView.drawAttachmentPhotoDock(
    canvas: Canvas,
    formId: String,
    recordId: String,
    values: Map<String, String>,
    bounds: RectF
) {
    // 按分类纵向排列的照片列
    val categories = surveyPhotoCategories(formId, values)
    if (categories.isEmpty() || bounds.height() <= 0f) return

    val key = "attachment-vertical|$recordId"
    // Squares are 112dp, or the bounds width if that is narrower.
    val itemHeight = minOf(dp(112f), bounds.width())
    val headerHeight = dp(124f)
    val groupGap = dp(8f)
    // Each category counts its header plus at least one square with its gap. For example, two
    // categories with 0 and 3 photos and 112dp squares give (124 + 120) + (124 + 360) = 728dp.
    val contentHeight = categories.sumOf { category ->
        (headerHeight + maxOf(1, SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id).size) * (itemHeight + groupGap)).toDouble()
    }.toFloat()
    val maxScroll = maxOf(0f, contentHeight - bounds.height())
    val scroll = (photoStripOffsets[key] ?: 0f).coerceIn(0f, maxScroll)
    photoStripOffsets[key] = scroll
    photoStripHits += PropertySurveyView.PhotoStripHit(RectF(bounds), key, maxScroll, true)
    canvas.save(); canvas.clipRect(bounds)
    var cursorY = bounds.top - scroll
    categories.forEach { category ->
        val photos = SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id)
        val captureRect = RectF(bounds.left, cursorY + dp(28f), bounds.right, cursorY + dp(72f))
        val importRect = RectF(bounds.left, cursorY + dp(76f), bounds.right, cursorY + dp(120f))
        text(canvas, ellipsize("${category.label}${photos.size}", bounds.width(), dp(11f)), bounds.left, cursorY + dp(22f), panelText, dp(11f), bold = true)
        drawFilledButton(canvas, captureRect, "", dp(10f))
        drawFilledButton(canvas, importRect, "", dp(10f))
        RectF(captureRect).also { if (it.intersect(bounds)) buttonHits += ButtonHit(it, "survey_capture|$formId|$recordId|${category.id}") }
        RectF(importRect).also { if (it.intersect(bounds)) buttonHits += ButtonHit(it, "survey_import|$formId|$recordId|${category.id}") }
        // The cursor steps past the header so the squares start below the two buttons.
        cursorY += headerHeight
        if (photos.isEmpty()) {
            val rect = RectF(bounds.centerX() - itemHeight / 2f, cursorY, bounds.centerX() - itemHeight / 2f + itemHeight, cursorY + itemHeight)
            fillRound(canvas, rect, dp(10f), Color.rgb(244, 244, 244))
            text(canvas, "", rect.centerX(), rect.centerY() + dp(4f), muted, dp(11f), center = true)
            cursorY = rect.bottom + groupGap
        } else {
            photos.forEach { photo ->
                val rect = RectF(bounds.centerX() - itemHeight / 2f, cursorY, bounds.centerX() - itemHeight / 2f + itemHeight, cursorY + itemHeight)
                drawPhotoThumbnail(canvas, photo, rect)
                RectF(rect).also { if (it.intersect(bounds)) buttonHits += ButtonHit(it, "survey_photo|$formId|$recordId|${category.id}|${photo.id}") }
                cursorY = rect.bottom + groupGap
            }
        }
    }
    canvas.restore()
    if (maxScroll > 0f) {
        val track = RectF(bounds.right - dp(2f), bounds.top, bounds.right, bounds.bottom)
        val indicatorHeight = maxOf(dp(24f), track.height() * bounds.height() / contentHeight)
        val indicatorTop = track.top + (track.height() - indicatorHeight) * scroll / maxScroll
        fillRound(canvas, RectF(track.left, indicatorTop, track.right, indicatorTop + indicatorHeight), dp(1f), Color.rgb(110, 118, 115))
    }
}

/**
 * Paints a rounded grey box and, when a decoded bitmap is cached, center-crops it into the box.
 * Scaling by the larger ratio makes the image cover the box. For example, a 320×240 bitmap in a
 * 48dp box scales by max(0.15, 0.2) = 0.2 to 64×48 and is shifted 8dp left, and the overflow is
 * clipped.
 */
internal fun PropertySurveyView.drawPhotoThumbnail(canvas: Canvas, photo: SurveyPhoto, bounds: RectF) {
    fillRound(canvas, bounds, dp(5f), Color.rgb(238, 238, 238))
    val bitmap = photoThumbnail(photo.uri)
    if (bitmap != null) {
        val scale = maxOf(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate(bounds.centerX() - bitmap.width * scale / 2f, bounds.centerY() - bitmap.height * scale / 2f)
        }
        canvas.save()
        canvas.clipRect(bounds)
        // The alpha is reset because the paint is shared and an earlier draw may have left it
        // translucent.
        paint.alpha = 255
        canvas.drawBitmap(bitmap, matrix, paint)
        canvas.restore()
    } else {
        // Without a bitmap, a text placeholder is drawn that differs for missing-scheme URIs.
        text(canvas, if (photo.uri.startsWith("property-survey-missing:")) "" else "", bounds.centerX(), bounds.centerY() + dp(4f), muted, dp(12f), bold = true, center = true)
    }
    // The border is stroked after the image so it stays visible over it.
    strokeRound(canvas, bounds, dp(5f), panelBorder, dp(0.8f))
}

/**
 * Returns a cached bitmap or null without blocking. `in` treats a cached null as a hit, so failed
 * or skipped decodes are not retried. On a miss it starts one background decode at size 320, posts
 * the result back to the handler, stores it and invalidates, so a later frame finds it in the
 * cache.
 */
internal fun PropertySurveyView.photoThumbnail(uriText: String): Bitmap? {
    if (uriText in photoThumbnailCache) return photoThumbnailCache[uriText]
    // 缺失或打包内的照片不解码
    if (uriText.startsWith("property-survey-missing:") || uriText.startsWith("property-survey-package:")) {
        photoThumbnailCache[uriText] = null
        return null
    }
    // add returns false while the same URI is already loading, which stops duplicate decode
    // threads.
    if (!photoThumbnailLoading.add(uriText)) return null
    // The generation is captured so results that arrive after photoThumbnailGeneration changes are
    // dropped instead of cached.
    val generation = photoThumbnailGeneration
    Thread {
        // runCatching turns a failed decode into a null result; that null is still cached once the
        // generation check passes.
        val bitmap = runCatching {
            PhotoBitmapDecoder.decode(context, Uri.parse(uriText), 320)
        }.getOrNull()
        handler.post {
            photoThumbnailLoading -= uriText
            if (generation == photoThumbnailGeneration) {
                photoThumbnailCache[uriText] = bitmap
                invalidate()
            }
        }
    }.start()
    return null
}

/**
 * Converts the panel width from pixels to dp before asking the layout policy for a column count.
 */
internal fun PropertySurveyView.surveyColumnCount() =
    SurveyLayoutPolicy.columnCount(panelRect.width() / density)

/**
 * Wide windows use 42dp tabs. Narrow windows use 60dp, or 0 when the template has no attachment
 * section.
 */
internal fun PropertySurveyView.surveyTabHeight() =
    if (WindowLayoutPolicy.isWide(width / density)) dp(42f) else if (template.attachmentSectionId.isBlank()) 0f else dp(60f)

/**
 * The horizontal insets are 8dp on panels narrower than 620dp and 12dp otherwise, returned as the
 * (left, right) content edges.
 */
internal fun PropertySurveyView.surveyContentBounds(): Pair<Float, Float> =
    panelRect.left + dp(if (panelRect.width() / density < 620f) 8f else 12f) to panelRect.right - dp(if (panelRect.width() / density < 620f) 8f else 12f)

/**
 * Draws the panel's vertical scroll thumb only when the max scroll, content height and visible
 * height are all positive. For example, 400dp visible of 1000dp content in a 500dp track gives a
 * 200dp thumb; at half scroll its top is (500 - 200)·0.5 = 150dp below the track top.
 */
internal fun PropertySurveyView.drawPanelScrollIndicator(canvas: Canvas, contentTop: Float) {
    if (panelMaxScroll <= 0f || panelScrollContentHeight <= 0f || panelScrollVisibleHeight <= 0f) return
    // 纵向滚动条从内容区（标题/Tab 之下）起到面板底部
    val top = contentTop + dp(6f)
    // The track runs from 6dp below the content top to 6dp above the panel bottom, and is never
    // shorter than 20dp.
    val trackHeight = (panelRect.bottom - dp(6f) - top).coerceAtLeast(dp(20f))
    val minHeight = dp(28f)
    val thumbHeight = maxOf(minHeight, panelScrollVisibleHeight * trackHeight / panelScrollContentHeight)
        .coerceAtMost(trackHeight)
    val thumbTop = top + (trackHeight - thumbHeight) * panelScroll / panelMaxScroll
    fillRound(
        canvas,
        RectF(panelRect.right - dp(4f), thumbTop, panelRect.right - dp(2f), thumbTop + thumbHeight),
        dp(1f),
        if (WindowLayoutPolicy.isWide(width / density)) Color.rgb(89, 101, 96) else SurveyPageTokens.ink3
    )
}

/**
 * Draws one field card: a shadow, a fill that reflects the invalid or active state, and the label
 * and value text. It adds a specification button for volume-capable record types. Finally it
 * registers either a read-only accessibility target or an editable FieldHit at the value bounds.
 */
internal fun PropertySurveyView.drawField(
    canvas: Canvas,
    bounds: RectF,
    fieldId: String,
    label: String,
    value: String,
    rowId: String?
) {
    val fields = visibleSurveyFields(rowId)
    val field = fields.firstOrNull { it.id == fieldId }
    // The record type is only resolved for attachment rows whose id exists in the draft.
    val recordType = rowId?.let { id -> draft.attachments.firstOrNull { it.id == id } }
        ?.let { row -> SurveyRecordVariantPolicy.selected(template, row.values) }
    // Looks for the type's input field with fieldId "specification" whose key for this type equals
    // the field being drawn.
    val recordSpecification = recordType?.inputFields
        ?.firstOrNull { it.fieldId == "specification" && it.key(recordType.id) == fieldId }
    // The button appears only for editable or unknown fields, on a row with a record type and a
    // matching specification input. The options are the input's own option keys, or the type's
    // specificationOptions when it has none.
    val supportsVolumeSpecification = (field == null || !field.readOnly) &&
        recordType != null && recordSpecification != null &&
        VolumeSpecificationPolicy.supportsOptions(
            recordSpecification.options.map { it.first }.ifEmpty { recordType.specificationOptions },
            recordSpecification.unit
        )
    // 64dp is reserved on the right; the 60dp button leaves a 4dp gap to the value card.
    val valueRightInset = if (supportsVolumeSpecification) dp(64f) else 0f
    val valueBounds = RectF(bounds)
    valueBounds.right -= valueRightInset
    val values = if (rowId != null) draft.attachments.firstOrNull { it.id == rowId }?.values ?: emptyMap() else draft.houseFields
    val required = field != null && SurveyConditionPolicy.required(
        field,
        template,
        if (rowId == null) template.objectSectionId else template.attachmentSectionId,
        values
    )
    val isActiveField = activeSurveyField?.fieldId == fieldId && activeSurveyField?.rowId == rowId
    // A field is shown as invalid only when it is required, blank, not being edited and already
    // recorded in visitedSurveyFields. Untouched fields therefore stay neutral.
    val isInvalid = required && value.isBlank() && !isActiveField && (rowId to fieldId) in visitedSurveyFields

    view_fillShadow@ run {
        fillRound(canvas, RectF(valueBounds.left, valueBounds.top + dp(2f), valueBounds.right, valueBounds.bottom + dp(2f)), dp(10f), Color.argb(20, 0, 0, 0))
    }
    fillRound(canvas, valueBounds, dp(10f), if (isInvalid) Color.rgb(255, 244, 243) else if (isActiveField) panelCardActive else Color.WHITE)
    val errorColor = Color.rgb(190, 48, 45)
    val isRecordTypeField = rowId != null && fieldId == template.attachmentTypeFieldId && template.attachmentTypes.isNotEmpty()
    val selectedRecordType = if (isRecordTypeField) SurveyRecordVariantPolicy.selected(template, values) else null
    val unit = (if (isRecordTypeField) selectedRecordType?.unit else field?.unit).orEmpty()
    // The unit is appended only when it is non-blank and the label does not already contain it. A
    // " *" marker is added for required fields.
    val unitText = unit.takeIf { it.isNotBlank() && !label.contains(it) }
    val displayLabel = "$label${unitText.orEmpty()}${if (required) "  *" else ""}"
    // For the measure-mode input of a record type, the shown value comes from the type rather than
    // from the stored value.
    val sourceValue = if (recordType != null && fieldId == "attachmentInput:${recordType.id}:measureMode")
        SurveyRecordVariantPolicy.measurementModeValue(recordType)
    else value
    // A record-type field shows the variant's display name. Other values use the option label if
    // one exists, or otherwise the date presentation for the input mode. Blank values fall back to
    // the field hint.
    val displayValue = when {
        sourceValue.isNotBlank() && isRecordTypeField ->
            SurveyRecordVariantPolicy.displayName(template, values)
        sourceValue.isNotBlank() -> field?.optionLabels?.get(sourceValue) ?: SurveyDatePresentation.display(field?.inputMode, sourceValue)
        else -> field?.hint.orEmpty().ifBlank { if (field != null && field.readOnly) "" else "" }
    }

    // The active field's text is not drawn here, only its highlighted card.
    if (!isActiveField) {
        textPaint.textSize = uiTextSize(dp(15f))
        val metrics = textPaint.fontMetrics
        // Centres the text vertically by offsetting the card centre by half of ascent + descent.
        val baseline = valueBounds.centerY() - (metrics.ascent + metrics.descent) / 2f
        if (sourceValue.isBlank()) {
            text(canvas, ellipsize(displayLabel, valueBounds.width() - dp(24f), dp(15f)), valueBounds.left + dp(12f), baseline, if (!isInvalid) muted else errorColor, dp(15f))
        } else {
            textPaint.textSize = uiTextSize(dp(12.5f))
            textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // The label column is its measured width plus 12dp, but at most 52% of the card; a
            // 300dp card caps it at 156dp. The value fills the rest.
            val labelWidth = minOf(valueBounds.width() * 0.52f, textPaint.measureText(displayLabel) + dp(12f))
            text(canvas, ellipsize(displayLabel, labelWidth - dp(8f), dp(12.5f)), valueBounds.left + dp(12f), baseline, muted, dp(12.5f))
            text(canvas, ellipsize(displayValue, valueBounds.width() - labelWidth - dp(24f), dp(15f)), valueBounds.left + dp(12f) + labelWidth, baseline, panelText, dp(15f))
        }
    }
    if (supportsVolumeSpecification) {
        val specificationRect = RectF(bounds.right - dp(60f), bounds.top, bounds.right, bounds.bottom)
        drawFilledButton(canvas, specificationRect, "", dp(11f))
        buttonHits += ButtonHit(specificationRect, "survey_specification|$rowId")
    }
    if (field != null && field.readOnly) {
        val targetId = "readonly/$rowId/$fieldId"
        // Read-only fields get an accessibility target with a no-op action and no FieldHit, so
        // tapping them opens no editor.
        readOnlyTargets += PropertySurveyView.AccessibleTarget(targetId, valueBounds, "$label$displayValue", false) {}
    } else {
        // An editable field's hit uses its input mode, or "text" when no template field matched.
        fieldHits += FieldHit(valueBounds, fieldId, label, field?.inputMode ?: "text", rowId)
    }
}

/**
 * Links business markers to attachment records. Markers are grouped by groupId, and each group
 * with no recordId yet is linked through its first marker. When linking added a record, the host
 * initializes it. A failure notifies the host for that group and the loop continues; if any group
 * linked, dirty(false) is called once.
 */
internal fun PropertySurveyView.ensureBusinessMarkerSurveyRows() {
    if (draft.businessMarkers.isEmpty()) return
    // The link's idFieldId is used when configured, otherwise the attachment number field.
    val idFieldId = template.markerSurveyLink?.idFieldId ?: template.attachmentNumberFieldId
    var changed = false
    draft.businessMarkers.groupBy { it.groupId }.values.forEach { markers ->
        val first = markers.firstOrNull() ?: return@forEach
        if (markers.any { it.recordId != null }) return@forEach
        runCatching {
            val beforeCount = draft.attachments.size
            val row = BusinessMarkerPolicy.linkRecord(draft, first.markerId, idFieldId)
            if (draft.attachments.size > beforeCount) {
                host.initializeAttachment(draft, row)
            }
            changed = true
        }.onFailure { host.notify(it.message ?: "${first.businessNumber} 无法关联调查记录") }
    }
    if (changed) dirty(false)
}

/**
 * Buttons are checked before fields, so a button over a field card wins. lastOrNull picks the hit
 * added last, which is the one drawn on top. A tap that hits neither closes the editor, clears the
 * active field and takes focus.
 */
internal fun PropertySurveyView.handlePanelTap(x: Float, y: Float) {
    buttonHits.lastOrNull { it.rect.contains(x, y) }?.let {
        performButton(it.id)
        return
    }
    fieldHits.lastOrNull { it.rect.contains(x, y) }?.let { openSurveyField(it); return }
    host.closeSurveyEditor()
    activeSurveyField = null; requestFocus()
}

/**
 * Closes any open editor, then resolves the tapped field against the currently visible fields.
 * Read-only or no-longer-visible fields open nothing. The record-type field opens a type chooser.
 * Select, multiselect and specification fields open a selection sheet, and every other field opens
 * the text editor with optional next-field navigation.
 */
internal fun PropertySurveyView.openSurveyField(f: FieldHit) {
    host.closeSurveyEditor(true)
    activeSurveyField = f
    val rowId = f.rowId
    val current = if (rowId == null) draft.houseFields[f.fieldId].orEmpty()
    else draft.attachments.firstOrNull { it.id == rowId }?.values?.get(f.fieldId).orEmpty()
    val candidateFields = visibleSurveyFields(f.rowId)
    val candidateIndex = candidateFields.indexOfFirst { it.id == f.fieldId }
    val field = candidateFields.getOrNull(candidateIndex) ?: return
    val defaultIdentity = host.defaultIdentity()
    if (field.readOnly) return
    // The record-type field is not marked active. Narrow windows use chooseSurveyRecordType; wide
    // windows use the host's type editor, which applies the variant, recomputes derived values and
    // resets panelScroll.
    if (rowId != null && f.fieldId == template.attachmentTypeFieldId && template.attachmentTypes.isNotEmpty()) {
        activeSurveyField = null
        if (!WindowLayoutPolicy.isWide(width / density)) {
            chooseSurveyRecordType(rowId)
            return
        }
        val row = draft.attachments.firstOrNull { it.id == f.rowId } ?: return
        val selectedType = SurveyRecordVariantPolicy.selected(template, row.values)
        host.editSurveyRecordType(
            f.label,
            selectedType?.id.orEmpty(),
            template.attachmentTypes
        ) { recordType ->
            mutateSurvey {
                SurveyRecordVariantPolicy.apply(recordType, row.values, template)
                SurveyDefaultsPolicy.updateDerived(template.attachmentFields, row.values, draft.houseId)
            }
            panelScroll = 0f
            finishSurveyFieldEditing()
        }
        return
    }
    // Finds the next field for the editor's next action. Narrow windows take the next text field
    // from the page layout. Wide windows take the first non-read-only field after the current one
    // in the visible order.
    val nextField = if (!WindowLayoutPolicy.isWide(width / density)) surveyPageLayout(f.rowId).nextTextField(f.fieldId) else null
    val nextFieldId = nextField?.id
    val nextIndex = if (WindowLayoutPolicy.isWide(width / density)) {
        ((candidateIndex + 1) until candidateFields.size).firstOrNull { !candidateFields[it].readOnly }
    } else if (nextFieldId != null) {
        val index = candidateFields.indexOfFirst { it.id == nextFieldId }
        if (index < 0) null else index
    } else null
    val hasNextField = nextIndex != null

    // The field is marked visited on every save, even when unchanged, so a required blank field
    // becomes invalid afterwards. The draft is mutated, derived values recomputed and the value
    // remembered only when the value differs; the view is redrawn either way.
    val saveCallback = { value: String ->
        visitedSurveyFields += f.rowId to f.fieldId
        val previous = (if (f.rowId == null) draft.houseFields[f.fieldId] else draft.attachments.firstOrNull { it.id == f.rowId }?.values?.get(f.fieldId)).orEmpty()
        if (previous != value) {
            mutateSurvey {
                val values = if (f.rowId == null) draft.houseFields else draft.attachments.firstOrNull { it.id == f.rowId }?.values
                values?.set(f.fieldId, value)
                host.operatorFieldInput(draft, field, value)
                values?.let {
                    SurveyDefaultsPolicy.updateDerived(
                        if (f.rowId == null) template.houseFields else template.attachmentFields,
                        it,
                        draft.houseId
                    )
                }
            }
            host.rememberSurveyValue(
                draft,
                if (f.rowId == null) template.objectSectionId else template.attachmentSectionId,
                field,
                value,
                defaultIdentity
            )
        }
        invalidate()
    }
    // Attachment fields named "specification" or ending in ":specification" take their options
    // from the row's selected record type.
    val specificationOptions =
        if (f.rowId != null && (f.fieldId == "specification" || f.fieldId.endsWith(":specification"))) {
            val values = draft.attachments.firstOrNull { it.id == f.rowId }?.values.orEmpty()
            SurveyRecordVariantPolicy.selected(template, values)?.specificationOptions.orEmpty()
        } else emptyList()
    // Fields that are not select or multiselect and have no specification options use the
    // free-text editor.
    if (field.inputMode !in setOf("select", "multiselect") && specificationOptions.isEmpty()) {
        host.editSurveyField(
            surveyEditorBounds(f.rect),
            f.label,
            current,
            f.inputMode,
            hasNextField,
            saveCallback,
            nextIndex?.let { { openNextSurveyField(f, candidateFields.map(TemplateField::id)) } }
        )
        return
    }

    activeSurveyField = null
    if (field.optionLabels.isNotEmpty()) {
        val values = field.options.map { field.optionLabels[it] ?: it }
        // Duplicate display labels get their option value appended. For example, options "a" and
        // "b" both labelled "Pipe" become "Pipe (a)" and "Pipe (b)", so each label maps back to
        // one option.
        val labels = field.options.mapIndexed { index, option ->
            if (values.count { it == values[index] } > 1) "${values[index]} ($option)" else values[index]
        }
        val isMultiSelect = field.inputMode == "multiselect"
        // 当前值先映射成显示名再交给选择面板，回调里再映射回选项值
        val displayCurrent = if (isMultiSelect) {
            // Multiselect values are separated by the full-width '；'. Ids that match no option are
            // shown unchanged.
            current.split('；').map { id ->
                field.options.indexOf(id).takeIf { it >= 0 }?.let { labels[it] } ?: id
            }.joinToString("；")
        } else {
            field.options.indexOf(current).takeIf { it >= 0 }?.let { labels[it] } ?: current
        }
        host.editSurveySelection(f.label, displayCurrent, labels, isMultiSelect) { value ->
            if (isMultiSelect) {
                // Labels that no longer match any option are dropped when mapping the selection
                // back to option values.
                val selected = value.split('；').mapNotNull { label ->
                    labels.indexOf(label).takeIf { it >= 0 }?.let { field.options[it] }
                }
                saveCallback(selected.joinToString("；"))
            } else {
                // An unknown single-select label saves nothing.
                val index = labels.indexOf(value)
                if (index >= 0) saveCallback(field.options[index])
            }
        }
        return
    }
    // Without option labels the raw options, or the specification options when present, are
    // offered and saved as they are.
    host.editSurveySelection(f.label, current, specificationOptions.ifEmpty { field.options }, field.inputMode == "multiselect", saveCallback)
}

/**
 * On narrow windows with a resolvable active field, the editor covers only the value area of the
 * field's row. Otherwise it covers the tapped rect inset 2dp on each side.
 */
internal fun PropertySurveyView.surveyEditorBounds(rect: RectF): RectF {
    if (!WindowLayoutPolicy.isWide(width / density)) {
        val active = activeSurveyField
        if (active != null) {
            val activeField = visibleSurveyFields(active.rowId).firstOrNull { it.id == active.fieldId }
            if (activeField != null) return surveyFieldValueBounds(rect, activeField, active.rowId)
        }
    }
    return RectF(
        rect.left + dp(2f),
        rect.top + dp(2f),
        rect.right - dp(2f),
        rect.bottom - dp(2f)
    )
}

/**
 * Builds the editable order: text-editable fields from the page layout on narrow windows,
 * non-read-only visible fields on wide ones. It asks the navigation policy for the field after the
 * current one and stops if there is none.
 */
internal fun PropertySurveyView.openNextSurveyField(current: FieldHit, previousOrder: List<String>) {
    val fields = visibleSurveyFields(current.rowId)
    val orderedFieldIds = if (!WindowLayoutPolicy.isWide(width / density)) {
        val layout = surveyPageLayout(current.rowId)
        layout.fields
            .filter { it.textEditable }
            .map { it.id }
    } else {
        fields.filterNot(TemplateField::readOnly)
            .map(TemplateField::id)
    }
    val nextFieldId = SurveyNavigationPolicy.nextFieldId(
        current.fieldId,
        previousOrder,
        orderedFieldIds
    ) ?: return
    // The index is taken in the full visible list, read-only fields included, because
    // openSurveyFieldAtIndex indexes that same list. An id not found gives -1, so nothing opens.
    val nextIndex = fields.indexOfFirst { it.id == nextFieldId }
    openSurveyFieldAtIndex(current, nextIndex)
}

/**
 * Opens the field at an index in the visible list. It finds the field's unscrolled bounds (from
 * the page layout on narrow windows, from the bounds stored at the last draw on wide ones),
 * scrolls just enough to reveal it and builds a FieldHit at its on-screen position.
 */
internal fun PropertySurveyView.openSurveyFieldAtIndex(current: FieldHit, nextIndex: Int) {
    val field = visibleSurveyFields(current.rowId).getOrNull(nextIndex) ?: return
    updateLayout()
    val bounds = if (!WindowLayoutPolicy.isWide(width / density)) {
        val nextLayout = surveyPageLayout(current.rowId)
        val available = panelRect.bottom - panelRect.top - surveyTabHeight()
        // On narrow windows the scroll range is re-clamped to the page's total height (converted
        // from dp) before the reveal scroll is computed.
        clampPanelScroll(dp(nextLayout.totalHeight), available)
        surveyPageRowBounds(nextLayout, field.id)
    } else surveyFieldBounds[current.rowId to field.id]?.let(::RectF)
    bounds ?: return
    val contentTop = if (!WindowLayoutPolicy.isWide(width / density)) panelRect.top + surveyTabHeight() else panelRect.top + surveyTabHeight() + dp(8f)
    // surveyVisibleBottom, when set, limits the usable bottom edge; otherwise it is 4dp above the
    // panel bottom.
    val contentBottom = surveyVisibleBottom ?: (panelRect.bottom - dp(4f))
    panelScroll = SurveyLayoutPolicy.revealScroll(panelScroll, bounds.top, bounds.bottom, contentTop, contentBottom, panelMaxScroll)
    val hitBounds = RectF(bounds)
    // Shifting by the new panelScroll turns content coordinates into screen coordinates for the
    // editor.
    hitBounds.offset(0f, -panelScroll)
    val nextHit = FieldHit(hitBounds, field.id, field.label, field.inputMode, current.rowId)
    // The view is invalidated so the new scroll is drawn, and the field is opened on the next
    // animation frame, after that redraw.
    invalidate()
    // 下一帧再打开下一个字段
    postOnAnimation { openSurveyField(nextHit) }
}
