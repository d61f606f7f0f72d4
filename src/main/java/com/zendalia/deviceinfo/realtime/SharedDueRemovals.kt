/*
 * A shared pending delivery taken off the list elsewhere, announced by the realtime socket for one
 * account and store; delivery pages collect these to drop the task at once.
 */
package com.zendalia.deviceinfo.realtime

import kotlinx.coroutines.flow.MutableSharedFlow

data class SharedDueRemoval(val account: String, val store: String, val key: String)

object SharedDueRemovals {
    val events = MutableSharedFlow<SharedDueRemoval>(extraBufferCapacity = 16)
}
