/*
 * Shared lookup sets for the worklist: customer actions that change delivery or payment data, and
 * API error codes treated as payment recheck errors. JvmName fixes the facade class name as
 * CustomerDeliveryWorklistCoordinatorKt.
 */
@file:JvmName("CustomerDeliveryWorklistCoordinatorKt")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerAction
import com.zendalia.deviceinfo.ui.PendingPaymentCustomerAction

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
