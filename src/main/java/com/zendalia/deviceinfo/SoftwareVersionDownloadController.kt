/*
 * Starts software downloads from a device info view and mirrors their progress on it while the
 * view is attached. When attached, a main-thread coroutine scope polls the download progress every
 * 750 ms, and detaching cancels that scope. A download request runs on the IO dispatcher under the
 * same scope. The submitting flag and the revision counter let the poller drop stale results.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.View
import com.zendalia.deviceinfo.ui.DeviceInfoContentView
import com.zendalia.deviceinfo.ui.MessageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SoftwareVersionDownloadController(
    context: Context,
    private val content: DeviceInfoContentView,
    private val showMessage: (Int, MessageType) -> Unit
) : View.OnAttachStateChangeListener {
    private val actions = SoftwareUpdateActions(context.applicationContext)
    private var scope: CoroutineScope? = null
    private var submitting = false
    /**
     * Raised when a submission starts, when it ends and on detach, so the poller can compare it
     * with the value it read before its lookup.
     */
    private var revision: Int = 0

    init {
        content.addOnAttachStateChangeListener(this)
        // The listener only reports later attaches, so a view that is already attached must start
        // polling here.
        if (content.isAttachedToWindow) {
            onViewAttachedToWindow(content)
        }
    }

    fun download(url: String) {
        if (submitting || content.downloadInProgress) {
            showMessage(R.string.software_version_download_wait, MessageType.TIP)
            return
        }
        // Without an attached scope the call returns with no message and no indicator change.
        val controllerScope = scope ?: return
        revision++
        submitting = true
        content.showDownloadInProgress(true)
        controllerScope.launch {
            try {
                val alreadyPreparing = withContext(Dispatchers.IO) {
                    // When the URL already has an active download, no second request is made and
                    // the wait message is shown instead.
                    val active = actions.activeDownload(url) != null
                    if (!active) actions.download(url)
                    active
                }
                showMessage(
                    if (alreadyPreparing) {
                        R.string.software_version_download_wait
                    } else {
                        R.string.software_version_download_started
                    },
                    MessageType.TIP
                )
            } catch (error: CancellationException) {
                // Rethrown so that a cancel on detach is not reported as a failed download.
                throw error
            } catch (error: Exception) {
                content.showDownloadInProgress(false)
                showMessage(R.string.software_version_download_failed, MessageType.ERROR)
            } finally {
                submitting = false
                revision++
            }
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        if (scope != null) return
        // SupervisorJob keeps one failing child from cancelling the scope, and Main.immediate
        // keeps the view updates on the main thread.
        val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Polls the download progress while the view is attached; results are dropped
        // if a submission or a revision change happened during the lookup.
        controllerScope.launch {
            while (isActive) {
                val currentURL = content.downloadURL
                val currentRevision = revision
                if (!submitting && currentURL != null) {
                    try {
                        val status = withContext(Dispatchers.IO) {
                            actions.downloadProgress(currentURL)
                        }
                        if (
                            !submitting &&
                            revision == currentRevision &&
                            content.downloadURL == currentURL
                        ) {
                            // A null status hides the indicator; otherwise it shows with the
                            // status percent.
                            content.showDownloadInProgress(status != null, status?.percent)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Ignored; the next poll tries again.
                    }
                }
                delay(750)
            }
        }
        scope = controllerScope
    }

    override fun onViewDetachedFromWindow(view: View) {
        scope?.cancel()
        scope = null
        // Makes sure a lookup still in flight cannot update a view that has been detached.
        revision++
    }
}
