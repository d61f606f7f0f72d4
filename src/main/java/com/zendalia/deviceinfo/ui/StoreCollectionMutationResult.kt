/*
 * Three outcomes of a store collection change: rejected before saving, saved and reloaded, or
 * saved but the reload failed.
 */
@file:JvmName("StoreCollectionMutationResultKt")

package com.zendalia.deviceinfo.ui

import java.util.concurrent.CancellationException

sealed interface StoreCollectionMutationResult<out T> {
    data class Refreshed<T>(val value: T) : StoreCollectionMutationResult<T>
    data class Rejected(val error: Exception) : StoreCollectionMutationResult<Nothing>
    data class SavedRefreshFailed(val error: Exception) : StoreCollectionMutationResult<Nothing>
}

/*
 * Runs a store collection change and then reloads the data, and reports which step failed so
 * callers can tell a rejected change from one that was saved but could not be shown again.
 * Cancellation is rethrown at both steps instead of being turned into a result, so a cancelled
 * coroutine still stops.
 */
suspend fun <T> performStoreCollectionMutation(
    mutation: suspend () -> Unit,
    reload: suspend () -> T,
): StoreCollectionMutationResult<T> {
    try {
        mutation()
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        return StoreCollectionMutationResult.Rejected(error)
    }
    // Reload runs only after mutation returned normally, so any failure here means the change
    // already took effect.
    return try {
        StoreCollectionMutationResult.Refreshed(reload())
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        StoreCollectionMutationResult.SavedRefreshFailed(error)
    }
}
