package com.selterio.anyfield

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The app's process for a test, started as Android starts it. Robolectric runs every test in one
 * JVM and keeps the runtime singletons of earlier tests, so restart() drops them and runs the
 * manifest's Application again, as a new process would, after prepare() has set up what is on
 * disk (e.g. an approval written through AccessApprovalStore).
 */
object AnyFieldProcess {
    private val singletons = listOf(
        "com.selterio.anyfield.access.ClientAccessCoordinator",
        "com.selterio.anyfield.telemetry.TelemetryRuntime",
        "com.selterio.anyfield.telemetry.CollectionLocationRuntime",
        "com.selterio.anyfield.mapgocollection.CollectionRegistrationRuntime",
    )

    fun restart(prepare: (Application) -> Unit = {}): Application {
        settle()
        val app = RuntimeEnvironment.getApplication()
        device(app)
        fun drop() = singletons.forEach { name ->
            val field = runCatching { Class.forName(name).getDeclaredField("instance") }.getOrNull() ?: return@forEach
            field.isAccessible = true
            (field.get(null) as? Application.ActivityLifecycleCallbacks)?.let(app::unregisterActivityLifecycleCallbacks)
            field.set(null, null)
        }
        drop()
        // FileProvider keeps the roots of an earlier test's data directory.
        Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        app.unregisterActivityLifecycleCallbacks(app as Application.ActivityLifecycleCallbacks)
        prepare(app)
        // An earlier test's worker still running may have made a singleton over its own Application meanwhile.
        drop()
        app.onCreate()
        return app
    }

    /** Waits (5 s at most) until no thread of an earlier test runs the app's code, which could make a runtime over that test's Application. */
    fun settle() {
        val end = System.currentTimeMillis() + 5_000
        fun busy() = Thread.getAllStackTraces().any { (thread, stack) ->
            thread !== Thread.currentThread() && thread.state == Thread.State.RUNNABLE &&
                stack.any { it.className.startsWith("com.selterio.anyfield.") && !it.className.startsWith("com.selterio.anyfield.stubserver.") }
        }
        while (busy() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** What a phone has and the host lacks: a system device id and a boot count. */
    fun device(app: Application) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e7c0ffee0d00d")
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    /** The intent the home screen starts the manifest's launcher activity with. */
    fun launcher(app: Application): Intent {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return main.setClassName(app, app.packageManager.queryIntentActivities(Intent(main).setPackage(app.packageName), 0).single().activityInfo.name)
    }

    /** The manifest's launcher activity, started as the home screen starts it. */
    fun launch(app: Application): ActivityController<out Activity> = start(launcher(app))

    /** Brings up the activity an intent names, the way the system does after startActivity. */
    fun start(intent: Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
}

/**
 * Registered with surefire: before each test lets an earlier test's app threads finish, so that
 * what they post to the main looper is cleared by Robolectric's set-up instead of running inside it.
 */
class SettleBeforeEachTest : RunListener() {
    override fun testStarted(description: Description) = AnyFieldProcess.settle()
}
