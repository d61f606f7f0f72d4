/*
 * Sends the user to the cancellation screen if a receipt is pending, otherwise to login, replacing
 * the whole task; the receipt is read on an IO thread before navigating on the main thread.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun openCancellationAwareLogin(activity: Activity, message: String?) {
    CoroutineScope(Dispatchers.Main.immediate).launch {
        val receipt = withContext(Dispatchers.IO) {
            appContainer(activity).accountCancellationRepository.dao.pendingReceipt()
        }
        // The activity may have finished during the IO lookup, so navigation is then skipped.
        if (activity.isFinishing || activity.isDestroyed) return@launch
        // A pending cancellation receipt takes precedence over the normal login screen.
        val target = if (receipt != null) AccountCancellationActivity::class.java else AuthActivity::class.java
        val intent = Intent(activity, target).apply {
            if (message != null) putExtra("com.zendalia.deviceinfo.AUTH_MESSAGE", message)
            // CLEAR_TASK with NEW_TASK removes every existing activity in the task, so Back cannot
            // return here.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
