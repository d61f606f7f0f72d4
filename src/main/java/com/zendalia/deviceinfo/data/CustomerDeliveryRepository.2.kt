/*
 * Converts customer-delivery network payloads into data-layer objects, rejecting any payload that
 * breaks a field rule by throwing from `require`, a number or date parser, or `Instant.parse`. A
 * work item is converted by first converting its task, then its optional result, whose adjustments
 * and collection facts go through their own converters. Decimal strings become `BigDecimal`, dates
 * become `LocalDate` and timestamps become `Instant`. A final check ties the task status to
 * whether a result exists, so callers get either a consistent object or an exception.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryAdjustmentPayload
import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskPayload
import com.zendalia.deviceinfo.data.network.CustomerDeliveryWorkItemPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * Shared decoder that skips JSON keys with no matching property, so extra fields in a response do
 * not make decoding fail.
 */
internal val cancellationJson = Json { ignoreUnknownKeys = true }

/**
 * Matches only whole hyphenated UUIDs of versions 1 to 5 whose variant digit is 8, 9, a or b, in
 * either letter case; the anchors reject partial matches.
 */
private val UUID_PATTERN = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
)

/**
 * Checks the task against the store it was fetched for, then copies it; coordinate and money
 * strings become `BigDecimal`, and the employee id becomes a `Long`, or null when it does not
 * parse.
 */
internal fun CustomerDeliveryTaskPayload.toData(expectedStoreId: String): CustomerDeliveryTaskData {
    require(storeId == expectedStoreId)
    require(UUID_PATTERN.matches(taskKey))
    // The customer id is either a positive number or a UUID; for example "42" passes, while "0"
    // and "-3" fail.
    require(
        customerId.toLongOrNull()?.let { it > 0 } == true || UUID_PATTERN.matches(customerId),
    )
    // The group id and group name go together: a positive id needs a non-blank name, and a missing
    // id needs an empty name.
    if (customerGroupId != null) {
        require(
            customerGroupId.toLongOrNull()?.let { it > 0 } == true &&
                customerGroupName.isNotBlank(),
        )
    } else {
        require(customerGroupName.isEmpty())
    }
    // Assigned user "0" means unassigned, which is allowed only for group-shared tasks that are
    // not yet delivered; every other task needs a positive numeric user id.
    require(
        assignedUserId.toLongOrNull()?.let { it > 0 } == true ||
            (groupShared && status != "DELIVERED" && assignedUserId == "0"),
    )
    require(status in setOf("PENDING", "DELIVERED", "CANCELLED"))
    require(version >= 0)
    require(priority == "NORMAL" || priority == "URGENT")
    require(estimatedBoxes in 1..9_999_999)
    require(overdueDays >= 0)
    // Latitude and longitude are both present or both absent, and `customerHasLocation` must match
    // whether they are present.
    require((customerLatitude == null) == (customerLongitude == null))
    require(customerHasLocation == (customerLatitude != null))
    return CustomerDeliveryTaskData(
        taskKey = taskKey,
        storeId = storeId,
        customerId = customerId,
        customerName = customerName,
        customerGroupId = customerGroupId,
        customerGroupName = customerGroupName,
        customerAddress = customerAddress,
        customerHasLocation = customerHasLocation,
        customerLatitude = customerLatitude?.toBigDecimal(),
        customerLongitude = customerLongitude?.toBigDecimal(),
        customerContactName = customerContactName,
        customerContactPhone = customerContactPhone,
        customerUserRemark = customerUserRemark,
        customerPriceFluctuation = customerPriceFluctuation.toBigDecimal(),
        customerAmountBalance = customerAmountBalance.toBigDecimal(),
        customerEmptyBoxes = customerEmptyBoxes,
        assignedEmployeeId = assignedEmployeeId?.toLongOrNull(),
        assignedUserId = assignedUserId,
        assignedEmployeeName = assignedEmployeeName,
        estimatedBoxes = estimatedBoxes,
        scheduledDate = LocalDate.parse(scheduledDate),
        priority = priority,
        remark = remark,
        status = status,
        version = version,
        canCancel = canCancel,
        overdueDays = overdueDays,
        customerHasPendingCollection = customerHasPendingCollection,
        groupShared = groupShared,
    )
}

/**
 * The task is converted first so that its key can be passed to the collection check; the result
 * checks run only when a result is present.
 */
