/*
 * Converts location fixes, activity intervals and evidence requests into ROUTE, STOP, SEGMENT and
 * GAP records, all delivered through changed. sample drives a DRIVING, STOP_CANDIDATE, STOPPED,
 * DEPARTURE_CANDIDATE state machine kept in the shared snapshot. A stop opens or closes only after
 * 10 s of consistent monotonic time. movement stores intervals and re-derives step and walking
 * metrics for closed records they overlap. freeze holds one pending evidence per source, and
 * resolve must follow with the same source to commit or drop it; closeStop leaves a pending stop's
 * TAIL segment to resolve.
 */
package com.zendalia.deviceinfo.tracking

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import java.time.Instant
import java.util.UUID

/**
 * data is the mutable state every method reads and writes; observed sees each accepted interval
 * before it is stored; changed receives every new record and every revision.
 */
class TrackingEngine(val taskKey: String, val data: TrackingSnapshot = TrackingSnapshot(), private val observed: (TrackingInterval)->Unit = {}, private val changed: (TrackingRecord)->Unit) {
    fun sample(fix: TrackingFix, mono: Long, motion: String) {
        val x = TrackingMoment(trackingMillis(fix.capturedAt), mono)
        // Fixes with non-finite values or accuracy outside (0, 30] metres are dropped before any
        // state changes.
        if(!fix.latitude.isFinite() || !fix.longitude.isFinite() || !fix.accuracyMeters.isFinite() || fix.accuracyMeters <= 0 || fix.accuracyMeters > 30) return
        val l = data.last
        // A gap is recorded when monotonic time runs backwards, exceeds 15 s, or drifts from UTC
        // by over 5 s; e.g. last utc 1000/mono 1000 and now utc 9000/mono 2000 gives drift 7000.
        if(l != null && (mono < l.mono || abs(x.utc - l.utc - (mono - l.mono)) > 5000 || mono - l.mono > 15000)) gap(l, x, "LOCATION_INTERRUPTED")
        // data.last is re-read because gap may have cleared it after a clock break.
        if(data.last == null || mono >= data.last!!.mono) {
            val previous = data.latest
            data.latest = fix
            data.last = x
            val s = fix.speedMetersPerSecond
            // Walking and running are never moving and AUTOMOTIVE always is; otherwise speed must
            // be at least 3 m/s and the displacement at least max(5, the smaller accuracy), e.g.
            // accuracies 8 and 12 need 8 m.
            val moving = motion != "WALKING" && motion != "RUNNING" && (motion == "AUTOMOTIVE" || s != null && s >= 3 && previous != null && fix.distance(previous) >= max(5.0, min(fix.accuracyMeters, previous.accuracyMeters)))
            // moving and stopSignal can both be true, e.g. AUTOMOTIVE at 0.5 m/s; STOP_CANDIDATE
            // then checks moving first.
            val stopSignal = motion == "STATIONARY" || motion == "WALKING" || motion == "RUNNING" || s != null && s <= 1 || previous != null && fix.distance(previous) <= 25 && !moving
            // Candidates need 10 s of monotonic time before confirming and any contrary sample
            // resets them; a departure closes the stop at the departure moment, not the current
            // one.
            when(data.state) {
                "DRIVING" -> if(stopSignal) { data.state = "STOP_CANDIDATE"; data.candidate = x; data.candidateFix = fix }
                "STOP_CANDIDATE" -> if(moving || !stopSignal) { data.state = "DRIVING"; data.candidate = null; data.candidateFix = null } else if(x.mono - (data.candidate?.mono ?: x.mono) >= 10000) openStop()
                "STOPPED" -> if(moving) { data.state = "DEPARTURE_CANDIDATE"; data.departure = x; data.departureFix = fix }
                "DEPARTURE_CANDIDATE" -> if(!moving) { data.state = "STOPPED"; data.departure = null; data.departureFix = null } else if(x.mono - (data.departure?.mono ?: x.mono) >= 10000) closeStop(data.departure!!, "DEPARTURE")
            }
            val r = data.route
            val turned = r != null && data.previousRoute != null && abs(turn(data.previousRoute!!, r, fix)) >= 30
            val allowRoute = moving || motion == "WALKING" || motion == "RUNNING" || data.state == "DRIVING"
            // Route points need movement, walking, running or DRIVING, then 100 m, 30 s of UTC
            // time or a turn of at least 30 degrees; the first fix always becomes one.
            if(r == null || allowRoute && (fix.distance(r) >= 100 || x.utc - trackingMillis(r.capturedAt) >= 30000 || turned)) route(fix, motion)
            // A provisional stop from freeze is confirmed once 10 s pass without movement; from
            // then on its revisions are emitted.
            if(!moving && data.stopMoment != null && x.mono - data.stopMoment!!.mono >= 10000) { data.provisionalStop = false; data.stop = data.stop?.copy(stopConfirmed = true) }
            data.stop?.let { updateStop(it, x) }
        }
    }

