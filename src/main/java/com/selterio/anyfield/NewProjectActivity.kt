/*
 * Runs a screen where the user creates a survey project in two steps (name plus local or
 * collaboration mode, then a template) or joins an existing project by typing or scanning an
 * invitation code. The wizard state lives in mutable fields. renderStep rebuilds the content area
 * for the current Step, and renderTemplates and renderSelection redraw the template list and
 * selection panel from the installed and published lists after each state change. Catalog refresh,
 * template download, cloud registration, invitation redemption and draft checkpoints run on daemon
 * threads and apply their results through runOnUiThread. A successful create or join removes the
 * stored draft, opens ProjectActivity and finishes.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.google.zxing.integration.android.IntentIntegrator
import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.access.AppAccessDraftStore
import com.selterio.anyfield.project.ProjectInvitationCode
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.application.WindowLayoutPolicy
import com.selterio.anyfield.template.AccessPolicy
import com.selterio.anyfield.template.InstalledTemplate
import com.selterio.anyfield.template.LocalTemplateOption
import com.selterio.anyfield.template.PublishedTemplateSummary
import com.selterio.anyfield.template.TemplateRepository
import com.selterio.anyfield.template.TemplateSelectionPolicy

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException
import org.json.JSONObject

/**
 * Also implements AppAccessDraftPreserver, so the wizard state can be written to a file store and
 * restored in onCreate when no saved-instance bundle is available.
 */
class NewProjectActivity : Activity(), AppAccessDraftPreserver {
    /**
     * NAME is the first screen and TEMPLATES the second. JOIN is reached only from NAME, and back
     * from TEMPLATES or JOIN returns to NAME. The step is persisted by its enum name.
     */
    private enum class Step { NAME, TEMPLATES, JOIN }

    private lateinit var templates: TemplateRepository
    private lateinit var projects: ProjectRepository
    /**
     * Assigned only by buildJoinStep. submitJoinCode and joinProject read it directly, so they
     * must only run after the join step has been built. onActivityResult checks isInitialized
     * instead.
     */
    private lateinit var shareCode: EditText
    /**
     * Assigned by buildTemplateStep and reassigned each time that step is rebuilt. After the step
     * changes, the field still points at the last views built, which are now detached.
     */
    private lateinit var templateListHost: LinearLayout
    /**
     * Same lifecycle as templateListHost. renderSelection returns early until it has been
     * assigned.
     */
    private lateinit var selectionHost: LinearLayout
    /**
     * Set in buildScreen. renderStep does nothing while it is null.
     */
    private var contentHost: FrameLayout? = null
    /**
     * Stays null until the join step has been built, so joinProject updates it with safe calls.
     */
    private var joinButton: TextView? = null
    private var step = Step.NAME
    private var projectName = ""
    private var collaborationEnabled = false
    /**
     * Id of a project created locally whose cloud registration may not have completed.
     * createProject reuses it on a retry instead of creating a second project, but only if name,
     * template, version and mode still match.
     */
    private var creatingProjectId: String? = null
    /**
     * Mirrors the share-code field through trackDraft, so the code survives step rebuilds, saved
     * state and draft checkpoints.
     */
    private var shareCodeDraft = ""
    private var installed: List<InstalledTemplate> = emptyList()
    private var published: List<PublishedTemplateSummary> = emptyList()
    /**
     * Becomes true only after the latest catalog refresh succeeds. It selects the status wording
     * on template cards.
     */
    private var catalogOnline = false
    /**
     * Guards against overlapping catalog refreshes. While it is true the list shows a loading
     * message and the create button is disabled.
     */
    private var refreshing = false
    /**
     * Non-null while a template download runs. Only one download at a time is allowed, and
     * createSelected is blocked until it clears.
     */
    private var downloadingTemplateId: String? = null
    /**
     * Failure text from the last refresh. It is cleared when a refresh starts, and while non-blank
     * it adds a retry button.
     */
    private var catalogMessage = ""
    /**
     * May name an installed template, an online-only template, or nothing. A value that matches no
     * template leaves the panel asking for a selection.
     */
    private var selectedTemplateId: String? = null
    /**
     * True only while a collaboration project is being registered in the cloud. It disables the
     * create button and blocks back navigation.
     */
    private var creating = false
    /**
     * Prevents a second invitation redemption while one is in flight.
     */
    private var joining = false
    /**
     * True from preserveForAppAccess until resumeAfterAppAccess. The checkpoint thread reads it
     * after writing, so a resume that happens mid-write still ends with the stored draft removed.
     */
    private var accessDraftHeld = false

