/*
 * Turns a stream of location samples into one selected nearby task, with hysteresis against
 * flicker, and reorders task lists to pull that task forward. accept runs at most once per 5 s,
 * drops bad samples and measures distances in metres. It then applies either the exit and switch
 * rules or the entry rule, and the private fields carry that progress between calls.
 */
package com.zendalia.deviceinfo.nearby

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class NearbyPolicy {
    var selected: String? = null
        private set
    /**
     * Device time of the last evaluation, used only for the 5 s throttle; validAt and sampleAt
     * hold the last accepted sample's own timestamp.
     */
    private var computedAt: Long? = null
    private var validAt: Long? = null
    private var sampleAt: Long? = null
    private var entering: String? = null
    private var exiting: Int = 0
    private var challenger: String? = null
    private var challengerSince = 0L

    fun clear() { selected = null; computedAt = null; validAt = null; sampleAt = null; entering = null; exiting = 0; challenger = null; challengerSince = 0 }
    /**
     * After 30 s of now without an accepted sample, the selection is dropped too.
     */
    fun expire(now: Long) { if (validAt != null && now - validAt!! > 30_000) clear() }

    // Entering needs two consecutive picks, leaving needs two consecutive samples out of range,
    // and switching needs a clearly closer challenger held for 10 s.
    fun accept(sample: NearbySample, now: Long, tasks: List<NearbyTask>) {
        expire(now)
        if (computedAt != null && now - computedAt!! < 5_000) return
        computedAt = now
        // A sample that is out of range, has accuracy outside 0 to 30, is future-dated or is over
        // 15 s old resets pending progress but keeps the selection.
        if (!sample.latitude.isFinite() || !sample.longitude.isFinite() || sample.latitude.absoluteValue > 90 || sample.longitude.absoluteValue > 180 || !sample.accuracy.isFinite() || sample.accuracy !in 0.0..30.0 || now - sample.at !in 0..15_000) {
            entering = null; exiting = 0; challenger = null; return
        }
        if (sampleAt == sample.at) { entering = null; exiting = 0; challenger = null; return }
        // A gap of more than 15 s between accepted samples restarts the counters.
        if (validAt != null && sample.at - validAt!! > 15_000) { entering = null; exiting = 0; challenger = null }
        validAt = sample.at; sampleAt = sample.at
        val eligible = tasks.filter { !it.protected && it.priority == "NORMAL" && validCoordinate(it.latitude, it.longitude) }
        val candidates = eligible.associate { it.taskKey to distance(sample.latitude, sample.longitude, it.latitude!!, it.longitude!!) }
        if (selected == null || !candidates.containsKey(selected)) { selected = null; exiting = 0; challenger = null }
        val current = selected?.let { candidates[it] }
        if (current != null) {
            // The tiny epsilon keeps exactly 200 m, after rounding, inside range.
            exiting = if (current > 200.000001) exiting + 1 else 0
            if (exiting >= 2) { selected = null; entering = null; exiting = 0; challenger = null; return }
            val best = eligible.filter { it.taskKey != selected && candidates.getValue(it.taskKey) <= 100.000001 }.minByOrNull { candidates.getValue(it.taskKey) }
            // Example: current 150 m and best 90 m gives 60 >= 30, so the 90 m task becomes the
            // challenger. It takes over once it is still the challenger at a sample at least 10 s
            // later.
            if (best != null && current - candidates.getValue(best.taskKey) + 1e-6 >= 30) {
                if (challenger != best.taskKey) { challenger = best.taskKey; challengerSince = sample.at } else if (sample.at - challengerSince >= 10_000) { selected = best.taskKey; challenger = null; exiting = 0 }
            } else challenger = null
            return
        }
        // This is the nearest task within 100 m. It is selected only if the previous evaluation
        // picked the same one; otherwise it becomes the pending pick.
        val enter = eligible.filter { candidates.getValue(it.taskKey) <= 100.000001 }.minByOrNull { candidates.getValue(it.taskKey) }?.taskKey
        if (enter != null && entering == enter) { selected = enter; entering = null } else entering = enter
    }

    companion object {
        // Moves the key right behind the first normal task, but never ahead of a locked task before it.
        fun project(tasks: List<NearbyTask>, key: String?): Pair<List<String>, String?> {
            val keys = tasks.map { it.taskKey }
            val index = keys.indexOf(key)
            if (index < 0 || tasks[index].protected || tasks[index].priority != "NORMAL") return keys to null
            val firstNormal = tasks.indexOfFirst { it.priority == "NORMAL" }
            var targetIndex = firstNormal + 1
            for (i in 0 until index) if (tasks[i].protected || tasks[i].priority != "NORMAL") targetIndex = maxOf(targetIndex, i + 1)
            if (firstNormal < 0 || index <= targetIndex) return keys to null
            val mutated = keys.toMutableList(); val item = mutated.removeAt(index); mutated.add(targetIndex, item); return mutated to key
        }
        fun validCoordinate(lat: Double?, lon: Double?) = lat != null && lon != null && lat.isFinite() && lon.isFinite() && lat.absoluteValue <= 90 && lon.absoluteValue <= 180
        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Haversine with the mean Earth radius in metres; clamping keeps rounding from pushing
            // a outside 0..1 and producing NaN.
            val r = 6_371_000.0; val rad = PI / 180; val dLat = (lat2 - lat1) * rad; val dLon = (lon2 - lon1) * rad
            val a = sin(dLat / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin(dLon / 2).pow(2)
            return r * 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt((1 - a).coerceIn(0.0, 1.0)))
        }
    }
}
