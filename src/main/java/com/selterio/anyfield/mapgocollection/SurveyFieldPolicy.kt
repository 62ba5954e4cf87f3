/*
 * Checks, filters, encodes and displays answers to survey fields. A choice option can depend on
 * other fields' answers through its whenAny maps. options() applies those conditions,
 * waitingParents() names the empty parent fields that block every option, and
 * initializationOrder() orders fields so parents come before the fields that depend on them.
 * Multi-choice answers are stored as a JSON string array, written by encodeChoices/quote and read
 * back by tryDecodeChoices. validate() combines all of these with date and decimal checks and
 * returns a message, or null when the value is accepted.
 */
package com.selterio.anyfield.mapgocollection

import java.math.BigDecimal
import java.math.BigInteger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

import org.json.JSONArray

object SurveyFieldPolicy {
    /**
     * Returns an empty list when no visible option has a group. Otherwise returns the distinct
     * groups in first-seen order, and "" counts as a group: visible groups "A","","A" give
     * ["A",""].
     */
    fun choiceGroups(options: List<SurveyOption>) =
        options.filterNot { it.hidden }.let { visible ->
            if (visible.none { it.group.isNotEmpty() }) emptyList() else visible.map { it.group }.distinct()
        }

    /**
     * The query is split on whitespace, and each term must appear, ignoring case, in the label or
     * the value. A blank query yields no terms, so all() is true and every visible option in the
     * group passes. A null group matches every group.
     */
    fun filteredChoices(options: List<SurveyOption>, group: String?, query: String) =
        query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.let { terms ->
            options.filter { item ->
                !item.hidden && (group == null || item.group == group) &&
                    terms.all { item.label.contains(it, true) || item.value.contains(it, true) }
            }
        }

    /**
     * An option is kept if any one of its whenAny maps matches completely, with an unanswered
     * field read as "". A null values map skips all conditions.
     */
    fun options(field: SurveyField, values: Map<String, String>? = null): List<SurveyOption> {
        return field.options.filter { option ->
            values == null || option.whenAny.isEmpty() ||
                option.whenAny.any { match -> match.all { (id, value) -> values[id].orEmpty() == value } }
        }
    }

    /**
     * Only reports parents when no option is currently available, so the result is empty whenever
     * options() finds something.
     */
    fun waitingParents(field: SurveyField, values: Map<String, String>? = null): List<String> {
        if (values == null || options(field, values).isNotEmpty()) return emptyList()
        val satisfiableMatches = field.options.flatMap { it.whenAny }.filter { match ->
            match.all { (id, value) ->
                val current = values[id].orEmpty()
                // A condition stays satisfiable while the parent field is still empty or already
                // holds the required value.
                current.isEmpty() || values[id] == value
            }
        }
        // Returns the empty parents whose required value is non-empty. For example,
        // {region:"north", city:""} with region unanswered gives ["region"]. The list is sorted so
        // its order is stable.
        return satisfiableMatches.flatMap { match -> match.filter { (id, value) -> values[id].orEmpty().isEmpty() && value.isNotEmpty() }.keys }
            .distinct().sorted()
    }

    /**
     * Manual entry is allowed only when conditions rule out every option and no parent is still
     * unanswered.
     */
    fun manual(field: SurveyField, values: Map<String, String>) =
        field.type == "single_choice" && field.allowManual && options(field, values).isEmpty() &&
            waitingParents(field, values).isEmpty()

    fun dependencies(field: SurveyField) =
        field.options.flatMap { it.whenAny }.flatMap { it.keys }.distinct().sorted()

    /**
     * Depth-first ordering. Parents are emitted before children; otherwise form order is kept. A
     * cycle fails the require with IllegalArgumentException, and an unknown parent id fails with
     * IllegalStateException.
     */
    fun initializationOrder(form: SurveyForm): List<SurveyField> {
        val completed = linkedSetOf<String>()
        val visiting = linkedSetOf<String>()
        val ordered = mutableListOf<SurveyField>()
        fun visit(field: SurveyField) {
            // Checking completed first lets a parent shared by several fields be visited once
            // without tripping the cycle check.
            if (field.id in completed) return
            require(visiting.add(field.id)) { "${form.name}的选项条件相互依赖，请联系管理员修改配置。" }
            dependencies(field).forEach { parentId ->
                visit(form.fields.firstOrNull { it.id == parentId }
                    ?: error("${field.label}的选项条件对应填写项不存在，请联系管理员修改配置。"))
            }
            visiting -= field.id
            completed += field.id
            ordered += field
        }
        form.fields.forEach(::visit)
        return ordered
    }

