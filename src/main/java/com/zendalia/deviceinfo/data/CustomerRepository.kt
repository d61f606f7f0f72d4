/*
 * Wraps the store's customer, purchase-task and payment endpoints of EggApiClient, running each
 * network call on Dispatchers.IO and turning the payloads into store-side models. Most methods
 * hand their arguments to the repository's extension helpers (CustomerRepository*.kt, *Flow.kt),
 * which reach api, expectedStoreId, activeAccountId and fileSynchronizer. The remaining
 * methods call api directly and check the returned record with require, so an unexpected response
 * surfaces as IllegalArgumentException instead of being returned. Image preparation, preupload and
 * customer creation all share the one CustomerFileSynchronizer built with the repository. Request
 * ids default to a fresh random UUID per call, so a caller that retries must pass the same id
 * again.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery
import com.zendalia.deviceinfo.data.network.CustomerDepositRefundPayload
import com.zendalia.deviceinfo.data.network.CustomerPurchaseRemarkRequest
import com.zendalia.deviceinfo.data.network.CustomerPurchaseTaskCreateRequest
import com.zendalia.deviceinfo.data.network.CustomerPurchaseTaskMutationRequest
import com.zendalia.deviceinfo.data.network.CustomerPurchaseTaskPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.network.PurchaseCancellationPayload
import com.zendalia.deviceinfo.data.network.PurchaseCashPrepaymentConfirmationRequest
import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseWorkItemPayload
import com.zendalia.deviceinfo.data.network.PurchasePrepaymentCancellationRequest
import com.zendalia.deviceinfo.data.network.PurchaseReceiptWorkItemPayload
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.ShipmentCreateContextPayload
import com.zendalia.deviceinfo.data.network.ShipmentOptionsPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerSummaryPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerUpdateRequest
import com.zendalia.deviceinfo.data.network.StoreTaskTemporaryBalancePayload
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When activeAccountId or imageCache is left null, customer() skips image-cache decoration and
 * returns the mapped detail unchanged; viewedImages is only handed on to the file synchronizer.
 */
