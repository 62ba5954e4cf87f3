/*
 * Appends a record list to an existing LinearLayout without clearing it. It adds a header with the
 * form title and a 新建 action that calls create. When there are no records it adds an empty
 * message, and it adds one tappable 48dp row per record that calls select. Each row is followed by
 * a divider.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.selterio.anyfield.R

object CollectionRecordList {

  private fun Context.dp(value: Int) = CollectionUi.dp(this, value)

  fun render(context: Context, target: LinearLayout, form: SurveyForm, records: List<SurveyRecord>, select: (SurveyRecord) -> Unit, create: () -> Unit) {
    val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    header.addView(
      TextView(context).apply {
        text = context.getString(R.string.collection_record_list_title, form.name)
        textSize = 15f
        setTextColor(CollectionPalette.ink)
        gravity = Gravity.CENTER_VERTICAL
      },
      LinearLayout.LayoutParams(0, context.dp(48), 1f)
    )
    header.addView(
      CollectionUi.textAction(context, "新建", create).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
      },
      LinearLayout.LayoutParams(context.dp(72), context.dp(48))
    )
    target.addView(header)
    if (records.isEmpty()) {
      target.addView(
        TextView(context).apply {
          text = context.getString(R.string.collection_record_list_empty, form.name)
          textSize = 15f
          setTextColor(CollectionPalette.secondary)
          setPadding(0, context.dp(12), 0, context.dp(16))
        }
      )
    }
    records.forEach { record ->
      val quantityField = form.fields.firstOrNull { it.id == form.quantityField && !it.hidden }
      val quantity = record.values[form.quantityField].orEmpty()
      // Records without a label fall back to 未填写编号.
      val number = AttachmentPhotoRules.label(form, record).ifBlank { "未填写编号" }
      // For label 3, a field labelled 数量 and value 4, the title is 3 · 数量 followed by the field's
      // display form of 4; a blank value leaves just 3.
      val title = if (quantityField == null || quantity.isBlank()) number else number + " · " + quantityField.label + " " + SurveyFieldPolicy.display(quantityField, quantity)
      target.addView(
        CollectionUi.textAction(context, title) { select(record) }.apply {
          gravity = Gravity.CENTER_VERTICAL or Gravity.START
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
          setTextColor(CollectionPalette.ink)
          setPadding(0, 0, 0, 0)
          // Screen readers get the full title, because the visible text is cut to one line with an
          // ellipsis.
          contentDescription = title
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48))
      )
      target.addView(CollectionUi.divider(context))
    }
  }
}
