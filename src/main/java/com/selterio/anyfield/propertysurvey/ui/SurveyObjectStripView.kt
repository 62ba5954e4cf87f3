/*
 * Draws the survey object strip at the top of the panel: a fixed house chip, a clipped,
 * horizontally scrolling row of attachment chips, and trailing add and list buttons. It also
 * switches which object is selected. surveyObjectItems builds the chips from the draft and flags
 * any with missing fields or photos. drawSurveyObjectStrip lays them out and adds tap targets to
 * buttonHits and spoken labels to surveyStripLabels. selectSurveyObject sets
 * surveyStripRevealSelection, and the next draw consumes it. The text helpers overwrite
 * textPaint's size and typeface on every call, so any measurement reflects the most recent call.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy

/**
 * The key names whichever object is shown now, so callers must read it before changing panel or
 * selectedAttachmentId to save scroll, and again afterwards to restore it.
 */
fun PropertySurveyView.surveyObjectKey(): String =
    if (panel == PropertySurveyView.Panel.HOUSE) "${template.objectSectionId}|${draft.surveyRecordId}"
    else "${template.attachmentSectionId}|$selectedAttachmentId"

fun PropertySurveyView.selectSurveyObject(id: String) {
    // Ids other than "house" that match no attachment are ignored, leaving selection and scroll
    // untouched.
    if (id != "house" && draft.attachments.none { it.id == id }) return
    host.closeSurveyEditor()
    activeSurveyField = null
    // Saves the outgoing object's scroll under its key before the panel or selection changes that
    // key.
    surveyObjectScroll[surveyObjectKey()] = panelScroll
    if (id == "house") {
        panel = PropertySurveyView.Panel.HOUSE
    } else {
        ensureBusinessMarkerSurveyRows()
        panel = PropertySurveyView.Panel.ATTACHMENTS
        selectedAttachmentId = id
    }
    // Objects not visited before start at the top.
    panelScroll = surveyObjectScroll[surveyObjectKey()] ?: 0f
    // Tells the next draw to scroll the strip so the newly selected chip is visible; the draw
    // clears the flag.
    surveyStripRevealSelection = true
    invalidate()
}

// True when a field has issues, or a photo category holds a placeholder or too few photos.
private fun PropertySurveyView.surveyObjectItemsMissing(sectionId: String, recordId: String, values: Map<String, String>, attachmentId: String? = null): Boolean {
    // A null attachmentId checks the visible house fields.
    if (SurveyConditionPolicy.fieldsIssues(visibleSurveyFields(attachmentId), template, sectionId, values).isNotEmpty()) return true
    return surveyPhotoCategories(sectionId, values).any { category ->
        val photos = SurveyPhotoPolicy.forItem(draft, sectionId, recordId, category.id)
        // Placeholder URIs count as missing even when the count is met. For example, with a
        // minimum of 2, a single real photo also flags the item.
        photos.any { it.uri.startsWith("property-survey-missing:") } || photos.size < SurveyConditionPolicy.minimumPhotos(category, template, values)
    }
}

/**
 * The house item takes "house" as its selection id. An attachment is flagged only when
 * activeAttachment holds, and when attachment types exist its name stays empty until a variant is
 * selected.
 */
fun PropertySurveyView.surveyObjectItems(): List<SurveyObjectStripPolicy.Item> = SurveyObjectStripPolicy.items(
    houseLabel = template.surveyLayout.houseLabel,
    houseIssues = surveyObjectItemsMissing(template.objectSectionId, draft.surveyRecordId, draft.houseFields),
    records = draft.attachments.map { record ->
        SurveyObjectStripPolicy.Record(
            id = record.id,
            number = record.values[template.attachmentNumberFieldId].orEmpty(),
            name = if (template.attachmentTypes.isEmpty()) record.values[template.attachmentNameFieldId].orEmpty()
            else SurveyRecordVariantPolicy.selected(template, record.values)
                ?.let { SurveyRecordVariantPolicy.displayName(template, record.values) }.orEmpty(),
            hasIssues = SurveyPhotoPolicy.activeAttachment(draft, template, record) &&
                surveyObjectItemsMissing(template.attachmentSectionId, record.id, record.values, record.id)
        )
    },
    selectedId = if (panel == PropertySurveyView.Panel.HOUSE) "house"
    else selectedAttachmentId.orEmpty()
)

