/*
 * Draws one survey field row onto a Canvas and handles taps on its inline choice chips.
 * drawSurveyFieldRow gets the field's geometry from the current page layout and reads values from
 * the house fields or from the matching attachment row. It draws the card, the wrapped label, and
 * then either choice chips or the value text with its unit, pill and selector mark. As it draws,
 * it registers hit areas in buttonHits, fieldHits or readOnlyTargets. selectInlineSurveyChoice
 * parses the chip hit ids ("survey_choice|row|field|index") and writes the chosen value into the
 * draft. The helpers share textPaint, so each one sets the size and typeface before measuring.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import com.selterio.anyfield.propertysurvey.domain.SurveyConditionPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyDatePresentation
import com.selterio.anyfield.propertysurvey.domain.SurveyDefaultsPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.domain.VolumeSpecificationPolicy
import com.selterio.anyfield.propertysurvey.model.TemplateField

/**
 * Chips are used only for fields with at most two options that the policy accepts. The flag passed
 * to the policy is true only on attachment rows whose field is the attachment-type field or a
 * specification field (id "specification" or ending in ":specification").
 */
fun PropertySurveyView.inlineSurveyChoice(
    field: TemplateField,
    rowId: String?,
): Boolean =
    field.options.size <= 2 &&
        SurveyInlineChoicePolicy.eligible(
            field,
            rowId != null &&
                (
                    field.id == template.attachmentTypeFieldId ||
                        field.id == "specification" ||
                        field.id.endsWith(":specification")
                ),
        )

/**
 * Wraps each line of value greedily with breakText, so a paragraph becomes consecutive slices that
 * each fit maximumWidth.
 */
fun PropertySurveyView.surveyValueLines(
    value: String,
    maximumWidth: Float,
    size: Float = 15f,
): List<String> {
    // textPaint is shared, so size and typeface are set here so that breakText measures with the
    // font the caller draws with.
    textPaint.textSize = uiTextSize(dp(size))
    textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    return buildList {
        value.lines().forEach { paragraph ->
            if (paragraph.isEmpty()) add("")
            var remaining = paragraph
            while (remaining.isNotEmpty()) {
                // The width is floored at dp(size + 2) and the count at 1, so every pass consumes
                // at least one character and the loop ends even at tiny widths.
                val count = textPaint.breakText(
                    remaining,
                    true,
                    maximumWidth.coerceAtLeast(dp(size + 2f)),
                    null,
                ).coerceAtLeast(1)
                add(remaining.take(count))
                remaining = remaining.drop(count)
            }
        }
    }.ifEmpty { listOf("") }
}

/**
 * The value rectangle starts at the value's offset from the block top in the page layout and is
 * inset 20dp on both sides. When a unit is shown, the right edge moves in by the unit width plus
 * 8dp. Without geometry, rect is returned unchanged.
 */
fun PropertySurveyView.surveyFieldValueBounds(
    rect: RectF,
    field: TemplateField,
    rowId: String?,
): RectF {
    val geometry = surveyPageLayout(rowId).field(field.id) ?: return rect
    val top = rect.top + dp(geometry.value.top - geometry.block.top)
    // The unit is skipped when the label already contains it, which matches the unit rule used
    // while drawing.
    val unit = field.unit?.takeIf { !field.label.contains(it) }.orEmpty()
    textPaint.textSize = uiTextSize(dp(15f))
    val unitWidth = if (unit.isBlank()) 0f else textPaint.measureText(unit) + dp(8f)
    return RectF(
        rect.left + dp(20f),
        top,
        rect.right - dp(20f) - unitWidth,
        top + dp(geometry.value.height),
    )
}

