/*
 * Three outcomes of a store collection change: rejected before saving, saved and reloaded, or
 * saved but the reload failed.
 */
package com.zendalia.deviceinfo.ui

sealed interface StoreCollectionMutationResult<out T> {
    data class Refreshed<T>(val value: T) : StoreCollectionMutationResult<T>
    data class Rejected(val error: Exception) : StoreCollectionMutationResult<Nothing>
    data class SavedRefreshFailed(val error: Exception) : StoreCollectionMutationResult<Nothing>
}
