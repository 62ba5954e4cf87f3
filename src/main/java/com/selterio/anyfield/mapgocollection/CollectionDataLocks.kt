/*
 * Hands out one shared lock object per storage root path, account and project, so code touching
 * the same project data synchronizes on the same instance. state gives a plain monitor object per
 * project, and upload gives a ReentrantLock per project and number.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

object CollectionDataLocks {
    private val states = ConcurrentHashMap<String, Any>()
    private val uploads = ConcurrentHashMap<String, ReentrantLock>()

    /**
     * The NUL separator keeps distinct triples such as ("ab","c") and ("a","bc") from producing
     * the same key.
     */
    private fun key(root: File, accountId: String, projectId: String) = listOf(root.absolutePath, accountId, projectId).joinToString("\u0000")

    private fun key(root: File, project: CollectionProject) = key(root, project.accountId, project.id)

    fun state(root: File, accountId: String, projectId: String): Any =
        states.getOrPut(key(root, accountId, projectId)) { Any() }

    fun state(root: File, project: CollectionProject): Any =
        states.getOrPut(key(root, project)) { Any() }

    fun upload(root: File, project: CollectionProject, number: String): ReentrantLock =
        uploads.getOrPut("${key(root, project)}\u0000$number") { ReentrantLock() }

    fun upload(root: File, accountId: String, projectId: String, number: String): ReentrantLock =
        uploads.getOrPut("${key(root, accountId, projectId)}\u0000$number") { ReentrantLock() }
}
