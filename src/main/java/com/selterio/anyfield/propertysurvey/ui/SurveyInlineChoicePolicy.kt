/*
 * Decides whether a select field shows its options inline, and what value a tap on an inline
 * option gives.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.TemplateField

/** 可编辑的选择字段在 2–4 个选项且每个标签不超过 6 个字符时才内联显示；特殊字段除外。 */
object SurveyInlineChoicePolicy {
    /**
     * Labels are counted in Unicode code points, using the raw option value when no label exists;
     * five options always fail, whatever the label lengths.
     */
    fun eligible(field: TemplateField, specialField: Boolean = false): Boolean =
        !specialField &&
            !field.readOnly &&
            field.inputMode == "select" &&
            field.options.size in 2..4 &&
            field.options.all { (field.optionLabels[it] ?: it).codePointCount(0, (field.optionLabels[it] ?: it).length) <= 6 }

    /** 非必填时，再次点击已选分组项清空它。 */
    fun valueAfterTap(current: String, option: String, required: Boolean): String =
        if (current == option && !required) "" else option
}
