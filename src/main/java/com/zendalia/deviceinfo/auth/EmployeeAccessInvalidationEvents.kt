/*
 * Process-wide signal that employee access changed; tryEmit with one buffered slot never suspends
 * its caller.
 */
package com.zendalia.deviceinfo.auth

import kotlinx.coroutines.flow.MutableSharedFlow

object EmployeeAccessInvalidationEvents {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun notifyChanged() {
        events.tryEmit(Unit)
    }
}
