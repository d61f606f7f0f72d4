/*
 * Handles a chosen photo by reading it on the IO dispatcher, resetting the activity's photo state
 * for the new image and starting its upload.
 */
package com.zendalia.deviceinfo

import android.net.Uri

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SelectPhotoLambda(
    private val activity: StoreOperatingLossActivity,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        // Does nothing while another operation is busy or while pendingID is set.
        if (activity.busy || activity.pendingID != null) return
        activity.busy = true
        activity.render()
        try {
            val prepared = withContext(Dispatchers.IO) {
                SelectPhotoReadLambda(activity, uri).invoke()
            }
            activity.photo = prepared
            activity.photoKey = ""
            // A fresh upload ID lets progress callbacks from an earlier upload see that they no
            // longer match.
            activity.photoUploadID = UUID.randomUUID().toString()
            activity.photoAttempted = false
            activity.photoDraftID = activity.draftID
            activity.startPhotoUpload()
        } catch (exception: Exception) {
            // Cancellation is rethrown so that it is not reported as a failure.
            if (exception is CancellationException) throw exception
            activity.failure(exception)
        } finally {
            activity.busy = false
            activity.render()
        }
    }
}
