/*
 * Tracks device location while a delivery is being completed and serves a recent fix from a
 * DeliveryLocationWindow. start registers activity lifecycle callbacks and a broadcast receiver
 * for location provider and mode changes, then listen subscribes to every enabled provider through
 * a CompletionLocationSource. Each accepted fix is published to an optional shared
 * TaskLocationAccess and triggers the update callback. Reads through snapshot, display and
 * seedFrom first check the active, foreground and scope state and any blocker, and take in shared
 * fixes before answering. A generation counter lets pause silence listeners from earlier
 * subscriptions, and stop must be called to release the registrations.
 */
package com.zendalia.deviceinfo.data

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.DeliveryLocationIssue
import com.zendalia.deviceinfo.data.network.DeliveryLocationWindow
import com.zendalia.deviceinfo.data.network.TaskLocationAccess

import java.time.Instant

/**
 * Pause, resume and destroy events for owner switch listening on and off. monotonicNow drives the
 * acquiring deadline, and scopeIsCurrent is checked on nearly every entry point.
 */
class DeliveryCompletionLocationProvider(
    context: Context,
    private val owner: Activity?,
    private val source: CompletionLocationSource = AndroidCompletionLocationSource(context),
    private val monotonicNow: () -> Long = SystemClock::elapsedRealtime,
    private val scopeIsCurrent: () -> Boolean,
) : LocationListener, Application.ActivityLifecycleCallbacks {
    private val app = context.applicationContext as Application
    private var onDeliveryUpdate: (() -> Unit)? = null
    private var active = false
    private var foreground = false
    private var registered = false
    private var listening = false
    private var providers = emptySet<String>()
    private var subscription: LocationListener? = null
    /**
     * Monotonic deadline in milliseconds, set by listen to now plus 10000; acquiring is true only
     * before it.
     */
    private var waitUntil = 0L
    private var sharedLocation: TaskLocationAccess? = null
    /**
     * Raised by every listen and pause; each listener captures the value it was created under and
     * ignores callbacks once it changes.
     */
    internal var subscriptionGeneration = 0L
    private var window = DeliveryLocationWindow()

    fun start(
        onDeliveryUpdate: (() -> Unit)? = null,
        sharedLocation: TaskLocationAccess? = null,
    ) {
        // Calling stop first keeps a repeated start from registering the receiver and lifecycle
        // callbacks twice, and it drops any old subscription.
        stop()
        active = true
        foreground = true
        // The window gets an opening time only when an update callback is supplied.
        window = DeliveryLocationWindow(
            openedAt = onDeliveryUpdate?.let { Instant.ofEpochMilli(System.currentTimeMillis()) },
        )
        this.onDeliveryUpdate = onDeliveryUpdate
        this.sharedLocation = sharedLocation
        app.registerActivityLifecycleCallbacks(this)
        val filter = IntentFilter().apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(
            app,
            providerReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        registered = true
        listen()
    }

    fun stop() {
        active = false
        foreground = false
        onDeliveryUpdate = null
        sharedLocation = null
        app.unregisterActivityLifecycleCallbacks(this)
        // Without this guard, unregisterReceiver would throw IllegalArgumentException when stop
        // runs before any start, including the stop call inside start.
        if (registered) {
            app.unregisterReceiver(providerReceiver)
            registered = false
        }
        pause()
        window = DeliveryLocationWindow()
    }

    fun snapshot(now: Instant = Instant.now()): DeliveryCompletionLocation? {
        // Once the scope is no longer current, the whole provider is torn down rather than just
        // returning null.
        if (!scopeIsCurrent()) {
            stop()
            return null
        }
        if (!active || !foreground || !available()) return null
        refreshShared(now)
        return window.snapshot(now)
    }

    suspend fun seedFrom(read: suspend () -> DeliveryCompletionLocation?) {
        // The window is captured before the suspending read. If start, stop or a blocker replaces
        // the window meanwhile, the identity check drops the stale seed.
        val seedWindow = window
        if (!active || !foreground || !available() || !scopeIsCurrent()) return
        val seed = read() ?: return
        if (
            seedWindow === window &&
            active &&
            foreground &&
            available() &&
            scopeIsCurrent() &&
            seedWindow.offer(seed, taskSample = true)
        ) {
            onDeliveryUpdate?.invoke()
        }
    }

    fun display(now: Instant): DeliveryCompletionLocation? {
        if (!active || !foreground || !available() || !scopeIsCurrent()) return null
        refreshShared(now)
        return window.display(now)
    }

    private fun refreshShared(now: Instant) {
        sharedLocation?.read?.invoke(now)?.let { window.offer(it, taskSample = true, now = now) }
    }

    private fun blocker(): DeliveryLocationIssue? = source.blocker()

    private fun available(): Boolean {
        // available has a side effect. When a blocker exists, it invalidates the shared location
        // and replaces the window with a fresh one, so every blocked check discards the fixes
        // collected so far.
        if (sharedLocation?.isCurrent?.invoke() == false) return false
        if (!scopeIsCurrent()) return false
        if (blocker() == null) return true
        sharedLocation?.invalidate?.invoke()
        window = DeliveryLocationWindow(
            openedAt = Instant.ofEpochMilli(System.currentTimeMillis()),
        )
        return false
    }

    fun recentSeconds(now: Instant): Int? = window.recentSeconds(now)

    val issue: DeliveryLocationIssue
        get() = blocker() ?: if (acquiring) DeliveryLocationIssue.ACQUIRING else DeliveryLocationIssue.TEMPORARILY_UNAVAILABLE

    val acquiring: Boolean
        get() {
            if (!active || !foreground || !listening || !scopeIsCurrent()) return false
            if (sharedLocation?.isCurrent?.invoke() == false) return false
            // For example, a listen at monotonic 5000 sets waitUntil to 15000, so acquiring is
            // true at 14999 and false at 15000.
            return blocker() == null && monotonicNow() < waitUntil
        }

    fun retry() {
        if (!active || !scopeIsCurrent()) return
        pause()
        listen()
        onDeliveryUpdate?.invoke()
    }

    fun openSettings(): Boolean {
        // Settings can be opened only when something blocks location. A disabled system goes to
        // location source settings, and any other blocker goes to this app's details page.
        if (!active || !scopeIsCurrent() || blocker() == null) return false
        val intent = if (blocker() == DeliveryLocationIssue.SYSTEM_DISABLED) {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.packageName, null),
            )
        }
        return try {
            (owner ?: app).apply {
                if (owner == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun enabledProviders(): Set<String> = source.enabledProviders()

    private fun listen() {
        if (!active || !foreground || listening) return
        if (!available()) return
        val entryTime = Instant.now()
        refreshShared(entryTime)
        waitUntil = monotonicNow() + 10_000
        // This value pins the listener below to this subscription, so callbacks still arriving
        // after a pause are ignored.
        val epoch = ++subscriptionGeneration
        val current = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (epoch == subscriptionGeneration) this@DeliveryCompletionLocationProvider.onLocationChanged(location)
            }

            override fun onProviderEnabled(provider: String) {
                if (epoch == subscriptionGeneration) providerChanged()
            }

            override fun onProviderDisabled(provider: String) {
                if (epoch == subscriptionGeneration) providerChanged()
            }

            // Abstract before Android R, so it must be present for the platform to call.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        subscription = current
        val activeProviders = linkedSetOf<String>()
        // Each provider is subscribed on its own. A provider that rejects the subscription with
        // IllegalArgumentException is skipped. A SecurityException aborts the loop only if a
        // blocker now exists. The last known fix is replayed only when no update callback is set.
        enabledProviders().forEach { provider ->
            try {
                source.subscribe(provider, current)
                activeProviders += provider
                listening = true
                if (onDeliveryUpdate == null) source.lastKnown(provider)?.let(::onLocationChanged)
            } catch (_: SecurityException) {
                if (!available()) {
                    // pause clears the subscription and leaves listening false, so later events
                    // can retry listen.
                    pause()
                    return
                }
            } catch (_: IllegalArgumentException) {
                // Skip providers that reject the subscription.
            }
        }
        providers = activeProviders
        // listening is true only if at least one provider accepted the subscription.
        listening = activeProviders.isNotEmpty()
    }

    internal fun providerChanged() {
        if (!active || !foreground) return
        // A resubscribe happens only when blocked or when the enabled provider set differs. When
        // nothing changed, listen returns early because listening is still true.
        if (!available() || enabledProviders() != providers) pause()
        listen()
        onDeliveryUpdate?.invoke()
    }

    private fun pause() {
        // The generation is raised before unsubscribing, so the old listener goes quiet even if
        // unsubscribe throws.
        subscriptionGeneration += 1
        subscription?.let {
            try { source.unsubscribe(it) } catch (_: SecurityException) {
                // Unsubscribe failure is ignored.
            }
        }
        subscription = null
        providers = emptySet()
        listening = false
    }

    override fun onLocationChanged(location: Location) {
        if (!active || !scopeIsCurrent()) {
            stop()
            return
        }
        // Fixes delivered while paused, or after a failed subscription, are dropped.
        if (!listening) return
        val location = DeliveryCompletionLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
            capturedAt = Instant.ofEpochMilli(location.time).toString(),
        )
        // Only fixes that the window accepts are shared with other tasks and announced to the
        // callback.
        if (!available() || !window.offer(location)) return
        sharedLocation?.publish?.invoke(location, Instant.now())
        onDeliveryUpdate?.invoke()
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity == owner) {
            foreground = true
            listen()
            onDeliveryUpdate?.invoke()
        }
    }

    /**
     * Leaving the owner activity drops the subscription but keeps the receiver and lifecycle
     * callbacks, so onActivityResumed can listen again.
     */
    override fun onActivityPaused(activity: Activity) {
        if (activity == owner) {
            foreground = false
            pause()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity == owner) stop()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Handles the provider and mode broadcasts with the same resubscribe logic as providerChanged.
     */
    private val providerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!active || !foreground) return
            if (!available() || enabledProviders() != providers) pause()
            listen()
            onDeliveryUpdate?.invoke()
        }
    }
}