fun PropertySurveyView.drawSurveyObjectStrip(canvas: Canvas) {
    // With no attachment section, the viewport is emptied and nothing is drawn or registered.
    if (template.attachmentSectionId.isBlank()) { surveyStripViewport.setEmpty(); return }
    val top = panelRect.top
    val items = surveyObjectItems()
    surveyStripLabels.clear()
    // Assumes the item list starts with the house item.
    val houseRect = RectF(panelRect.left + dp(16f), top + dp(12f), panelRect.left + dp(16f) + itemWidth(items.first()), top + dp(48f))
    drawItem(canvas, items.first(), houseRect)
    line(canvas, houseRect.right + dp(10f), top + dp(19f), houseRect.right + dp(10f), top + dp(41f), Color.rgb(220, 220, 224), dp(1f))
    val stripLeft = houseRect.right + dp(21f)
    // Right margin in dp for the trailing controls. 14 applies when there are no records. 58
    // clears the add button at right−52…right−14. 100 also clears the list button at
    // right−96…right−58.
    val reserved = when {
        items.size == 1 -> 14f
        SurveyObjectStripPolicy.showAllRecords(draft.attachments.size) -> 100f
        else -> 58f
    }
    val stripRight = panelRect.right - dp(reserved)
    surveyStripViewport.set(stripLeft, top, stripRight, top + dp(60f))
    // With only the house, a full-width add pill replaces the strip, and scrolling is disabled.
    if (items.size == 1) {
        val addRect = RectF(stripLeft, top + dp(12f), stripRight, top + dp(48f))
        strokeRound(canvas, addRect, dp(18f), Color.rgb(201, 201, 206), dp(1.5f))
        surveyText(canvas, "＋ ${template.surveyLayout.attachmentsLabel}", addRect.centerX(), addRect.centerY() + dp(5f), SurveyPageTokens.ink, dp(14.5f), center = true)
        buttonHits += PropertySurveyView.ButtonHit(addRect, "add_attachment")
        surveyStripMaximum = 0f
    } else {
        val records = items.drop(1)
        val widths = records.map(::itemWidth)
        // Chips are separated by 8dp gaps. For example, widths 100, 120 and 90 give 326; with a
        // viewport of 250 the maximum offset becomes 76.
        val contentWidth = widths.sum() + dp(8f) * (widths.size - 1)
        surveyStripMaximum = (contentWidth - surveyStripViewport.width()).coerceAtLeast(0f)
        surveyStripOffset = surveyStripOffset.coerceIn(0f, surveyStripMaximum)
        if (surveyStripRevealSelection) {
            // The fold carries each chip's start within the content, so revealOffset receives the
            // selected chip's exact span.
            widths.indices.fold(0f) { itemStart, index ->
                val itemEnd = itemStart + widths[index]
                if (records[index].selected) {
                    surveyStripOffset = SurveyObjectStripPolicy.revealOffset(surveyStripOffset, itemStart, itemEnd, surveyStripViewport.width(), contentWidth)
                }
                itemEnd + dp(8f)
            }
            surveyStripRevealSelection = false
        }
        // Clipping keeps chips scrolled under the house chip or the buttons from showing; restore
        // undoes it before the buttons are drawn.
        canvas.save()
        canvas.clipRect(surveyStripViewport)
        // Content is drawn shifted left by the scroll offset.
        var cursor = stripLeft - surveyStripOffset
        records.forEachIndexed { index, item ->
            drawItem(canvas, item, RectF(cursor, top + dp(12f), cursor + widths[index], top + dp(48f)), surveyStripViewport)
            cursor += widths[index] + dp(8f)
        }
        // Fade the strip out toward the trailing buttons.
        paint.shader = LinearGradient(stripRight - dp(36f), 0f, stripRight, 0f, intArrayOf(Color.TRANSPARENT, Color.WHITE), null, Shader.TileMode.CLAMP)
        canvas.drawRect(stripRight - dp(36f), top, stripRight, top + dp(60f), paint)
        paint.shader = null
        canvas.restore()
        // Drawn after restore, so the buttons stay unclipped and sit above the fade.
        roundButton(canvas, panelRect.right - dp(14f), top, "＋", "add_attachment")
        if (SurveyObjectStripPolicy.showAllRecords(draft.attachments.size)) roundButton(canvas, panelRect.right - dp(58f), top, "≡", "survey_object_list")
    }
    // Divider along the bottom of the 60dp strip.
    line(canvas, panelRect.left, top + dp(59f), panelRect.right, top + dp(59f), SurveyPageTokens.line, dp(1f))
}

/**
 * Width is name plus optional number with a 6dp gap, 14dp padding per side, and 12dp for the issue
 * dot, capped at 140dp. For example, a 60px name with issues gives 100.
 */
private fun PropertySurveyView.itemWidth(item: SurveyObjectStripPolicy.Item): Float {
    // Uses the same size and medium typeface that drawItem uses for names, so the measured width
    // matches.
    textPaint.textSize = dp(14.5f) * resources.configuration.fontScale
    textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val content = textPaint.measureText(item.name) + if (item.number.isNotEmpty()) textPaint.measureText(item.number) + dp(6f) else 0f
    return (content + dp(28f + if (item.hasIssues) 12f else 0f)).coerceAtMost(dp(140f))
}