    /**
     * Created lazily under noBackupFilesDir. Drafts are keyed "new-project" and use the same
     * "creation.*" keys as the instance-state bundle.
     */
    private val accessDraftStore by lazy {
        AppAccessDraftStore(File(noBackupFilesDir, "app-access-drafts-v1"))
    }
    /**
     * Re-evaluated on every read from the current screen width, so a configuration change is
     * reflected on the next render.
     */
    private val tablet: Boolean
        get() = WindowLayoutPolicy.isWide(resources.configuration.screenWidthDp.toFloat())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        // A saved-instance bundle takes precedence. Otherwise the stored string map is copied into
        // a Bundle so that the reads below work the same way for both sources.
        val restoredDraft = savedInstanceState ?: accessDraftStore.read("new-project")?.let {
            Bundle().apply { it.forEach { (key, value) -> putString(key, value) } }
        }
        // A missing or unrecognised step name falls back to NAME.
        step = restoredDraft?.getString("creation.step")
            ?.let { stored -> Step.entries.firstOrNull { it.name == stored } }
            ?: Step.NAME
        projectName = restoredDraft?.getString("creation.name").orEmpty()
        // Only the exact string "true" enables collaboration; anything else, including a missing
        // key, means a local project.
        collaborationEnabled = restoredDraft?.getString("creation.collaboration") == "true"
        // Blank values map to null, matching the empty string that preserveForAppAccess writes
        // when no project is pending.
        creatingProjectId = restoredDraft?.getString("creation.pending-project")
            ?.takeIf { it.isNotBlank() }
        shareCodeDraft = restoredDraft?.getString("creation.code").orEmpty()
        selectedTemplateId = restoredDraft?.getString("creation.template")
        templates = TemplateRepository(this)
        projects = ProjectRepository(this)
        // The installed templates and cached catalog are loaded before the first render, so the
        // template step shows something without waiting for the network.
        installed = templates.installedTemplates()
        published = templates.cachedPublishedCatalog()
        // buildScreen must run before renderStep, because it creates contentHost; renderStep
        // silently does nothing without it.
        setContentView(buildScreen())
        applyAnyFieldSystemBars(findViewById<View>(android.R.id.content)!!)
        applyAnyFieldPreferences()
        renderStep()
        // advanceFromName normally starts the refresh, so a screen restored directly onto the
        // template step has to start it here.
        if (step == Step.TEMPLATES) refreshCatalog()
    }

    /**
     * Keys mirror the reads in onCreate. Null values for the pending project and the template are
     * stored as absent strings.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("creation.step", step.name)
        outState.putString("creation.name", projectName)
        outState.putString("creation.collaboration", collaborationEnabled.toString())
        outState.putString("creation.pending-project", creatingProjectId)
        outState.putString("creation.code", shareCodeDraft)
        outState.putString("creation.template", selectedTemplateId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Snapshots the current fields on the UI thread, turning nulls into empty strings, then writes
     * them on a daemon thread. The callback always runs on the UI thread with the write's Result,
     * including a failure.
     */
    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) {
        accessDraftHeld = true
        val draft = mapOf(
            "creation.step" to step.name,
            "creation.name" to projectName,
            "creation.code" to shareCodeDraft,
            "creation.template" to selectedTemplateId.orEmpty(),
            "creation.collaboration" to collaborationEnabled.toString(),
            "creation.pending-project" to creatingProjectId.orEmpty(),
        )
        Thread({
            val result = runCatching { accessDraftStore.write("new-project", draft) }
            runOnUiThread {
                onComplete(result)
                // If resumeAfterAppAccess ran while the write was still in progress, its remove
                // came first and the freshly written draft would remain, so it is removed again
                // here.
                if (!accessDraftHeld) accessDraftStore.remove("new-project")
            }
        }, "anyfield-creation-checkpoint").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Clears the flag first, so a checkpoint that is still writing will also discard its file when
     * it finishes.
     */
    override fun resumeAfterAppAccess() {
        accessDraftHeld = false
        accessDraftStore.remove("new-project")
    }

    /**
     * Pushes every text change into the given setter as it happens. Both fields call setText
     * before attaching this, so the restored text does not echo back.
     */
    private fun trackDraft(editText: EditText, update: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit
            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = update(sequence?.toString().orEmpty())
            override fun afterTextChanged(sequence: Editable?) = Unit
        })
    }

    /**
     * A vertical column: a header whose back action goes to handleBack, contentHost taking all
     * remaining height via weight 1 with zero height, then a footer.
     */
    private fun buildScreen(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(PaperPalette.paper)
        addView(PaperUi.header(this@NewProjectActivity, "\u65b0\u5efa\u9879\u76ee", ::handleBack))
        contentHost = FrameLayout(this@NewProjectActivity)
        addView(contentHost, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        addView(PaperUi.companyFooter(this@NewProjectActivity))
    }

    /**
     * Replaces the whole step view on every call. Any view-level state such as focus or errors is
     * lost, so anything that must persist has to live in fields.
     */
    private fun renderStep() {
        val host = contentHost ?: return
        host.removeAllViews()
        val content = when (step) {
            Step.NAME -> buildNameStep()
            Step.TEMPLATES -> buildTemplateStep()
            Step.JOIN -> buildJoinStep()
        }
        host.addView(content, FrameLayout.LayoutParams(-1, -1))
    }

    private fun buildNameStep(): View {
        val nameInput = EditText(this).apply {
            hint = "\u4f8b\u5982\uff1a\u4e1c\u98ce\u6751\u623f\u5c4b\u8c03\u67e5"
            setText(projectName)
            // Puts the cursor after any restored name.
            setSelection(text.length)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT
            textSize = 17f
            setTextColor(PaperPalette.ink)
            setHintTextColor(PaperPalette.muted)
            setPadding(dp(16), 0, dp(16), 0)
            background = PaperUi.inputLine(this@NewProjectActivity)
        }.also { input ->
            trackDraft(input) { projectName = it }
            // The keyboard's done action goes through the same validation as the next-step button.
            input.submitOnImeDone { advanceFromName(input) }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(if (tablet) 30 else 20),
                dp(if (tablet) 44 else 26),
                dp(if (tablet) 30 else 20),
                dp(24),
            )
        }
        content.addView(stepText("\u7b2c 1 \u6b65\uff0c\u5171 2 \u6b65"))
        content.addView(titleText("\u586b\u5199\u9879\u76ee\u540d\u79f0"), marginParams(bottom = 18, top = 10))
        content.addView(nameInput, LinearLayout.LayoutParams(-1, dp(54)))
        content.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            // Two buttons: false is the local option and true the collaboration option. The
            // checked one reflects the restored collaborationEnabled value.
            listOf(false to "\u672c\u673a\u9879\u76ee", true to "\u534f\u4f5c\u9879\u76ee").forEach { (value, label) ->
                addView(RadioButton(this@NewProjectActivity).apply {
                    // Each button needs a distinct id for RadioGroup to keep only one of them
                    // checked.
                    id = View.generateViewId()
                    tag = if (value) "new-project-collaboration" else "new-project-local"
                    text = label
                    textSize = 15f
                    setTextColor(PaperPalette.ink)
                    buttonTintList = ColorStateList.valueOf(PaperPalette.ink)
                    isChecked = collaborationEnabled == value
                    // Only a button becoming checked writes the field. The other button's
                    // unchecked callback is ignored, so the field always holds the chosen value.
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) collaborationEnabled = value
                    }
                }, LinearLayout.LayoutParams(0, dp(48), 1f))
            }
        }, marginParams(top = 12))
        content.addView(
            PaperUi.action(this, "\u4e0b\u4e00\u6b65\uff1a\u9009\u62e9\u6a21\u677f", true) {
                advanceFromName(nameInput)
            },
            marginParams(height = 50, top = 18),
        )
        content.addView(PaperUi.divider(this), marginParams(height = 1, top = 30, bottom = 20))
        content.addView(
            PaperUi.action(this, "\u52a0\u5165\u5df2\u6709\u9879\u76ee") {
                // Keeps the trimmed name without validating it, so returning from the join step
                // shows what was typed.
                projectName = nameInput.text.toString().trim()
                dismissVisibleIme()
                step = Step.JOIN
                renderStep()
            },
            marginParams(height = 48),
        )
        PaperUi.revealOnFocus(nameInput)
        // The predicate lets the initial focus request be abandoned once the user has left the
        // name step or the activity is finishing.
        PaperUi.requestInitialInput(nameInput) { step == Step.NAME && !isFinishing }
        // Tablets cap the column at 680dp and centre it. Phones pass Int.MAX_VALUE, which
        // centeredScroll treats as full width.
        return centeredScroll(content, if (tablet) 680 else Int.MAX_VALUE)
    }

    /**
     * Trims before validating, so an input of "   " becomes "" and is rejected with an error on
     * the field. A valid name moves to TEMPLATES and starts a catalog refresh.
     */
    private fun advanceFromName(input: EditText) {
        projectName = input.text.toString().trim()
        if (projectName.isBlank()) {
            input.error = "\u8bf7\u8f93\u5165\u9879\u76ee\u540d\u79f0"
            input.requestFocus()
            return
        }
        dismissVisibleIme()
        step = Step.TEMPLATES
        renderStep()
        refreshCatalog()
    }

    /**
     * Builds fresh list and selection hosts every time, replacing the lateinit fields that
     * renderTemplates and renderSelection draw into.
     */
    private fun buildTemplateStep(): View {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(if (tablet) 24 else 16),
                dp(if (tablet) 20 else 14),
                dp(if (tablet) 24 else 16),
                dp(12),
            )
        }
        content.addView(stepText("\u7b2c 2 \u6b65\uff0c\u5171 2 \u6b65"))
        content.addView(titleText("\u9009\u62e9\u8c03\u67e5\u6a21\u677f"), marginParams(bottom = 14, top = 6))
        templateListHost = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        selectionHost = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = PaperUi.panelSurface(this@NewProjectActivity)
            elevation = dp(2).toFloat()
        }
        // Tablets show the list and the selection panel side by side in a 3:2 weight split, each
        // scrolling independently. Phones scroll only the list and keep the panel fixed beneath
        // it.
        if (tablet) {
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(ScrollView(this@NewProjectActivity).apply {
                    addView(templateListHost)
                }, LinearLayout.LayoutParams(0, -1, 3f).apply {
                    marginEnd = dp(18)
                })
                addView(ScrollView(this@NewProjectActivity).apply {
                    addView(selectionHost)
                }, LinearLayout.LayoutParams(0, -1, 2f))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            content.addView(ScrollView(this).apply {
                addView(templateListHost)
            }, LinearLayout.LayoutParams(-1, 0, 1f))
            content.addView(selectionHost, marginParams(top = 10))
        }
        // Fills the new hosts before the step view is attached.
        renderTemplates()
        return content
    }

    /**
     * Recreates the code field on every visit and restores its text from shareCodeDraft.
     */
    private fun buildJoinStep(): View {
        shareCode = EditText(this).apply {
            hint = "\u8f93\u5165 6\u201312 \u4f4d\u5171\u4eab\u7801"
            setSingleLine(true)
            // The capital-letters flag only asks the keyboard for upper case. Validity is decided
            // by ProjectInvitationCode.parse in joinProject.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            textSize = 17f
            setTextColor(PaperPalette.ink)
            setHintTextColor(PaperPalette.muted)
            setPadding(dp(16), 0, dp(16), 0)
            background = PaperUi.inputLine(this@NewProjectActivity)
            setText(shareCodeDraft)
            trackDraft(this) { shareCodeDraft = it }
            submitOnImeDone { submitJoinCode() }
        }
        PaperUi.revealOnFocus(shareCode)
        val empty = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(if (tablet) 30 else 20),
                dp(if (tablet) 44 else 26),
                dp(if (tablet) 30 else 20),
                dp(24),
            )
        }
        empty.addView(titleText("\u52a0\u5165\u5df2\u6709\u9879\u76ee"), marginParams(bottom = 20))
        empty.addView(
            PaperUi.action(this, "\u626b\u63cf\u9879\u76ee\u4e8c\u7ef4\u7801", true) { scanCode() },
            marginParams(height = 50),
        )
        empty.addView(TextView(this).apply {
            text = "\u6216\u8f93\u5165\u5171\u4eab\u7801"
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(PaperPalette.muted)
            setPadding(0, dp(24), 0, dp(14))
        })
        empty.addView(shareCode, LinearLayout.LayoutParams(-1, dp(54)))
        joinButton = PaperUi.action(this, "\u52a0\u5165\u9879\u76ee") {
            submitJoinCode()
        }
        empty.addView(joinButton, marginParams(height = 48, top = 16))
        return centeredScroll(empty, if (tablet) 680 else Int.MAX_VALUE)
    }

    /**
     * Reads the live field, not shareCodeDraft, so the check applies to exactly what is displayed.
     */
    private fun submitJoinCode() = joinProject(shareCode.text.toString())

    /**
     * Redraws the template list from TemplateSelectionPolicy.sections. Each section heading shows
     * its count. The online section shows exactly one outcome, chosen in order: loading,
     * online-only cards, failure message, a note when published entries exist but none are
     * online-only, or a not-yet-loaded note.
     */
    private fun renderTemplates() {
        if (!::templateListHost.isInitialized) return
        templateListHost.removeAllViews()
        val sections = TemplateSelectionPolicy.sections(installed, published)
        templateListHost.addView(sectionTitle("\u672c\u673a\u53ef\u7528", sections.local.size))
        if (sections.local.isEmpty()) {
            templateListHost.addView(emptyText("\u672c\u673a\u8fd8\u6ca1\u6709\u53ef\u7528\u6a21\u677f"))
        } else sections.local.forEach { templateListHost.addView(localTemplateCard(it)) }
        templateListHost.addView(sectionTitle("\u5728\u7ebf\u6a21\u677f", sections.onlineOnly.size), marginParams(top = 18))
        when {
            refreshing -> templateListHost.addView(emptyText("\u6b63\u5728\u8bfb\u53d6\u5728\u7ebf\u6a21\u677f\u2026"))
            sections.onlineOnly.isNotEmpty() -> sections.onlineOnly.forEach {
                templateListHost.addView(onlineTemplateCard(it))
            }
            catalogMessage.isNotBlank() -> templateListHost.addView(emptyText(catalogMessage))
            published.isNotEmpty() -> templateListHost.addView(
                emptyText(if (catalogOnline) "\u6240\u6709\u5728\u7ebf\u6a21\u677f\u5747\u5df2\u5728\u672c\u673a" else "\u663e\u793a\u4e0a\u6b21\u8bfb\u53d6\u7684\u6a21\u677f\u76ee\u5f55"),
            )
            catalogMessage.isNotBlank() -> templateListHost.addView(emptyText(catalogMessage))
            else -> templateListHost.addView(emptyText("\u5728\u7ebf\u76ee\u5f55\u5c1a\u672a\u8bfb\u53d6"))
        }
        // The retry button appears only after a failed refresh, and never while a refresh is
        // running.
        if (catalogMessage.isNotBlank() && !refreshing) {
            templateListHost.addView(
                PaperUi.action(this, "\u91cd\u65b0\u8bfb\u53d6\u5728\u7ebf\u6a21\u677f") {
                    refreshCatalog()
                },
                marginParams(height = 48, top = 8),
            )
        }
        // The selection panel is redrawn after every list redraw, so its label and enabled state
        // stay consistent with the list.
        renderSelection()
    }

    /**
     * Offers an update action only when the option reports an available update. The action's label
     * changes while this same template is downloading.
     */
    private fun localTemplateCard(option: LocalTemplateOption): View {
        val template = option.installed
        val summary = option.published
        val status = TemplateSelectionPolicy.status(option, catalogOnline, refreshing)
        val update = option.updateAvailable.let { available ->
            if (!available) null else {
                val label = if (downloadingTemplateId == template.definition.id) "\u66f4\u65b0\u4e2d\u2026" else "\u66f4\u65b0"
                // The non-null assertion relies on an option with an available update also
                // carrying its published summary. Downloading with createAfterDownload false only
                // refreshes the installed list.
                label to { downloadTemplate(summary!!, createAfterDownload = false) }
            }
        }
        return templateCard(
            templateId = template.definition.id,
            name = template.definition.name,
            supplement = template.definition.description,
            status = status,
            memberOnly = template.definition.access == AccessPolicy.MEMBER,
            action = update,
        )
    }

    /**
     * Online-only cards carry no action button; the only way to use one is to select it and then
     * create. The status shows the catalog source and the published version.
     */
    private fun onlineTemplateCard(summary: PublishedTemplateSummary): View {
        val source = if (catalogOnline) "\u5728\u7ebf" else "\u4e0a\u6b21\u8bfb\u53d6"
        return templateCard(
            templateId = summary.templateId,
            name = summary.name,
            supplement = summary.description,
            status = "$source ${summary.version} \u00b7 \u672a\u4e0b\u8f7d",
            memberOnly = summary.access == AccessPolicy.MEMBER,
            action = null,
        )
    }

    /**
     * Builds one card. Tapping it records the template id and redraws the whole list, which moves
     * the highlight and updates the selection panel.
     */
    private fun templateCard(
        templateId: String,
        name: String,
        supplement: String,
        status: String,
        memberOnly: Boolean,
        action: Pair<String, () -> Unit>?,
    ): View {
        val selected = selectedTemplateId == templateId
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(13), dp(12), dp(13))
            background = if (selected) selectedSurface() else PaperUi.panelSurface(this@NewProjectActivity)
            elevation = dp(if (selected) 3 else 1).toFloat()
            isClickable = true
            isFocusable = true
            setOnClickListener {
                selectedTemplateId = templateId
                renderTemplates()
            }
            addView(LinearLayout(this@NewProjectActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@NewProjectActivity).apply {
                    text = name
                    textSize = 17f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(PaperPalette.ink)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                if (memberOnly) {
                    addView(TextView(this@NewProjectActivity).apply {
                        text = "\u4f1a\u5458"
                        textSize = 11f
                        setTextColor(PaperPalette.accent)
                        setPadding(dp(8), dp(4), dp(4), dp(4))
                    })
                }
            })
            if (supplement.isNotBlank()) {
                addView(TextView(this@NewProjectActivity).apply {
                    text = supplement
                    textSize = 13f
                    setTextColor(PaperPalette.secondary)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(5), 0, 0)
                })
            }
            addView(LinearLayout(this@NewProjectActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@NewProjectActivity).apply {
                    text = status
                    textSize = 12f
                    // The status uses the accent colour only when the card has an update action.
                    setTextColor(if (action != null) PaperPalette.accent else PaperPalette.muted)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                if (action != null) {
                    addView(PaperUi.action(this@NewProjectActivity, action.first) {
                        action.second()
                    }.apply { minWidth = dp(78) }, LinearLayout.LayoutParams(-2, dp(38)).apply {
                        marginStart = dp(10)
                    })
                }
            }, marginParams(top = 8))
            // Setting the layout params here means the plain addView(card) calls in
            // renderTemplates apply the bottom margin.
            layoutParams = marginParams(bottom = 9)
        }
    }

    /**
     * Resolves the selected id against both sections, checking local first, and builds the panel
     * heading, summary and create button.
     */
    private fun renderSelection() {
        if (!::selectionHost.isInitialized) return
        selectionHost.removeAllViews()
        selectionHost.addView(TextView(this).apply {
            text = if (tablet) "\u521b\u5efa\u9879\u76ee" else "\u5df2\u9009\u6a21\u677f"
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(PaperPalette.ink)
        })
        val sections = TemplateSelectionPolicy.sections(installed, published)
        val local = sections.local.firstOrNull { it.installed.definition.id == selectedTemplateId }
        val online = sections.onlineOnly.firstOrNull { it.templateId == selectedTemplateId }
        // When nothing matches, for example because the selected template has left the catalog,
        // the panel shows only a prompt and no button.
        if (local == null && online == null) {
            selectionHost.addView(TextView(this).apply {
                text = "\u8bf7\u9009\u62e9\u4e00\u4e2a\u6a21\u677f"
                textSize = 14f
                setTextColor(PaperPalette.muted)
                setPadding(0, dp(10), 0, dp(6))
            })
            return
        }
        // At least one of local and online is non-null here, so the assertion is only reached when
        // local is null and online is set.
        val name = local?.installed?.definition?.name ?: online!!.name
        // Shows the version that creation will actually use: the published version when an update
        // is pending, otherwise the installed one. For example, installed 1.0 with published 1.2
        // and an update available displays 1.2.
        val version = local?.takeIf { it.updateAvailable }?.published?.version
            ?: local?.installed?.definition?.version
            ?: online!!.version
        if (tablet) {
            selectionHost.addView(TextView(this).apply {
                text = projectName
                textSize = 20f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(PaperPalette.ink)
                setPadding(0, dp(14), 0, dp(6))
            })
        }
        selectionHost.addView(TextView(this).apply {
            text = "$name \u00b7 $version"
            textSize = 14f
            setTextColor(PaperPalette.secondary)
            maxLines = if (tablet) 3 else 2
            setPadding(0, dp(6), 0, dp(10))
        })
        // Any template download counts as busy, not only the selected one. The creating label
        // takes priority over the download label.
        val busy = downloadingTemplateId != null || creating
        val label = when {
            creating -> "\u6b63\u5728\u521b\u5efa\u9879\u76ee\u2026"
            busy -> "\u6b63\u5728\u4e0b\u8f7d\u6a21\u677f\u2026"
            online != null -> "\u4e0b\u8f7d\u6a21\u677f\u5e76\u521b\u5efa\u9879\u76ee"
            local?.updateAvailable == true -> "\u66f4\u65b0\u6a21\u677f\u5e76\u521b\u5efa\u9879\u76ee"
            else -> "\u521b\u5efa\u9879\u76ee"
        }
        selectionHost.addView(
            PaperUi.action(this, label, true) { createSelected() }.apply {
                // Also disabled during a catalog refresh, because sections may change when it
                // completes.
                isEnabled = !busy && !refreshing
                alpha = if (isEnabled) 1f else 0.55f
            },
            marginParams(height = 50),
        )
    }

    /**
     * Runs only one refresh at a time. It clears the old failure message and redraws immediately
     * so the loading state shows, then fetches the catalog on a daemon thread.
     */
    internal fun refreshCatalog() {
        if (refreshing) return
        refreshing = true
        catalogMessage = ""
        if (::templateListHost.isInitialized) renderTemplates()
        Thread({
            val result = runCatching { templates.refreshPublishedCatalog() }
            runOnUiThread {
                // Results that arrive after finish() are dropped.
                if (isFinishing) return@runOnUiThread
                refreshing = false
                result.onSuccess {
                    // On success the fetched list replaces the published list. catalogMessage
                    // stays empty because it was cleared when the refresh started.
                    published = it
                    catalogOnline = true
                }.onFailure {
                    catalogOnline = false
                    // On failure the previous published list is kept. The message wording depends
                    // on whether any template is installed locally.
                    catalogMessage = if (installed.isEmpty()) {
                        "\u65e0\u6cd5\u8bfb\u53d6\u5728\u7ebf\u6a21\u677f\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
                    } else {
                        "\u5728\u7ebf\u76ee\u5f55\u6682\u4e0d\u53ef\u7528"
                    }
                }
                // Redraws only if the template step is still showing.
                if (step == Step.TEMPLATES) renderTemplates()
            }
        }, "AnyField-template-catalog").also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * A local match takes precedence. If it has a pending update, the template is downloaded and
     * then the project is created; otherwise the project is created directly. An online-only match
     * is downloaded first. No match shows feedback and does nothing else.
     */
    internal fun createSelected() {
        if (downloadingTemplateId != null) return
        val sections = TemplateSelectionPolicy.sections(installed, published)
        sections.local.firstOrNull { it.installed.definition.id == selectedTemplateId }?.let { option ->
            if (option.updateAvailable) {
                // requireNotNull throws IllegalArgumentException if an option with an update has
                // no published summary.
                downloadTemplate(requireNotNull(option.published), createAfterDownload = true)
            } else {
                createProject(option.installed)
            }
            return
        }
        val summary = sections.onlineOnly.firstOrNull { it.templateId == selectedTemplateId }
        if (summary == null) {
            PaperUi.feedback(this, "\u8bf7\u9009\u62e9\u8c03\u67e5\u6a21\u677f")
            return
        }
        downloadTemplate(summary, createAfterDownload = true)
    }

    /**
     * Refuses to start while another download is running. Marking the id before redrawing makes
     * the card and button show the in-progress state at once.
     */
    private fun downloadTemplate(
        summary: PublishedTemplateSummary,
        createAfterDownload: Boolean,
    ) {
        if (downloadingTemplateId != null) return
        downloadingTemplateId = summary.templateId
        renderTemplates()
        Thread({
            val result = runCatching { templates.downloadTemplate(summary) }
            runOnUiThread {
                // Also checks isDestroyed, because the callback may arrive after teardown.
                if (isFinishing || isDestroyed) return@runOnUiThread
                downloadingTemplateId = null
                result.onSuccess { template ->
                    installed = templates.installedTemplates()
                    selectedTemplateId = template.definition.id
                    if (createAfterDownload) {
                        createProject(template)
                    } else {
                        renderTemplates()
                        PaperUi.feedback(this, "\u6a21\u677f\u5df2\u66f4\u65b0")
                    }
                }
                result.onFailure {
                    renderTemplates()
                    // Shows the exception message when there is one, otherwise a generic failure
                    // text.
                    PaperUi.feedback(this, it.message ?: "\u6a21\u677f\u4e0b\u8f7d\u5931\u8d25", true)
                }
            }
        }, "AnyField-template-download").also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * A collaboration project requires a signed-in account. Without one, the account screen opens
     * and nothing is created, so the user has to trigger creation again after signing in.
     */
    private fun createProject(template: InstalledTemplate) {
        if (creating) return
        if (collaborationEnabled && !AnyWebClient(this).isSignedIn()) {
            PaperUi.feedback(this, "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\uff0c\u518d\u521b\u5efa\u534f\u4f5c\u9879\u76ee")
            startActivity(
                Intent(this, AccountActivity::class.java)
                    .putExtra("return_on_login", true),
            )
            return
        }
        // Any exception thrown inside, including the mismatch errors below, reaches onFailure and
        // is shown as feedback.
        runCatching {
            // On a retry the pending project is reused only if its name, template id, template
            // version and mode still equal the current choices. A missing or mismatched project
            // raises an error instead of creating a second project.
            creatingProjectId?.let { pendingId ->
                val pending = projects.find(pendingId)
                    ?: throw IllegalArgumentException("\u9879\u76ee\u5df2\u4e0d\u5b58\u5728")
                if (pending.name != projectName || pending.templateId != template.definition.id ||
                    pending.templateVersion != template.definition.version ||
                    pending.collaborationEnabled != collaborationEnabled
                ) {
                    throw IllegalArgumentException("\u539f\u9879\u76ee\u521b\u5efa\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u5148\u6309\u539f\u540d\u79f0\u548c\u6a21\u677f\u91cd\u8bd5")
                }
                pending
            } ?: projects.create(
                name = projectName,
                template = template,
                collaborationEnabled = collaborationEnabled,
                localAccountId = if (collaborationEnabled) {
                    // The account id is attached only to collaboration projects; local projects
                    // get null.
                    AnyWebClient(this).accountId
                } else null,
            ).also { creatingProjectId = it.id }
        }.onSuccess { project ->
            if (!project.collaborationEnabled) {
                finishCreation(project)
                return
            }
            // Setting creating before redrawing switches the button to its progress label and
            // blocks back navigation.
            creating = true
            renderSelection()
            // The session captured before registration is compared with the current session
            // afterwards. If the account changed in between, the result is discarded and the local
            // project is kept.
            val session = AnyWebClient(this).captureSession()
            Thread({
                val result = runCatching {
                    // The project returned by registration is what finishCreation receives on
                    // success.
                    ProjectCloudSync.registerProject(applicationContext, project.id)
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    creating = false
                    val currentSession = AnyWebClient(this).captureSession()
                    if (currentSession != session) {
                        renderSelection()
                        PaperUi.feedback(
                            this,
                            "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u672c\u673a\u8d44\u6599\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c",
                            true,
                        )
                        return@runOnUiThread
                    }
                    // On failure creatingProjectId is kept, so pressing create again takes the
                    // reuse path above.
                    result.onSuccess { finishCreation(it) }
                    result.onFailure {
                        renderSelection()
                        PaperUi.feedback(
                            this,
                            (it.message ?: "\u534f\u4f5c\u9879\u76ee\u521b\u5efa\u5931\u8d25") +
                                "\uff1b\u672c\u673a\u8d44\u6599\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5",
                            true,
                        )
                    }
                }
            }, "AnyField-project-create").also {
                it.isDaemon = true
                it.start()
            }
        }.onFailure {
            PaperUi.feedback(this, it.message ?: "\u521b\u5efa\u9879\u76ee\u5931\u8d25", true)
        }
    }

    /**
     * Removes the stored draft, queues the creation for metadata sync and starts a retry pass,
     * then opens the project by id and finishes this screen.
     */
    private fun finishCreation(project: SurveyProject) {
        accessDraftStore.remove("new-project")
        ProjectMetadataSync.queueCreated(this, project)
        ProjectMetadataSync.retryAsync(this)
        startActivity(
            Intent(this, ProjectActivity::class.java)
                .putExtra("project_id", project.id),
        )
        finish()
    }

    /**
     * Launches a ZXing scan with the app's own capture activity, an empty prompt, no beep and
     * orientation unlocked. The result arrives in onActivityResult.
     */
    internal fun scanCode() {
        dismissVisibleIme()
        val integrator = IntentIntegrator(this)
        integrator.setCaptureActivity(AnyFieldScanActivity::class.java)
        integrator.setPrompt("")
        integrator.setBeepEnabled(false)
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
    ) {
        // parseActivityResult returns null for requests that are not scans, and those are passed
        // to the superclass. A cancelled scan returns a result with null contents, so nothing
        // changes.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            result.contents?.let { scanned ->
                if (::shareCode.isInitialized) {
                    // A scanned value that parses as an invitation is shown in normalised form;
                    // otherwise the raw text is shown and joinProject will reject it. setText also
                    // updates shareCodeDraft through trackDraft. The join is not submitted
                    // automatically.
                    shareCode.setText(ProjectInvitationCode.parse(scanned) ?: scanned)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Validates the code before any network work and reports a bad format on the field itself. The
     * client is bound to the session captured here, so every request in this join uses one
     * account.
     */
    private fun joinProject(rawValue: String) {
        if (joining) return
        val code = ProjectInvitationCode.parse(rawValue) ?: run {
            shareCode.error = "\u5171\u4eab\u7801\u683c\u5f0f\u65e0\u6548"
            return
        }
        val session = AnyWebClient(this).captureSession()
        val client = AnyWebClient(this, session)
        if (!client.isSignedIn()) {
            PaperUi.feedback(this, "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\uff0c\u518d\u52a0\u5165\u9879\u76ee")
            startActivity(
                Intent(this, AccountActivity::class.java)
                    .putExtra("return_on_login", true),
            )
            return
        }
        // Input and button stay disabled until the background result has been applied.
        joining = true
        shareCode.isEnabled = false
        joinButton?.apply {
            isEnabled = false
            text = "\u6b63\u5728\u52a0\u5165\u2026"
        }
        Thread({
            val result = runCatching {
                // Posts the parsed code as an authenticated request. getJSONObject throws if the
                // response has no "project" object, and that exception becomes the failure result.
                val cloud = client.request(
                    "/api/v1/project-invitations/redeem",
                    "POST",
                    payload = JSONObject().put("code", code),
                    authenticated = true,
                ).getJSONObject("project")
                val template = ensureJoinedTemplate(cloud, client)
                // After the template is ready, the app's current session is compared with the one
                // bound to the client. If it changed, the join fails before anything is imported
                // locally.
                val currentSession = AnyWebClient(applicationContext).captureSession()
                if (currentSession != client.captureSession()) {
                    throw IllegalArgumentException(
                        "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u91cd\u65b0\u52a0\u5165",
                    )
                }
                projects.importJoinedProject(cloud, client.accountId, template)
            }
            runOnUiThread {
                // Results that arrive after finish() or destroy are dropped without restoring the
                // controls.
                if (isFinishing || isDestroyed) return@runOnUiThread
                joining = false
                shareCode.isEnabled = true
                joinButton?.apply {
                    isEnabled = true
                    text = "\u52a0\u5165\u9879\u76ee"
                }
                result.onSuccess { project ->
                    accessDraftStore.remove("new-project")
                    startActivity(
                        Intent(this, ProjectActivity::class.java)
                            .putExtra("project_id", project.id),
                    )
                    finish()
                }
                result.onFailure {
                    PaperUi.feedback(this, it.message ?: "\u52a0\u5165\u9879\u76ee\u5931\u8d25", true)
                }
            }
        }, "AnyField-project-join").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Reuses an installed template only if its id matches the snapshot's templateId and its
     * version and content digest match the cloud template. Otherwise the snapshot JSON and digest
     * are handed to the repository, which fetches files through the client. The second download
     * argument is true only for paths starting with /api/projects/.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun ensureJoinedTemplate(
        cloud: JSONObject,
        client: AnyWebClient,
    ): InstalledTemplate {
        val snapshot = cloud.getJSONObject("templateSnapshot")
        val cloudTemplate = cloud.getJSONObject("template")
        val version = cloudTemplate.getString("version")
        val digest = cloudTemplate.getString("digest")
        val existing = templates.installedTemplates().firstOrNull { installed ->
            installed.definition.id == snapshot.getString("templateId") &&
                installed.definition.version == version &&
                installed.contentSha256 == digest
        }
        if (existing != null) {
            // Its return value is ignored. An exception it throws still propagates into
            // joinProject's runCatching and aborts the join.
            templates.filesFor(existing.definition)
            return existing
        }
        val snapshotText = cloud.getJSONObject("templateSnapshot").toString()
        return templates.prepareProjectSnapshot(snapshotText, digest) { path ->
            client.download(path, path.startsWith("/api/projects/"))
        }
    }

    /**
     * Ignored while a collaboration project is registering. If dismissVisibleIme reports that it
     * closed a keyboard, that press does nothing else. Otherwise NAME closes the screen and the
     * other steps return to NAME.
     */
    internal fun handleBack() {
        if (creating) return
        if (dismissVisibleIme()) return
        when (step) {
            Step.NAME -> finish()
            Step.TEMPLATES, Step.JOIN -> {
                step = Step.NAME
                renderStep()
            }
        }
    }

    /**
     * Routes the system back button through the same logic as the header back action.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() = handleBack()

    /**
     * fillViewport lets short content fill the height. The inner FrameLayout centres the content
     * horizontally, either at a fixed dp width or, with the Int.MAX_VALUE sentinel, at full width.
     */
    private fun centeredScroll(content: View, maxWidthDp: Int): View =
        ScrollView(this).apply {
            isFillViewport = true
            addView(FrameLayout(this@NewProjectActivity).apply {
                addView(
                    content,
                    FrameLayout.LayoutParams(
                        if (maxWidthDp == Int.MAX_VALUE) {
                            FrameLayout.LayoutParams.MATCH_PARENT
                        } else {
                            dp(maxWidthDp)
                        },
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    ),
                )
            }, ViewGroup.LayoutParams(-1, -2))
        }

    private fun titleText(value: String): TextView = TextView(this).apply {
        text = value
        textSize = if (tablet) 24f else 22f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(PaperPalette.ink)
    }

    private fun stepText(value: String): TextView = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(PaperPalette.muted)
    }

    /**
     * Renders the title, two spaces, then the count.
     */
    private fun sectionTitle(title: String, count: Int): TextView = TextView(this).apply {
        text = "$title  $count"
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(PaperPalette.ink)
        setPadding(dp(2), dp(5), dp(2), dp(10))
    }

    private fun emptyText(value: String): TextView = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(PaperPalette.muted)
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(20), dp(12), dp(20))
    }

    /**
     * A flat grey rounded rectangle that marks the selected template card.
     */
    private fun selectedSurface(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.rgb(229, 229, 229))
        cornerRadius = dp(16).toFloat()
    }

    /**
     * Non-negative width and height are treated as dp values. Negative values pass through
     * unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2). For example, height 50 becomes dp(50),
     * and the default height of -2 means wrap content.
     */
    private fun marginParams(
        width: Int = -1,
        height: Int = -2,
        top: Int = 0,
        bottom: Int = 0,
    ): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        if (width >= 0) dp(width) else width,
        if (height >= 0) dp(height) else height,
    ).apply {
        topMargin = dp(top)
        bottomMargin = dp(bottom)
    }

    /**
     * Truncates rather than rounds. At density 1.5, dp(13) gives 19.5, which becomes 19.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