    fun quote(value: String): String {
        val builder = StringBuilder("\"")
        value.forEach { character ->
            when (character) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\u0022")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                '<' -> builder.append("\\u003C")
                '>' -> builder.append("\\u003E")
                '&' -> builder.append("\\u0026")
                '\'' -> builder.append("\\u0027")
                '+' -> builder.append("\\u002B")
                '`' -> builder.append("\\u0060")
                else -> if (character.code in 0x20..0x7E) builder.append(character)
                    else builder.append("\\u%04X".format(character.code))
            }
        }
        return builder.append('"').toString()
    }

    /**
     * Duplicates are dropped, keeping the first occurrence.
     */
    fun encodeChoices(choices: List<String>) = choices.distinct().joinToString(",", "[", "]", transform = ::quote)

    fun tryDecodeChoices(value: String): List<String>? {
        // An empty stored value means no selection, not an invalid value.
        if (value.isEmpty()) return emptyList()
        // The regex admits only an array of JSON strings with JSON whitespace. Numbers, nulls or
        // nesting return null before parsing.
        if (!Regex("""[ \t\r\n]*\[[ \t\r\n]*(?:"(?:[^"\\\u0000-\u001F]|\\(?:["\\/bfnrt]|u[0-9a-fA-F]{4}))*"[ \t\r\n]*(?:,[ \t\r\n]*"(?:[^"\\\u0000-\u001F]|\\(?:["\\/bfnrt]|u[0-9a-fA-F]{4}))*"[ \t\r\n]*)*)?\][ \t\r\n]*""")
                .matches(value))
            return null
        return runCatching {
            val values = JSONArray(value)
            List(values.length()) { index -> values.get(index) as? String
                ?: error("Invalid multi-choice element.") }
                .also { require(it.all(String::isNotEmpty)) { "Invalid multi-choice value." } }
        }.getOrNull()
    }

    /**
     * Invalid input becomes an empty list, so callers cannot tell it apart from no selection.
     */
    fun decodeChoices(value: String) = tryDecodeChoices(value).orEmpty()

    /**
     * Values that match no option, and undecodable multi-choice text, are shown as they are.
     */
    fun display(field: SurveyField, value: String) = when (field.type) {
        "single_choice" -> field.options.firstOrNull { it.value == value }?.label ?: value
        "multi_choice" -> tryDecodeChoices(value)
            ?.joinToString("、") { choice -> field.options.find { it.value == choice }?.label ?: choice }
            ?: value
        else -> value
    }

    // 2^96 - 1: bound for both the absolute value and the unscaled digits of accepted numbers.
    private val decimalLimit = BigInteger("79228162514264337593543950335")

    fun decimal(value: String): BigDecimal? = runCatching {
        // The length cap runs before the regex and before BigDecimal parsing. The regex accepts
        // forms like "1.", ".5" and "2e3".
        require(value.length <= 4000)
        require(Regex("""[+-]?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)(?:[eE][+-]?[0-9]+)?""").matches(value))
        BigDecimal(value).also { parsed ->
            val normalized = parsed.stripTrailingZeros()
            // Zero always passes. For any other value, the stripped scale must lie within ±28 and
            // the integer size within 2^96-1. "1e28" passes, while "1e29" fails on size and 29
            // decimal places fails on scale.
            require(parsed.abs() <= BigDecimal(decimalLimit) &&
                (parsed.signum() == 0 || (normalized.scale() in -28..28 &&
                    normalized.unscaledValue().abs().multiply(BigInteger.TEN.pow((-normalized.scale()).coerceAtLeast(0))) <= decimalLimit)))
        }
    }.getOrNull()

    fun validate(field: SurveyField, value: String, values: Map<String, String>,
                 required: Boolean = field.required && !field.hidden): String? {
        // A multi-choice value must decode, have no repeats, and use only currently available
        // options; otherwise the user is asked to choose again.
        val empty = if (field.type == "multi_choice") tryDecodeChoices(value)?.let { selected ->
            if (selected.distinct().size != selected.size ||
                selected.any { item -> options(field, values).none { it.value == item } })
                return "请重新选择${field.label}。"
            selected.isEmpty()
        } ?: return "请重新选择${field.label}。" else value.isBlank()
        // An empty optional value returns null at once and skips every later check.
        if (empty) return if (required) when (field.defaultSource) {
            "currentUser" -> "请先补充账号姓名。"
            else -> "请填写${field.label}。"
        } else null
        if (value.length > 4000) return "${field.label}不能超过 4000 个字符。"
        field.maxLength?.let { limit ->
            if (value.length > limit) return "${field.label}不能超过 $limit 个字符。"
        }
        when (field.type) {
            "date" -> if (!validDate(value)) return "${field.label}应填写有效日期。"
            "number" -> {
                val number = decimal(value) ?: return "${field.label}应填写有效数字。"
                field.min?.let { if (number < it) return "${field.label}不能小于 $it。" }
                field.max?.let { if (number > it) return "${field.label}不能大于 $it。" }
                // The integer test uses the stripped scale, so "5.00" counts as an integer. The
                // decimalPlaces test uses the raw scale, so "5.00" fails when places is 1, while
                // "1e3" counts as 0 places.
                if (field.integerOnly && number.stripTrailingZeros().scale() > 0)
                    return "${field.label}应填写整数。"
                field.decimalPlaces?.let { places ->
                    if (number.scale().coerceAtLeast(0) > places) return "${field.label}最多填写 $places 位小数。"
                }
            }
            "single_choice" -> {
                // Missing parent answers are reported before unknown values, so the user is asked
                // to fill the condition first.
                if (waitingParents(field, values).isNotEmpty()) return "请先填写${field.label}对应的选择条件。"
                val isKnown = options(field, values).any { it.value == value }
                if (!isKnown && !manual(field, values)) return "请重新选择${field.label}。"
            }
        }
        return null
    }

    fun validDate(value: String): Boolean =
        value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && runCatching {
            LocalDate.parse(value, DateTimeFormatter.ofPattern("uuuu-MM-dd")
                .withResolverStyle(ResolverStyle.STRICT)).year in 1..9999
        }.getOrDefault(false)
}