internal fun CustomerDeliveryWorkItemPayload.toData(
    expectedStoreId: String,
): CustomerDeliveryWorkItemData {
    val taskData = task.toData(expectedStoreId)
    val resultData = result?.let { result ->
        require(UUID_PATTERN.matches(result.resultKey) && UUID_PATTERN.matches(result.deliveryProcessKey))
        require(result.paymentStatus in setOf("PENDING", "SETTLED", "LEDGER"))
        // The trimmed name is both checked and stored: it must be empty while payment is PENDING,
        // and 1 to 40 characters once payment is SETTLED or LEDGER.
        val settlementOperatorName = result.settlementOperatorName.trim()
        require(
            if (result.paymentStatus == "PENDING") settlementOperatorName.isEmpty()
            else settlementOperatorName.isNotBlank() && settlementOperatorName.length <= 40,
        )
        require(
            result.deliveredBoxes >= 0 && result.deliveredBoxes < 10_000_000 &&
                result.returnedEmptyBoxes >= 0 && result.returnedEmptyBoxes < 10_000_000,
        )
        require(
            result.emptyBoxHandling == null ||
                result.emptyBoxHandling in setOf("LEDGER", "IGNORE"),
        )
        require(
            result.amountHandling == null ||
                result.amountHandling in setOf("LEDGER", "BREAKAGE", "RETURN_REFUND", "OTHER"),
        )
        val amountDifference = result.amountDifference.toDeliveryDifference()
        // Each difference needs a handling exactly when it is non-zero; for example, an
        // `emptyBoxDifference` of 3 with null handling fails. The amount uses `compareTo`, so
        // "0.00" counts as zero whatever its scale.
        require((result.emptyBoxDifference != 0L) == (result.emptyBoxHandling != null))
        require((amountDifference.compareTo(BigDecimal.ZERO) != 0) == (result.amountHandling != null))
        // Remarks are only allowed with handlings that take them: the empty-box remark only with
        // IGNORE, and the amount remark only with BREAKAGE, RETURN_REFUND or OTHER.
        require(result.emptyBoxHandling == "IGNORE" || result.emptyBoxRemark.isEmpty())
        require(
            result.amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER") ||
                result.amountRemark.isEmpty(),
        )
        // Remarks must arrive already trimmed and be at most 300 characters long.
        require(
            result.emptyBoxRemark == result.emptyBoxRemark.trim() &&
                result.emptyBoxRemark.length <= 300 &&
                result.completionRemark == result.completionRemark.trim() &&
                result.completionRemark.length <= 300 &&
                result.amountRemark == result.amountRemark.trim() &&
                result.amountRemark.length <= 300,
        )
        // A blank deposit string means no deposit; a deposit that is given must be greater than
        // zero.
        val depositAmount = result.depositAmount.takeIf(String::isNotBlank)?.toBigDecimal()
        require(depositAmount == null || depositAmount > BigDecimal.ZERO)
        CustomerDeliveryResultData(
            resultKey = result.resultKey,
            deliveryProcessKey = result.deliveryProcessKey,
            deliveredBoxes = result.deliveredBoxes,
            returnedEmptyBoxes = result.returnedEmptyBoxes,
            paymentMethodKey = result.paymentMethodKey,
            paymentMethodType = result.paymentMethodType,
            paymentMethodName = result.paymentMethodName,
            paymentInformation = result.paymentInformation,
            paymentQrPublicUrl = result.paymentQrPublicUrl,
            paymentAmount = result.paymentAmount.toBigDecimal(),
            depositAmount = depositAmount,
            paymentStatus = result.paymentStatus,
            settlementOperatorName = settlementOperatorName,
            emptyBoxDifference = result.emptyBoxDifference,
            amountDifference = amountDifference,
            emptyBoxHandling = result.emptyBoxHandling,
            emptyBoxRemark = result.emptyBoxRemark,
            amountHandling = result.amountHandling,
            amountRemark = result.amountRemark,
            version = result.version,
            deliveredAt = Instant.parse(result.deliveredAt),
            settledAt = result.settledAt?.let(Instant::parse),
            returnRefund = result.returnRefund?.toData("RETURN_REFUND"),
            breakage = result.breakage?.toData("BREAKAGE"),
            collections = validatedCollectionFacts(result.collections, taskData.taskKey),
            completionRemark = result.completionRemark,
        )
    }
    // A PENDING task must have no result, and a DELIVERED or CANCELLED task must have one.
    require((taskData.status == "PENDING") == (resultData == null))
    return CustomerDeliveryWorkItemData(
        task = taskData,
        result = resultData,
        paymentQr = paymentQr,
        customerHasLocation = customerHasLocation,
    )
}

/**
 * Allows at most two decimal places and 16 integer digits, then drops trailing zeros; for example,
 * "12.50" has precision 4 and scale 2, so it has 2 integer digits, passes, and becomes 12.5, while
 * "1.234" fails.
 */
private fun String.toDeliveryDifference(): BigDecimal =
    toBigDecimal().also { difference ->
        require(difference.scale() <= 2)
        require(difference.precision() - difference.scale() <= 16)
    }.stripTrailingZeros()

/**
 * The adjustment type must match the slot it was read from. BREAKAGE may deduct zero but carries
 * no weight and no returned boxes; RETURN_REFUND needs a positive amount, a positive weight and an
 * empty reason.
 */
private fun CustomerDeliveryAdjustmentPayload.toData(
    expectedType: String,
): CustomerDeliveryAdjustmentData {
    require(adjustmentType == expectedType)
    val amount = deductionAmount.toBigDecimal()
    require(amount >= BigDecimal.ZERO)
    require(expectedType == "BREAKAGE" || amount > BigDecimal.ZERO)
    require(returnedEmptyBoxes in 0..9_999_999)
    val weight = returnWeightKg.takeIf(String::isNotBlank)?.toBigDecimal()
    if (expectedType == "RETURN_REFUND") {
        require(weight != null && weight > BigDecimal.ZERO)
        require(reason.isEmpty())
    } else {
        require(weight == null && returnedEmptyBoxes == 0)
    }
    return CustomerDeliveryAdjustmentData(
        type = adjustmentType,
        returnWeightKg = weight,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = amount,
        reason = reason,
    )
}
