/*
 * Cancels an OkHttp call when invoked, whatever the cause.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Call

private class CallCancelHandler(
    private val call: Call,
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
