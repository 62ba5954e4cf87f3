package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import com.selterio.anyfield.AnyWebHttpException
import java.io.File
import java.io.IOException
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Only messages containing CJK ideographs (U+4E00..U+9FFF) are shown to the user as-is.
internal fun collectionBusinessError(error: Throwable): String = when (error) {
    is AnyWebHttpException -> if (error.code.isBlank() && error.status != 401) {
        // Server text is shown only when there is no error code and no 401; otherwise NumberErrors
        // supplies the message.
        error.message?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } }
            ?: "操作未完成，请重试。"
    } else NumberErrors.message(error)
    is CollectionUploadException -> error.businessMessage
    is IOException -> "无法连接服务，请检查网络后重试。"
    is JSONException -> "项目配置不完整，请联系管理员重新发布。"
    is SecurityException -> "照片权限不足，请允许访问全部照片后重试。"
    else -> error.message
        ?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } }
        ?.takeUnless { message ->
            message.contains("Exception") || message.contains("/api/") || message.length > 300
        }
        ?: "操作未完成，请重试或联系管理员。"
}

internal fun recordCollectionFailure(context: Context, error: Throwable) {
    // Failures while recording are swallowed so reporting never throws.
    runCatching {
        val diagnostic = JSONObject()
            .put("at", Instant.now().toString())
            .put("type", error.javaClass.name)
            .put("businessReason", collectionBusinessError(error))
            .put("httpStatus", (error as? AnyWebHttpException)?.status ?: JSONObject.NULL)
            .put("stack", JSONArray(
                error.stackTrace.map { "${it.className}.${it.methodName}:${it.lineNumber}" },
            ))
        if (error is FieldLocationDiagnostic) diagnostic.put("diagnosticCode", error.code)
        if (error is AnyWebHttpException) {
            diagnostic.put("code", error.code).put("details", error.details)
        }
        error.cause?.let { cause ->
            diagnostic.put("causeType", cause.javaClass.name)
                .put(
                    "causeStack",
                    JSONArray(cause.stackTrace.map { "${it.className}.${it.methodName}:${it.lineNumber}" }),
                )
        }
        // The fixed file name means each failure overwrites the previous one, keeping only the
        // latest. This directory is excluded from backup.
        File(context.noBackupFilesDir, "mapgo-collection-diagnostic.json")
            .writeText(diagnostic.toString())
    }
}

internal fun dismissVisibleIme(activity: Activity): Boolean {
    val decor = activity.window.decorView
    val imeVisible = if (Build.VERSION.SDK_INT >= 30) {
        decor.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
    } else {
        // Before API 30, treat the keyboard as visible when it hides more than a quarter of the window.
        val visibleFrame = Rect()
        decor.getWindowVisibleDisplayFrame(visibleFrame)
        // With height 2000 and visible bottom 1400, 600 > 500 counts as visible.
        decor.height - visibleFrame.bottom > decor.height / 4
    }
    if (imeVisible) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(decor.windowToken, 0)
    }
    // Reports whether a keyboard was detected, not whether hiding succeeded.
    return imeVisible
}
