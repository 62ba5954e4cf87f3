package com.selterio.anyfield

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

class AnyFieldHelpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(PaperPalette.paper) }
        // The header's back action finishes this activity.
        root.addView(PaperUi.header(this, "外调通在线帮助", { finish() }))
        root.addView(PaperUi.action(this, "打开在线帮助") { openAnyFieldOnlineHelp() })
        root.addView(PaperUi.companyFooter(this))
        setContentView(root)
        // Runs after setContentView, so root is already the content view.
        applyAnyFieldSystemBars(root)
        applyAnyFieldPreferences()
    }
}
