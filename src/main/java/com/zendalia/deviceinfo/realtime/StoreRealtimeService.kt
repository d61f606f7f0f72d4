/*
 * Keeps a foreground service holding a realtime socket to the active store's business process and,
 * on request, streams GPS fixes for an in-progress task. Intents built by the companion helpers
 * reach onStartCommand, which stops, resets the connection or toggles location, then makes sure
 * one recoverAndConnect loop is running. That loop refreshes the session, syncs a snapshot,
 * connects the socket, waits for it to close and retries with jittered backoff. Socket events are
 * filtered by id and handed to a ReadInvalidationBatcher that resyncs and invalidates cached
 * scopes. The tracking fields are always set together by enableLocationTracking and cleared
 * together by disableLocationTracking.
 */
package com.zendalia.deviceinfo.realtime

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.zendalia.deviceinfo.AppContainer
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.SplashActivity
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.ReadInvalidationBatcher
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.StoreSocketEvent
import com.zendalia.deviceinfo.data.onlineScopesForRealtime
import com.zendalia.deviceinfo.nearby.NearbyLocation
import com.zendalia.deviceinfo.tracking.TrackingFix
import com.zendalia.deviceinfo.tracking.TrackingSensors
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * The service is its own LocationListener, so removeUpdates(this) drops every GPS request it made.
 */
class StoreRealtimeService : Service(), LocationListener {
    /**
     * Main.immediate runs all launched work on the main thread, so connectionJob, eventRefresh and
     * the tracking fields are changed from one thread; SupervisorJob keeps a failed child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The single running recoverAndConnect loop; onStartCommand launches a new one only when this
     * is null or inactive, which is why restartRealtimeConnection sets it to null.
     */
    private var connectionJob: Job? = null
    /**
     * Recreated on each recoverAndConnect call and cancelled before it is replaced, so batches
     * never resync against an older loop's user and store.
     */
    internal var eventRefresh: ReadInvalidationBatcher<String>? = null
    /**
     * The cast needs the application class to be ZendaLiaApplication.
     */
    internal val container: AppContainer
        get() = (application as ZendaLiaApplication).appContainer
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * A non-null task is the signal that onLocationChanged should sample fixes.
     */
    private var trackingTask: StoreTaskData? = null
    private var trackingAccountId: String? = null
    private var trackingStoreId: String? = null
    private var trackingSensors: TrackingSensors? = null
    /**
     * Seeded from the repository for each task and reset to 1 when tracking is disabled.
     */
    private var nextLocationSequence = 1L
    private var lastAcceptedLocation: Location? = null
    private var lastAcceptedAtMillis = 0L

    /**
     * The service is started with startForegroundService, so it enters the foreground here
     * straight away, at first without the location type.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startRealtimeForeground(locationEnabled = false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // Returns before the connection check, so a stop intent never launches a new loop.
                stopSelf()
                return START_NOT_STICKY
            }
            // Only tears the connection down; the isActive check below then launches a fresh loop.
            ACTION_RECONNECT -> restartRealtimeConnection()
            // Missing extras become empty strings, which enableLocationTracking rejects as blank.
            ACTION_ENABLE_LOCATION -> scope.launch {
                enableLocationTracking(
                    accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID).orEmpty(),
                    storeId = intent.getStringExtra(EXTRA_STORE_ID).orEmpty(),
                    taskKey = intent.getStringExtra(EXTRA_TASK_KEY).orEmpty(),
                )
            }
            ACTION_DISABLE_LOCATION -> scope.launch {
                container.taskTracking.stop(taskEnded = intent.getBooleanExtra("taskEnded", false))
                disableLocationTracking(reportUnavailable = false)
            }
        }
        // Every start command, the location ones included, ends here; comparing with true also
        // covers a null job.
        if (connectionJob?.isActive != true) {
            connectionJob = scope.launch {
                recoverAndConnect()
            }
        }
        // When the system recreates the service it passes a null intent, which matches no branch
        // and only restarts the connection loop.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        eventRefresh?.cancel()
        // refreshForeground is false because a service being destroyed must not call
        // startForeground again.
        disableLocationTracking(reportUnavailable = false, refreshForeground = false)
        container.realtimeSocketClient.close("service stopped")
        scope.cancel()
        StoreRealtimeConnectionState.update(RealtimeConnectionStatus.STOPPED)
        super.onDestroy()
    }

    /**
     * Only tears down; callers launch the next loop themselves.
     */
    private fun restartRealtimeConnection() {
        eventRefresh?.cancel()
        connectionJob?.cancel()
        container.realtimeSocketClient.close(reason = "manual reconnect")
        connectionJob = null
    }

