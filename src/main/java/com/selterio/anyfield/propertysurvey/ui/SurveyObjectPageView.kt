/*
 * Builds and draws the scrolling page for one survey object: either the house record (when rowId
 * is null) or a single attachment row. surveyPageLayout turns the visible fields, photo categories
 * and font scale into a dp-based layout. drawSurveyObjectPage reads that layout, stores it in
 * surveyCurrentPageLayout and draws the title, status line, photo strip, section headers and field
 * rows at the current panelScroll. While drawing it adds tap targets to the view's shared hit
 * lists, then prunes the ones it added that fall outside the visible area. fillMissingSurveyValue
 * reuses the same required-field and minimum-photo rules to jump to the first gap, checking fields
 * before photos.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyDatePresentation
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto

/**
 * Computes the page layout in dp. Content width is the panel width divided by density, and each
 * visible field is measured with the same values and form id that the draw pass uses, so the row
 * blocks match what gets painted.
 */
internal fun PropertySurveyView.surveyPageLayout(rowId: String?): SurveyPageLayoutPolicy.Layout {
    // Attachment rows read their own value map. An unknown rowId falls back to an empty map, so
    // every field reads as blank.
    val values = if (rowId != null) draft.attachments.firstOrNull { it.id == rowId }?.values.orEmpty() else draft.houseFields
    val formId = if (rowId == null) template.objectSectionId else template.attachmentSectionId
    val visible = visibleSurveyFields(rowId)
    return SurveyPageLayoutPolicy.layout(
        contentWidth = panelRect.width() / density,
        showTitle = true,
        showStatus = true,
        photoCategoryCount = surveyPhotoCategories(formId, values).size,
        fields = visible.map { field ->
            val required = SurveyConditionPolicy.required(field, template, formId, values)
            // Multiline fields report their wrapped line count, measured against the panel width
            // minus the 20dp margins on each side (40dp in total). All other input modes count as
            // one line.
            SurveyPageLayoutPolicy.Field(
                id = field.id,
                group = field.group,
                inlineChoice = inlineSurveyChoice(field, rowId),
                multiline = field.inputMode == "multiline",
                lineCount = if (field.inputMode == "multiline") {
                    surveyValueLines(values[field.id].orEmpty(), panelRect.width() - dp(40f)).size
                } else {
                    1
                },
                hasError = required && values[field.id].isNullOrBlank() &&
                    (rowId to field.id) in visitedSurveyFields &&
                    (activeSurveyField?.rowId != rowId || activeSurveyField?.fieldId != field.id),
                labelLineCount = surveyValueLines("${field.label}${if (required) " *" else ""}", panelRect.width() - dp(40f), 12f).size,
                textEditable = field.inputMode !in setOf("select", "multiselect", "date") &&
                    !field.readOnly && !(rowId != null && field.id == template.attachmentTypeFieldId),
            )
        },
        defaultSection = if (rowId == null) "基本信息" else "信息",
        fontScale = resources.configuration.fontScale,
    )
}

/**
 * Converts a field's dp block into pixel bounds below the tab bar. The result ignores scrolling,
 * so callers subtract panelScroll themselves, as the draw loop does. Returns null when the layout
 * has no block for fieldId.
 */
internal fun PropertySurveyView.surveyPageRowBounds(
    layout: SurveyPageLayoutPolicy.Layout,
    fieldId: String,
): RectF? {
    val block = layout.field(fieldId)?.block ?: return null
    return RectF(
        panelRect.left,
        panelRect.top + surveyTabHeight() + dp(block.top),
        panelRect.right,
        panelRect.top + surveyTabHeight() + dp(block.bottom),
    )
}

/**
 * Draws one object page and registers its tap targets. The layout is recomputed on every call and
 * saved for other code to read. All block positions are dp offsets from y, the scrolled content
 * origin.
 */