fun PropertySurveyView.drawSurveyFieldRow(
    canvas: Canvas,
    bounds: RectF,
    field: TemplateField,
    value: String,
    rowId: String?,
) {
    // Without geometry for this field, nothing is drawn and no hit targets are added.
    val geometry = surveyCurrentPageLayout?.field(field.id) ?: return
    val values = if (rowId != null) {
        // An unknown rowId gives an empty map, so required is evaluated against no values.
        draft.attachments.firstOrNull { it.id == rowId }?.values ?: emptyMap()
    } else {
        draft.houseFields
    }
    val section = if (rowId == null) template.objectSectionId else template.attachmentSectionId
    val required = SurveyConditionPolicy.required(
        field,
        template,
        section,
        values,
    )
    // Both the field id and the row id must match, so the same field on another attachment row
    // stays inactive.
    val active = activeSurveyField?.fieldId == field.id &&
        activeSurveyField?.rowId == rowId
    // Errors are hidden while the field is being edited.
    val invalid = geometry.error != null && !active
    val box = RectF(
        bounds.left + dp(8f),
        bounds.top,
        bounds.right - dp(8f),
        bounds.bottom - dp(6f),
    )
    fillRound(canvas, box, dp(10f), if (invalid) SurveyPageTokens.redBg else Color.rgb(247, 247, 247))
    strokeRound(canvas, box, dp(10f), Color.rgb(232, 232, 232), dp(1f))
    if (active) {
        val layer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        // Two stacked shadows: a wide soft one and a tight one close to the card.
        for ((radius, offsetY, alpha) in listOf(Triple(28f, 10f, 0.09f), Triple(6f, 2f, 0.06f))) {
            // The alpha fraction is scaled to 0–255 and truncated; 0.09 gives 22 and 0.06 gives
            // 15.
            layer.setShadowLayer(dp(radius), 0f, dp(offsetY), Color.argb((alpha * 255).toInt(), 0, 0, 0))
            canvas.drawRoundRect(box, dp(16f), dp(16f), layer)
        }
        // An opaque white fill over the shadow passes leaves the shadows visible only outside the
        // card.
        fillRound(canvas, box, dp(16f), Color.WHITE)
        strokeRound(canvas, box, dp(16f), Color.argb(10, 0, 0, 0), dp(1f))
    }

    val leftX = bounds.left + dp(20f)
    val rightX = bounds.right - dp(20f)
    val valueBounds = surveyFieldValueBounds(bounds, field, rowId)
    // Required fields get " *" appended. Each wrapped label line sits 20dp·fontScale below the
    // previous one; at fontScale 1 the second line's baseline is 35dp below the label top.
    surveyValueLines(
        field.label + if (required) " *" else "",
        rightX - leftX,
        12f,
    ).forEachIndexed { index, line ->
        surveyText(
            canvas,
            line,
            leftX,
            bounds.top + dp(geometry.label.top - geometry.block.top + (index * 20f + 15f) * resources.configuration.fontScale),
            SurveyPageTokens.ink2,
            dp(12f),
        )
    }

    // Chips run left to right from leftX with 8dp gaps and do not wrap.
    if (inlineSurveyChoice(field, rowId)) {
        textPaint.textSize = uiTextSize(dp(15f))
        textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        var cursor = leftX
        field.options.forEachIndexed { choiceIndex, option ->
            val label = field.optionLabels[option] ?: option
            textPaint.textSize = uiTextSize(dp(15f))
            textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            // Chip width is the text width plus 32dp, with a minimum of 64dp. A 20dp label gives
            // 64dp; a 50dp label gives 82dp.
            val width = (textPaint.measureText(label) + dp(32f)).coerceAtLeast(dp(64f))
            val chip = RectF(cursor, valueBounds.top, cursor + width, valueBounds.top + dp(geometry.value.height))
            val selected = value == option
            fillRound(canvas, chip, dp(17f), if (selected) SurveyPageTokens.ink else SurveyPageTokens.surface)
            surveyText(
                canvas,
                label,
                chip.centerX(),
                chip.centerY() + dp(5.2f),
                if (selected) Color.WHITE else SurveyPageTokens.ink,
                dp(15f),
                center = true,
                bold = selected,
            )
            // The id encodes the row ("-" for house fields), the field id and the option index;
            // selectInlineSurveyChoice parses it back.
            buttonHits += PropertySurveyView.ButtonHit(chip, "survey_choice|${rowId ?: "-"}|${field.id}|$choiceIndex")
            cursor = chip.right + dp(8f)
        }
    } else {
        // A record variant is looked up only for attachment rows.
        val selectedVariant = rowId?.let {
            SurveyRecordVariantPolicy.selected(template, values)
        }
        val attachmentTypeSelector =
            rowId != null &&
                field.id == template.attachmentTypeFieldId &&
                template.attachmentTypes.isNotEmpty()
        // The specification input is the variant's "specification" input whose key for this
        // variant equals this field's id.
        val specification = selectedVariant?.inputFields
            ?.firstOrNull { it.fieldId == "specification" && it.key(selectedVariant.id) == field.id }
        // When the input lists no options, the variant's specificationOptions are used instead.
        // The comparison with == true turns a missing specification into false.
        val specificationSelector = !field.readOnly && specification?.let { input ->
            VolumeSpecificationPolicy.supportsOptions(
                input.options.map { it.first }
                    .ifEmpty { selectedVariant!!.specificationOptions },
                input.unit,
            )
        } == true
        // The attachment-type field shows the selected variant's unit; other fields show their
        // own. Blank units and units already in the label are dropped.
        val unit = (
            if (attachmentTypeSelector) selectedVariant?.unit.orEmpty() else field.unit
            )?.takeIf { it.isNotBlank() && !field.label.contains(it) }.orEmpty()
        var right = rightX
        textPaint.textSize = uiTextSize(dp(15f))
        val metrics = textPaint.fontMetrics
        // Multiline text hangs its first baseline 4dp below the value top. Single-line text is
        // centred vertically, and because ascent is negative, centerY minus half of (ascent +
        // descent) places the glyphs around the middle.
        val baseline = if (field.inputMode == "multiline") {
            valueBounds.top + dp(4f) - metrics.ascent
        } else {
            valueBounds.centerY() - (metrics.ascent + metrics.descent) / 2f
        }
        // Read-only fields and specification selectors reserve a pill at the right edge: 50×30dp
        // for a selector and 37×20dp otherwise. Only the selector pill becomes a button.
        val measurementMode = field.readOnly || specificationSelector
        if (measurementMode) {
            val width = dp(if (specificationSelector) 50f else 37f)
            val height = dp(if (specificationSelector) 30f else 20f)
            val pill = RectF(
                right - width,
                valueBounds.centerY() - height / 2f,
                right,
                valueBounds.centerY() + height / 2f,
            )
            fillRound(canvas, pill, dp(if (specificationSelector) 15f else 8f), SurveyPageTokens.surface)
            surveyText(
                canvas,
                if (specificationSelector) "" else "",
                pill.centerX(),
                pill.centerY() + dp(4.5f),
                if (specificationSelector) SurveyPageTokens.ink else SurveyPageTokens.ink2,
                dp(if (specificationSelector) 13f else 11.5f),
                bold = specificationSelector,
                center = true,
            )
            if (specificationSelector) {
                buttonHits += PropertySurveyView.ButtonHit(pill, "survey_specification|$rowId")
            }
            // Moving right leftward after each right-aligned item keeps the unit, the mark and the
            // value from overlapping.
            right = pill.left - dp(8f)
        }
        if (unit.isNotBlank()) {
            surveyText(canvas, unit, right, baseline, SurveyPageTokens.ink2, dp(15f), alignRight = true)
            // The size is reset before measuring so the unit width matches what was just drawn.
            textPaint.textSize = uiTextSize(dp(15f))
            right -= textPaint.measureText(unit) + dp(8f)
        }
        // The selector mark is drawn only for editable fields that are not specification
        // selectors, and it reserves 26dp.
        val selectable = field.inputMode in setOf("select", "multiselect", "date") ||
            attachmentTypeSelector ||
            specification != null
        if (selectable && !field.readOnly && !specificationSelector) {
            surveyText(canvas, "", right, baseline, Color.rgb(184, 184, 189), dp(18f), alignRight = true)
            right -= dp(26f)
        }

        // For the variant's measureMode field, the shown value comes from the policy rather than
        // from the stored string.
        val storedValue = selectedVariant
            ?.takeIf { field.id == "attachmentInput:${it.id}:measureMode" }
            ?.let(SurveyRecordVariantPolicy::measurementModeValue)
            ?: value
        // Blank values are handled first, so mapping to option labels or to the variant display
        // name applies only to non-blank values.
        val displaySource = when {
            storedValue.isBlank() && field.readOnly -> ""
            storedValue.isBlank() &&
                (selectable || specificationSelector) -> ""
            storedValue.isBlank() -> ""
            attachmentTypeSelector -> SurveyRecordVariantPolicy.displayName(template, values)
            // Multiselect tokens are separated by a full-width semicolon, and each token is
            // replaced by its label when one exists.
            field.inputMode == "multiselect" -> storedValue.split('；').joinToString("；") { token ->
                field.optionLabels[token] ?: token
            }
            else -> field.optionLabels[storedValue] ?: SurveyDatePresentation.display(field.inputMode, storedValue)
        }
        // The value text is not drawn while the field is active.
        if (!active) {
            val color = when {
                invalid -> SurveyPageTokens.red
                storedValue.isNotBlank() && !field.readOnly -> SurveyPageTokens.ink
                else -> SurveyPageTokens.ink2
            }
            val lines = if (field.inputMode == "multiline") {
                surveyValueLines(
                    value = displaySource,
                    maximumWidth = right - leftX,
                )
            } else {
                listOf(displaySource)
            }
            // At most three lines are drawn, 24dp·fontScale apart, and each is ellipsized to the
            // free width up to right.
            lines.take(3).forEachIndexed { index, line ->
                surveyText(
                    canvas,
                    surveyEllipsize(
                        line +
                            if (index == 2 && lines.size > 3) "" else "",
                        right - leftX,
                        dp(15f),
                    ),
                    leftX,
                    baseline + dp(index * 24f * resources.configuration.fontScale),
                    color,
                    dp(15f),
                )
            }
        }
    }

    // Error text is placed at its own geometry offset and is hidden while the field is active.
    geometry.error
        ?.takeIf { !active }
        ?.let {
            surveyText(canvas, "", leftX, bounds.top + dp(it.top - geometry.block.top + 12f), SurveyPageTokens.red, dp(12f))
        }

    // Editable non-inline fields get one hit area over the whole row, since inline fields rely on
    // their chip hits. Read-only fields get an accessibility target with an empty action.
    if (!field.readOnly) {
        if (!inlineSurveyChoice(field, rowId)) {
            fieldHits += PropertySurveyView.FieldHit(RectF(bounds), field.id, field.label, field.inputMode, rowId)
        }
    } else {
        readOnlyTargets += PropertySurveyView.AccessibleTarget(
            "readonly/$rowId/${field.id}",
            RectF(bounds),
            "${field.label}${SurveyDatePresentation.display(field.inputMode, value)}",
            false,
            {},
        )
    }
}