    // Heading in degrees clockwise from north, within [-180, 180]; the longitude difference is
    // scaled by the cosine of a's latitude.
    private fun turnHeading(a: TrackingFix, b: TrackingFix): Double {
        val midpointLatitude = Math.toRadians(a.latitude)
        // 地理航向补偿经线汇聚；局部坐标差异仅用于方向。
        val east = (b.longitude - a.longitude) * cos(midpointLatitude)
        return atan2(east, b.latitude - a.latitude) * 180 / PI
    }
    // Signed turn in [-180, 180): headings 350 then 10 give (10-350+540)%360-180 = 20; legs under
    // 15 m count as no turn.
    private fun turn(a: TrackingFix, b: TrackingFix, c: TrackingFix): Double { if(b.distance(c) < 15) return 0.0; return ((turnHeading(b, c) - turnHeading(a, b) + 540) % 360) - 180 }
    private fun route(fix: TrackingFix, motion: String) { changed(TrackingRecord(kind="ROUTE", startedAt=fix.capturedAt, location=fix, motion=motion, quality="ESTIMATED")); data.previousRoute = data.route; data.route = fix }
    // timeQuality is MEASURED only when the candidate fix's timestamp equals the candidate moment;
    // a provisional stop is kept silent and still emits a STOPPED route point.
    private fun openStop(provisional: Boolean = false) { val candidate = data.candidate ?: return; data.stopMoment = candidate; data.boundary = candidate; data.state = "STOPPED"; data.provisionalStop = provisional; data.stop = TrackingRecord(kind="STOP", timeQuality=if(data.candidateFix?.capturedAt?.let { trackingMillis(it) } == candidate.utc) "MEASURED" else "INCOMPLETE", stopConfirmed=!provisional, startedAt=trackingUTC(candidate.utc), location=data.candidateFix, quality="ESTIMATED"); if(!provisional) changed(data.stop!!); data.candidateFix?.let { route(it, "STOPPED") }; data.candidate = null }

    // Walks intervals by start and fails at the first hole: [0,5],[5,10] covers 0..10,
    // [0,4],[5,10] does not; an empty range is covered.
    private fun covers(items: List<TrackingInterval>, start: Long, end: Long): Boolean {
        var cursor = start
        for(item in items.sortedBy { it.start }) {
            if(item.end <= cursor) continue
            if(item.start > cursor) return false
            cursor = max(cursor, item.end)
            if(cursor >= end) return true
        }
        return end <= start
    }