internal fun PropertySurveyView.drawSurveyObjectPage(
    canvas: Canvas,
    formId: String,
    recordId: String,
    values: Map<String, String>,
    rowId: String?,
) {
    // These sizes mark where this page's entries start in each shared hit list, so that the
    // clipping pass at the end removes only targets added by this call.
    val buttonStart = buttonHits.size
    val fieldStart = fieldHits.size
    val targetStart = readOnlyTargets.size
    val photoStripStart = photoStripHits.size
    val layout = surveyPageLayout(rowId)
    surveyCurrentPageLayout = layout
    // y moves up as panelScroll grows. For example, with a tab height of 48px and a scroll of
    // 100px, content starts 52px above panelRect.top.
    val y = panelRect.top + surveyTabHeight() - panelScroll
    val left = panelRect.left + dp(20f)
    val right = panelRect.right - dp(20f)
    // Attachments whose template defines types but have no selected variant are drawn with a muted
    // title and a type-selection prompt.
    val selectedVariant = if (rowId != null) SurveyRecordVariantPolicy.selected(template, values) else null
    val variantsIncomplete = rowId != null && template.attachmentTypes.isNotEmpty() && selectedVariant == null
    val title = if (rowId == null) {
        template.surveyLayout.houseLabel
    } else {
        if (template.attachmentTypes.isNotEmpty()) {
            selectedVariant?.let { SurveyRecordVariantPolicy.displayName(template, values) } ?: "选择类型"
        } else {
            values[template.attachmentNameFieldId].orEmpty().ifBlank { "选择类型" }
        }
    }
    // The secondary label is the row's 1-based position for attachments. For the house, it is the
    // non-blank summary field values, date-formatted by input mode and joined with a middle dot.
    val propertyName = if (rowId != null) {
        val index = draft.attachments.indexOfFirst { it.id == rowId }
        template.surveyLayout.attachmentsLabel + " 第 ${index + 1} 项"
    } else {
        template.objectSummaryFieldIds
            .mapNotNull { fieldId ->
                values[fieldId]?.takeIf { it.isNotBlank() }?.let {
                    SurveyDatePresentation.display(template.houseFields.firstOrNull { field -> field.id == fieldId }?.inputMode, it)
                }
            }
            .joinToString(" · ")
    }
    val titleBlock = layout.title
    if (titleBlock != null) {
        val titleTop = y + dp(titleBlock.top)
        // On attachment pages, 42dp is reserved on the right for the overflow menu button.
        val titleText = surveyEllipsize(title, right - left - dp(if (rowId == null) 0f else 42f), dp(23f))
        surveyText(canvas, titleText, left, titleTop + dp(25f), if (variantsIncomplete) SurveyPageTokens.ink3 else SurveyPageTokens.ink, dp(23f), true)
        // Measures the title with the font scale applied, so the secondary label starts 10dp after
        // it. The label is drawn only if it would start more than 36dp before the right edge.
        val width = (textPaint.apply { textSize = dp(23f) * resources.configuration.fontScale }.measureText(title))
        val addressLeft = left + width + dp(10f)
        if (addressLeft < right - dp(36f)) {
            val addressText = surveyEllipsize(propertyName, right - dp(if (rowId == null) 0f else 42f) - addressLeft, dp(14f))
            surveyText(canvas, addressText, addressLeft, titleTop + dp(23f), SurveyPageTokens.ink3, dp(14f))
        }
        if (rowId != null) {
            val moreRect = RectF(right - dp(36f), titleTop - dp(3f), right, titleTop + dp(33f))
            surveyText(canvas, "⋯", moreRect.centerX(), moreRect.centerY() + dp(6f), SurveyPageTokens.ink2, dp(23f), center = true)
            // The menu action carries the rowId so the handler knows which attachment it applies
            // to.
            buttonHits += PropertySurveyView.ButtonHit(moreRect, "survey_object_menu|$rowId")
        }
    }
    val visible = visibleSurveyFields(rowId)
    val requiredMissing = SurveyConditionPolicy.fieldsIssues(visible, template, formId, values)
    val photoCategories = surveyPhotoCategories(formId, values)
    // A photo category counts as incomplete if any of its photos points at a missing file, or if
    // its total photo count is below the category's conditional minimum.
    val minimumMissing = photoCategories.filter { category ->
        val photos = SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id)
        val missingAssets = photos.count { it.uri.startsWith("property-survey-missing:") }
        missingAssets > 0 || photos.size < SurveyConditionPolicy.minimumPhotos(category, template, values)
    }
    val status = layout.status
    if (status != null) {
        val statusTop = y + dp(status.top)
        val needsVariant = rowId != null && template.attachmentTypes.isNotEmpty() && selectedVariant == null
        // The status text has three outcomes: the type is not chosen, everything is complete, or a
        // summary such as "required 2 · photos 1" that omits any zero count.
        val statusText = if (needsVariant) {
            "未选择类型"
        } else if (requiredMissing.isEmpty() && minimumMissing.isEmpty()) {
            "✓ 必填和照片已齐"
        } else {
            "还差 " + listOfNotNull(
                requiredMissing.size.takeIf { it > 0 }?.let { "必填 $it 项" },
                minimumMissing.size.takeIf { it > 0 }?.let { "照片 $it 类" },
            ).joinToString(" · ")
        }
        // The amber dot and amber text appear only for missing fields or photos. A missing variant
        // uses neutral text but still gets the action button.
        val isWarning = requiredMissing.isNotEmpty() || minimumMissing.isNotEmpty() || needsVariant
        if (isWarning && !needsVariant) {
            paint.style = Paint.Style.FILL
            paint.color = SurveyPageTokens.amberDot
            canvas.drawCircle(left + dp(3f), statusTop + dp(11f), dp(3f), paint)
        }
        surveyText(canvas, statusText, left + dp(if (isWarning && !needsVariant) 14f else 0f), statusTop + dp(16f), if (isWarning && !needsVariant) SurveyPageTokens.amber else SurveyPageTokens.ink2, dp(13.5f))
        if (isWarning || needsVariant) {
            val actionText = if (needsVariant) "选择类型 ›" else "去补齐 ›"
            surveyText(canvas, actionText, right, statusTop + dp(16f), SurveyPageTokens.ink, dp(13.5f), alignRight = true, bold = true)
            // Both action labels map to the same action id over a 90dp-wide area at the right of
            // the status line.
            buttonHits += PropertySurveyView.ButtonHit(RectF(right - dp(90f), statusTop, right, statusTop + dp(22f)), "survey_fill_missing")
        }
    }
    val photos = layout.photos
    if (photos != null) {
        val photosTop = y + dp(photos.top)
        // With exactly one category, the headline shows that category's label and its photo count.
        // Otherwise a generic heading is used.
        val photoHeadline = if (photoCategories.size == 1) {
            val category = photoCategories.single()
            "${category.label} · ${SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id).size} 张"
        } else {
            "照片"
        }
        surveyText(canvas, photoHeadline, left, photosTop + dp(14f), SurveyPageTokens.ink2, dp(13f), true)
        val hint = if (photoCategories.size == 1) "长按相机从相册选" else "空格点按即拍 · 长按从相册选"
        surveyText(canvas, hint, right, photosTop + dp(14f), SurveyPageTokens.ink3, dp(12f), alignRight = true)
        drawSurveyObjectPhotos(canvas, formId, recordId, values, RectF(left, photosTop + dp(28f), right, y + dp(photos.bottom)), layout)
    }
    layout.sections.forEach { section ->
        val sectionTop = y + dp(section.block.top)
        surveySectionText(canvas, section.name, left, sectionTop + dp(14f))
        val fields = visible.filter { it.id in section.fieldIds }
        // Each section header shows how many visible fields it holds and how many of those are
        // currently required.
        val required = fields.count { SurveyConditionPolicy.required(it, template, formId, values) }
        surveyText(canvas, "${fields.size} 项 · 必填 $required", right, sectionTop + dp(14f), SurveyPageTokens.ink3, dp(12f), alignRight = true)
    }
    visible.forEach { field ->
        val rowBounds = surveyPageRowBounds(layout, field.id)!!
        rowBounds.offset(0f, -panelScroll)
        // Rows wholly above the tab bar or below the panel are skipped, which avoids drawing them
        // and registering their hits.
        if (rowBounds.bottom < panelRect.top + surveyTabHeight() || rowBounds.top > panelRect.bottom) return@forEach
        drawSurveyFieldRow(canvas, rowBounds, field, values[field.id].orEmpty(), rowId)
    }
    surveyPageVisibleTop = panelRect.top + surveyTabHeight()
    val visibleRect = RectF(panelRect.left, surveyPageVisibleTop, panelRect.right, panelRect.bottom)
    // Drop the targets this page added that lie outside the visible area (intersect also clips the kept ones).
    for (index in buttonHits.lastIndex downTo buttonStart) if (!buttonHits[index].rect.intersect(visibleRect)) buttonHits.removeAt(index)
    for (index in fieldHits.lastIndex downTo fieldStart) if (!fieldHits[index].rect.intersect(visibleRect)) fieldHits.removeAt(index)
    for (index in readOnlyTargets.lastIndex downTo targetStart) if (!readOnlyTargets[index].rect.intersect(visibleRect)) readOnlyTargets.removeAt(index)
    for (index in photoStripHits.lastIndex downTo photoStripStart) if (!photoStripHits[index].rect.intersect(visibleRect)) photoStripHits.removeAt(index)
    // Clamps scrolling to the content height against the viewport height measured from the tab bar
    // down.
    clampPanelScroll(dp(layout.totalHeight), panelRect.bottom - surveyPageVisibleTop)
}
/**
 * Draws the horizontally scrolling photo strip. In SINGLE mode, it shows a capture tile followed
 * by that category's photos, oldest first. Otherwise it shows one tile per category.
 * categories.single() throws unless exactly one category is present in SINGLE mode.
 */
