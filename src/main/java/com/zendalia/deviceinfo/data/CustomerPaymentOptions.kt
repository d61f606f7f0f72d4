/*
 * Saves one additional payment option for a purchase customer by rebuilding a full profile update
 * from the customer's current detail, with only that option changed. When the customer requires
 * change approval, the request goes out as change commands. Otherwise the direct update must be
 * confirmed by the returned or re-fetched detail. CustomerSaveProgress carries review commands and
 * uploads across retries of the same save.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.CustomerChangeCommand
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentMethodRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentOptionRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerUpdateRequest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Free-text fields are trimmed and decimal balances go through toApiDecimal; payment methods and
 * options come from the caller, so the draft itself never decides them.
 */
fun StoreCustomerSaveDraft.updateRequest(
    methods:List<StoreCustomerPaymentMethodRequest>,
    options:List<StoreCustomerPaymentOptionRequest>? = null
) = StoreCustomerUpdateRequest(name.trim(), groupId, contactName.trim(), contactPhone.trim(),
    address.trim(), locationChanged, addressEdited = addressEdited, locationAddress = locationAddress,
    location = locationPayload(this), amountBalance = amountBalance.toApiDecimal(),
    emptyBoxBalance = emptyBoxBalance, depositBalance = depositBalance.toApiDecimal(),
    priceFluctuation = priceFluctuation.toApiDecimal(), settlementMethod = settlementMethod.trim(),
    deliveryIntervalDays = deliveryIntervalDays, boxesPerDelivery = boxesPerDelivery,
    dailyExpectedProduction = dailyExpectedProduction, preferredPaymentMethod = preferredPaymentMethod,
    paymentMethods = methods, additionalPaymentMethods = options, userRemark = userRemark.trim(),
    expectedProfileVersion = expectedProfileVersion, expectedBalanceVersion = expectedBalanceVersion,
    deliveryOrderChange = deliveryOrderChange, cumulativeBreakage = cumulativeBreakage?.toApiDecimal(),
    locationTaskKey = locationTaskKey, nextDeliveryDate = nextDeliveryDate,
    storePaymentDefault = storePaymentDefault, autoDeliveryOrderEnabled = autoDeliveryOrderEnabled,
    autoDeliveryEstimateEnabled = autoDeliveryEstimateEnabled,
    autoPurchaseOrderEnabled = autoPurchaseOrderEnabled,
    autoPurchaseProductionEnabled = autoPurchaseProductionEnabled)
/**
 * Rebuilds a draft from the detail's own values, so the profile part of the request repeats what
 * the server already holds.
 */
private fun StoreCustomerDetail.unchangedPaymentProfile() = mergeProfileDraft(
    StoreCustomerProfileDraft(contactName, contactPhone, address, latitude, longitude,
        deliveryIntervalDays, boxesPerDelivery, userRemark,
        dailyExpectedProduction = dailyExpectedProduction))
/**
 * Requires the same option count and a full five-field match for each requested option; two
 * requested options against a response whose second differs only in qrFileKey gives false.
 */
private fun matchesAdditionalPaymentMethods(
    draft:StoreCustomerSaveDraft,
    progress:CustomerSaveProgress,
    requested:List<StoreCustomerPaymentOptionRequest>,
    detail:StoreCustomerDetail
) = draft.matchesConfirmedProfile(detail, progress) &&
    detail.additionalPaymentMethods.size == requested.size &&
    requested.all { item -> detail.additionalPaymentMethods.any {
        it.id == item.id && it.name == item.name && it.payeeName == item.payeeName &&
            it.paymentInformation == item.paymentInformation && it.qrFileKey == item.qrFileKey
    } }