    // Intervals are taken newest first and done holds merged ranges already claimed, so older
    // evidence counts only where newer evidence is absent. Newer [0,10] not walking and older
    // [5,20] walking over 0..20 gives 15-5 = 10 ms.
    private fun walkingTotal(items: List<TrackingInterval>, start: Long, end: Long): Long {
        val done = mutableListOf<Pair<Long, Long>>()
        var total = 0L
        for(item in items.asReversed()) {
            if(item.walking == null) continue
            // 识别区间可重叠；新证据优先，相接的区间合并。
            var lo = max(start, item.start)
            var hi = min(end, item.end)
            // done ranges are kept disjoint and touching ones merge, so subtracting each overlap
            // is exact.
            val uncovered = (hi - lo) - done.sumOf { (min(hi, it.second) - max(lo, it.first)).coerceAtLeast(0L) }
            if(item.walking == true) total += uncovered.coerceAtLeast(0L)
            var merged = mutableListOf<Pair<Long, Long>>()
            for(old in done) if(old.second < lo || old.first > hi) merged.add(old) else { lo = min(lo, old.first); hi = max(hi, old.second) }
            merged.add(lo to hi)
            done.clear(); done.addAll(merged)
        }
        return total
    }

    private fun metrics(record: TrackingRecord, start: Long, end: Long): TrackingRecord {
        val inside = data.intervals.filter { it.end > start && it.start < end }
        // Steps are prorated by overlap as a difference of floored shares: 50 steps over 0..100
        // and range 20..70 give 50*70/100-50*20/100 = 35-10 = 25.
        val steps = if(data.stepsAvailable) { val measured = inside.filter { it.steps != null }; if(!covers(measured, start, end)) null else if(inside.any { !it.complete }) null else measured.sumOf { if(it.end == it.start) 0L else it.steps!! * (min(end, it.end) - it.start) / (it.end - it.start) - it.steps!! * (max(start, it.start) - it.start) / (it.end - it.start) } } else null
        // Both metrics become null unless their availability flag is set, known intervals cover
        // the range and no overlapping interval is incomplete; walking is capped at the record
        // duration.
        val walking = if(data.motionAvailable) { val known = inside.filter { it.walking != null }; if(!covers(known, start, end)) null else if(inside.any { !it.complete }) null else walkingTotal(inside, start, end).coerceAtMost(record.durationMillis ?: Long.MAX_VALUE) } else null
        return record.copy(steps=steps, walkingMillis=walking, quality=if(steps == null || walking == null) "INCOMPLETE" else "ESTIMATED")
    }

    private fun updateStop(stop: TrackingRecord, at: TrackingMoment, reason: String? = null) {
        val stopMoment = data.stopMoment ?: return
        // Every call bumps revision; endedAt is set only with a reason, and duration uses
        // monotonic time while metrics use the UTC range.
        val updated = metrics(stop.copy(revision=stop.revision + 1, endedAt=reason?.let { trackingUTC(at.utc) }, durationMillis=(at.mono - stopMoment.mono).coerceAtLeast(0L), endReason=reason ?: ""), stopMoment.utc, at.utc)
        data.stop = updated
        if(!data.provisionalStop) changed(updated)
    }

    // Reversed intervals are dropped; each kept interval re-derives metrics for every closed
    // segment or stop it overlaps (touching ends excluded) and emits that revision.
    fun movement(interval: TrackingInterval) {
        if(interval.end < interval.start) return
        observed(interval)
        data.intervals.add(interval)
        for(records in listOf(data.segments, data.closedStops)) for(i in records.indices) {
            val old = records[i]
            val oldEnd = old.endedAt ?: continue
            val oldEndMillis = trackingMillis(oldEnd)
            if(interval.end <= trackingMillis(old.startedAt) || interval.start >= oldEndMillis) continue
            val replacement = metrics(old.copy(revision=old.revision + 1), trackingMillis(old.startedAt), oldEndMillis)
            changed(replacement)
            records[i] = replacement
        }
    }

