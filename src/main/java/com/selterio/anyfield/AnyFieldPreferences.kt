/*
 * Stores general settings in a private shared-preferences file, and applies the keep-screen-on
 * setting to an activity's window.
 */
package com.selterio.anyfield

import android.app.Activity
import android.content.Context
import android.view.WindowManager

class AnyFieldPreferences(context: Context) {
    private val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Defaults to false. The setter only writes the preference, so the window changes the next
     * time applyAnyFieldPreferences runs.
     */
    var keepScreenOn: Boolean
        get() = preferences.getBoolean(KEY_KEEP_SCREEN_ON, false)
        set(value) { preferences.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply() }

    /**
     * A missing entry is passed to fromValue as null.
     */
    var photoStorageProfile: PhotoStorageProfile
        get() = PhotoStorageProfile.fromValue(preferences.getString(KEY_PHOTO_STORAGE_PROFILE, null))
        set(value) { preferences.edit().putString(KEY_PHOTO_STORAGE_PROFILE, value.value).apply() }

    companion object {
        const val STORE = "anyfield-general-settings-v1"
        const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        const val KEY_PHOTO_STORAGE_PROFILE = "photo_storage_profile"
    }
}

/** 按“保持屏幕常亮”设置开关窗口标志。 */
fun Activity.applyAnyFieldPreferences() {
    // The else branch also runs, so turning the setting off clears a flag set earlier on the same
    // window.
    if (AnyFieldPreferences(this).keepScreenOn) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
