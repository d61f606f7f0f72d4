/*
 * Runs one read for the pending task assignment screen, after an optional delay, tied to a
 * revision and a selected type, and then reconciles the screen. Errors change the activity's
 * shared state only while the activity still accepts that revision and type. The finally block
 * acts only if this is still the latest read and the activity is in the foreground.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal class PendingTaskAssignmentReadBlock(
    private val delayMillis: Long,
    private val activity: PendingTaskAssignmentActivity,
    private val operation: suspend (Long, PendingTaskAssignmentType) -> Unit,
    private val revision: Long,
    private val selectedType: PendingTaskAssignmentType
) {
    suspend fun execute() {
        var expired = false
        var scopeChanged = false
        try {
            // A zero or negative delay starts the read at once.
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            activity.bindIdentity()
            operation(revision, selectedType)
        } catch (error: CancellationException) {
            // Rethrowing cancellation keeps it out of the generic handler, so a cancelled read
            // clears nothing.
            throw error
        } catch (error: Exception) {
            if (activity.accepts(revision, selectedType)) {
                // Drop the pending selection when access is lost or its scope no longer holds
                if (activity.isAccessFailure(error) || !activity.scopeStillValid()) {
                    activity.snapshot = null
                    activity.tabs.clear()
                    activity.sheet.dismiss()
                }
                activity.lastError = activity.safeMessage(error)
                // Expiry counts only if a snapshot survived the clearing above.
                expired = activity.snapshot != null && pendingSelectionExpired(error)
                scopeChanged = pendingTransferScopeChanged(error)
                if (expired || scopeChanged) {
                    activity.messages.show(activity.safeMessage(error), MessageType.ERROR)
                }
            }
        } finally {
            if (revision == activity.readRevision && activity.foreground) {
                activity.loading = false
                activity.readJob = null
                activity.render()
                // Expiry takes precedence over a scope change; otherwise the pending refresh
                // resumes.
                when {
                    expired -> activity.resetExpiredSelection()
                    scopeChanged -> activity.readTab()
                    else -> activity.resumePendingRefresh()
                }
            }
        }
    }
}
