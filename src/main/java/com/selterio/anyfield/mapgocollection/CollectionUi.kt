package com.selterio.anyfield.mapgocollection

import android.app.AlertDialog

/**
 * CollectionUi.dialog receives the dialog only after show() has displayed it.
 */
internal fun android.app.AlertDialog.Builder.showCollection(): AlertDialog = show().also(CollectionUi::dialog)

/**
 * Shows an already built dialog, then passes it to CollectionUi.dialog.
 */
internal fun android.app.AlertDialog.showCollection(): android.app.AlertDialog = apply { show() }.also(CollectionUi::dialog)
