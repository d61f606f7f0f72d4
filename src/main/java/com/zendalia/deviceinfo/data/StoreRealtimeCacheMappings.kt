/*
 * Checks realtime server payloads for a business process, its tasks and user notifications against
 * the signed-in account, the active store and the expected business key, then turns them into
 * cache entities. It also maps those entities back to the data models the rest of the code reads.
 * Every check throws, so a payload is either cached whole or rejected. Plain require checks throw
 * IllegalArgumentException, while the helpers at the end throw ApiResponseException wrapping one.
 * Timestamps are validated but stored as the server's original strings.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessPayload
import com.zendalia.deviceinfo.data.network.StoreTaskPayload
import com.zendalia.deviceinfo.data.network.UserNotificationPayload

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

internal fun StoreBusinessProcessPayload.toCache(
    accountId: String,
    activeStoreId: String,
    lastEventId: Long
): StoreBusinessProcessCacheEntity {
    require(storeId == activeStoreId)
    requirePositiveId(id)
    requireRealtimeUUID(processKey)
    // Server status CLOSED is stored locally as STOPPED. Any other value, including a lowercase
    // spelling, is rejected as an invalid realtime response.
    val localStatus = when (status) {
        "RUNNING" -> LOCAL_BUSINESS_RUNNING
        "CLOSED" -> LOCAL_BUSINESS_STOPPED
        else -> throw invalidRealtimeResponse("business status")
    }
    // The parsed instants are discarded: these calls only reject malformed timestamps, and the
    // entity keeps the server strings. A null closedAt is skipped.
    parseInstant(startedAt)
    closedAt?.let(::parseInstant)
    // A lastEventId of 0 or below is stored as null. syncedAtEpochMillis is the device clock at
    // mapping time, and any pending client request is cleared.
    return StoreBusinessProcessCacheEntity(
        accountId = accountId,
        storeId = activeStoreId,
        serverProcessId = id,
        processKey = processKey,
        status = localStatus,
        startedAt = startedAt,
        closedAt = closedAt,
        syncedAtEpochMillis = System.currentTimeMillis(),
        pendingClientRequestId = null,
        lastEventId = lastEventId.takeIf { it > 0L }
    )
}

internal fun StoreTaskPayload.toCache(
    accountId: String,
    activeStoreId: String,
    expectedBusinessKey: String
): StoreTaskCacheEntity {
    require(storeId == activeStoreId)
    // The task must belong to this account, because toData later fills assignedUserId from the
    // cached accountId and relies on this match.
    require(assignedUserId == accountId)
    require(businessProcessKey == expectedBusinessKey)
    requirePositiveId(id)
    requirePositiveId(childProcessId)
    requireRealtimeUUID(taskKey)
    requireRealtimeUUID(childProcessKey)
    require(taskType == TASK_PURCHASE || taskType == TASK_DELIVERY)
    require(status in setOf(TASK_PENDING, TASK_IN_PROGRESS, TASK_PENDING_REVIEW, TASK_COMPLETED, TASK_CANCELLED))
    require(version > 0L)
    require(progress in 0..100)
    // When the server omits activityProgress, the overall progress stands in for it. Both values
    // must lie in 0..100.
    val acceptedActivityProgress = activityProgress ?: progress
    require(acceptedActivityProgress in 0..100)
    val acceptedEmployee = assignedEmployeeName.orEmpty().trim()
    // A null name becomes empty. After trimming, the name may hold at most 20 characters.
    require(acceptedEmployee.length <= 20)
    // Without a stage from the server, derive it from the activity progress.
    val acceptedStage = activityStage?.takeIf(String::isNotBlank)
        ?: when {
            // Activity progress 100 gives PENDING_RETURN, 35 gives IN_PROGRESS and 0 gives
            // DEPARTED. COMPLETED is never derived and is kept only when the server sends it. A
            // blank stage counts as absent.
            acceptedActivityProgress >= 100 -> TASK_ACTIVITY_PENDING_RETURN
            acceptedActivityProgress > 0 -> TASK_ACTIVITY_IN_PROGRESS
            else -> TASK_ACTIVITY_DEPARTED
        }
    require(acceptedStage in setOf(TASK_ACTIVITY_DEPARTED, TASK_ACTIVITY_IN_PROGRESS, TASK_ACTIVITY_PENDING_RETURN, TASK_ACTIVITY_COMPLETED))
    // Initial empty boxes and initial cash fall back to the carried preparation values when the
    // server sends none.
    val acceptedEmptyBoxes = initialEmptyBoxes ?: preparation.carriedEmptyBoxes
    require(acceptedEmptyBoxes in 0..9_999_999)
    val acceptedInitialCash = initialCashAmount ?: preparation.carriedCashAmount
    val acceptedCash = acceptedInitialCash.toBigDecimalOrNull()
    // Cash must parse as a decimal in [0, 1000000000). For example, "12.50" passes, while "-1" and
    // "1e9" fail. The original string, not the BigDecimal, is what gets cached.
    require(acceptedCash != null && acceptedCash >= BigDecimal.ZERO && acceptedCash < BigDecimal("1000000000"))
    listOfNotNull(createdAt, startedAt, completedAt, cancelledAt, updatedAt).forEach(::parseInstant)
    // Without a latest location, locationLastSequence becomes 0 and the other location fields stay
    // null.
    return StoreTaskCacheEntity(
        taskKey = taskKey,
        accountId = accountId,
        storeId = activeStoreId,
        businessProcessKey = expectedBusinessKey,
        serverTaskId = id,
        childProcessId = childProcessId,
        childProcessKey = childProcessKey,
        taskType = taskType,
        status = status,
        progress = progress,
        activityProgress = acceptedActivityProgress,
        assignedEmployeeName = acceptedEmployee,
        activityStage = acceptedStage,
        version = version,
        cancellationReason = cancellationReason,
        carriedGoodsBoxes = preparation.carriedGoodsBoxes,
        carriedChangeAmount = preparation.carriedChangeAmount,
        carriedEmptyBoxes = preparation.carriedEmptyBoxes,
        carriedCashAmount = preparation.carriedCashAmount,
        initialEmptyBoxes = acceptedEmptyBoxes,
        initialCashAmount = acceptedInitialCash,
        preparationSource = preparationSource,
        latestLatitude = latestLocation?.latitude,
        latestLongitude = latestLocation?.longitude,
        latestAccuracyMeters = latestLocation?.accuracyMeters,
        locationCapturedAt = latestLocation?.capturedAt,
        locationSyncedAt = latestLocation?.syncedAt,
        locationLastSequence = latestLocation?.lastSequence ?: 0L,
        trackingStatus = trackingStatus,
        travelledDistanceMeters = travelledDistanceMeters,
        createdAt = createdAt,
        startedAt = startedAt,
        completedAt = completedAt,
        cancelledAt = cancelledAt,
        updatedAt = updatedAt,
        taskNumber = taskNumber
    )
}

internal fun UserNotificationPayload.toCache(
    accountId: String,
    activeStoreId: String,
    expectedBusinessKey: String
): UserNotificationCacheEntity {
    require(userId == accountId)
    require(storeId == activeStoreId)
    require(businessProcessKey == expectedBusinessKey)
    // Unlike the process and task ids, which arrive as text, the notification id is numeric and is
    // compared directly.
    require(id > 0L)
    requireRealtimeUUID(notificationKey)
    // taskKey is optional; only a present key has to be a UUID.
    taskKey?.let(::requireRealtimeUUID)
    listOfNotNull(createdAt, readAt, dismissedAt, updatedAt).forEach(::parseInstant)
    return UserNotificationCacheEntity(
        notificationKey = notificationKey,
        serverNotificationId = id,
        accountId = accountId,
        storeId = activeStoreId,
        businessProcessKey = expectedBusinessKey,
        taskKey = taskKey,
        notificationType = notificationType,
        title = title,
        body = body,
        resourceVersion = resourceVersion,
        createdAt = createdAt,
        readAt = readAt,
        dismissedAt = dismissedAt,
        updatedAt = updatedAt
    )
}

internal fun StoreBusinessProcessCacheEntity.toData(): VerifiedBusinessProcess =
    VerifiedBusinessProcess(
        accountId = accountId,
        storeId = storeId,
        serverProcessId = serverProcessId,
        processKey = processKey,
        status = status,
        startedAt = startedAt,
        closedAt = closedAt,
        syncedAtEpochMillis = syncedAtEpochMillis,
        pendingClientRequestId = pendingClientRequestId,
        lastEventId = lastEventId
    )

/**
 * assignedUserId is rebuilt from the cache's accountId, which toCache required to equal the
 * payload's assigned user.
 */
