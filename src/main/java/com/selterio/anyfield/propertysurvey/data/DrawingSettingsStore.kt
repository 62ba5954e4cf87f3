/*
 * Persists the drawing tuning values as floats in a private SharedPreferences store and rebuilds a
 * DrawingSettings from them. Loading starts from freshly built defaults (global or per template)
 * and overlays every stored float through the key-to-accessor table in numericFields. It then
 * either normalizes the result or, for stores stamped with an older version, rewrites values that
 * still equal retired defaults and saves at once. save and reset use the same table, stamp the
 * current version and purge unused keys, so the table, CURRENT_VERSION and STALE_KEYS must change
 * together when a field is added or renamed.
 */
package com.selterio.anyfield.propertysurvey.data

import android.content.Context

import com.selterio.anyfield.propertysurvey.input.DrawingSettings
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate

import kotlin.math.abs

class DrawingSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("drawing-settings-v1", Context.MODE_PRIVATE)

    /**
     * Uses the template-free defaults as the base, so any key missing from the store keeps that
     * base value.
     */
    fun load(): DrawingSettings = loadDefaults(DrawingSettings.defaults())

    fun load(template: ProjectTemplate): DrawingSettings =
        loadDefaults(DrawingSettings.defaults(template))

    /**
     * Mutates and returns the defaults object it is given; when nothing has ever been saved, that
     * object is returned as built, without normalizing.
     */
    private fun loadDefaults(defaults: DrawingSettings): DrawingSettings {
        if (!preferences.getBoolean(KEY_SAVED, false)) return defaults
        // Each stored float overwrites the matching field, and a missing key reads back the
        // field's current default, so a field added to the table later still gets a sensible
        // value.
        numericFields(defaults).forEach { (key, field) ->
            field.second(preferences.getFloat(key, field.first()))
        }
        // A store with no version entry counts as version 1 and therefore goes through the
        // migration branch.
        return if (preferences.getInt(KEY_VERSION, 1) >= CURRENT_VERSION) {
            defaults.normalized()
        } else {
            // Replace values that still match older technical defaults, then persist the migrated settings.
            if (abs(defaults.arcMaximumTurnDegrees - 38f) < .5f) defaults.arcMaximumTurnDegrees = 65f
            if (abs(defaults.edgeSelectionDp - 26f) < .5f) defaults.edgeSelectionDp = 6f
            if (abs(defaults.structureSelectionDp - 34f) < .5f) defaults.structureSelectionDp = 2f
            if (abs(defaults.tapSlopDp - 14f) < .5f) defaults.tapSlopDp = 10f
            if (abs(defaults.simplifyToleranceDp - 8f) < .5f) defaults.simplifyToleranceDp = 5f
            if (abs(defaults.smartMinimumSegmentDp - 24f) < .5f) defaults.smartMinimumSegmentDp = 12f
            if (abs(defaults.smartMinimumSpanDp - 48f) < .5f) defaults.smartMinimumSpanDp = 18f
            if (abs(defaults.arcMinimumSagDp - 10f) < .5f) defaults.arcMinimumSagDp = 3f
            if (abs(defaults.arcMaximumTurnDegrees - 65f) < .5f) defaults.arcMaximumTurnDegrees = 78f
            if (abs(defaults.multiSelectWindowMs - 1_800f) < .5f) defaults.multiSelectWindowMs = 650f
            if (abs(defaults.targetFlashMs - 380f) < .5f) defaults.targetFlashMs = 220f
            // Both a too-small value and the old default are replaced here: 9 or 28.2 become 18,
            // while 15 is kept.
            if (defaults.nodeStartCaptureDp < 12f || abs(defaults.nodeStartCaptureDp - 28f) < .5f) {
                defaults.nodeStartCaptureDp = 18f
            }
            if (defaults.closeToleranceDp < 12f || abs(defaults.closeToleranceDp - 34f) < .5f) {
                defaults.closeToleranceDp = 20f
            }
            // Saving stamps CURRENT_VERSION, so the next load takes the normalizing branch and
            // this migration runs once per store.
            defaults.normalized().also(::save)
        }
    }

    fun save(settings: DrawingSettings) {
        // The values written come from normalized(), the same step load applies, so stored numbers
        // already satisfy its limits.
        val normalized = settings.normalized()
        val editor = preferences.edit()
        editor.putBoolean(KEY_SAVED, true)
        editor.putInt(KEY_VERSION, CURRENT_VERSION)
        numericFields(normalized).forEach { (key, field) -> editor.putFloat(key, field.first()) }
        // Deleting these keys on every save clears entries from older layouts; removing a key that
        // is absent has no effect.
        STALE_KEYS.forEach { editor.remove(it) }
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException carrying the user-facing message; the flag, version and values go
        // out in this one edit.
        check(editor.commit()) { "绘图设置保存失败，请重试" }
    }

    /**
     * Overwrites every stored numeric key with the template defaults and returns those defaults.
     */
    fun reset(template: ProjectTemplate) =
        DrawingSettings.defaults(template).also(::save)

    /**
     * Binds a getter and setter for each persisted field to the given instance, keyed by its
     * preference name. The same table drives reading in loadDefaults and writing in save, so a
     * field left out here is never stored. Renaming a key leaves the old value unread, and the old
     * key stays in the store unless added to STALE_KEYS.
     */
    private fun numericFields(value: DrawingSettings): Map<String, Pair<() -> Float, (Float) -> Unit>> =
        linkedMapOf(
            "nodeStartCaptureDp" to Pair({ value.nodeStartCaptureDp }, { v: Float -> value.nodeStartCaptureDp = v }),
            "nodeSnapEnterDp" to Pair({ value.nodeSnapEnterDp }, { v: Float -> value.nodeSnapEnterDp = v }),
            "nodeSnapExitDp" to Pair({ value.nodeSnapExitDp }, { v: Float -> value.nodeSnapExitDp = v }),
            "smartLineSnapDp" to Pair({ value.smartLineSnapDp }, { v: Float -> value.smartLineSnapDp = v }),
            "edgeSelectionDp" to Pair({ value.edgeSelectionDp }, { v: Float -> value.edgeSelectionDp = v }),
            "structureSelectionDp" to Pair({ value.structureSelectionDp }, { v: Float -> value.structureSelectionDp = v }),
            "tapSlopDp" to Pair({ value.tapSlopDp }, { v: Float -> value.tapSlopDp = v }),
            "longPressSlopDp" to Pair({ value.longPressSlopDp }, { v: Float -> value.longPressSlopDp = v }),
            "dimensionDragDp" to Pair({ value.dimensionDragDp }, { v: Float -> value.dimensionDragDp = v }),
            "angleBrakeDegrees" to Pair({ value.angleBrakeDegrees }, { v: Float -> value.angleBrakeDegrees = v }),
            "axisToleranceDegrees" to Pair({ value.axisToleranceDegrees }, { v: Float -> value.axisToleranceDegrees = v }),
            "rightAngleToleranceDegrees" to Pair({ value.rightAngleToleranceDegrees }, { v: Float -> value.rightAngleToleranceDegrees = v }),
            "simplifyToleranceDp" to Pair({ value.simplifyToleranceDp }, { v: Float -> value.simplifyToleranceDp = v }),
            "smartMinimumSegmentDp" to Pair({ value.smartMinimumSegmentDp }, { v: Float -> value.smartMinimumSegmentDp = v }),
            "smartMinimumSpanDp" to Pair({ value.smartMinimumSpanDp }, { v: Float -> value.smartMinimumSpanDp = v }),
            "closeToleranceDp" to Pair({ value.closeToleranceDp }, { v: Float -> value.closeToleranceDp = v }),
            "crossingOverrunDp" to Pair({ value.crossingOverrunDp }, { v: Float -> value.crossingOverrunDp = v }),
            "crossingTailRatio" to Pair({ value.crossingTailRatio }, { v: Float -> value.crossingTailRatio = v }),
            "arcMinimumSagDp" to Pair({ value.arcMinimumSagDp }, { v: Float -> value.arcMinimumSagDp = v }),
            "arcMinimumSagRatio" to Pair({ value.arcMinimumSagRatio }, { v: Float -> value.arcMinimumSagRatio = v }),
            "arcMaximumTurnDegrees" to Pair({ value.arcMaximumTurnDegrees }, { v: Float -> value.arcMaximumTurnDegrees = v }),
            "arcMaximumSagRatio" to Pair({ value.arcMaximumSagRatio }, { v: Float -> value.arcMaximumSagRatio = v }),
            "arcMaximumPathRatio" to Pair({ value.arcMaximumPathRatio }, { v: Float -> value.arcMaximumPathRatio = v }),
            "penJitterPathDp" to Pair({ value.penJitterPathDp }, { v: Float -> value.penJitterPathDp = v }),
            "penJitterSpanDp" to Pair({ value.penJitterSpanDp }, { v: Float -> value.penJitterSpanDp = v }),
            "multiSelectWindowMs" to Pair({ value.multiSelectWindowMs }, { v: Float -> value.multiSelectWindowMs = v }),
            "targetFlashMs" to Pair({ value.targetFlashMs }, { v: Float -> value.targetFlashMs = v }),
            "meterGroupingToleranceMeters" to Pair({ value.meterGroupingToleranceMeters }, { v: Float -> value.meterGroupingToleranceMeters = v }),
        )

    private companion object {
        const val KEY_SAVED = "saved"
        const val KEY_VERSION = "settingsVersion"
        // Any store stamped below this number is migrated on load; raising it reruns the migration
        // block for stores saved under the older number.
        const val CURRENT_VERSION = 13
        // Preference names this class no longer reads; save deletes them each time.
        val STALE_KEYS = listOf(
            "orthoEnabled", "nodeLineSnapDp", "orthoSnapEnterDp", "orthoSnapExitDp",
            "orthoEnterDegrees", "orthoExitDegrees", "minimumLineDp", "lineSnapDp",
            "dimensionOcrHighConfidence", "alignmentSnapEnterDp", "alignmentSnapExitDp",
            "alignmentMaxGuideDp", "structureMoveMinimumDp", "smartGroupPauseMs",
            "numberPauseMs", "structurePauseMs", "dimensionOcrAgreementConfidence",
            "structureOcrConfidence", "circleDeleteConfirmCount",
        )
    }
}