internal fun PropertySurveyView.drawSurveyObjectPhotos(
    canvas: Canvas,
    formId: String,
    recordId: String,
    values: Map<String, String>,
    bounds: RectF,
    layout: SurveyPageLayoutPolicy.Layout,
) {
    val categories = surveyPhotoCategories(formId, values)
    val item = layout.photoMode == SurveyPageLayoutPolicy.PhotoMode.SINGLE
    val itemSize = dp(layout.photoTileSize)
    val gap = dp(if (item) 8f else 10f)
    // The scroll offset is stored per form and record, so each object keeps its own strip
    // position.
    val key = "object-photos|$formId|$recordId"
    val photos = if (item) {
        SurveyPhotoPolicy.forItem(draft, formId, recordId, categories.single().id)
            .sortedBy { it.createdAt }
    } else {
        emptyList()
    }
    // For example, with 100px tiles, an 8px gap and 3 photos, count is 4 and contentWidth is 4*100
    // + 3*8 = 424. In a 300px-wide strip, that gives a maxScroll of 124.
    val count = if (item) photos.size + 1 else categories.size
    val contentWidth = count * itemSize + (count - 1) * gap
    val maxScroll = (contentWidth - bounds.width()).coerceAtLeast(0f)
    // The stored offset is re-clamped and written back, so it shrinks when photos or categories
    // are removed.
    val scroll = (photoStripOffsets[key] ?: 0f).coerceIn(0f, maxScroll).also { photoStripOffsets[key] = it }
    // The whole strip is registered for drag scrolling together with its current scroll limit.
    photoStripHits += PropertySurveyView.PhotoStripHit(bounds, key, maxScroll, false)
    // Clipping to the strip cuts tiles that are partly scrolled past either edge. canvas.restore()
    // at the end undoes it.
    canvas.save()
    canvas.clipRect(bounds)
    // For example, tile 2 with 100px tiles, a 10px gap and a scroll of 50 starts at bounds.left +
    // 2*110 - 50 = bounds.left + 170.
    fun rect(index: Int) = RectF(bounds.left + index * (itemSize + gap) - scroll, bounds.top, bounds.left + index * (itemSize + gap) - scroll + itemSize, bounds.top + itemSize)
    // Registers a tap target clipped to the strip bounds; skipped when fully scrolled out.
    fun hit(target: RectF, action: String) {
        val clipped = RectF(target)
        if (clipped.intersect(bounds)) buttonHits += PropertySurveyView.ButtonHit(clipped, action)
    }
    if (item) {
        val category = categories.single()
        val capture = rect(0)
        // At or above maxCount, the capture tile is only greyed out. Its tap target is still
        // registered.
        val enabled = category.maxCount.let { it == null || photos.size < it }
        val captureColor = if (enabled) SurveyPageTokens.ink else SurveyPageTokens.ink3
        fillRound(canvas, capture, dp(16f), SurveyPageTokens.surface)
        drawSurveyCameraIcon(canvas, capture.centerX(), capture.top + dp(33f), dp(26f), captureColor)
        surveyText(canvas, "拍照", capture.centerX(), capture.top + dp(64f), captureColor, dp(12.5f), center = true)
        hit(capture, "survey_capture|$formId|$recordId|${category.id}")
        photos.forEachIndexed { index, photo ->
            val tile = rect(index + 1)
            drawSurveyRoundedPhoto(canvas, photo, tile, dp(16f))
            hit(tile, "survey_photo|$formId|$recordId|${category.id}|${photo.id}")
        }
    } else {
        categories.forEachIndexed { index, category ->
            val tile = rect(index)
            val categoryPhotos = SurveyPhotoPolicy.forItem(draft, formId, recordId, category.id)
            val minimum = SurveyConditionPolicy.minimumPhotos(category, template, values)
            val assetMissing = categoryPhotos.count { it.uri.startsWith("property-survey-missing:") }
            // Here only photos with real files count toward the minimum.
            val missingMinimum = categoryPhotos.size - assetMissing < minimum
            if (categoryPhotos.isEmpty()) {
                fillRound(canvas, tile, dp(16f), if (missingMinimum) SurveyPageTokens.amberBg else SurveyPageTokens.surface)
                // Insetting by half the 1.5dp stroke keeps the amber border inside the tile's
                // rounded edge.
                if (missingMinimum) strokeRound(canvas, RectF(tile).apply { inset(dp(0.75f), dp(0.75f)) }, dp(16f), Color.rgb(237, 190, 131), dp(1.5f))
                drawSurveyCameraIcon(canvas, tile.centerX(), tile.centerY(), dp(28f), if (missingMinimum) SurveyPageTokens.amber else SurveyPageTokens.ink2)
                hit(tile, "survey_capture|$formId|$recordId|${category.id}")
            } else {
                // The tile cover is the newest photo. maxBy cannot fail here because the empty
                // case was handled above.
                val cover = categoryPhotos.maxBy { it.createdAt }
                drawSurveyRoundedPhoto(canvas, cover, tile, dp(16f))
                val badge = RectF(tile.right - dp(28f), tile.bottom - dp(26f), tile.right - dp(6f), tile.bottom - dp(6f))
                fillRound(canvas, badge, dp(10f), Color.argb(184, 28, 28, 30))
                surveyText(canvas, categoryPhotos.size.toString(), badge.centerX(), badge.centerY() + dp(4f), Color.WHITE, dp(11.5f), center = true, bold = true)
                hit(tile, "survey_category|$formId|$recordId|${category.id}")
                // The camera chip sits inside the tile's top-right corner as a separate capture
                // target on top of the tile's open-category target.
                val chip = RectF(tile.right - dp(34f), tile.top + dp(6f), tile.right - dp(6f), tile.top + dp(34f))
                fillRound(canvas, chip, dp(14f), Color.WHITE)
                drawSurveyCameraIcon(canvas, chip.centerX(), chip.centerY(), dp(16f), SurveyPageTokens.ink)
                hit(chip, "survey_capture|$formId|$recordId|${category.id}")
            }
            surveyText(canvas, surveyEllipsize(category.label, itemSize, dp(13.5f)), tile.left, tile.bottom + dp(21f), SurveyPageTokens.ink, dp(13.5f), medium = true)
            // The subtitle follows a fixed priority: missing files, then an unmet minimum, then
            // the current count, then optional, then the maximum allowed.
            val subtitle = when {
                assetMissing > 0 -> "$assetMissing 张缺文件"
                missingMinimum -> "必拍 $minimum 张"
                categoryPhotos.isNotEmpty() -> "${categoryPhotos.size} 张"
                category.maxCount == null -> "选拍"
                else -> "最多 ${category.maxCount} 张"
            }
            surveyText(canvas, subtitle, tile.left, tile.bottom + dp(38f), if (assetMissing > 0) SurveyPageTokens.red else if (missingMinimum) SurveyPageTokens.amber else SurveyPageTokens.ink2, dp(12f))
        }
    }
    canvas.restore()
}

