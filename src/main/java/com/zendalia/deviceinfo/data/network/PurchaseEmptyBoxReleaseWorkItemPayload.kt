/*
 * Holds one purchase work item, with its box counts and payment state, as an immutable
 * kotlinx.serialization record that is encoded to and decoded from the network format with no
 * logic of its own.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * During decoding, id, taskKey, customerId, customerName, emptyBoxes, estimatedBoxes,
 * prepaymentAmount and createdAt are required, and a missing one makes decoding fail. Every other
 * field falls back to its default, for example taskVersion becoming 1. Amounts stay strings, so no
 * rounding happens here. The nested paymentDetails type must itself be serializable.
 */
@Serializable
data class PurchaseEmptyBoxReleaseWorkItemPayload(
    val id: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val emptyBoxes: Int,
    val estimatedBoxes: Int,
    val remark: String = "",
    val prepaymentAmount: String,
    val suggestedPaymentAmount: String? = null,
    val receiptUnitPrice: String? = null,
    val receiptPrepaymentAmount: String? = null,
    val prepaymentMethod: String? = null,
    val prepaymentStatus: String = "NONE",
    val applicantName: String = "",
    val paymentReason: String = "PREPAYMENT",
    val paymentAmountModified: Boolean = false,
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val paymentLedgerRecorded: Boolean = false,
    val paymentLedgerAmount: String? = null,
    val customerAmountBalance: String = "0",
    val customerEmptyBoxes: Long = 0,
    val priceFluctuation: String = "0",
    val taskVersion: Long = 1L,
    val paymentVersion: Long = 1L,
    val createdAt: String,
    val prepaymentPayer: String? = null,
    val paymentInformationViewed: Boolean = false,
    val paymentMethodName: String? = null,
    val storeTransfer: Boolean = false,
    val paymentDetails: PurchasePaymentDetailsPayload? = null,
    val returnedForModification: Boolean = false,
    val returnReason: String = "",
    val canReturn: Boolean = false,
    val previousPaymentAmount: String? = null,
    val resubmittedAt: String? = null,
)
