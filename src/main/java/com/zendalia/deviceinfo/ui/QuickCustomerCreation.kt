/*
 * One quick customer creation, kept across retries: it creates the customer once, under a request
 * key fixed when the flow is built, then runs the step that prepares the created customer (for
 * example its first delivery task). A retry after a failed preparation starts again at that step
 * with the customer already created; a retry after a failed or unknown creation resends the same
 * key, so the server can match it to the first attempt.
 */
package com.zendalia.deviceinfo.ui

import java.util.UUID

internal class QuickCustomerCreation<T : Any> {
    private val requestKey = UUID.randomUUID().toString()

    /** The created customer, once creation succeeded and was kept; null before that. */
    var created: T? = null
        private set

    /**
     * create gets the request key; afterCreate runs once, right after the customer is created.
     * When preparation fails, saveOnPrepareError decides whether the created customer is kept for
     * the retry (true) or the next attempt runs create again with the same key (false).
     * afterTaskCompleted runs with the prepared customer before it is returned.
     */
    suspend fun execute(
        create: suspend (String) -> T,
        prepareCreated: suspend (T, String) -> T,
        afterCreate: (T) -> Unit,
        afterTaskCompleted: (T) -> Unit,
        saveOnPrepareError: (T) -> Boolean,
    ): T {
        val customer = created ?: create(requestKey).also {
            created = it
            afterCreate(it)
        }
        val prepared = try {
            prepareCreated(customer, requestKey)
        } catch (error: Exception) {
            if (!saveOnPrepareError(customer)) created = null
            throw error
        }
        afterTaskCompleted(prepared)
        return prepared
    }
}
