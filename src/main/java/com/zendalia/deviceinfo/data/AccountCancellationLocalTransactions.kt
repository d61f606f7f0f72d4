/*
 * Holds one shared coroutine Mutex, so callers that lock it run one at a time.
 */
package com.zendalia.deviceinfo.data

import kotlinx.coroutines.sync.Mutex

internal object AccountCancellationLocalTransactions {
    val mutex = Mutex()
}
