/*
 * Keeps a per-device record, in private shared preferences, of whether the approval welcome was
 * confirmed, keyed by the policy's confirmation key. shouldShow checks the server flag, the
 * confirmation key and older acknowledgement keys. When an older key is found, the confirmation
 * key is written in its place. acknowledge stores the local flag, and syncConfirmation reports it
 * to the API without touching preferences.
 */
package com.zendalia.deviceinfo

import android.content.Context

import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.EggApiClient

class StoreApplicationApprovalPreferences(
    context: Context,
    private val environment: String = "https://app.example",
) {
    private val prefs = context.applicationContext.getSharedPreferences("store_application_approval", Context.MODE_PRIVATE)

    fun shouldShow(snapshot: SessionSnapshot): Boolean {
        // Returns false whenever the snapshot does not qualify for a key, so the welcome shows
        // only for an approved owner.
        val key = StoreApplicationApprovalPolicy.confirmationKey(snapshot, environment)
            ?: return false
        if (snapshot.activeStore?.approvalWelcomeAcknowledged == true || prefs.getBoolean(key, false)) return false
        // Also accept an acknowledgement recorded without the session storage scope.
        if (listOf(snapshot, snapshot.copy(sessionStorageKey = ""))
                .mapNotNull { StoreApplicationApprovalPolicy.acknowledgementKey(it, environment) }
                .any { prefs.getBoolean(it, false) }
        ) {
            // apply writes in the background, and later calls then stop at the earlier check.
            prefs.edit().putBoolean(key, true).apply()
            return false
        }
        return true
    }

    suspend fun syncConfirmation(snapshot: SessionSnapshot, api: EggApiClient) {
        // The API is called only when the server flag is explicitly false; null or true returns.
        val store = snapshot.activeStore ?: return
        if (store.approvalWelcomeAcknowledged != false) return
        // Throws IllegalStateException when the snapshot does not qualify. Once this passes, the
        // timestamps are non-blank because the policy demands it, so the requireNotNull calls
        // below do not throw.
        checkNotNull(StoreApplicationApprovalPolicy.confirmationKey(snapshot, environment))
        api.acknowledgeApprovalWelcome(
            snapshot.userId,
            store.id,
            requireNotNull(store.applicationSubmittedAt),
            requireNotNull(store.applicationReviewedAt),
        )
    }

    fun acknowledge(snapshot: SessionSnapshot): Boolean {
        val key = StoreApplicationApprovalPolicy.confirmationKey(snapshot, environment)
            ?: return false
        // commit writes synchronously and returns whether the write succeeded; false is also
        // returned when there is no key.
        return prefs.edit().putBoolean(key, true).commit()
    }

}
