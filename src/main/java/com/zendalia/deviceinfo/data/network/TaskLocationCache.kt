/*
 * Holds at most one location sample for the active key, with every read and write done under this
 * object's monitor. activate and clear both bump a generation counter, so handles made by access
 * stop working once the scope changes. Each handle checks the caller's current() and its captured
 * key and generation before it reads, stores or drops the sample.
 */
package com.zendalia.deviceinfo.data.network

import java.time.Instant

class TaskLocationCache {
    private var scope: String? = null
    private var generation = 0L
    private var point: DeliveryCompletionLocation? = null
    private var invalidatedAt: Instant? = null

    @Synchronized
    fun activate(key: String) {
        // Reactivating the same key keeps the sample and the generation; only a different key
        // resets them.
        if (scope == key) return
        scope = key
        generation += 1
        point = null
        invalidatedAt = null
    }

    @Synchronized
    fun clear() {
        scope = null
        generation += 1
        point = null
        invalidatedAt = null
    }

    fun access(key: String, current: () -> Boolean): TaskLocationAccess? {
        val generation = synchronized(this) {
            // An inactive key yields no handle; otherwise the generation read here binds all four
            // lambdas to this activation.
            if (scope != key) return@access null
            generation
        }
        return TaskLocationAccess(
            {
                current() && synchronized(this) { scope == key && this.generation == generation }
            },
            { now ->
                if (!current()) null
                else synchronized(this) {
                    if (scope != key || this.generation != generation) null
                    else point
                        ?.takeIf { it.usable(now, 300L) }
                }
            },
            { value, now ->
                if (!current() || !value.usable(now, 300L)) false
                else synchronized(this) {
                    val valueInstant = Instant.parse(value.capturedAt)
                    val previousInstant = point?.let { Instant.parse(it.capturedAt) }
                    // Keep the newest sample; on equal timestamps prefer the more accurate one.
                    when {
                        scope != key || this.generation != generation -> false
                        // Samples captured before the last invalidation are refused, e.g. one
                        // stamped 3 s earlier than invalidatedAt.
                        invalidatedAt?.let { valueInstant >= it } == false -> false
                        previousInstant == null -> {
                            point = value
                            true
                        }
                        valueInstant < previousInstant -> false
                        valueInstant > previousInstant -> {
                            point = value
                            true
                        }
                        // Only equal timestamps reach here, and point is non-null because the
                        // empty case matched first.
                        value.accuracyMeters < point!!.accuracyMeters -> {
                            point = value
                            true
                        }
                        else -> false
                    }
                }
            },
            {
                if (current()) synchronized(this) {
                    if (scope != key || this.generation != generation) return@synchronized
                    point = null
                    // The recorded time lets the store lambda refuse samples captured before this
                    // drop.
                    invalidatedAt = Instant.now()
                }
            }
        )
    }
}