class CustomerRepository(
    internal val api: EggApiClient,
    internal val expectedStoreId: String,
    private val imageProcessor: CustomerImageProcessor,
    private val uploader: QiniuUploadClient,
    internal val activeAccountId: String? = null,
    private val imageCache: CustomerImageCacheRepository? = null,
    private val managementAccess: (suspend () -> EmployeeAccessPayload?)? = null,
    viewedImages: ViewedImageRepository? = null,
) {
    /**
     * Built once per repository from the same api, store id, processor and uploader, and internal
     * so the remote helpers and create() work on the same instance that prepareNewCustomerImage
     * and clearNewCustomerImages touch.
     */
    internal val fileSynchronizer = CustomerFileSynchronizer(
        api,
        expectedStoreId,
        imageProcessor,
        uploader,
        viewedImages,
    )
    internal val pendingDepositRefundRequestIds = ConcurrentHashMap<String, String>()
    suspend fun prepareNewCustomerImage(uri: Uri, purpose: String): Unit = withContext(Dispatchers.IO) {
        // Only the exact string "store-image" selects STORE_IMAGE; every other value, such as
        // "store_image" or an empty string, is treated as PAYMENT_QR.
        fileSynchronizer.prepareLocal(
            uri,
            if (purpose == "store-image") CustomerImagePurpose.STORE_IMAGE else CustomerImagePurpose.PAYMENT_QR,
        )
    }

    fun clearNewCustomerImages() {
        // Unlike the other image calls this is not a suspend function and does not switch to
        // Dispatchers.IO; it runs on the caller's thread.
        fileSynchronizer.clearLocal()
    }

    suspend fun preuploadImage(customer: String, purpose: String, slot: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        // Only the customer id is validated with requirePortableId before the upload; purpose and
        // slot are passed through as given.
        fileSynchronizer.preupload(customer.requirePortableId(), purpose, slot, uri)
    }

    suspend fun customerPage(
        customerType: String,
        cursor: String? = null,
        limit: Int = 20,
        taskScope: Boolean = false,
        ordering: CustomerDeliveryOrderQuery? = null,
    ): StoreCustomerPage = withContext(Dispatchers.IO) {
        // The mapper receives the repository so it can use repository state while building the
        // page.
        mapCustomerPage(api.storeCustomers(customerType, cursor, limit, ordering), customerType)
    }

    suspend fun create(
        customerType: String,
        groupId: String?,
        name: String,
        contactName: String,
        contactPhone: String,
        clientRequestId: String = UUID.randomUUID().toString(),
        initialProfile: StoreCustomerUpdateRequest? = null,
        expectedUserId: String? = activeAccountId,
        recover: Boolean = false,
        creationScene: String = "",
    ): StoreCustomerDetail = withContext(Dispatchers.IO) {
        // expectedUserId defaults to activeAccountId, and clientRequestId to a new UUID, so two
        // calls without an explicit id are sent as two distinct creation requests.
        createCustomerFlow(
            customerType = customerType,
            clientRequestId = clientRequestId,
            groupId = groupId,
            name = name,
            contactName = contactName,
            contactPhone = contactPhone,
            initialProfile = initialProfile,
            expectedUserId = expectedUserId,
            creationScene = creationScene,
            recover = recover,
        )
    }

    suspend fun customer(
        customerId: String,
        includeHistorySummary: Boolean = false,
    ): StoreCustomerDetail = withContext(Dispatchers.IO) {
        // The id is validated before the request; an invalid id throws before any network traffic.
        val response = api.storeCustomer(customerId.requirePortableId(), includeHistorySummary)
        val detail = this@CustomerRepository.mapDetail(response)
        // When a history summary was asked for, a detail without one is rejected rather than
        // returned partially.
        require(!includeHistorySummary || detail.historySummary != null) { "客户历史摘要缺失" }
        val accountId = activeAccountId ?: return@withContext detail
        // Decoration needs both an account id and a cache; if decorate returns null the
        // undecorated detail is still returned.
        val cache = imageCache ?: return@withContext detail
        cache.decorate(accountId, expectedStoreId, detail) ?: detail
    }

    suspend fun refundDeposit(
        customerId: String,
        expectedBalanceVersion: Long,
        refundAmount: BigDecimal,
    ): CustomerDepositRefundPayload = withContext(Dispatchers.IO) {
        // expectedBalanceVersion travels with the refund so the remote helper can tie it to the
        // balance the caller last saw.
        refundDepositChecked(expectedBalanceVersion, refundAmount, customerId)
    }

    suspend fun purchaseEmptyBoxReleaseWorkLists(taskKey: String): StorePurchaseEmptyBoxReleaseWorkLists =
        withContext(Dispatchers.IO) {
            val payload = api.purchaseEmptyBoxReleaseWorkLists(taskKey.requireStoreTaskKey())
            // Each of the four lists is mapped independently and deduplicated by id with
            // distinctBy, which keeps the first occurrence; for example two receipts both with id
            // "r1" leave only the earlier one.
            StorePurchaseEmptyBoxReleaseWorkLists(
                payload.receipts.map(PurchaseEmptyBoxReleaseWorkItemPayload::toPurchaseEmptyBoxReleaseWorkItem)
                    .distinctBy(StorePurchaseEmptyBoxReleaseWorkItem::id),
                payload.payments
                    .map { it.toPurchaseEmptyBoxReleaseWorkItem(true).also { item ->
                        require(item.prepaymentAmount > BigDecimal.ZERO)
                        // Every payment must have a positive prepayment and a method; a single
                        // failing item throws and the whole call returns nothing.
                        require(item.prepaymentMethod != null)
                    } }
                    .distinctBy(StorePurchaseEmptyBoxReleaseWorkItem::id),
                payload.completedReceipts.map(PurchaseReceiptWorkItemPayload::toStorePurchaseReceipt)
                    .distinctBy(StorePurchaseReceipt::id),
                payload.cancellations.map { it.toStorePurchaseCancellation() }
                    .distinctBy(StorePurchaseCancellation::id),
            )
        }

    suspend fun cancelPurchaseWorkItem(
        runtimeTaskKey: String,
        runtimeTaskVersion: Long,
        source: StorePurchaseCancellationSource,
        customerPurchaseTaskKey: String? = null,
        customerTaskVersion: Long? = null,
        emptyBoxReleaseId: String? = null,
        returnedEmptyBoxes: Int? = null,
        refundedPrepaymentAmount: String? = null,
        emptyBoxHandling: String? = null,
        amountHandling: String? = null,
        remark: String = "",
        clientRequestId: String = UUID.randomUUID().toString(),
    ): StorePurchaseCancellation = withContext(Dispatchers.IO) {
        // Arguments are passed positionally, so reordering the helper's parameters would silently
        // mix up values of the same type such as the String ids.
        runCancelPurchaseWorkItem(
            runtimeTaskVersion, source, customerPurchaseTaskKey, customerTaskVersion, emptyBoxReleaseId,
            runtimeTaskKey, clientRequestId, returnedEmptyBoxes,
            refundedPrepaymentAmount, emptyBoxHandling, amountHandling, remark,
        )
    }

    suspend fun createPurchaseReceipt(input: PurchaseReceiptInput): StorePurchaseReceipt =
        withContext(Dispatchers.IO) { createPurchaseReceiptFlow(input) }

    suspend fun storePendingPayments(): List<StorePurchaseEmptyBoxReleaseWorkItem> = withContext(Dispatchers.IO) {
        // Cash payments are dropped unless they are a prepayment paid by the store; for example
        // CASH with reason PREPAYMENT and payer STORE is kept, CASH with payer CUSTOMER is
        // dropped, and any non-cash payment is kept.
        api.storePendingPayments().payments
            .filterNot { it.prepaymentMethod == "CASH" &&
                (it.paymentReason != "PREPAYMENT" || it.prepaymentPayer != "STORE") }
            .map { it.toPurchaseEmptyBoxReleaseWorkItem(true).also { item ->
                require(item.prepaymentAmount > BigDecimal.ZERO)
                require(item.prepaymentMethod != null)
                // This list also requires a non-blank applicant name, which the work-list payments
                // above do not.
                require(item.applicantName.isNotBlank())
            } }
            .distinctBy(StorePurchaseEmptyBoxReleaseWorkItem::id)
    }

    suspend fun settleStorePendingPayment(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        clientRequestId: String,
        settlementFundMethod: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        // The same clientRequestId must be reused when retrying a settlement, since none is
        // generated here.
        settleStorePendingPayment(clientRequestId, payment, settlementFundMethod)
    }

    suspend fun confirmPurchaseCashPrepayment(
        releaseId: String,
        taskKey: String,
        taskVersion: Long,
    ) {
        // Unlike its neighbours this call stays on the caller's dispatcher, and it always sends a
        // fresh UUID, so each call is a new confirmation request.
        val response = api.confirmPurchaseCashPrepayment(
            taskKey.requireStoreTaskKey(),
            releaseId.requirePortableId(),
            PurchaseCashPrepaymentConfirmationRequest(UUID.randomUUID().toString(), taskVersion),
        )
        // The server must echo the same release and task and report the prepayment as SUCCEEDED;
        // anything else throws even though the request itself completed.
        require(response.record.id == releaseId && response.record.taskKey == taskKey &&
            response.record.prepaymentStatus == "SUCCEEDED")
    }

    suspend fun cancelPurchasePrepayment(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        clientRequestId: String = UUID.randomUUID().toString(),
    ): Unit = withContext(Dispatchers.IO) {
        // Overload that works from an already loaded work item; the id-based overload below talks
        // to the api directly.
        runCancelPurchasePrepayment(payment, clientRequestId)
    }

    suspend fun cancelPurchasePrepayment(
        releaseId: String,
        taskKey: String,
        taskVersion: Long,
        clientRequestId: String = UUID.randomUUID().toString(),
        confirmedUnpaid: Boolean = false,
        taskOnly: Boolean = true,
    ) = withContext(Dispatchers.IO) {
        // All ids are checked with the require helpers before the request is built; taskOnly is
        // sent as a separate argument beside the request body.
        val response = api.cancelPurchasePrepayment(
            releaseId.requirePortableId(),
            PurchasePrepaymentCancellationRequest(clientRequestId.requireStoreTaskKey(), taskKey.requireStoreTaskKey(), taskVersion, confirmedUnpaid),
            taskOnly,
        )
        require(response.record.id == releaseId && response.record.taskKey == taskKey)
        // A successful cancellation is expected to leave the prepayment status at FAILED; any
        // other status throws.
        require(response.record.prepaymentStatus == "FAILED")
    }

    suspend fun changeStorePendingPaymentMethod(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        newMethod: String,
    ): Unit = withContext(Dispatchers.IO) {
        // newMethod is handed on unchecked; any validation of the value happens in the remote
        // helper.
        runChangeStorePendingPaymentMethod(newMethod, payment)
    }

    suspend fun changeStorePendingPaymentAmount(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        paymentAmount: BigDecimal,
        amountHandling: String?,
        amountRemark: String,
        clientRequestId: String,
    ): Unit = withContext(Dispatchers.IO) {
        // clientRequestId has no default here, so the caller controls request identity for amount
        // changes.
        runChangeStorePendingPaymentAmount(
            payment,
            paymentAmount,
            clientRequestId,
            amountRemark,
            amountHandling,
        )
    }

    suspend fun recordStorePendingPaymentLedger(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        clientRequestId: String,
    ): StorePurchaseReceiptPaymentLedgerResult = withContext(Dispatchers.IO) {
        // Returns the ledger result from the remote helper as is.
        recordStorePendingPaymentLedgerFlow(payment, clientRequestId)
    }

    // The account's own setting, read from bootstrap; only an explicit false turns the built-in
    // keyboard off.
    suspend fun useBuiltInCustomerKeyboard(): Boolean = withContext(Dispatchers.IO) {
        api.bootstrap().personalCommonSettings?.validated()?.useBuiltInKeyboard != false
    }

    // The customers a store shipment can go to, one page at a time.
    suspend fun shipmentOptions(group: String, search: String, cursor: String?): ShipmentOptionsPayload =
        api.shipmentCustomerOptions(group, search, cursor)

    // The shipment context for one customer: today's delivery price, payment settings and the customer.
    suspend fun shipmentContext(customerId: String): ShipmentCreateContextPayload =
        api.shipmentCreateContext(customerId)

    suspend fun deliveryGroups(): List<StoreCustomerGroupData> = withContext(Dispatchers.IO) {
        CustomerGroupRepository(api).list(expectedStoreId).filter { it.customerType == "DELIVERY" }
    }

    // Saves only the coordinates of a customer, captured during the given task; every other field
    // repeats the detail the location was taken for.
    suspend fun saveLocation(
        original: StoreCustomerDetail,
        latitude: BigDecimal,
        longitude: BigDecimal,
        taskKey: String,
    ): StoreCustomerDetail = save(
        original.mergeProfileDraft(
            StoreCustomerProfileDraft(
                original.contactName, original.contactPhone, original.address, latitude, longitude,
                original.deliveryIntervalDays, original.boxesPerDelivery, original.userRemark,
                dailyExpectedProduction = original.dailyExpectedProduction,
            ),
        ).copy(locationTaskKey = taskKey),
    )

    suspend fun purchaseTaskTemporaryBalances(taskKey: String): List<StoreTaskTemporaryBalanceData> =
        withContext(Dispatchers.IO) {
            // Records are mapped and then deduplicated by id, keeping the first record for each
            // id.
            api.storeTaskTemporaryBalances(taskKey.requireStoreTaskKey()).records
                .map(StoreTaskTemporaryBalancePayload::toTemporaryBalanceData)
                .distinctBy(StoreTaskTemporaryBalanceData::id)
        }

    // Validates a cancellation record from the server before mapping it; pending purchases carry
    // no release data, release-based cancellations must reference an empty box release.
    internal fun PurchaseCancellationPayload.toStorePurchaseCancellation(): StorePurchaseCancellation {
        id.requirePortableId()
        taskKey.requireStoreTaskKey()
        customerId.requirePortableId()
        require(customerName.isNotBlank() && customerName == customerName.trim())
        val source = StorePurchaseCancellationSource.valueOf(sourceType)
        // Box counts and the box ledger delta may be zero but never negative.
        require(estimatedBoxes >= 0 && releasedEmptyBoxes >= 0 && emptyBoxLedgerDelta >= 0L)
        val prepayment = prepaymentAmount.toStrictDecimal("取消进货预付金额")
        val amountLedger = amountLedgerDelta.toStrictDecimal("取消进货账本金额")
        require(prepayment >= BigDecimal.ZERO && amountLedger >= BigDecimal.ZERO)
        // A pending-purchase cancellation must point at a customer purchase task and carry no
        // release, released boxes, prepayment or ledger movement.
        if (source == StorePurchaseCancellationSource.PENDING_PURCHASE) {
            require(customerPurchaseTaskKey != null && emptyBoxReleaseId == null)
            require(releasedEmptyBoxes == 0 && prepayment.signum() == 0)
            require(amountLedger.signum() == 0 && emptyBoxLedgerDelta == 0L)
        } else {
            // A release-based cancellation is the mirror case: it must name a valid empty box
            // release and no customer purchase task.
            require(customerPurchaseTaskKey == null && emptyBoxReleaseId != null)
            requireNotNull(emptyBoxReleaseId).requirePortableId()
            val returned = returnedEmptyBoxes
            // With returned boxes given, the ledger delta is capped by the boxes still out; for
            // example 5 released and 2 returned allow a delta from 0 to 3.
            if (returned != null) {
                require(
                    returned in 0..releasedEmptyBoxes &&
                        emptyBoxLedgerDelta in 0L..(releasedEmptyBoxes - returned).toLong()
                )
            } else {
                // Without a returned count every released box is booked, so 5 released boxes
                // require a delta of exactly 5.
                require(emptyBoxLedgerDelta == releasedEmptyBoxes.toLong())
            }
        }
        require(taskVersion > 0L)
        // refundedPrepaymentAmount is parsed with the plain BigDecimal constructor rather than
        // toStrictDecimal, so a malformed string throws NumberFormatException here.
        return StorePurchaseCancellation(
            id,
            taskKey,
            customerId,
            customerName,
            source,
            estimatedBoxes,
            releasedEmptyBoxes,
            prepayment,
            amountLedger,
            emptyBoxLedgerDelta,
            taskVersion,
            createdAt,
            returnedEmptyBoxes,
            refundedPrepaymentAmount?.let { BigDecimal(it) },
            emptyBoxHandling,
            amountHandling,
            remark,
        )
    }

    suspend fun saveDeliveryEstimate(
        customerId: String,
        deliveryIntervalDays: Int,
        boxesPerDelivery: Int,
        expectedProfileVersion: Long,
        nextDeliveryDate: String? = null,
        autoDeliveryEstimateEnabled: Boolean? = null,
        onlyAutomation: Boolean = false,
    ): StoreCustomerDetail = withContext(Dispatchers.IO) {
        // onlyAutomation and the nullable automation flag are forwarded unchanged; how they limit
        // the update is decided by the remote helper.
        saveDeliveryEstimate(
            onlyAutomation, autoDeliveryEstimateEnabled, deliveryIntervalDays, boxesPerDelivery,
            customerId, expectedProfileVersion, nextDeliveryDate,
        )
    }

    suspend fun savePurchaseEstimate(
        customerId: String,
        dailyExpectedProduction: Int?,
        expectedProfileVersion: Long,
        autoPurchaseProductionEnabled: Boolean? = null,
    ): StoreCustomerDetail = withContext(Dispatchers.IO) {
        // dailyExpectedProduction may be null and is forwarded as such, together with
        // expectedProfileVersion for the remote helper.
        savePurchaseEstimate(
            dailyExpectedProduction, autoPurchaseProductionEnabled,
            customerId, expectedProfileVersion,
        )
    }

    suspend fun createPurchaseTask(
        customerId: String,
        assignedUserId: String,
        assignedEmployeeId: Long?,
        estimatedBoxes: Int,
        scheduledDayOffset: Int,
        remark: String,
        clientRequestId: String = UUID.randomUUID().toString(),
    ): CustomerPurchaseTaskData = withContext(Dispatchers.IO) {
        // A null assignedEmployeeId is sent as an empty string, and the remark is trimmed before
        // sending.
        this@CustomerRepository.mapPurchaseTask(
            api.createCustomerPurchaseTask(
                CustomerPurchaseTaskCreateRequest(clientRequestId, customerId.requirePortableId(),
                    assignedUserId.requirePortableId(), assignedEmployeeId?.toString().orEmpty(),
                    estimatedBoxes, scheduledDayOffset, remark.trim())
            )
        )
    }

    suspend fun cancelPurchaseTask(
        taskKey: String,
        expectedVersion: Long,
        clientRequestId: String = UUID.randomUUID().toString(),
    ): CustomerPurchaseTaskData = withContext(Dispatchers.IO) {
        // expectedVersion is sent with the request so the server can tie the cancellation to the
        // task version the caller last read.
        this@CustomerRepository.mapPurchaseTask(
            api.cancelCustomerPurchaseTask(taskKey.requireStoreTaskKey(),
                CustomerPurchaseTaskMutationRequest(clientRequestId, expectedVersion))
        )
    }

    suspend fun setPurchaseTaskRemark(
        taskKey: String,
        version: Long,
        remark: String,
        requestId: String,
    ): CustomerPurchaseTaskData = withContext(Dispatchers.IO) {
        // The remark is trimmed before sending, and the same trimmed value is compared against the
        // response below.
        val data = this@CustomerRepository.mapPurchaseTask(
            api.setCustomerPurchaseRemark(taskKey.requireStoreTaskKey(),
                CustomerPurchaseRemarkRequest(requestId, version, remark.trim()))
        )
        // The response must be the same task, carry the trimmed remark, still be PENDING and have
        // a strictly higher version; for example sending version 3 requires 4 or more back.
        require(data.taskKey == taskKey && data.remark == remark.trim() &&
            data.version > version && data.status == "PENDING")
        data
    }

    suspend fun saveProfile(
        original: StoreCustomerDetail,
        profile: StoreCustomerProfileDraft,
        progress: CustomerSaveProgress? = null,
    ): StoreCustomerDetail {
        // Validation runs on the caller's thread; only the save call below switches to
        // Dispatchers.IO.
        require(original.summary.customerType in CUSTOMER_REPOSITORY_TYPES) { "客户类型无效" }
        when (original.summary.customerType) {
            "PURCHASE" -> {
                require(profile.deliveryIntervalDays == null && profile.boxesPerDelivery == null) {
                    "进货客户不填写送货计划"
                }
                // The check passes when production is null or lies in 1 to 9,999,999, since a null
                // let result is not equal to false.
                require(profile.dailyExpectedProduction?.let { it in 1L until 10_000_000L } != false) {
                    "预计产量必须为大于 0 的整数箱数"
                }
            }
            else -> require((profile.deliveryIntervalDays?.let { it > 0 } != false) &&
                (profile.boxesPerDelivery?.let { it > 0 } != false)
            ) { "送货间隔和箱数填写时必须大于 0" }
        }
        // Latitude and longitude must be both set or both null, never only one of them.
        require((profile.latitude == null) == (profile.longitude == null)) { "客户经纬度必须同时存在" }
        val draft = original.mergeProfileDraft(profile)
        val detail = save(draft, progress)
        // Guards against the server answering with a different customer or with a changed customer
        // type.
        require(detail.summary.id == original.summary.id && detail.summary.customerType == original.summary.customerType) {
            "服务端返回了其他客户的资料"
        }
        return detail
    }

    suspend fun savePurchasePaymentMethod(
        original: StoreCustomerDetail,
        paymentMethod: StoreCustomerPaymentMethodDraft,
        setAsPreferred: Boolean,
        contactName: String? = null,
    ): StoreCustomerDetail {
        // Only purchase customers may receive a payment method, and the method must be one of
        // CUSTOMER_REPOSITORY_PAYMENT_METHODS.
        require(original.summary.customerType == "PURCHASE") { "只能设置进货客户收款方式" }
        require(paymentMethod.method in CUSTOMER_REPOSITORY_PAYMENT_METHODS) { "收款方式不正确" }
        // OTHER accepts either payment text or a QR image; every other method requires a QR image.
        require(
            if (paymentMethod.method == "OTHER") paymentMethod.paymentInformation.isNotBlank() || paymentMethod.qrUri.isNotBlank()
            else paymentMethod.qrUri.isNotBlank()
        ) { "收款资料不完整" }
        // Saved without a progress callback, through the same save path as profile edits.
        return save(original.mergePaymentMethodDraft(paymentMethod, setAsPreferred, contactName))
    }

    suspend fun remove(customerId: String, expectedProfileVersion: Long, expectedBalanceVersion: Long): Unit = withContext(Dispatchers.IO) {
        // Both the profile version and the balance version are sent, so the removal can be checked
        // against both.
        removeChecked(expectedProfileVersion, expectedBalanceVersion, customerId)
    }

    suspend fun save(draft: StoreCustomerSaveDraft, progress: CustomerSaveProgress? = null): StoreCustomerDetail = withContext(Dispatchers.IO) {
        // Single save path used by saveProfile and savePurchasePaymentMethod; progress may be
        // null.
        saveCustomer(progress, draft)
    }
}

