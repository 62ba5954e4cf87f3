/*
 * Normalizes survey measurement modes and area units, checks template unit setup, converts areas
 * between square meters and mu, and derives field values. Each unit check returns a user-facing
 * message, or null when the mode does not apply or the units fit. adoptedQuantity reads
 * "measureMode" and the matching measurement entries from a value map and multiplies them.
 * updateDerived writes that result, or the house id, into fields chosen by their defaultSource.
 */
package com.selterio.anyfield.propertysurvey.domain

import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import com.selterio.anyfield.propertysurvey.domain.form.PropertySurveyFormAdapter
import com.selterio.anyfield.propertysurvey.model.TemplateField
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object SurveyDefaultsPolicy {

    /**
     * Chinese labels and aliases map to one English key, so "count" and "数量" both become
     * "quantity"; an unknown mode comes back trimmed and otherwise unchanged.
     */
    fun canonicalMode(
        mode: String,
    ): String = when (mode.trim()) {
        "count", "数量", "计数", "直接数量", "quantity" -> "quantity"
        "长度", "直接长度", "length" -> "length"
        "面积", "直接面积", "area" -> "area"
        "体积", "直接体积", "volume" -> "volume"
        "长*宽", "长×宽", "lengthWidth" -> "lengthWidth"
        "长*高", "长×高", "lengthHeight" -> "lengthHeight"
        "长*宽*高", "长×宽×高", "lengthWidthHeight" -> "lengthWidthHeight"
        "quantityLength", "数量*长度", "数量×长度" -> "quantityLength"
        "quantityLengthWidth", "数量*长*宽", "数量×长×宽" -> "quantityLengthWidth"
        "quantityLengthWidthHeight", "数量*长*宽*高",
        "数量×长×宽×高",
        -> "quantityLengthWidthHeight"
        "areaHeight", "面积*高", "面积×高" -> "areaHeight"
        else -> mode.trim()
    }

    /**
     * Symbols and words for square meter collapse to "平方米"; null, blank or unknown input yields
     * null, which every caller treats as unsupported.
     */
    fun areaUnitName(unit: String?): String? = when (unit?.trim()) {
        "㎡", "m²", "m2", "平方米", "平米" -> "平方米"
        "亩" -> "亩"
        else -> null
    }

    /**
     * The mode is matched untrimmed, and only the two-dimensional product modes count; direct area
     * and the 长×宽×高 modes do not.
     */
    fun calculatedAreaMode(mode: String?): Boolean =
        mode in setOf(
            "长×宽",
            "长*宽",
            "lengthWidth",
            "长×高",
            "长*高",
            "lengthHeight",
            "数量×长×宽",
            "数量*长*宽",
            "quantityLengthWidth",
        )

    fun areaLengthUnitIssue(
        mode: String?,
        units: Map<String, String>,
    ): String? {
        // Modes outside the length-times-width or length-times-height families return null at
        // once, with no unit check.
        val fields = when (mode) {
            "长×宽", "长*宽", "lengthWidth",
            "数量×长×宽", "数量*长*宽", "quantityLengthWidth",
            -> listOf("length", "width")
            "长×高", "长*高", "lengthHeight" -> listOf("length", "height")
            else -> return null
        }
        // Each listed dimension needs the unit "米" or "m" after trimming; a missing key gives
        // null, which matches neither, so it fails.
        val supported = fields.all { key ->
            units[key]?.trim().let { unit -> unit == "米" || unit == "m" }
        }
        return if (supported) null else "长度录入单位未配置或不支持，请在项目模板中选择米"
    }

    fun areaMeasurementUnitIssue(
        mode: String?,
        unit: String?,
    ): String? {
        val directArea = mode in setOf("直接面积", "面积", "area")
        val calculatedArea = calculatedAreaMode(mode)
        // Quantity, length, volume and other modes need no area unit, so they pass with null.
        if (!directArea && !calculatedArea) return null
        return if (areaUnitName(unit) == null) {
            "面积单位未配置或不支持，请在项目模板中选择平方米或亩"
        } else null
    }

    fun areaInputUnitIssue(
        mode: String?,
        unit: String?,
        inputUnit: String?,
    ): String? = run {
        val directArea = mode in setOf("直接面积", "面积", "area")
        // Only direct-area modes check both the stored unit and the input unit; calculated modes
        // return null here.
        if (!directArea) return@run null
        if (
            areaUnitName(unit) == null ||
            areaUnitName(inputUnit) == null
        ) {
            "面积录入单位未配置或不支持，请在项目模板中选择平方米或亩"
        } else null
    }

    fun convertAreaQuantity(
        value: BigDecimal,
        inputUnit: String,
        outputUnit: String,
    ): BigDecimal? {
        // Either unit being unrecognized makes the whole conversion null rather than guessing.
        val input = areaUnitName(inputUnit) ?: return null
        val output = areaUnitName(outputUnit) ?: return null
        if (input == output) return value
        val muPerSquareMeter = BigDecimal("0.0015")
        if (input == "平方米" && output == "亩") {
            // Square meters to mu multiplies, so 1000 ㎡ gives 1000 × 0.0015 = 1.5000.
            return value * muPerSquareMeter
        }
        // Mu to square meters divides with 34-digit precision; 1 亩 gives 666.666…, whose integer
        // part has 3 digits, so the scale becomes 25.
        val divided = value.divide(muPerSquareMeter, MathContext.DECIMAL128)
        // Keep at most 28 significant digits in total, counting the integer part.
        val digits = divided.toBigInteger().toString().trimStart('0').length
        return divided.setScale(
            (28 - digits).coerceIn(0, 28),
            RoundingMode.HALF_UP,
        )
    }

    // Each part is length-prefixed so ids containing "|" cannot produce colliding keys.
    fun cacheKey(
        projectId: String,
        templateId: String,
        formId: String,
        fieldId: String,
    ): String = listOf(projectId, templateId, formId, fieldId)
        .joinToString("|") { value -> "${value.length}:$value" }

    fun initialValues(
        fields: List<TemplateField>,
        existing: Map<String, String>,
        houseId: String,
        today: String,
        previous: (String) -> String?,
    ): Map<String, String> {
        // Each template field is adapted by PropertySurveyFormAdapter.field before
        // FormRuleEvaluator builds the values; previous is passed through unchanged.
        return FormRuleEvaluator.initialValues(
            fields.map(PropertySurveyFormAdapter::field),
            existing,
            houseId,
            today,
            previous,
        )
    }

    fun normalizedRememberedValue(
        field: TemplateField,
        value: String,
    ): String? {
        val trimmed = value.trim()
        // Blank input, or a field whose defaultSource is not "previous", yields null, so nothing
        // is remembered.
        return trimmed.takeIf { it.isNotEmpty() && field.defaultSource == "previous" }
    }

    private fun adoptedQuantityPositive(
        values: Map<String, String>,
        id: String,
    ): BigDecimal? = values[id]
        ?.trim()
        ?.toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 }

    private fun adoptedQuantityProduct(
        values: Map<String, String>,
        vararg ids: String,
    ): BigDecimal? {
        // The return inside map exits adoptedQuantityProduct, so one missing or invalid factor
        // makes the whole product null.
        val quantities = ids.map { id ->
            adoptedQuantityPositive(values, id) ?: return null
        }
        // For example, length 2, width 1.5 and height 3 give 1 × 2 × 1.5 × 3 = 9.0.
        return quantities.fold(BigDecimal.ONE) { product, quantity ->
            product * quantity
        }
    }

    fun adoptedQuantity(values: Map<String, String>): String? {
        // The mode is trimmed before matching, and an unknown mode yields null.
        val value = when (values["measureMode"]?.trim()) {
            "quantity", "数量", "计数", "直接数量", "count" ->
                adoptedQuantityPositive(values, "quantity")
            "length", "长度", "直接长度" ->
                adoptedQuantityPositive(values, "length")
            "area", "面积", "直接面积" ->
                adoptedQuantityPositive(values, "area")
            "volume", "体积", "直接体积" ->
                adoptedQuantityPositive(values, "volume")
            "lengthWidth", "长*宽", "长×宽" ->
                adoptedQuantityProduct(values, "length", "width")
            "lengthHeight", "长*高", "长×高" ->
                adoptedQuantityProduct(values, "length", "height")
            "lengthWidthHeight", "长*宽*高", "长×宽×高" ->
                adoptedQuantityProduct(values, "length", "width", "height")
            "areaHeight", "面积*高", "面积×高" ->
                adoptedQuantityProduct(values, "area", "height")
            "quantityLength", "数量*长度", "数量×长度" ->
                adoptedQuantityProduct(values, "quantity", "length")
            "quantityLengthWidth", "数量*长*宽", "数量×长×宽" ->
                adoptedQuantityProduct(values, "quantity", "length", "width")
            "quantityLengthWidthHeight", "数量*长*宽*高", "数量×长×宽×高" ->
                adoptedQuantityProduct(values, "quantity", "length", "width", "height")
            else -> null
        } ?: return null
        // Trailing zeros are dropped and exponent form avoided, so 9.00 becomes "9" and 1E+2
        // becomes "100".
        return value.stripTrailingZeros().toPlainString()
    }

    fun updateDerived(
        fields: List<TemplateField>,
        values: MutableMap<String, String>,
        houseId: String,
    ) {
        // Fields are handled in list order. A measurement field gets the derived quantity, or is
        // removed from the map when none can be computed, so a stale value does not survive.
        fields.forEach { field ->
            when (field.defaultSource) {
                "houseId" -> values[field.id] = houseId
                "measurement" -> adoptedQuantity(values)?.let { values[field.id] = it }
                    ?: values.remove(field.id)
            }
        }
    }
}
