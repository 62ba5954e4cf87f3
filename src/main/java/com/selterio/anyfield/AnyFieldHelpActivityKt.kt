@file:JvmName("AnyFieldHelpActivityKt")

package com.selterio.anyfield

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

internal const val ANYFIELD_HELP_URL = "https://www.help.example/help/anyfield/"

internal fun Activity.openAnyFieldOnlineHelp() {
    try {
        // With no app to view the link, the exception is caught and a dialog suggests enabling a
        // browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANYFIELD_HELP_URL)))
    } catch (_: ActivityNotFoundException) {
        AlertDialog.Builder(this)
            .setTitle("无法打开在线帮助")
            .setMessage("请安装或启用浏览器后重试。也可在其他设备访问示例科技官网，在 AnyField 产品介绍页查看在线帮助。")
            .setPositiveButton("知道了", null)
            .show()
    }
}
