/*
 * Shows a minimal help screen whose single action opens the online help page through an
 * ACTION_VIEW intent. If no app can handle that intent, an alert dialog appears instead of a
 * crash.
 */
package com.selterio.anyfield

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout

class AnyFieldHelpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is set before any views are built. System bars and the keep-screen-on
        // preference are applied only after the content view is set.
        applyAnyFieldOrientation()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(PaperPalette.paper) }
        // The header's back callback simply finishes this activity.
        root.addView(PaperUi.header(this, "外调通在线帮助", { finish() }))
        root.addView(PaperUi.action(this, "打开在线帮助") { openAnyFieldOnlineHelp() })
        root.addView(PaperUi.companyFooter(this))
        setContentView(root)
        applyAnyFieldSystemBars(root)
        applyAnyFieldPreferences()
    }
}

internal const val ANYFIELD_HELP_URL = "https://www.help.example/help/anyfield/"

/**
 * startActivity throws ActivityNotFoundException when no installed app handles the view intent.
 * The dialog then tells the user to enable a browser.
 */
internal fun Activity.openAnyFieldOnlineHelp() {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANYFIELD_HELP_URL)))
    } catch (_: ActivityNotFoundException) {
        AlertDialog.Builder(this)
            .setTitle("无法打开在线帮助")
            .setMessage("请安装或启用浏览器后重试。也可在其他设备访问示例科技官网，在 AnyField 产品介绍页查看在线帮助。")
            .setPositiveButton("知道了", null)
            .show()
    }
}
