package com.selterio.anyfield.mapgocollection

import android.widget.ImageView
import org.json.JSONObject

class CollectionHomeActivityExternalSyntheticLambda3(
    val `f$0`: CollectionHomeActivity,
    val `f$1`: CollectionProject,
    val `f$2`: String,
    val `f$3`: JSONObject,
    val `f$4`: ImageView,
    val `f$5`: String,
) : Runnable {
    /**
     * Calls refreshWorkList with the captured project, strings, JSON object and image view, in
     * declaration order.
     */
    override fun run() =
        CollectionHomeActivity.refreshWorkList(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`)
}