private fun PropertySurveyView.drawItem(canvas: Canvas, item: SurveyObjectStripPolicy.Item, rect: RectF, viewport: RectF? = null) {
    fillRound(canvas, rect, dp(18f), if (item.selected) SurveyPageTokens.ink else SurveyPageTokens.surface)
    var x = rect.left + dp(14f)
    if (item.number.isNotEmpty()) {
        surveyText(canvas, item.number, x, rect.centerY() + dp(5f), if (item.selected) Color.rgb(189, 189, 194) else SurveyPageTokens.ink2, dp(14.5f))
        // Measures the number with whatever paint state surveyText just left.
        textPaint.textSize = dp(14.5f) * resources.configuration.fontScale
        x += textPaint.measureText(item.number) + dp(6f)
    }
    // The name is ellipsized to fit before the right padding, which widens to 26dp when the issue
    // dot needs room.
    surveyText(canvas, surveyEllipsize(item.name, rect.right - x - dp(if (item.hasIssues) 26f else 14f), dp(14.5f)), x, rect.centerY() + dp(5f), if (item.selected) Color.WHITE else SurveyPageTokens.ink, dp(14.5f), medium = true)
    if (item.hasIssues) {
        paint.color = SurveyPageTokens.amberDot
        paint.style = Paint.Style.FILL
        canvas.drawCircle(rect.right - dp(17f), rect.centerY(), dp(3f), paint)
    }
    val hitRect = RectF(rect)
    // intersect shrinks the hit area to the visible part, and chips scrolled fully out of the
    // viewport register no tap.
    if (viewport == null || hitRect.intersect(viewport)) {
        buttonHits += PropertySurveyView.ButtonHit(hitRect, "survey_object|${item.id}")
    }
    // Spoken label: optional number and space, name, selected or unselected, then a missing-items
    // note when flagged.
    surveyStripLabels[item.id] = "${item.number.takeUnless(String::isBlank)?.let { "$it " }.orEmpty()}${item.name}，${if (item.selected) "已选中" else "未选中"}${if (item.hasIssues) "，有缺项" else ""}"
}

private fun PropertySurveyView.roundButton(canvas: Canvas, right: Float, top: Float, label: String, hitKey: String) {
    // A 38dp circle whose right edge is `right`, spanning 11–49dp below top.
    val rect = RectF(right - dp(38f), top + dp(11f), right, top + dp(49f))
    fillRound(canvas, rect, dp(19f), SurveyPageTokens.surface)
    strokeRound(canvas, rect, dp(19f), Color.rgb(217, 217, 222), dp(1.5f))
    // The plus glyph is drawn larger with a lower baseline than other labels.
    surveyText(canvas, label, rect.centerX(), rect.centerY() + dp(if (label == "＋") 8f else 6f), SurveyPageTokens.ink, if (label == "＋") dp(25f) else dp(20f), center = true)
    buttonHits += PropertySurveyView.ButtonHit(rect, hitKey)
}

fun PropertySurveyView.surveyText(
    canvas: Canvas, value: String, x: Float, y: Float, color: Int, size: Float,
    bold: Boolean = false, alignRight: Boolean = false, center: Boolean = false, medium: Boolean = false,
) {
    textPaint.color = color
    // Callers pass unscaled sizes; the user's font scale is applied here.
    textPaint.textSize = size * resources.configuration.fontScale
    textPaint.typeface = Typeface.create(if (medium) "sans-serif-medium" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    textPaint.textAlign = when {
        center -> Paint.Align.CENTER
        alignRight -> Paint.Align.RIGHT
        else -> Paint.Align.LEFT
    }
    canvas.drawText(value, x, y, textPaint)
}

fun PropertySurveyView.surveyEllipsize(value: String, width: Float, size: Float): String {
    textPaint.textSize = size * resources.configuration.fontScale
    textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Text that already fits is returned unchanged.
    if (textPaint.measureText(value) <= width) return value
    var result = value
    // Trims one character at a time until text plus ellipsis fits. If nothing fits, the result is
    // a lone "…".
    while (result.isNotEmpty() && textPaint.measureText("$result…") > width) result = result.dropLast(1)
    return "$result…"
}

fun PropertySurveyView.surveySectionText(canvas: Canvas, value: String, x: Float, y: Float) {
    var cursor = x
    // Draws each code point separately with 1dp extra spacing; measureText uses the size
    // surveyText just set.
    value.codePoints().toArray().forEach { codePoint ->
        val character = String(Character.toChars(codePoint))
        surveyText(canvas, character, cursor, y, SurveyPageTokens.ink2, dp(13f), bold = true)
        cursor += textPaint.measureText(character) + dp(1f)
    }
}
