@file:JvmName("CollectionNumberLookupKt")

package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException

/**
 * Connection errors, 408, 429 and any 5xx count as temporary. Other statuses do not.
 */
fun temporaryCollectionFailure(error: Throwable): Boolean = when (error) {
    is IOException -> true
    is AnyWebHttpException -> error.status in listOf(408, 429) || error.status in 500..599
    else -> false
}
