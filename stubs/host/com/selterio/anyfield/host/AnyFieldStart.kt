// The start of AnyField on this machine: Robolectric stands in for the device. Not part of the app.
// It starts the program the way Android does (the manifest's Application, then the launcher
// activity) with the replacement servers (stubs/server) answering the hosts it calls, brings up
// each activity the program starts, writes a PNG of every screen it reaches to target/start/ and
// prints the screen's texts. -Dstart.script="text;text;…" presses the views with those texts in
// turn; "@allow"/"@deny" answer a pending permission request, "@back" presses Back.
package com.selterio.anyfield.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit
import com.selterio.anyfield.stubserver.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-port-xhdpi")
class AnyFieldStart {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val out = File(System.getProperty("start.out") ?: "target/start")
    private var screens = 0

    @Test
    fun start() {
        AnyFieldProcess.device(app)
        out.deleteRecursively(); out.mkdirs()
        StubServer.startOnce()
        println("== Application: ${app.javaClass.name}")
        open(AnyFieldProcess.launcher(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
        System.getProperty("start.script").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            println("== 操作：$step")
            if (stack.isEmpty()) { println("应用已退出，余下操作不再执行"); return }
            perform(step); settle()
        }
    }

    private fun open(intent: Intent) {
        // The system's permission dialog is answered by the script (@allow/@deny).
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return println("== 系统权限请求（@allow / @deny 答复）")
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        val type = runCatching { Class.forName(requireNotNull(name)).asSubclass(Activity::class.java) }.getOrElse {
            println("== 无法打开 ${name ?: intent}：这个类还不在构建中"); return
        }
        val previous = stack.lastOrNull()
        previous?.pause()
        stack += Robolectric.buildActivity(type, intent).setup()
        previous?.stop()
    }

    /**
     * Runs the main thread and waits for background work until nothing changes for a while; each
     * screen the program moves to on the way is shown, and the last one in any case.
     */
    private fun settle() {
        var quiet = 0
        var shown = false
        for (round in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            val top = stack.lastOrNull()
            shadowOf(app).nextStartedActivity?.let { open(it) }
            stack.lastOrNull()?.takeIf { it.get().isFinishing }?.let { finished ->
                stack.remove(finished); finished.pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
            }
            if (stack.lastOrNull() !== top) {
                shadowOf(Looper.getMainLooper()).idle()
                show(); shown = true; quiet = 0
            } else if (++quiet >= 15) break
            Thread.sleep(100)
        }
        if (!shown) show()
    }

    private fun perform(step: String) {
        val activity = stack.last().get()
        when (step) {
            "@back" -> activity.onBackPressed()
            "@allow", "@deny" -> {
                val request = shadowOf(activity).lastRequestedPermission ?: return println("没有待答复的权限请求")
                val granted = step == "@allow"
                if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
                else shadowOf(app).denyPermissions(*request.requestedPermissions)
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            }
            else -> {
                val root = openDialog()?.window?.decorView ?: activity.window.decorView
                val view = ScreenKit.find<TextView>(root) { it.isShown && it.text.toString() == step }
                    ?: ScreenKit.find<TextView>(root) { it.isShown && it.text.toString().contains(step) }
                if (view == null) println("屏幕上没有“$step”") else if (!view.isEnabled) println("“$step”当前不可用") else view.performClick()
            }
        }
    }

    private fun show() {
        val activity = stack.lastOrNull()?.get() ?: return println("== 应用已退出")
        draw(activity.javaClass.simpleName, activity.window.decorView)
        openDialog()?.let { draw("${activity.javaClass.simpleName}-dialog", it.window!!.decorView) }
    }

    private fun draw(name: String, root: View) {
        val metrics = app.resources.displayMetrics
        if (root.width == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val file = File(out, "%02d-%s.png".format(++screens, name))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== 屏幕 $name → ${file.path}")
        texts(root).forEach { println("  " + it.replace("\n", "\n  ")) }
    }

    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank)?.let { if (view.isClickable) "[$it]" else it })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
