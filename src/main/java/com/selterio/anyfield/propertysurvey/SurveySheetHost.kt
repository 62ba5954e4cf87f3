/*
 * Adds phone-layout sheet helpers to the workspace controller: an object menu placed at an anchor,
 * a scrollable list of all records, and a photo category sheet. The list and category helpers
 * close any open survey editor before building their sheet. The category sheet's refresh callback
 * is kept in surveyPhotoCategoryRefresh so other controller code can redraw it. The callback is
 * cleared on release only while it is still the one stored there.
 */
package com.selterio.anyfield.propertysurvey

import android.graphics.RectF
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto
import com.selterio.anyfield.propertysurvey.ui.SurveyPageTokens
import com.selterio.anyfield.propertysurvey.ui.SurveyPhotoCategorySheet
import com.selterio.anyfield.propertysurvey.ui.SurveySheets

// Phone-layout sheets for the survey object menu, the object list and photo categories.
fun PropertySurveyWorkspaceController.showPhoneSurveyObjectMenu(
    anchor: RectF,
    items: List<String>,
    onSelect: (Int) -> Unit,
) = SurveySheets.objectMenu(
    activity,
    RectF(anchor).apply {
        // The anchor is copied and then shifted by paperView's position on screen, turning
        // paper-relative coordinates into screen coordinates while leaving the caller's rectangle
        // unchanged.
        val origin = IntArray(2)
        paperView.getLocationOnScreen(origin)
        offset(origin[0].toFloat(), origin[1].toFloat())
    },
    items,
    onSelect,
)

fun PropertySurveyWorkspaceController.showPhoneSurveyObjectList(
    items: List<Pair<String, String>>,
    onSelect: (Int) -> Unit,
) {
    closeSurveyEditor()
    val sheet = SurveySheets.sheet(activity, "全部记录", "")
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // The index passed to onSelect is the row's position in items, not an id.
    items.forEachIndexed { index, (name, status) ->
        column.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 10.dp, 20.dp, 10.dp)
            addView(SurveySheets.label(activity, name, 16.5f))
            addView(SurveySheets.label(activity, status, 12.5f, SurveyPageTokens.ink2).also { label ->
                val dot = status.indexOf('●')
                // Text stays in the secondary ink; only the status dot is tinted amber.
                if (dot >= 0) {
                    // The span covers exactly one character; for a status "ab ● c" the dot is at
                    // index 3, so characters 3 to 4 are tinted.
                    label.text = SpannableString(status).apply {
                        setSpan(
                            ForegroundColorSpan(SurveyPageTokens.amberDot),
                            dot,
                            dot + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    }
                }
            })
            setOnClickListener {
                // The sheet is dismissed before onSelect runs, so the callback is free to open
                // another sheet.
                sheet.dialog.dismiss()
                onSelect(index)
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 62.dp))
    }
    // The scroll area is fixed at 60% of the screen height whatever the item count; for example, a
    // 2000 px screen gives 1200 px, holding many 62dp rows.
    sheet.body.addView(
        ScrollView(activity).apply { addView(column) },
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.6f).toInt(),
        ),
    )
}

fun PropertySurveyWorkspaceController.showPhoneSurveyPhotoCategory(
    title: String,
    minimum: Int,
    photos: () -> List<SurveyPhoto>,
    onDelete: (String) -> Unit,
    onCapture: () -> Unit,
    onImport: () -> Unit,
) {
    closeSurveyEditor()
    // Declared before it has a value because the view and release lambdas need it, yet it only
    // exists once show returns.
    lateinit var refresh: () -> Unit
    // Each viewing gets a fresh photos() list, and a deletion there also redraws this category
    // sheet.
    val view = { photo: SurveyPhoto ->
        viewSurveyPhotos(title, photos(), photo.id) { deletedId ->
            onDelete(deletedId)
            refresh()
        }
    }
    // The identity check keeps an older sheet's release from clearing the refresh of a newer sheet
    // that replaced it.
    val release = {
        if (surveyPhotoCategoryRefresh === refresh) {
            surveyPhotoCategoryRefresh = null
        }
    }
    refresh = SurveyPhotoCategorySheet.show(
        activity,
        title,
        minimum,
        photos,
        view,
        onDelete,
        onCapture,
        onImport,
        release,
    )
    surveyPhotoCategoryRefresh = refresh
}
