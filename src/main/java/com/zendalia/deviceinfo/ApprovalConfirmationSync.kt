/*
 * Syncs an approval confirmation for one session snapshot, skipping when no confirmation key
 * exists or the prompt still shows.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.SessionSnapshot
import java.util.concurrent.CancellationException

/**
 * 当本地已有确认记录时，与服务器同步已读确认记录。同步失败时忽略。
 */
internal class ApprovalConfirmationSync(
    private val container: AppContainer,
    private val snapshot: SessionSnapshot
) {
    suspend fun run() {
        val preferences = StoreApplicationApprovalPreferences(container.application as Context)
        // No confirmation key for this snapshot means there is nothing to sync.
        if (StoreApplicationApprovalPolicy.confirmationKey(snapshot, "https://app.shop.example") == null) return
        if (preferences.shouldShow(snapshot)) return
        try {
            preferences.syncConfirmation(snapshot, container.apiClient)
        } catch (e: CancellationException) {
            throw e
        } catch (ignored: Exception) {
            // 同步失败时忽略。
        }
    }
}
