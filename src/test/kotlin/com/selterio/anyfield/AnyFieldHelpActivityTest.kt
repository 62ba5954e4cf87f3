/*
 * Checks that the help screen's button starts an ACTION_VIEW intent for the online help address.
 * When Robolectric is told to check that started activities resolve, and none does, the screen
 * shows a dialog asking for a browser instead. That dialog's back button finishes the whole
 * activity.
 */
package com.selterio.anyfield

import android.content.Intent
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnyFieldHelpActivityTest {
    /**
     * Runs before each test, so the activity is built only after the checks are in place.
     */
    @Before fun start() { ScreenKit.startBehindChecks() }
    @Test
    fun helpOpensTheOnlineHelpInABrowserOrSaysWhyItCannotAndBackLeaves() {
        val activity = Robolectric.buildActivity(AnyFieldHelpActivity::class.java).setup().get()
        click(activity, "打开在线帮助")
        // Takes the intent recorded by the first click; without the resolve check, Robolectric
        // only records it.
        val viewed = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewed.action)
        assertEquals("https://www.help.example/help/anyfield/", viewed.dataString)

        // With no app that can show the link, a dialog explains it.
        shadowOf(activity.application).checkActivities(true)
        click(activity, "打开在线帮助")
        assertTrue(shows(activity, "请安装或启用浏览器后重试"))
        // Clicks the clickable view labelled "返回" directly. The check that follows requires it to
        // finish the activity, not only close the dialog.
        ScreenKit.text(activity, "返回", clickable = true)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
