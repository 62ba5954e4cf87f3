/*
 * Shows a freshly captured photo for review. It marks the capture as pending and decodes the image
 * on a daemon thread. Then, on the UI thread, it opens the capture editor, whose retake, cancel
 * and save actions reset the pending state and relaunch the camera, discard the file or store the
 * photo. photoStoresInFlight is raised before each background thread starts and lowered on the UI
 * thread when it ends, so it counts unfinished decode and save work.
 */
package com.selterio.anyfield.propertysurvey

import android.net.Uri
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.propertysurvey.media.PhotoBitmapDecoder
import com.selterio.anyfield.propertysurvey.ui.PhotoArrowEditorDialog

internal fun PropertySurveyWorkspaceController.showSurveyCapturePreview(source: Uri) {
    pendingPhotoUri = source
    pendingPhotoCapturePreview = true
    // The key combines project, object, form, record and category, so editor recovery data stays
    // tied to this one capture target.
    val recoveryKey = "${template.projectId}/$pendingPhotoObjectId/$pendingPhotoFormId/$pendingPhotoRecordId/$pendingPhotoCategoryId/capture"
    // The counter is raised before the thread starts, so it is already nonzero while the work is
    // queued.
    photoStoresInFlight += 1
    val previewThread = Thread {
        // runCatching keeps a decode exception inside the thread and routes it to the onFailure
        // branch.
        val prepared = runCatching { PhotoBitmapDecoder.decode(activity, source, 2200) }
        runOnUiThread {
            photoStoresInFlight -= 1
            // If the activity died during decoding, the bitmap is freed and no dialog opens.
            // drainAccessCheckpoint is also skipped on this path.
            if (isDestroyed) {
                prepared.getOrNull()?.recycle()
                return@runOnUiThread
            }
            prepared.onSuccess { opaque ->
    PhotoArrowEditorDialog.showCapture(activity, opaque, recoveryKey, PhotoArrowEditorDialog.CaptureActions(
    onRetake = {
        runCatching { contentResolver.delete(source, null, null) }
        pendingPhotoUri = null
        pendingPhotoCapturePreview = false
        launchCamera()
    },
    onCancel = {
        PhotoArrowEditorDialog.clearRecovery(recoveryKey)
        runCatching { contentResolver.delete(source, null, null) }
        pendingPhotoUri = null
        pendingPhotoCapturePreview = false
        clearPendingPhotoTarget()
            drainAccessCheckpoint()
    },
    onSave = { annotated ->
    if (annotated == null) {
                                    // With no annotated bitmap, the original capture is stored
                                    // directly and copied to the phone.
                                    PhotoArrowEditorDialog.clearRecovery(recoveryKey)
                                    pendingPhotoUri = null
                                    pendingPhotoCapturePreview = false
                                    storeSelectedPhoto(source, copyToPhone = true)
    } else {
                                    photoStoresInFlight += 1
        val saveThread = Thread {
            // The bitmap is recycled after the store attempt whether it succeeded or failed, so
            // nothing may use it once this thread runs.
            val stored = runCatching { MediaStore(applicationContext).storeAnnotatedCapture(annotated) }
            annotated.recycle()
            runOnUiThread {
                photoStoresInFlight -= 1
                stored.onSuccess { saved ->
                    PhotoArrowEditorDialog.clearRecovery(recoveryKey)
                    pendingPhotoUri = null
                    pendingPhotoCapturePreview = false
                storeSelectedPhoto(source, copyToPhone = true, managedOverride = saved)
                }
                stored.onFailure {
                        notify("照片标注未能保存，请重试")
                        // On failure the recovery entry is kept, and the whole preview restarts
                        // for the same source, decoding it again and raising the counter again.
                        if (!isDestroyed) showSurveyCapturePreview(source)
                    }
            }
        }
        saveThread.isDaemon = true
        saveThread.name = "AnyField-capture-markup-save"
        saveThread.start()
            }
    },
    ))
    // A dialog opened while access input is frozen is paused at once.
    if (accessInputFrozen) PhotoArrowEditorDialog.pauseForAccess(activity)
}
            prepared.onFailure {
                notify("照片无法读取，请重新拍摄")
                pendingPhotoUri = null
                pendingPhotoCapturePreview = false
                clearPendingPhotoTarget()
                // The file is deleted after the pending state is cleared, and a failed delete is
                // ignored.
                runCatching { contentResolver.delete(source, null, null) }
            }
            // Runs after both decode outcomes, once the dialog is shown or the failure is handled.
            drainAccessCheckpoint()
        }
    }
    previewThread.isDaemon = true
    previewThread.name = "AnyField-capture-preview"
    previewThread.start()
}