    fun freeze(customer: String, operation: String, at: TrackingMoment, source: String): TrackingEvidence? {
        // Only one evidence can be pending: the same source gets the same object back, any other
        // source gets null.
        data.pending?.let { return if(it.segment.sourceKey == source) it else null }
        if(operation == "DELIVERY_CANCEL" && data.stop == null) return null
        // Without a stop, a provisional one opens at the candidate or at this moment.
        if(data.stop == null) { data.candidate = data.candidate ?: at; data.candidateFix = data.candidateFix ?: data.latest; openStop(true) }
        val stop = data.stop ?: return null
        val boundary = data.boundary ?: return null
        if(at.mono < boundary.mono) return null
        val first = trackingUTC(boundary.utc)
        val last = trackingUTC(at.utc)
        // The fix is attached only when it is 0 to 30 s older than at.
        val fix = data.latest?.takeIf { val a = at.utc - trackingMillis(it.capturedAt); a in 0..30000 }
        // MEASURED needs a measured stop, STOPPED state, a sample within 15 s and drift of at most
        // 5 s.
        val timeQuality = if(stop.timeQuality != "MEASURED" || data.state != "STOPPED" || data.last?.let { val s=at.mono-it.mono; s in 0..15000 && abs(at.utc-it.utc-(at.mono-it.mono))<=5000 } != true) "INCOMPLETE" else "MEASURED"
        // The segment runs from boundary, the stop start or the last committed segment end, to at;
        // confirmed needs a non-provisional stop held for 10 s.
        val segment = metrics(TrackingRecord(kind="SEGMENT", timeQuality=timeQuality, stopConfirmed=!(data.provisionalStop || data.state != "STOPPED" || data.stopMoment?.let { at.mono-it.mono >= 10000 } != true), startedAt=first, endedAt=last, stopId=stop.id, customerId=customer, operation=operation, sourceKey=source, location=fix, durationMillis=at.mono-boundary.mono), boundary.utc, at.utc)
        val frozen = TrackingEvidence(data.deviceSessionId, taskKey, stop, segment)
        data.pending = frozen; data.pendingMoment = at
        return frozen
    }

    // A mismatched source is ignored; on success the committed segment is re-emitted as a new
    // revision and the boundary advances to the frozen moment.
    fun resolve(source: String, success: Boolean) {
        val frozen = data.pending?.takeIf { it.segment.sourceKey == source } ?: return
        if(success) {
            // 待定停车或已闭合的待定停车在凭证成功后再上报一次。
            if(data.provisionalStop || data.pendingStop?.id == frozen.stop.id) {
                // The stop is taken from the open stop, then the closed stops, then the frozen
                // copy.
                val stop = data.stop?.takeIf { it.id == frozen.stop.id } ?: data.closedStops.firstOrNull { it.id == frozen.stop.id } ?: frozen.stop
                changed(stop)
                if(data.stop?.id == frozen.stop.id) data.provisionalStop = false
            }
            val solid = metrics(frozen.segment.copy(revision = frozen.segment.revision + 1), trackingMillis(frozen.segment.startedAt), trackingMillis(frozen.segment.endedAt!!))
            changed(solid); data.segments.add(solid)
            if(data.stop?.id == frozen.stop.id) data.boundary = data.pendingMoment
        }
        val closure = data.pendingClosure
        val pendingStop = data.pendingStop
        // On success the TAIL starts where the committed segment ended; on failure it starts at
        // the boundary saved when the stop closed.
        val tailBoundary = if(success) data.pendingMoment else data.pendingTailBoundary
        // 停车在凭证待定期间已闭合时补写 TAIL 区间。
        if(closure != null && pendingStop != null && tailBoundary != null && closure.mono >= tailBoundary.mono && (success || data.segments.any { it.stopId == pendingStop.id && it.operation != "TAIL" })) {
            val tail = metrics(TrackingRecord(kind="SEGMENT", startedAt=trackingUTC(tailBoundary.utc), endedAt=trackingUTC(closure.utc), stopId=pendingStop.id, operation="TAIL", durationMillis=closure.mono-tailBoundary.mono, endReason=data.pendingClosureReason), tailBoundary.utc, closure.utc)
            changed(tail); data.segments.add(tail)
        }
        // 凭证失败时撤回仅因该凭证保留的短暂停车。
        if(!success && data.pendingShortStop) data.closedStops.removeAll { it.id == frozen.stop.id }
        // Pending state is cleared on either outcome so the next freeze can proceed.
        data.pendingShortStop = false
        data.pendingClosure = null
        data.pendingStop = null
        data.pendingTailBoundary = null
        data.pending = null; data.pendingMoment = null
    }

