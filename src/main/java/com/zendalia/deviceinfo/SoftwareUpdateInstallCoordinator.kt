/*
 * Decides when a downloaded update's installer screen is opened. Activity lifecycle callbacks
 * track the one resumed Activity, and each resume schedules check. check reads the pending
 * download record, asks for its DownloadManager status on the IO dispatcher, and then acts. A
 * successful download is launched straight from the live Activity after the record is claimed;
 * with no usable Activity, a notification is posted instead. A failed or unknown download has its
 * record cleared.
 */
package com.zendalia.deviceinfo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the installer as soon as a pending APK is ready, or posts a
 * notification when no Activity is on screen.
 */
internal object SoftwareUpdateInstallCoordinator : Application.ActivityLifecycleCallbacks {
    private const val CHANNEL = "software-updates"
    private const val NOTIFICATION_TAG = "software-update-install"
    /**
     * Main.immediate runs the coroutine's first steps at once when check is already called on the
     * main thread; SupervisorJob keeps one failed check from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A weak reference, so this singleton never keeps a closed Activity in memory.
     */
    private var resumed = WeakReference<Activity?>(null)

    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun check(context: Context, expectedID: Long? = null, complete: () -> Unit = {}) {
        val app = context.applicationContext
        scope.launch {
            try {
                val state = SoftwareUpdateDownloadState(app)
                val pending = state.load() ?: return@launch
                // Since && binds tighter, this skips a record already offered, or one whose id
                // differs from a requested id (expectedID 7, pending.id 9 → skip); a null
                // expectedID accepts any id.
                if (pending.offered || expectedID != null && pending.id != expectedID) {
                    return@launch
                }

                val status = withContext(Dispatchers.IO) {
                    softwareUpdateDownloadStatus(app, pending)
                }
                // The status query suspends, so the record is read again; if it no longer equals
                // the one queried, another path changed it and this result is dropped.
                if (state.load() != pending) {
                    return@launch
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val activity = resumed.get()?.takeUnless {
                            it.isFinishing || it.isDestroyed
                        }
                        if (activity == null) {
                            notifyReady(app, pending.id)
                        } else if (state.claim(pending.id)) {
                            try {
                                activity.startActivity(installIntent(app, pending.id))
                                cancelNotification(app)
                            } catch (_: Exception) {
                                // If the launch throws, the record is tracked again and a
                                // notification is posted, so the update can still be reached.
                                state.track(pending.id, pending.url)
                                notifyReady(app, pending.id)
                            }
                        }
                    }
                    // Only a null status or STATUS_FAILED drops the record; pending or running
                    // downloads are left for a later check.
                    null, DownloadManager.STATUS_FAILED -> state.clear(pending.id)
                    else -> Unit
                }
            } catch (_: Exception) {
                // Keep the download record so a later check can retry.
            } finally {
                // Runs on every path, including the early return@launch exits and swallowed
                // exceptions.
                complete()
            }
        }
    }

    internal fun installIntent(context: Context, id: Long): Intent {
        // The id is put into the data URI, so Intents for different downloads are not equal under
        // filterEquals and get separate PendingIntents.
        return Intent(context, SoftwareUpdateInstallActivity::class.java)
            .setData(Uri.parse("egg-update://install/$id"))
            .putExtra("extra_download_id", id)
    }

    private fun notifyReady(context: Context, id: Long) {
        // On API 33+ without POST_NOTIFICATIONS, nothing is shown; the record stays, and the next
        // resumed Activity triggers check again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not add a second one, so this is repeated on
        // every notification.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.software_update_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val intent = PendingIntent.getActivity(
            context,
            0,
            installIntent(context, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.software_update_ready_title))
            .setContentText(
                context.getString(
                    R.string.software_update_ready_message,
                    context.getString(R.string.software_update_publisher_name)
                )
            )
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // The tag and id 0 must match cancelNotification's pair, or the posted notification would
        // never be removed.
        manager.notify(NOTIFICATION_TAG, 0, notification)
    }

    fun cancelNotification(context: Context) =
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(NOTIFICATION_TAG, 0)

    override fun onActivityResumed(activity: Activity) {
        // The installer screen is skipped, so its own resume neither replaces the tracked Activity
        // nor starts another check.
        if (activity is SoftwareUpdateInstallActivity) return
        resumed = WeakReference(activity)
        // Let onResume finish before inspecting or leaving the current screen.
        activity.window.decorView.post {
            // The check runs only if this Activity is still the tracked one when the posted task
            // runs, not one that was paused or replaced in the meantime.
            if (resumed.get() === activity) check(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity test stops a late pause of an older Activity from wiping the reference to a
        // newer one.
        if (resumed.get() === activity) resumed.clear()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (resumed.get() === activity) resumed.clear()
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
}
