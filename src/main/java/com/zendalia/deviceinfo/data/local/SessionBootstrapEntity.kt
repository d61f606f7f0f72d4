/*
 * Holds the single cached session bootstrap record and rejects, at construction, any mix of entry
 * route and store state that the route does not allow.
 */
package com.zendalia.deviceinfo.data.local

data class SessionBootstrapEntity(
    val cacheKey: Int = SessionBootstrapEntity.SINGLE_CACHE_KEY,
    val userId: String,
    val activeStoreId: String?,
    val entryRoute: String,
    val storeSetupStatus: String?,
    val basicSettingsCompleted: Boolean = false,
    val storeInventoryCompleted: Boolean = false,
    val serverSyncedAt: Long,
    val accessContextJson: String = "{}",
    val passwordSetupRequired: Boolean = false,
) {
    init {
        // Any cacheKey other than SINGLE_CACHE_KEY throws IllegalArgumentException, so every
        // instance carries the same key.
        require(cacheKey == SINGLE_CACHE_KEY)
        // An entryRoute outside the three constants throws, so unknown route values fail
        // construction.
        require(entryRoute in setOf(ENTRY_APP_HOME, ENTRY_STORE_PROFILE, ENTRY_STORE_REVIEW))
        // Only the store profile route may lack an active store and its setup state.
        if (entryRoute != ENTRY_STORE_PROFILE) {
            // For example, APP_HOME with a null activeStoreId throws here.
            require(activeStoreId != null && storeSetupStatus != null)
        } else {
            require(
                activeStoreId == null &&
                    storeSetupStatus == null &&
                    !basicSettingsCompleted &&
                    !storeInventoryCompleted,
            )
        }
    }

    private companion object {
        const val SINGLE_CACHE_KEY = 1
        const val ENTRY_STORE_PROFILE = "STORE_PROFILE_REQUIRED"
        const val ENTRY_STORE_REVIEW = "STORE_REVIEW_REQUIRED"
        const val ENTRY_APP_HOME = "APP_HOME"
    }
}