fun PropertySurveyView.selectInlineSurveyChoice(id: String) {
    val payload = id.split('|')
    // "-" in the row slot means the house fields.
    val rowId = payload.getOrNull(1)?.takeIf { it != "-" }
    val field = visibleSurveyFields(rowId).firstOrNull { it.id == payload.getOrNull(2) } ?: return
    // The field must still be visible and still inline, and the index must be a valid option;
    // otherwise the tap is ignored.
    if (!inlineSurveyChoice(field, rowId)) return
    val index = payload.getOrNull(3)?.toIntOrNull() ?: return
    val option = field.options.getOrNull(index) ?: return
    // The open editor is closed and the active field cleared before any value changes.
    host.closeSurveyEditor()
    activeSurveyField = null
    val values = if (rowId != null) {
        // An unknown row returns here, after the editor has already been closed.
        draft.attachments.firstOrNull { it.id == rowId }?.values ?: return
    } else {
        draft.houseFields
    }
    val key = rowId to field.id
    val sectionId = if (rowId == null) template.objectSectionId else template.attachmentSectionId
    val current = values[field.id].orEmpty()
    val required = SurveyConditionPolicy.required(field, template, sectionId, values)
    // The stored value is derived from the current value, the tapped option and whether the field
    // is required.
    val next = SurveyInlineChoicePolicy.valueAfterTap(
        current,
        option,
        required,
    )
    // The field is marked visited even when the tap leaves its value unchanged.
    visitedSurveyFields += key
    if (values[field.id].orEmpty() != next) {
        // Inside one mutation, the value is written, the host is notified, and derived values are
        // recalculated over the house or attachment field list.
        mutateSurvey {
            values[field.id] = next
            host.operatorFieldInput(draft, field, next)
            SurveyDefaultsPolicy.updateDerived(
                if (rowId == null) template.houseFields else template.attachmentFields,
                values,
                draft.houseId,
            )
        }
        // The choice is remembered only after it has actually changed.
        host.rememberSurveyValue(draft, sectionId, field, next, host.defaultIdentity())
    }
    // The view is redrawn in every case that gets this far.
    invalidate()
}
