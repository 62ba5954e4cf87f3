package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException

fun collectionJoinBusinessError(error: Throwable) = when {
    // HTTP 410 gets its own message; every other error falls through to the shared mapping.
    error is AnyWebHttpException && error.status == 410 ->
        "加入码已失效，请向项目负责人索取新码"
    else -> collectionBusinessError(error)
}
