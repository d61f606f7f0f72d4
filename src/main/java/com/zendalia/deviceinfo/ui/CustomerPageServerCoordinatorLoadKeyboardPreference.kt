/*
 * Reads whether the built-in customer keyboard is enabled and reports it to the callback as a
 * Result.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import java.util.concurrent.CancellationException

internal suspend fun CustomerPageServerCoordinator.loadKeyboardPreference(
    completed: (Result<Boolean>) -> Unit
) {
    try {
        completed(Result.success(repository.useBuiltInCustomerKeyboard()))
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a load
        // failure.
        throw error
    } catch (error: Exception) {
        onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
        completed(Result.failure(error))
    }
}
