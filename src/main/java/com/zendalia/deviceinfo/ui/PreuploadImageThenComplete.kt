/*
 * Pre-uploads a customer image and hands the outcome to the callback instead of throwing.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri

import java.util.concurrent.CancellationException

internal suspend fun CustomerPageServerCoordinator.preuploadImageThenComplete(
    data: CustomerEditData,
    purpose: String,
    slot: String,
    uri: Uri,
    completed: (Result<Unit>) -> Unit
) {
    try {
        repository.preuploadImage(data.customerId, purpose, slot, uri)
        completed(Result.success(Unit))
    } catch (error: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of reaching the callback.
        throw error
    } catch (error: Exception) {
        completed(Result.failure(error))
    }
}