/*
 * Turns a customer, or a customer's purchase task, read from the server into the store-side
 * summary, detail or task. A customer of another store or of an unexpected type is refused with
 * IllegalArgumentException, and amounts are parsed strictly, so a malformed reply never reaches a
 * page.
 */
internal fun CustomerRepository.mapSummary(payload: StoreCustomerSummaryPayload, customerType: String? = null): StoreCustomerSummary {
    require(payload.storeId == expectedStoreId) { "客户不属于当前店铺" }
    require(payload.customerType in CUSTOMER_REPOSITORY_TYPES && (customerType == null || payload.customerType == customerType)) {
        "客户类型不正确"
    }
    payload.id.requirePortableId()
    return StoreCustomerSummary(
        id = payload.id,
        customerType = payload.customerType,
        groupId = payload.groupId,
        name = payload.name,
        hasLocation = payload.hasLocation,
        amountBalance = payload.amountBalance.toStrictDecimal("客户余额"),
        emptyBoxBalance = payload.emptyBoxBalance,
        depositBalance = payload.depositBalance.toStrictDecimal("客户押金"),
        lastOrderDate = payload.lastOrderDate,
        orderQuantity = payload.orderQuantity,
        deliveryIntervalDays = payload.deliveryIntervalDays,
        boxesPerDelivery = payload.boxesPerDelivery,
        dailyExpectedProduction = payload.dailyExpectedProduction,
        profileVersion = payload.profileVersion,
        balanceVersion = payload.balanceVersion,
        pendingDeliveryTask = payload.pendingDeliveryTask?.let {
            StorePendingCustomerDeliveryTask(
                it.taskKey, it.assignedEmployeeName, it.assignedUserId, it.estimatedBoxes,
                it.scheduledDate, it.priority, it.version, it.canCancel, it.hasRemark, it.groupShared,
            )
        },
        pendingPurchaseTask = payload.pendingPurchaseTask?.let {
            StorePendingCustomerPurchaseTask(
                it.taskKey, it.assignedEmployeeName, it.assignedUserId, it.estimatedBoxes,
                it.scheduledDate, it.remark, it.version, it.canCancel,
            )
        },
        deliveryOrder = payload.deliveryOrder,
        responsibleEmployeeNames = payload.responsibleEmployeeNames,
        hasPendingCollection = payload.hasPendingCollection,
        canEmployeeCollect = payload.canEmployeeCollect,
    )
}

