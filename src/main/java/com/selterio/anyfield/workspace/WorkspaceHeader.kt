package com.selterio.anyfield.workspace

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.PaperPalette
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.project.SurveyAnswerKey
import com.selterio.anyfield.propertysurvey.domain.ObjectNumberRule
import com.selterio.anyfield.template.SectionCardinality
import com.selterio.anyfield.template.TemplatePage

/**
 * Title row (software, project, current object, menu) above one tab per visible page. Assigns
 * projectTitle and objectSummary and fills tabButtons.
 */
internal fun ProjectActivity.buildHeader(pages: List<TemplatePage>): View {
    val header = ProjectWorkspaceModel.header(project.name, template)
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(PaperPalette.sheet)
    }
    val titleRow = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(6), dp(8), dp(2))
    }
    if (header.showBackButton) titleRow.addView(PaperUi.textAction(this, "返回") { finish() })
    titleRow.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(this@buildHeader).apply {
            text = header.softwareName
            textSize = 12f
            setTextColor(PaperPalette.muted)
        })
        projectTitle = TextView(this@buildHeader).apply {
            text = header.projectName
            textSize = 18f
            maxLines = 1
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(PaperPalette.ink)
        }
        addView(projectTitle)
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    objectSummary = TextView(this).apply {
        textSize = 14f
        setTextColor(PaperPalette.accent)
        setPadding(dp(8), 0, dp(8), 0)
        visibility = View.GONE
    }
    titleRow.addView(objectSummary)
    // An object workspace offers its object list on every page; closing it returns to the page.
    if (template.usesObjectWorkspace) {
        titleRow.addView(PaperUi.textAction(this, template.workspace.texts.listTitle) { currentPage?.let(::openObjectList) })
    }
    lateinit var menu: TextView
    menu = PaperUi.textAction(this, "菜单") { showProjectMenu(menu) }
    titleRow.addView(menu)
    root.addView(titleRow)
    val tabs = LinearLayout(this).apply { setPadding(dp(8), 0, dp(8), dp(4)) }
    tabButtons.clear()
    val tabIds = ProjectWorkspaceModel.tabIds(template)
    pages.filter { it.id in tabIds }.forEach { page ->
        val tab = PaperUi.textAction(this, page.title) { renderPage(page) }
        tabButtons[page.id] = tab
        tabs.addView(tab)
    }
    root.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(tabs)
    })
    root.addView(PaperUi.divider(this))
    refreshObjectSummary()
    return root
}

/**
 * Marks the page's tab and remembers the page as this project's last one.
 */
internal fun ProjectActivity.selectPageTab(page: TemplatePage) {
    currentPage = page
    tabButtons.forEach { (pageId, tab) ->
        val selected = pageId == page.id
        tab.setTextColor(if (selected) PaperPalette.accent else PaperPalette.secondary)
        tab.setTypeface(Typeface.create(tab.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL))
    }
    getSharedPreferences(ProjectActivity.PAGE_STORE, Context.MODE_PRIVATE).edit()
        .putString("page:${project.id}", page.id)
        .apply()
}

/**
 * Shows "<number label>：<identifier>" beside the title, or nothing for a blank identifier. An
 * object workspace names its current object; other templates show the object number of the
 * record selected in the section holding the number field.
 */
internal fun ProjectActivity.refreshObjectSummary(identifier: String = currentObjectIdentifier()) {
    if (!hasObjectSummary()) return
    objectSummary.text = if (identifier.isBlank()) "" else "${template.objectDefinition.numberLabel}：$identifier"
    objectSummary.visibility = if (identifier.isBlank()) View.GONE else View.VISIBLE
}

private fun ProjectActivity.currentObjectIdentifier(): String {
    if (template.usesObjectWorkspace) {
        return if (propertyWorkspace.initialized) currentPropertySurveyObjectIdentifier() else ""
    }
    val field = template.objectDefinition.numberField ?: return ""
    val section = template.pages.firstOrNull { it.id == field.pageId }
        ?.sections?.firstOrNull { it.id == field.sectionId } ?: return ""
    val recordId = if (section.cardinality == SectionCardinality.ONE) {
        SurveyAnswerKey.PRIMARY_RECORD_ID
    } else {
        selectedRepeatRecords["${field.pageId}/${field.sectionId}"] ?: return ""
    }
    return project.answer(field.pageId, field.sectionId, recordId, field.fieldId)
}

/**
 * The workspace switched objects: the header names the new one.
 */
internal fun ProjectActivity.onPropertySurveyObjectChanged(identifier: String) {
    refreshObjectSummary(identifier)
}

/**
 * Back from the object list to the page that opened it, or to the current page.
 */
internal fun ProjectActivity.onPropertySurveyObjectListClosed() {
    val pageId = objectListReturnPageId
    objectListReturnPageId = null
    if (!hasContentHost()) return
    (template.pages.firstOrNull { it.id == pageId } ?: currentPage)?.let(::renderPage)
}

/**
 * The workspace moved to another module on its own: its tab is marked, nothing is re-rendered.
 * "propertyPlan" pages stand under the "result" module, as buildPropertySurveyConfig names them.
 */
internal fun ProjectActivity.onWorkspaceModuleChanged(module: String) {
    if (!hasProject() || tabButtons.isEmpty()) return
    template.pages.firstOrNull { page ->
        page.id in tabButtons && (if (page.module == "propertyPlan") "result" else page.module) == module
    }?.let(::selectPageTab)
}

/**
 * An object workspace without a current object: asks for the first object number (left blank,
 * the workspace numbers it) or opens the object list.
 */
internal fun ProjectActivity.renderPropertyFirstNumber(page: TemplatePage) {
    val objectDefinition = template.objectDefinition
    val texts = template.workspace.texts
    val number = EditText(this).apply {
        hint = objectDefinition.numberLabel
        inputType = InputType.TYPE_CLASS_TEXT
        isSingleLine = true
        background = PaperUi.inputLine(this@renderPropertyFirstNumber)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        if (objectDefinition.autoIncrement) {
            runCatching { ObjectNumberRule.next(objectDefinition.prefix, objectDefinition.digits, emptyList()) }
                .onSuccess { setText(it) }
        }
    }
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(32))
        addView(pageTitle(page.title))
        addView(infoCard(texts.emptyText))
        addView(sectionTitle(objectDefinition.numberLabel))
        addView(number)
    }
    lateinit var start: TextView
    start = PaperUi.action(this, "新增", strong = true) {
        start.isEnabled = false
        createOrContinueHouse(
            number.text.toString().trim(),
            { !isFinishing && currentPage == page },
        ) { created ->
            start.isEnabled = true
            if (created && currentPage == page) renderPage(page)
        }
    }
    body.addView(start, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(16) })
    body.addView(PaperUi.textAction(this, texts.listTitle) { openObjectList(page) })
    contentHost.addView(ScrollView(this).apply { addView(PaperUi.formColumn(this@renderPropertyFirstNumber, body)) })
}

/**
 * Shows the workspace surface and opens the object list on it; closing the list returns to the page.
 */
private fun ProjectActivity.openObjectList(page: TemplatePage) {
    val surface = ensurePropertySurveySurface() ?: return
    objectListReturnPageId = page.id
    contentHost.removeAllViews()
    contentHost.addView(surface, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    if (!openPropertySurveyObjectList()) objectListReturnPageId = null
}
