/*
 * Coalesces values offered within a time window into one set per refresh call, using a single
 * coroutine that keeps draining batches until no values remain.
 */
package com.zendalia.deviceinfo.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ReadInvalidationBatcher<T>(
    private val scope: CoroutineScope,
    private val windowMillis: Long,
    private val refresh: suspend (Set<T>) -> Unit
) {
    private val pending = linkedSetOf<T>()
    private var job: Job? = null

    fun offer(values: Set<T>) {
        pending += values
        // A new job starts only when none is active; values offered while one is running join its
        // next batch.
        if (pending.isNotEmpty() && job?.isActive != true) {
            job = scope.launch {
                // Collect values arriving within the window and refresh them as one batch
                while (pending.isNotEmpty()) {
                    delay(windowMillis)
                    val snapshot = pending.toSet()
                    pending.clear()
                    refresh(snapshot)
                }
            }
        }
    }

    fun cancel() {
        pending.clear()
        job?.cancel()
        job = null
    }
}