internal fun StoreTaskCacheEntity.toData(): StoreTaskData = StoreTaskData(
    id = serverTaskId,
    taskKey = taskKey,
    storeId = storeId,
    businessProcessKey = businessProcessKey,
    childProcessId = childProcessId,
    childProcessKey = childProcessKey,
    taskType = taskType,
    status = status,
    progress = progress,
    activityProgress = activityProgress,
    version = version,
    cancellationReason = cancellationReason,
    carriedGoodsBoxes = carriedGoodsBoxes,
    carriedChangeAmount = carriedChangeAmount,
    carriedEmptyBoxes = carriedEmptyBoxes,
    carriedCashAmount = carriedCashAmount,
    preparationSource = preparationSource,
    latestLatitude = latestLatitude,
    latestLongitude = latestLongitude,
    latestAccuracyMeters = latestAccuracyMeters,
    locationCapturedAt = locationCapturedAt,
    locationSyncedAt = locationSyncedAt,
    locationLastSequence = locationLastSequence,
    trackingStatus = trackingStatus,
    travelledDistanceMeters = travelledDistanceMeters,
    createdAt = createdAt,
    startedAt = startedAt,
    completedAt = completedAt,
    cancelledAt = cancelledAt,
    updatedAt = updatedAt,
    assignedEmployeeName = assignedEmployeeName,
    activityStage = activityStage,
    initialEmptyBoxes = initialEmptyBoxes,
    initialCashAmount = initialCashAmount,
    assignedUserId = accountId,
    taskNumber = taskNumber
)