    // Closes any open stop with TASK_END and emits a final route point from the latest fix.
    fun finish(at: TrackingMoment) { if(data.stop != null) closeStop(at, "TASK_END"); data.latest?.let { route(it, "TASK_END") } }

    private fun closeStop(at: TrackingMoment, reason: String) {
        val stop = data.stop ?: return
        // Without a committed segment the boundary falls back to the stop start.
        val boundary = data.boundary ?: data.stopMoment ?: return
        // 已有非 TAIL 区间时，把剩余停车时间记为 TAIL。
        if(data.pending == null && at.mono >= boundary.mono && data.segments.any { it.stopId == stop.id && it.operation != "TAIL" }) {
            val tail = metrics(TrackingRecord(kind="SEGMENT", startedAt=trackingUTC(boundary.utc), endedAt=trackingUTC(at.utc), stopId=stop.id, operation="TAIL", durationMillis=at.mono - boundary.mono, endReason=reason), boundary.utc, at.utc)
            changed(tail); data.segments.add(tail)
        }
        // 待定凭证属于此停车时，记下闭合信息，由 resolve 补写 TAIL。
        if(data.pending?.stop?.id == stop.id) { data.pendingShortStop = data.provisionalStop; data.pendingClosure = at; data.pendingClosureReason = reason; data.pendingTailBoundary = boundary; data.pendingStop = stop }
        // The final revision is emitted before the stop is cleared, so it carries endedAt and
        // reason.
        updateStop(stop, at, reason)
        // 非待定停车，或仍有待定凭证的停车，进入已闭合集合。
        if(data.stop != null && (!data.provisionalStop || data.pending != null)) data.closedStops.add(data.stop!!)
        data.stop = null; data.stopMoment = null; data.boundary = null; data.departure = null; data.state = "DRIVING"
        (data.departureFix ?: data.latest)?.let { route(it, "AUTOMOTIVE") }; data.departureFix = null
    }

    // The stop is marked INCOMPLETE, and the incomplete interval voids step and walking metrics
    // for every record overlapping the gap.
    fun gap(from: TrackingMoment, to: TrackingMoment, reason: String) {
        data.stop = data.stop?.copy(timeQuality="INCOMPLETE")
        changed(TrackingRecord(kind="GAP", startedAt=trackingUTC(min(from.utc,to.utc)), endedAt=trackingUTC(max(from.utc,to.utc)), quality="UNAVAILABLE", endReason=reason))
        movement(TrackingInterval(min(from.utc,to.utc), max(from.utc,to.utc), null, null, false))
        // 单调时钟倒退或与 UTC 偏差过大时，丢弃当前停车和时间映射。
        if(to.mono < from.mono || abs(to.utc - from.utc - (to.mono - from.mono)) > 5000) {
            data.stop?.takeIf{!data.provisionalStop}?.let { changed(it.copy(revision=it.revision+1, endedAt=trackingUTC(from.utc), quality="INCOMPLETE", endReason="CLOCK_INTERRUPTED")) }
            data.stop=null; data.stopMoment=null; data.boundary=null; data.last=null
        }
        // Candidates are dropped; the state returns to STOPPED only if the stop survived.
        data.candidate = null; data.departure = null; data.state = if(data.stop == null) "DRIVING" else "STOPPED"
    }
}

/*
 * Provides random ids, ISO-8601 UTC time conversions, and an acceptance check on operation and
 * status.
 */
fun trackingId(): String = UUID.randomUUID().toString()

fun trackingUTC(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/**
 * Reverses trackingUTC; Instant.parse throws on malformed text.
 */
fun trackingMillis(utc: String): Long = Instant.parse(utc).toEpochMilli()

//递送取消仅在状态为RECORDED时被接受,其他操作一律接受
fun trackingEvidenceAccepted(operation: String, status: String?): Boolean =
    operation != "DELIVERY_CANCEL" || status == "RECORDED"
