package com.selterio.anyfield

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selterio.anyfield.project.ProjectRepository

/**
 * The AnyField projects on this device, newest first: each opens in ProjectActivity. Also leads to
 * a new or joined project, the AnyField account, the help and the app's settings.
 */
class ProjectListActivity : Activity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(32))
        }
        val actions = LinearLayout(this).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8))
            listOf(
                "新建或加入" to NewProjectActivity::class.java,
                "账号与会员" to AccountActivity::class.java,
                "帮助" to AnyFieldHelpActivity::class.java,
                "设置" to GeneralSettingsActivity::class.java,
            ).forEachIndexed { index, (label, screen) ->
                addView(PaperUi.action(this@ProjectListActivity, label, strong = index == 0) {
                    startActivity(Intent(this@ProjectListActivity, screen))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(4)
                    marginEnd = dp(4)
                })
            }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PaperPalette.paper)
            addView(PaperUi.header(this@ProjectListActivity, "本机项目", { finish() }))
            addView(actions)
            addView(ScrollView(this@ProjectListActivity).apply {
                addView(PaperUi.formColumn(this@ProjectListActivity, list))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        applyAnyFieldSystemBars(root)
        applyAnyFieldPreferences()
    }

    /** Read again on each return, so a project just created, renamed or deleted shows as it is. */
    override fun onResume() {
        super.onResume()
        list.removeAllViews()
        val projects = runCatching { ProjectRepository(applicationContext).list() }
        projects.exceptionOrNull()?.let { list.addView(note("项目无法读取：${it.message}")) }
        val found = projects.getOrNull() ?: return
        if (found.isEmpty()) list.addView(note("本机还没有项目，可新建或加入项目"))
        found.forEach { project ->
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = PaperUi.panelSurface(this@ProjectListActivity)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(TextView(this@ProjectListActivity).apply {
                    text = project.name
                    textSize = 17f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(PaperPalette.ink)
                })
                addView(TextView(this@ProjectListActivity).apply {
                    text = "${project.templateName} · ${DateFormat.format("yyyy-MM-dd HH:mm", project.updatedAt)}" +
                        if (project.collaborationEnabled) " · 协作" else ""
                    textSize = 13f
                    setTextColor(PaperPalette.secondary)
                })
                isClickable = true
                setOnClickListener {
                    startActivity(
                        Intent(this@ProjectListActivity, ProjectActivity::class.java)
                            .putExtra(ProjectActivity.EXTRA_PROJECT_ID, project.id),
                    )
                }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }
    }

    private fun note(message: String) = TextView(this).apply {
        text = message
        textSize = 14f
        setTextColor(PaperPalette.secondary)
        setPadding(0, dp(24), 0, dp(24))
    }

    private fun dp(value: Int) = PaperUi.dp(this, value)
}