/**
 * Only part of the entity is carried over. The notification type, the resource version and the
 * account, store and business scope stay in the cache.
 */
internal fun UserNotificationCacheEntity.toData(): UserNotificationData = UserNotificationData(
    id = serverNotificationId,
    notificationKey = notificationKey,
    taskKey = taskKey,
    title = title,
    body = body,
    createdAt = createdAt,
    readAt = readAt,
    dismissedAt = dismissedAt
)

internal fun requirePositiveId(value: String) {
    // Accepts only decimal text that fits in a Long and is above zero. "0", "-5", "abc" and
    // numbers too large for a Long all throw.
    val id = value.toLongOrNull(); if (id == null || id <= 0L) throw invalidRealtimeResponse("positive id")
}

/**
 * Returns the canonical UUID text, but the mappers here use it only as a check and keep the
 * payload string unchanged. The parse failure is attached as the cause.
 */
internal fun requireRealtimeUUID(value: String): String =
    runCatching { UUID.fromString(value).toString() }.getOrElse { throw invalidRealtimeResponse("uuid", it) }

@JvmName("requireRealtimeUUIDExtension")
internal fun String.requireRealtimeUUID(): String = requireRealtimeUUID(this)

internal fun parseInstant(value: String) {
    // Validates only and returns nothing; the caller keeps its original string.
    runCatching { Instant.parse(value) }.getOrElse { throw invalidRealtimeResponse("time", it) }
}

/**
 * Builds an exception naming the field, such as "invalid realtime uuid". Callers catching
 * ApiResponseException receive these failures but not the plain require failures.
 */
internal fun invalidRealtimeResponse(field: String, cause: Throwable? = null): ApiResponseException =
    ApiResponseException(IllegalArgumentException("invalid realtime $field", cause))
