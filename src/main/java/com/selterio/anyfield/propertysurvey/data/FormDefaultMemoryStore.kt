/*
 * Keeps remembered form entries in a private preferences file, one string per key that
 * FormDefaultMemoryKey builds from project, template, page, section, field and identity. remember
 * screens the value through FormDefaultMemoryKey.rememberable and stores or deletes accordingly,
 * read returns null when nothing is kept, and removeProject deletes every key under a project
 * prefix. Each write commits synchronously and throws on failure. The companion keeps a random
 * per-installation identity in the same file.
 */
package com.selterio.anyfield.propertysurvey.data

import android.content.Context

import com.selterio.anyfield.propertysurvey.domain.form.FormDefaultMemoryKey

import java.util.UUID

/**
 * Device-local memory of previously entered form values, keyed by FormDefaultMemoryKey.
 */
class FormDefaultMemoryStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    fun read(project: String, template: String, page: String, section: String, field: String, identity: String): String? =
        preferences.getString(FormDefaultMemoryKey.of(project, template, page, section, field, identity), null)

    fun remember(
        project: String, template: String, page: String, section: String, field: String, identity: String,
        value: String,
    ) {
        val key = FormDefaultMemoryKey.of(project, template, page, section, field, identity)
        val editor = preferences.edit()
        // When rememberable returns null the existing entry is deleted, so a later read yields
        // null; otherwise the returned string, which may differ from the raw value, is stored.
        when (val safe = FormDefaultMemoryKey.rememberable("previous", value)) {
            null -> editor.remove(key)
            else -> editor.putString(key, safe)
        }
        check(editor.commit()) { "无法保存填写设置，请检查剩余空间后重试" }
    }

    fun removeProject(project: String) {
        val editor = preferences.edit()
        // Matching keys come from the current snapshot and their removals share one editor, so
        // they all disappear in a single commit.
        preferences.all.keys.filter { it.startsWith(FormDefaultMemoryKey.projectPrefix(project)) }
            .forEach { editor.remove(it) }
        check(editor.commit()) { "填写设置未能清理，请重试" }
    }

    companion object {
        const val STORE = "form-default-memory-v2"

        /** Stable per-installation anonymous identity, created on first use. */
        fun anonymousIdentity(context: Context): String = synchronized(FormDefaultMemoryStore::class.java) {
            val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            // The lock on the class object makes concurrent first calls in this process agree on
            // one UUID; later calls read the committed value, so the identity stays stable until
            // this key is removed.
            val installation = preferences.getString("anonymous-installation", null) ?: UUID.randomUUID().toString().also {
                check(preferences.edit().putString("anonymous-installation", it).commit()) {
                    "无法保存填写设置，请检查剩余空间后重试"
                }
            }
            "anonymous:$installation"
        }
    }
}
