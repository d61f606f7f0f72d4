/*
 * Shared lookup sets for the worklist: customer actions that change delivery or payment data, and
 * API error codes treated as payment recheck errors; and the checks for typed deposit amounts. The
 * file keeps its own facade: CustomerDeliveryWorklistCoordinatorKt is the coordinator file's.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerAction
import com.zendalia.deviceinfo.ui.PendingPaymentCustomerAction
import java.math.BigDecimal

/**
 * Moving a customer up or down counts as mutating, as does delivering.
 */
internal val MUTATING_PENDING_ACTIONS = setOf(
    PendingDeliveryCustomerAction.MOVE_UP,
    PendingDeliveryCustomerAction.MOVE_DOWN,
    PendingDeliveryCustomerAction.DELIVER
)

internal val MUTATING_PAYMENT_ACTIONS = setOf(
    PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD,
    PendingPaymentCustomerAction.CONFIRM_PAYMENT,
    PendingPaymentCustomerAction.RETURN_REFUND,
    PendingPaymentCustomerAction.ADD_BREAKAGE,
    PendingPaymentCustomerAction.ADD_DEPOSIT,
    PendingPaymentCustomerAction.DEDUCT_DEPOSIT,
    PendingPaymentCustomerAction.RECORD_LEDGER
)

/**
 * Matched against API error code strings, so entries must equal the codes exactly.
 */
internal val PAYMENT_RECHECK_ERRORS = setOf(
    "PAYMENT_CONFIGURATION_VERSION_CONFLICT",
    "PAYMENT_METHOD_NOT_AVAILABLE"
)

/**
 * A deposit is typed as a plain amount above zero with at most two decimals and nine whole digits,
 * which fits the inputs' 12-character limit: "50" and "12.5" pass, "0", "-1", "1.234" and "1e3"
 * do not.
 */
internal fun isValidDeliveryDepositInput(value: String): Boolean =
    value.matches(Regex("^\\d{1,9}(\\.\\d{1,2})?$")) && BigDecimal(value).signum() > 0

/**
 * A deduction is a valid deposit amount that does not exceed maximum; with a maximum of 30, "30"
 * passes and "30.01" does not.
 */
internal fun isValidDeliveryDepositDeductionInput(value: String, maximum: BigDecimal): Boolean =
    isValidDeliveryDepositInput(value) && BigDecimal(value) <= maximum