fun CustomerRepository.mapDetail(payload: StoreCustomerPayload, customerType: String? = null): StoreCustomerDetail =
    StoreCustomerDetail(
        summary = mapSummary(
            StoreCustomerSummaryPayload(
                payload.responsibleEmployeeNames, payload.id, payload.storeId, payload.customerType, payload.groupId,
                payload.name, payload.hasLocation, payload.amountBalance, payload.emptyBoxBalance, payload.depositBalance,
                payload.lastOrderDate, payload.orderQuantity, payload.deliveryIntervalDays, payload.boxesPerDelivery,
                payload.dailyExpectedProduction, payload.profileVersion, payload.balanceVersion, payload.status,
                payload.createdAt, payload.updatedAt, payload.pendingDeliveryTask, payload.pendingPurchaseTask,
                payload.deliveryOrder, payload.hasPendingCollection, payload.canEmployeeCollect,
            ),
            customerType,
        ),
        contactName = payload.contactName,
        contactPhone = payload.contactPhone,
        address = payload.address,
        latitude = payload.location?.latitude?.toStrictDecimal("纬度"),
        longitude = payload.location?.longitude?.toStrictDecimal("经度"),
        priceFluctuation = payload.priceFluctuation.toStrictDecimal("价格浮动"),
        cumulativeBreakage = payload.cumulativeBreakage.toStrictDecimal("累计破损"),
        settlementMethod = payload.settlementMethod,
        deliveryIntervalDays = payload.deliveryIntervalDays,
        boxesPerDelivery = payload.boxesPerDelivery,
        dailyExpectedProduction = payload.dailyExpectedProduction,
        preferredPaymentMethod = payload.preferredPaymentMethod,
        paymentMethods = payload.paymentMethods.map {
            StoreCustomerPaymentMethod(it.method, it.payeeName, it.paymentInformation, it.qrFileKey, it.qrPublicUrl)
        },
        images = payload.images.map {
            StoreCustomerImage(
                requireNotNull(it.slot.toIntOrNull()?.takeIf { slot -> slot in 1..3 }) { "客户图片位置不正确" },
                it.fileKey, it.publicUrl, it.thumbnailUrl, it.mimeType, it.fileSize, it.objectHash, it.integrityAlgorithm,
            )
        },
        userRemark = payload.userRemark,
        historySummary = payload.historySummary,
        creationOnly = payload.creationOnly,
        addressSource = payload.addressSource,
        locationAddress = payload.locationAddress,
        nextDeliveryDate = payload.nextDeliveryDate,
        lastPaymentDate = payload.lastPaymentDate,
        lastPaymentMethodName = payload.lastPaymentMethodName,
        lastPaymentAmount = payload.lastPaymentAmount?.toStrictDecimal("最近收款金额"),
        lastPurchaseDate = payload.lastPurchaseDate,
        additionalPaymentMethods = payload.additionalPaymentMethods,
        storePaymentDefaultKey = payload.storePaymentDefaultKey,
        autoDeliveryOrderEnabled = payload.autoDeliveryOrderEnabled,
        autoDeliveryEstimateEnabled = payload.autoDeliveryEstimateEnabled,
        autoPurchaseOrderEnabled = payload.autoPurchaseOrderEnabled,
        autoPurchaseProductionEnabled = payload.autoPurchaseProductionEnabled,
        requiresChangeApproval = payload.requiresChangeApproval,
        changePendingReview = payload.changePendingReview,
    )