    /**
     * Returns without retrying when the identity or first snapshot fails, leaving DISCONNECTED
     * until the next start command, and stops the service when there is no active store or process
     * key. Otherwise it stays in the loop below until cancelled or stopped.
     */
    internal suspend fun recoverAndConnect() {
        val identity = try {
            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.CONNECTING)
            container.sessionRepository.refreshAccess()
        } catch (error: Exception) {
            // Cancelling connectionJob is rethrown, so it is neither logged nor reported as a
            // disconnect.
            if (error is CancellationException) throw error
            Log.w("OnlineRealtime", "Unable to verify realtime identity", error)
            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.DISCONNECTED)
            return
        }
        val userId = identity.userId
        val storeId = identity.activeStoreId ?: run {
            stopNow()
            return
        }
        val initialBusiness = try {
            container.storeRealtimeRepository.synchronizeCurrentSnapshot(accountId = userId, storeId = storeId)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // With no business process there is nothing to listen to, so the service stops instead
            // of retrying.
            if ((error as? ApiException)?.code == "BUSINESS_PROCESS_NOT_FOUND") {
                stopNow()
                return
            }
            Log.w("OnlineRealtime", "Unable to read current business", error)
            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.DISCONNECTED)
            return
        }
        val initialProcessKey = initialBusiness.processKey ?: run {
            stopNow()
            return
        }
        var expectedProcessKey: String? = initialProcessKey
        // Shared by every event handler this call creates, across reconnects; starting from the
        // snapshot's lastEventId, or 0, drops events that snapshot already covers.
        val lastEventId = Ref.LongRef().apply { element = initialBusiness.lastEventId ?: 0L }
        eventRefresh?.cancel()
        // The lambda receives the collected event types and runs one resync for the whole batch.
        eventRefresh = ReadInvalidationBatcher(scope = scope, windowMillis = 180L) { batch ->
            try {
                val snapshot = container.storeRealtimeRepository.synchronizeCurrentSnapshot(
                    accountId = userId,
                    storeId = storeId,
                )
                // A new process key means a different business process: the key is recorded first
                // so later batches with the same key do not restart again, then the socket is torn
                // down and a loop for the new key is launched.
                if (snapshot.processKey != null &&
                    snapshot.processKey != expectedProcessKey
                ) {
                    expectedProcessKey = snapshot.processKey
                    restartRealtimeConnection()
                    connectionJob = scope.launch { recoverAndConnect() }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w(
                    "OnlineRealtime",
                    "Unable to refresh changed task context",
                    error,
                )
            }
            // Runs even when the resync failed; every event type maps to its scopes and the union
            // is invalidated once.
            OnlineDataSignals.invalidate(
                batch.flatMapTo(mutableSetOf(), ::onlineScopesForRealtime),
            )
        }

        var reconnectAttempt = 0
        var connectedOnce = false
        while (true) {
            // Reloaded on every pass, so each reconnect uses the latest process key and
            // lastEventId.
            val business = container.storeRealtimeRepository.loadBusiness(
                accountId = userId,
                storeId = storeId,
            ) ?: run {
                stopNow()
                return
            }
            val processKey = business.processKey ?: run {
                stopNow()
                return
            }
            expectedProcessKey = processKey
            // Completed by onClosed; awaiting it holds the loop until the socket closes.
            val disconnected = CompletableDeferred<Throwable?>()
            container.realtimeSocketClient.connect(
                processKey = processKey,
                lastEventId = business.lastEventId,
                onEvent = { event ->
                    scope.launch {
                        handleRealtimeEvent(
                            event = event,
                            highestEventId = lastEventId,
                            accountId = userId,
                            storeId = storeId,
                        )
                    }
                },
                onClosed = disconnected::complete,
            )
            // Waits up to 7 s for the connected flow to report true; a timeout gives null.
            val confirmed = withTimeoutOrNull(CONNECT_CONFIRM_TIMEOUT_MS) {
                container.realtimeSocketClient.connected.first { connected -> connected }
            }
            if (confirmed != null) {
                StoreRealtimeConnectionState.update(RealtimeConnectionStatus.CONNECTED)
                // Only after a reconnect: a forced resync covers events missed while disconnected.
                if (connectedOnce) eventRefresh?.offer(setOf("sync.required"))
                connectedOnce = true
                disconnected.await()
                // A connection that was confirmed and then closed resets the backoff, so the next
                // wait starts from 1 s.
                reconnectAttempt = 0
            } else {
                // The unconfirmed attempt is closed and its deferred is dropped; the next pass
                // makes a new one.
                container.realtimeSocketClient.close(reason = "connect timeout")
            }

            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.DISCONNECTED)
            // Each failed attempt moves one step along 1, 2, 5, 10, 30, 60 s and then stays at 60,
            // because the index is capped at lastIndex.
            val delaySeconds = RECONNECT_SECONDS[reconnectAttempt.coerceAtMost(RECONNECT_SECONDS.lastIndex)]
            reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(RECONNECT_SECONDS.lastIndex)
            // Adds up to 25 % jitter; for example 5.0 s with a random 0.1 gives (5 + 0.5) × 1000 =
            // 5500 ms.
            delay(((delaySeconds + delaySeconds * Random.nextDouble(0.0, 0.25)) * 1000).roundToLong())
            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.CONNECTING)
        }
    }

    /**
     * Does nothing for blank arguments, stops tracking when the account's open task is not this
     * key in progress, only refreshes the stored task for a repeat request, and otherwise restarts
     * sensors, tracking and the GPS subscription.
     */
    private suspend fun enableLocationTracking(accountId: String, storeId: String, taskKey: String) {
        if (accountId.isBlank() || storeId.isBlank() || taskKey.isBlank()) return
        val currentTask = container.storeRealtimeRepository.loadAccountOpenTask(accountId)
            ?.takeIf { it.taskKey == taskKey && it.status == "IN_PROGRESS" }
            ?: run {
                disableLocationTracking(reportUnavailable = false)
                return
            }
        // The same account, store and task keeps the running sensors and listener; a different
        // task with the same account and store falls through to a full restart.
        if (trackingAccountId == accountId && trackingStoreId == storeId) {
            if (trackingTask?.taskKey == taskKey) {
                trackingTask = currentTask
                if (!hasFineLocationPermission() ||
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ) {
                    return
                }
                startRealtimeForeground(locationEnabled = true)
                locationManager.removeUpdates(this)
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5_000L,
                    0f,
                    this,
                )
                return
            }
        }
        // The old sensors are stopped before they are replaced, so no unreferenced instance keeps
        // feeding taskTracking.
        trackingSensors?.stop()
        container.taskTracking.collectSensors()
        container.taskTracking.setSensorSnapshot(null)
        trackingAccountId = accountId
        trackingStoreId = storeId
        trackingTask = currentTask
        container.taskTracking.start(accountId, storeId, taskKey)
        val sensors = TrackingSensors(context = this, tracking = container.taskTracking, scope = scope)
        sensors.start()
        trackingSensors = sensors
        nextLocationSequence = container.storeRealtimeRepository.nextLocationSequence(currentTask)
        // Without fine permission or with GPS off, PERMISSION_LOST is reported, the notification
        // shows no location and no GPS is requested, while the tracking fields and sensors stay
        // set.
        if (!hasFineLocationPermission() ||
            !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ) {
            // A failed report is swallowed so the foreground update below still runs.
            runCatching {
                container.storeRealtimeRepository.reportTrackingStatus(
                    taskKey = taskKey,
                    trackingStatus = "PERMISSION_LOST",
                )
            }
            startRealtimeForeground(locationEnabled = false)
            return
        }
        // The foreground type gains location before updates are requested.
        startRealtimeForeground(locationEnabled = true)
        // Clearing first leaves this listener with exactly one GPS request after repeated enables.
        locationManager.removeUpdates(this)
        // GPS every 5 s with no minimum distance; the request is made from the main-thread scope,
        // so callbacks arrive on the main looper.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            5_000L,
            0f,
            this,
        )
    }

    /**
     * Fixes are ignored while no task is tracked; every other fix goes to NearbyLocation, but only
     * one with an accuracy value and a wall-clock age from 0 to 30 s is sampled, so a fix taken 31
     * s ago or dated in the future is dropped.
     */
    override fun onLocationChanged(location: Location) {
        if (trackingTask == null) return
        NearbyLocation.publish(location)
        val ageMs = System.currentTimeMillis() - location.time
        if (ageMs !in 0..30_000L || !location.hasAccuracy()) return
        val capturedAt = Instant.ofEpochMilli(location.time).toString()
        val fix = TrackingFix(
            capturedAt = capturedAt,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
            speedMetersPerSecond =
                if (location.hasSpeed()) location.speed.toDouble() else null,
        )
        val motion = trackingSensors?.motion ?: "UNKNOWN"
        // Milliseconds since boot give sampling a monotonic clock that wall-clock changes cannot
        // move.
        val nowMs = location.elapsedRealtimeNanos / 1_000_000
        scope.launch { container.taskTracking.sample(fix, nowMs, motion) }
    }

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    // Abstract before Android R, so it must be present for the platform to call.
    override fun onProviderEnabled(provider: String) = Unit

    /**
     * Only the GPS provider matters; losing it is reported as PERMISSION_LOST.
     */
    override fun onProviderDisabled(provider: String) {
        if (provider != LocationManager.GPS_PROVIDER) return
        disableLocationTracking(reportUnavailable = true)
    }

    /**
     * Can be called more than once: every field is reset to its idle value, and the report and
     * interrupt run only while a task is set.
     */
    private fun disableLocationTracking(
        reportUnavailable: Boolean,
        refreshForeground: Boolean = true,
    ) {
        // Guarded so a failure here cannot skip the reset below.
        runCatching { locationManager.removeUpdates(this) }
        // Read into a local because trackingTask is cleared below, before the launched report
        // reads it.
        val disabledTaskKey = trackingTask?.taskKey
        if (reportUnavailable && disabledTaskKey != null) {
            scope.launch {
                runCatching {
                    container.storeRealtimeRepository.reportTrackingStatus(
                        taskKey = disabledTaskKey,
                        trackingStatus = "PERMISSION_LOST",
                    )
                }
            }
        }
        trackingSensors?.stop()
        trackingSensors = null
        // The interrupt reason is PERMISSION_LOST when GPS was lost and TRACKING_PAUSED otherwise.
        if (trackingTask != null) {
            scope.launch {
                container.taskTracking.interrupt(
                    if (reportUnavailable) {
                        "PERMISSION_LOST"
                    } else {
                        "TRACKING_PAUSED"
                    },
                )
            }
        }
        trackingTask = null
        trackingAccountId = null
        trackingStoreId = null
        lastAcceptedLocation = null
        lastAcceptedAtMillis = 0
        nextLocationSequence = 1
        if (refreshForeground) startRealtimeForeground(locationEnabled = false)
    }

    private fun hasFineLocationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * STOPPED is published before stopSelf, so observers see it before onDestroy runs.
     */
    private fun stopNow() {
        StoreRealtimeConnectionState.update(RealtimeConnectionStatus.STOPPED)
        stopSelf()
    }

    /**
     * Low importance and no badge keep the ongoing notification quiet.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.realtime_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.realtime_channel_description)
                setShowBadge(false)
            },
        )
    }

    /**
     * On Android 14 and later the types are passed explicitly: special use always, plus location
     * only while GPS is requested; older versions pass no type.
     */
    private fun startRealtimeForeground(locationEnabled: Boolean) {
        val notification = createNotification(locationEnabled)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    if (locationEnabled) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotification(locationEnabled: Boolean): Notification {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // notification refreshes; CLEAR_TOP with SINGLE_TOP brings an existing SplashActivity
        // forward instead of stacking another.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce stops the refresh made on each location toggle from alerting again.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_store)
            .setContentTitle(getString(R.string.realtime_notification_title))
            .setContentText(
                getString(
                    if (locationEnabled) {
                        R.string.realtime_notification_body_location
                    } else {
                        R.string.realtime_notification_body
                    },
                ),
            )
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "store_realtime_connection"
        private const val NOTIFICATION_ID = 3201
        private const val ACTION_STOP = "com.zendalia.deviceinfo.realtime.STOP"
        private const val ACTION_RECONNECT = "com.zendalia.deviceinfo.realtime.RECONNECT"
        private const val ACTION_ENABLE_LOCATION = "com.zendalia.deviceinfo.realtime.ENABLE_LOCATION"
        private const val ACTION_DISABLE_LOCATION = "com.zendalia.deviceinfo.realtime.DISABLE_LOCATION"
        private const val EXTRA_ACCOUNT_ID = "accountId"
        private const val EXTRA_STORE_ID = "storeId"
        private const val EXTRA_TASK_KEY = "taskKey"
        private const val LOCATION_INTERVAL_MS = 60_000L
        private const val LOCATION_DISTANCE_METERS = 100f
        private const val MINIMUM_LOCATION_DEBOUNCE_MS = 5_000L
        private const val MAX_LOCATION_BATCH_SIZE = 100
        private const val CONNECT_CONFIRM_TIMEOUT_MS = 7_000L
        /**
         * Base reconnect delays in seconds, indexed by reconnectAttempt.
         */
        private val RECONNECT_SECONDS = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 30.0, 60.0)

        /**
         * Because it uses startForegroundService, onCreate must call startForeground.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, StoreRealtimeService::class.java))
        }

        fun reconnect(context: Context) {
            context.startForegroundService(
                Intent(context, StoreRealtimeService::class.java)
                    .setAction(ACTION_RECONNECT),
            )
        }

        fun enableTaskLocation(
            context: Context,
            accountId: String,
            storeId: String,
            taskKey: String,
        ) {
            context.startForegroundService(
                Intent(context, StoreRealtimeService::class.java).apply {
                    action = ACTION_ENABLE_LOCATION
                    putExtra(EXTRA_ACCOUNT_ID, accountId)
                    putExtra(EXTRA_STORE_ID, storeId)
                    putExtra(EXTRA_TASK_KEY, taskKey)
                },
            )
        }

        /**
         * Uses startService; every start command also makes sure a connection loop runs, so this
         * starts the realtime connection if the service was not running.
         */
        fun disableTaskLocation(context: Context, taskEnded: Boolean = false) {
            context.startService(Intent(context, StoreRealtimeService::class.java).apply {
                action = ACTION_DISABLE_LOCATION
                putExtra("taskEnded", taskEnded)
            })
        }

        /**
         * STOPPED is published at once instead of waiting for onDestroy.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, StoreRealtimeService::class.java))
            StoreRealtimeConnectionState.update(RealtimeConnectionStatus.STOPPED)
        }
    }
}