/** 保存一个额外收款方式；需审核时提交变更申请，否则在返回前校验客户详情中能看到它。 */
internal suspend fun CustomerRepository.saveAdditionalPaymentMethod(
    original:StoreCustomerDetail,
    id:String,
    name:String,
    payeeName:String,
    qrUri:String,
    information:String,
    progress:CustomerSaveProgress
) = withContext(Dispatchers.IO) {
    require(original.summary.customerType == "PURCHASE")
    // UUID.toString is lowercase canonical form, so an uppercase id fails; the payee limit counts
    // code points, so one emoji counts as one.
    require(UUID.fromString(id).toString() == id && payeeName.isNotBlank() &&
        payeeName.codePointCount(0, payeeName.length) <= 40)
    // Exactly one of a QR image or a text description must be given.
    require(qrUri.isNotBlank() != information.isNotBlank()) { "请上传二维码或填写收款说明" }
    val pendingFileCommands = mutableListOf<CustomerChangeCommand>()
    val customerId = original.summary.id
    val requiresReview = api.storeCustomer(customerId).requiresChangeApproval
    // A retry after commands were already built resends them under the same reviewRequestId,
    // skipping any new staging or upload.
    val qrFileKey = if (requiresReview && progress.reviewCommands != null) {
        return@withContext mapDetail(api.submitCustomerChange(customerId, progress.reviewCommands!!,
            progress.reviewRequestId).effectiveCustomer())
    } else if (qrUri.isBlank()) "" else when {
        // For review, the local QR is staged as a file command that is submitted together with the
        // profile command.
        !qrUri.isRemoteUrl() && requiresReview -> stageCustomerChangeFile(
            customerId, "other-qr", "other-$id", qrUri, pendingFileCommands)
        // Before uploading, the versions are compared with the opened detail, so a customer edited
        // elsewhere is rejected rather than overwritten.
        !qrUri.isRemoteUrl() -> progress.uploaded("${original.summary.id}/other-qr/other-$id/$qrUri") {
            val latest = customer(customerId)
            require(latest.summary.profileVersion == original.summary.profileVersion &&
                latest.summary.balanceVersion == original.summary.balanceVersion) {
                "客户资料已变化，请重新打开并核对"
            }
            fileSynchronizer.uploadDerived(customerId, "other-qr", "other-$id",
                Uri.parse(qrUri), CustomerImagePurpose.PAYMENT_QR)
        }
        else -> original.additionalPaymentMethods
            .firstOrNull { it.id == id && it.qrPublicUrl == qrUri }?.qrFileKey
            ?: error("原收款码资料已变化")
    }
    // Other options keep their order, and the edited option is removed and re-added last; a blank
    // name defaults by QR versus text.
    val additional = original.additionalPaymentMethods.map {
        StoreCustomerPaymentOptionRequest(it.id, it.name, it.payeeName,
            it.paymentInformation, it.qrFileKey)
    }.filterNot { it.id == id } + StoreCustomerPaymentOptionRequest(
        id, name.trim().ifBlank { if (qrUri.isBlank()) "文字方式" else "二维码方式" },
        payeeName.trim(), information.trim(), qrFileKey)
    val draft = original.unchangedPaymentProfile()
    val currentMethods = original.paymentMethods.map {
        StoreCustomerPaymentMethodRequest(it.method, it.payeeName, it.paymentInformation, it.qrFileKey)
    }
    val request = draft.updateRequest(currentMethods, additional)
    if (requiresReview) {
        val commands = buildList {
            addAll(pendingFileCommands)
            add(customerChangeCommand("PROFILE", request))
        }
        // Stored before submitting so that a failed submission can be retried with identical
        // commands.
        progress.reviewCommands = commands
        return@withContext mapDetail(api.submitCustomerChange(
            customerId, commands, progress.reviewRequestId).effectiveCustomer())
    }
    try {
        val updated = api.updateStoreCustomer(customerId, request)
        // A successful call whose result lacks the option still counts as unconfirmed and is
        // thrown into the recovery path below.
        mapDetail(updated).takeIf { matchesAdditionalPaymentMethods(draft, progress, additional, it) }
            ?: throw IllegalArgumentException("服务端尚未确认本次收款资料")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine is not turned into a recovery fetch.
        throw error
    } catch (error: Exception) {
        // A failure is forgiven only if a fresh fetch already shows the requested options;
        // otherwise the original error propagates.
        runCatching { customer(customerId) }.getOrNull()
            ?.takeIf { matchesAdditionalPaymentMethods(draft, progress, additional, it) }
            ?: throw error
    }
}
