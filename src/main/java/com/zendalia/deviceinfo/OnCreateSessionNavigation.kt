/*
 * Adapts MainActivity to a SessionSnapshot callback, so every snapshot it is given goes to
 * applySessionNavigation as received.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.SessionSnapshot

internal class OnCreateSessionNavigation(
    private val receiver: MainActivity,
) : Function1<SessionSnapshot, Unit> {
    override fun invoke(snapshot: SessionSnapshot) {
        receiver.applySessionNavigation(snapshot)
    }
}
