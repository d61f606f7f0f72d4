/*
 * Turns a picked image URI into evidence bytes for the recharge appeal activity. It sets
 * preparingPhoto and refreshes the actions, then prepares and reads the image before handing the
 * bytes to acceptScreenshot. Errors other than cancellation are shown on the form, and the flag is
 * always cleared.
 */
package com.zendalia.deviceinfo

import android.net.Uri
import com.zendalia.deviceinfo.data.CustomerImageProcessor
import com.zendalia.deviceinfo.data.CustomerImagePurpose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScreenshotPicker(
    private val activity: RechargeAppealActivity,
    private val uri: Uri,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Returns early while the activity is busy, already preparing, has a pending item, has
        // been submitted, or already holds three photos.
        if (activity.busy || activity.preparingPhoto || activity.pending != null || activity.submitted || activity.photos.size >= 3) return
        activity.preparingPhoto = true
        activity.updateActions()
        try {
            // Prepare and read the picked image off the main thread.
            val bytes = withContext(Dispatchers.IO) {
                CustomerImageProcessor(activity.contentResolver, activity.cacheDir)
                    .prepare(uri, CustomerImagePurpose.RECHARGE_EVIDENCE)
                    .use { prepared ->
                        prepared.openStream(activity.contentResolver).use { input -> input.readBytes() }
                    }
            }
            activity.acceptScreenshot(bytes)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an image error.
            throw error
        } catch (error: Exception) {
            activity.form.showError(error.message ?: "图片处理失败")
        } finally {
            activity.preparingPhoto = false
            // The action refresh is skipped once the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) activity.updateActions()
        }
    }
}
