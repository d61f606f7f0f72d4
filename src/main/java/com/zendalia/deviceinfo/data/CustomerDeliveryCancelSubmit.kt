/*
 * Cancels a delivery task, with an optional follow-up action, and returns a result only after
 * checking it against the request. If posting or checking throws, the server's record of requestId
 * is looked up and any task data found is checked in the same way. Every path that ends without a
 * confirmed result rethrows the first failure.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskMutationRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskPayload
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject

internal suspend fun CustomerDeliveryRepository.submitCancel(
    requestId: String,
    taskKey: String,
    expectedVersion: Long,
    action: DeliveryCancellationAction?,
    scope: CoroutineScope,
    expectedCustomerId: String?
): CustomerDeliveryTaskData {
    // A confirmed post returns from inside the try, so this only ever holds an exception,
    // including one raised by a failed check in checkedCancellation.
    val submissionFailure = try {
        val submissionResult = api.cancelCustomerDeliveryTask(
            taskKey = taskKey,
            request = CustomerDeliveryTaskMutationRequest(
                clientRequestId = requestId,
                expectedVersion = expectedVersion,
                reason = "用户取消送货任务",
                cancellationAction = action?.name
            )
        )
        return checkedCancellation(
            result = submissionResult,
            action = action,
            requestId = requestId,
            taskKey = taskKey,
            expectedVersion = expectedVersion,
            expectedCustomerId = expectedCustomerId,
            scope = scope
        )
    } catch (e: CancellationException) {
        // Coroutine cancellation is passed on rather than treated as a failed submission.
        throw e
    } catch (e: Exception) {
        e
    }
    // Failures that definitiveCancellationError accepts are thrown at once, without a lookup.
    if (definitiveCancellationError(submissionFailure)) throw submissionFailure

    // Ask the server how the request actually ended before reporting the failure
    val resolution = try {
        api.resolveClientRequest(requestId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the lookup itself fails, the caller still sees the original submission error.
        throw submissionFailure
    }
    try {
        val responseBody = resolution.responseBody
        // The record must be this exact cancel on this taskKey, SUCCEEDED with a 2xx status; for
        // example, 204 passes, while 409 falls through to the original failure.
        if (
            resolution.requestId == requestId &&
            resolution.operation == "POST /api/v1/store/customer-delivery-tasks/$taskKey/cancel" &&
            resolution.state == "SUCCEEDED" &&
            resolution.responseStatus in 200..299 &&
            responseBody != null
        ) {
            val element = responseBody.jsonObject["data"]
            if (element != null) {
                val data = cancellationJson.decodeFromJsonElement(
                    deserializer = CustomerDeliveryTaskPayload.serializer(),
                    element = element
                )
                return checkedCancellation(data, action, requestId, taskKey, expectedVersion, expectedCustomerId, scope = scope)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An unusable resolution falls back to the original failure
    }
    throw submissionFailure
}

private fun CustomerDeliveryRepository.checkedCancellation(
    result: CustomerDeliveryTaskPayload,
    action: DeliveryCancellationAction?,
    requestId: String,
    taskKey: String,
    expectedVersion: Long,
    expectedCustomerId: String?,
    scope: CoroutineScope
): CustomerDeliveryTaskData {
    if (action != null) {
        // The reply must echo both the action name and this requestId, so a result from another
        // request is rejected.
        check(result.cancellationAction == action.name && result.cancellationRequestId == requestId) {
            "取消结果未确认，请刷新后核对"
        }
        // Postponements must name a new task key that parses as a UUID and a date in yyyy-MM-dd
        // form. A missing or malformed value fails the check.
        if (action == DeliveryCancellationAction.POSTPONE_1_DAY || action == DeliveryCancellationAction.POSTPONE_2_DAYS) {
            check(
                runCatching {
                    UUID.fromString(result.rescheduledTaskKey)
                    LocalDate.parse(result.rescheduledDate)
                }.isSuccess
            )
        }
    }
    // Finally, confirmedCancellation must accept the converted task for this taskKey, version and
    // customer.
    val data = result.toData(expectedStoreId)
    check(confirmedCancellation(data, taskKey, expectedVersion, expectedCustomerId)) {
        "取消结果未确认，请刷新后核对"
    }
    return data
}
