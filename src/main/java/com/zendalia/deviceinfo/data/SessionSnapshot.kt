/*
 * Immutable session state; the two flags below are recomputed from its fields on every read.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

data class SessionSnapshot(
    val userId: String,
    val accountPhone: String,
    val activeStoreId: String?,
    val entryRoute: EntryRoute,
    val storeSetupStatus: StoreSetupStatus?,
    val verificationStatus: SessionVerificationStatus,
    val activeStore: SessionStoreSnapshot? = null,
    val setupCompletion: StoreSetupCompletionSnapshot = StoreSetupCompletionSnapshot(),
    val paymentConfigurationConfigured: Boolean = false,
    val paymentConfigurationVersion: Long = 0L,
    val serverTime: String? = null,
    val passwordSetupRequired: Boolean = false,
    val accessContext: EmployeeAccessPayload? = null,
    val recoveringLocalTask: Boolean = false,
    val sessionStorageKey: String = "",
) {
    /**
     * True when the route demands store review, or the active store has a non-empty status other
     * than "APPROVED", e.g. "PENDING" gives true.
     */
    val requiresStoreApplicationReview: Boolean
        get() = entryRoute == EntryRoute.STORE_REVIEW_REQUIRED ||
            activeStore?.applicationStatus?.let { status ->
                status.isNotEmpty() && status != "APPROVED"
            } == true

    /**
     * Needs both the configured flag and a version of at least 1, so the default version 0 reads
     * as unconfigured.
     */
    val hasDeliveryPaymentConfiguration: Boolean
        get() = paymentConfigurationConfigured && paymentConfigurationVersion >= 1L
}