/**
 * Draws a stroked camera outline designed on a 28-unit grid and scaled to size. The body spans ±11
 * units horizontally, and the lens is a circle of radius 5 shifted 1 unit down. pathEffect is
 * cleared because the paint is shared.
 */
internal fun PropertySurveyView.drawSurveyCameraIcon(canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
    val scale = size / 28f
    paint.color = color
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f * scale
    paint.pathEffect = null
    val body = Path().apply {
        moveTo(cx - 11 * scale, cy - 7 * scale)
        lineTo(cx - 5 * scale, cy - 7 * scale)
        lineTo(cx - 3 * scale, cy - 10 * scale)
        lineTo(cx + 3 * scale, cy - 10 * scale)
        lineTo(cx + 5 * scale, cy - 7 * scale)
        lineTo(cx + 11 * scale, cy - 7 * scale)
        lineTo(cx + 11 * scale, cy + 9 * scale)
        lineTo(cx - 11 * scale, cy + 9 * scale)
        close()
    }
    canvas.drawPath(body, paint)
    canvas.drawCircle(cx, cy + scale, 5 * scale, paint)
}

/**
 * Draws a center-cropped thumbnail clipped to rounded corners, over a surface fill.
 */
internal fun PropertySurveyView.drawSurveyRoundedPhoto(canvas: Canvas, photo: SurveyPhoto, bounds: RectF, radius: Float) {
    canvas.save()
    canvas.clipPath(Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) })
    fill(canvas, bounds, SurveyPageTokens.surface)
    // When no thumbnail is available, a placeholder is drawn instead: red for URIs with the
    // missing-file prefix, grey for any other photo.
    val bitmap = photoThumbnail(photo.uri)
    if (bitmap != null) {
        // Taking the larger of the two ratios makes the image cover the bounds. For a 400x200
        // bitmap in 100x100 bounds, scale is 0.5, giving 200x100 offset 50px left, so 50px is
        // cropped from each side.
        val scale = maxOf(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate(bounds.centerX() - bitmap.width * scale / 2f, bounds.centerY() - bitmap.height * scale / 2f)
        }
        // The alpha is reset because the shared paint may carry alpha from an earlier draw.
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        canvas.drawBitmap(bitmap, matrix, paint)
    } else {
        val missing = photo.uri.startsWith("property-survey-missing:")
        surveyText(canvas, if (missing) "缺" else "…", bounds.centerX(), bounds.centerY() + dp(4f), if (missing) SurveyPageTokens.red else SurveyPageTokens.ink3, dp(12f), center = true)
    }
    canvas.restore()
}

