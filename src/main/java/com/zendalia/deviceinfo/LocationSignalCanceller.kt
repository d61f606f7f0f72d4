/*
 * Completion callback that cancels every held CancellationSignal, whether or not an error was
 * passed.
 */
package com.zendalia.deviceinfo

import android.os.CancellationSignal

internal class LocationSignalCanceller(private val signals: List<CancellationSignal>) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        signals.forEach(CancellationSignal::cancel)
    }
}
