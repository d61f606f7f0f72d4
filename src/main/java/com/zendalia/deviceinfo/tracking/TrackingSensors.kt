/*
 * Turns step-sensor events into timed TrackingInterval values and hands them to TaskTracking in
 * batches. start registers a step detector, falling back to a step counter, and makes drain the
 * snapshot source. It also launches a loop that every 5 s rechecks the activity-recognition
 * permission, drops or re-registers sensors, and calls collectSensors. Sensor callbacks, drain and
 * stop share the buffer, sensor flags and step times under one lock. stop cancels the loop, drains
 * once more, and leaves a snapshot that returns that final batch a single time.
 */
package com.zendalia.deviceinfo.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrackingSensors(
    private val context: Context,
    private val tracking: TaskTracking,
    private val scope: CoroutineScope,
) : SensorEventListener {
    private val manager = context.getSystemService(SensorManager::class.java)!!
    /**
     * Guards every field below, since sensor callbacks, the timer loop and snapshot reads all
     * touch them.
     */
    private val lock = Any()
    /**
     * Intervals gathered since the last drain; drain copies it and then clears it.
     */
    private val buffered = mutableListOf<TrackingInterval>()
    /**
     * Elapsed-realtime start of the current drain window; zero means not started, and stop then
     * skips its final drain.
     */
    private var lastTick = 0L
    private var counter = false
    private var detector = false
    /**
     * Null until the first counter reading, so that reading only sets a baseline.
     */
    private var lastCounter: Long? = null
    /**
     * Wall-clock time of lastCounter; it becomes the start of the next counter interval.
     */
    private var lastCounterAt = 0L
    /**
     * Elapsed-realtime ms of the latest step; zero means none yet.
     */
    private var lastStep = 0L
    /**
     * Final batches drained by stop and not yet handed out, oldest first.
     */
    private val pending = mutableListOf<TrackingSensorBatch>()
    private var timer: Job? = null

    /**
     * Below API 29 this always returns true; from 29 on it needs the runtime permission.
     */
    private fun allowed(): Boolean = Build.VERSION.SDK_INT < 29 || context.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Example: lastStep 10000 and now 14000 give a gap of 4000, so WALKING; the range also rejects
     * a negative gap.
     */
    val motion: String get() = synchronized(lock) { if (SystemClock.elapsedRealtime() - lastStep in 0..5000 && lastStep > 0) "WALKING" else "UNKNOWN" }
    /**
     * Calls stop first, so a repeated start leaves no second timer or listener.
     */
    fun start() {
        stop()
        synchronized(lock) {
            if (allowed()) {
                manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let { detector = manager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
                // Uses the cumulative counter only when no detector could be registered.
                if (!detector) manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { counter = manager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
            }
            // Opens the first drain window at start time.
            lastTick = SystemClock.elapsedRealtime()
        }
        tracking.setSensorSnapshot { synchronized(lock) { pending.removeFirstOrNull() } ?: drain() }
        // Revocation drops every listener and the counter baseline; a later grant with nothing
        // registered retries registration.
        timer = scope.launch { while (isActive) { delay(5000); synchronized(lock) { if (!allowed()) { manager.unregisterListener(this@TrackingSensors); detector = false; counter = false; lastCounter = null } else if (!detector && !counter) {
                        manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let { detector = manager.registerListener(this@TrackingSensors, it, SensorManager.SENSOR_DELAY_NORMAL) }
                        if (!detector) manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { counter = manager.registerListener(this@TrackingSensors, it, SensorManager.SENSOR_DELAY_NORMAL) }
                    } }; tracking.collectSensors() } }
    }

    // Converts an elapsed-realtime timestamp (ms) to wall-clock millis.
    private fun utc(mono: Long) = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - mono)
    /**
     * Emits the buffer plus one interval spanning lastTick to now, carrying 0 and a recent-step
     * flag when sensors are available, or nulls otherwise. A counter counts as available only once
     * it has a baseline. The span is skipped before start or when the clock has not moved.
     */
    private fun drain(): TrackingSensorBatch = synchronized(lock) { val now = SystemClock.elapsedRealtime(); val previous = lastTick; lastTick = now; val available = allowed() && (detector || counter && lastCounter != null); val values = buffered.toMutableList(); buffered.clear(); if (previous > 0 && now > previous) values.add(TrackingInterval(utc(previous), utc(now), if (available) 0 else null, if (available) lastStep > 0 && now - lastStep <= 5000 else null, available)); TrackingSensorBatch(values, available, available) }
    /**
     * Timestamps are converted from nanoseconds to ms and treated as elapsed realtime. Each
     * detector event adds a 1 ms interval with 1. A counter event adds the difference over the
     * time between readings, so 120 then 135 gives 15. A drop below the previous reading adds a
     * null, false interval instead.
     */
    override fun onSensorChanged(event: SensorEvent) { synchronized(lock) { val ts = event.timestamp / 1_000_000; val end = utc(ts); when(event.sensor.type) { Sensor.TYPE_STEP_DETECTOR -> { lastStep = ts; buffered.add(TrackingInterval(end - 1, end, 1)) }; Sensor.TYPE_STEP_COUNTER -> { val current = event.values.firstOrNull()?.toLong() ?: return; val previous = lastCounter; val previousAt = lastCounterAt; lastCounter = current; lastCounterAt = end; if (previous != null && current >= previous && previousAt < end) { if (current > previous) lastStep = ts; buffered.add(TrackingInterval(previousAt, end, current - previous)) } else if (previous != null && current < previous) buffered.add(TrackingInterval(previousAt, end, null, null, false)) } } } }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    /**
     * Listeners are removed before the final drain, so no event lands after it.
     */
    fun stop() {
        timer?.cancel()
        timer = null
        manager.unregisterListener(this)
        if (lastTick > 0) {
            // Drains here, before the flags below are cleared; a later drain would report the
            // sensors unavailable.
            val final = drain()
            synchronized(lock) { pending.add(final) }
            // Each final batch is handed out once; later snapshots are empty.
            tracking.setSensorSnapshot {
                synchronized(lock) {
                    pending.removeFirstOrNull() ?: TrackingSensorBatch(emptyList(), false, false)
                }
            }
            // A repeated stop then skips this block and keeps the pending final batch.
            lastTick = 0
        }
        // Gives the next start a fresh counter baseline and no recent step.
        synchronized(lock) {
            detector = false
            counter = false
            lastCounter = null
            lastStep = 0
        }
    }
}
