/*
 * Fetches the pending collections of whichever store is active on the page when called.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.loadPendingCollectionsForActiveStore(): List<StorePendingCollectionData> =
  storeBusinessRepository.loadPendingCollections(activeStoreId)
