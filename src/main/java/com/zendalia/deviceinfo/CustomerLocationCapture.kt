/*
 * Asks a suspending reader for a location over and over, treating failures as no result, until one
 * arrives or the timeout ends.
 */
package com.zendalia.deviceinfo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Polls read() every 500 ms until it yields a value; gives up with null after 5 s.
internal suspend fun <T> captureCustomerLocation(read: suspend () -> T?): T? =
    withTimeoutOrNull(5_000) {
        while (true) {
            val location = try {
                read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (location != null) return@withTimeoutOrNull location
            delay(500)
        }
        // This null only satisfies the block's type, because the loop ends only by returning a
        // value or by timing out.
        @Suppress("UNREACHABLE_CODE")
        null
    }