/**
 * Jumps to the first thing blocking completion on the current page. First it opens the first
 * editable, required, blank visible field in on-screen order. If there is none, it triggers
 * capture for the first category with fewer real photos than its minimum. It does nothing when
 * both checks pass.
 */
internal fun PropertySurveyView.fillMissingSurveyValue() {
    val rowId = if (panel == PropertySurveyView.Panel.HOUSE) null else selectedAttachmentId
    val values = if (rowId != null) draft.attachments.firstOrNull { it.id == rowId }?.values.orEmpty() else draft.houseFields
    val formId = if (rowId == null) template.objectSectionId else template.attachmentSectionId
    val fields = visibleSurveyFields(rowId)
    val missing = fields.firstOrNull { field ->
        !field.readOnly && SurveyConditionPolicy.required(field, template, formId, values) && values[field.id].isNullOrBlank()
    }
    if (missing != null) {
        // A synthetic FieldHit with empty bounds is passed, since the field is opened without a
        // tap. The index is its position in the visible list.
        openSurveyFieldAtIndex(PropertySurveyView.FieldHit(RectF(), missing.id, missing.label, missing.inputMode, rowId), fields.indexOf(missing))
        return
    }
    // The house page has no rowId, so its photos are keyed by the draft's survey record id.
    val targetRowId = rowId ?: draft.surveyRecordId
    val category = surveyPhotoCategories(formId, values).firstOrNull { category ->
        val items = SurveyPhotoPolicy.forItem(draft, formId, targetRowId, category.id)
        val available = items.count { !it.uri.startsWith("property-survey-missing:") }
        available < SurveyConditionPolicy.minimumPhotos(category, template, values)
    }
    if (category != null) performButton("survey_capture|$formId|$targetRowId|${category.id}")
}