internal fun CustomerRepository.mapPurchaseTask(payload: CustomerPurchaseTaskPayload): CustomerPurchaseTaskData {
    require(payload.storeId == expectedStoreId) { "进货任务不属于当前店铺" }
    payload.taskKey.requireStoreTaskKey()
    payload.customerId.requirePortableId()
    require(payload.estimatedBoxes >= 0 && payload.version > 0L)
    return CustomerPurchaseTaskData(
        taskKey = payload.taskKey,
        customerId = payload.customerId,
        customerName = payload.customerName,
        assignedEmployeeId = payload.assignedEmployeeId?.takeIf { it.isNotEmpty() }?.toLong(),
        assignedUserId = payload.assignedUserId,
        assignedEmployeeName = payload.assignedEmployeeName,
        estimatedBoxes = payload.estimatedBoxes,
        scheduledDate = payload.scheduledDate,
        remark = payload.remark,
        status = payload.status,
        version = payload.version,
        canCancel = payload.canCancel,
    )
}

/*
 * Defines a shared constant of 20 used as the customer page size, and the checks the customer
 * repository runs on the ids and amounts it sends and receives: a portable id is a positive
 * decimal number or a UUID, a store task key a canonical UUID, and a strict decimal a plain number; each
 * check returns its input unchanged or throws IllegalArgumentException.
 */
const val CUSTOMER_PAGE_SIZE = 20

internal fun requirePortableId(value: String): String {
    require(
        value.length <= 19 && value.toLongOrNull()?.let { it > 0L } == true ||
            runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false),
    ) { "编号不正确" }
    return value
}

@JvmName("requirePortableIdExtension")
internal fun String.requirePortableId(): String = requirePortableId(this)

internal fun requireStoreTaskKey(value: String): String {
    require(runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)) { "任务编号不正确" }
    return value
}

@JvmName("requireStoreTaskKeyExtension")
internal fun String.requireStoreTaskKey(): String = requireStoreTaskKey(this)

internal fun String.toStrictDecimal(field: String): BigDecimal =
    requireNotNull(takeIf { it.matches(Regex("-?\\d+(\\.\\d+)?")) }?.toBigDecimal()) { "${field}格式不正确" }
