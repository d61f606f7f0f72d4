/*
 * Wraps the store's remote API calls with local caching for basic settings, the latest confirmed
 * inventory and today's price. Each write sends a request to the API and checks that the reply
 * belongs to the active store and, where an id is sent, echoes the same client request id. Only
 * then does it update the cache through the DAOs. Inventory-changing calls (inventory save,
 * retail, temporary balance, shipment) rewrite the cached inventory from the inventory the server
 * returns, so `observeInventorySave` subscribers see the new state. Pending-collection operations
 * are not cached; they only check that the server reported success.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.local.StoreBasicSettingsDao
import com.zendalia.deviceinfo.data.local.StoreInventorySaveDao
import com.zendalia.deviceinfo.data.local.StoreTodayPriceDao
import com.zendalia.deviceinfo.data.local.StoreTodayPriceEntity
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.CollectionPaymentContext
import com.zendalia.deviceinfo.data.network.CustomerDeliveryBreakageRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositDeductionRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentConfirmationRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentMethodChangeRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryReturnRefundRequest
import com.zendalia.deviceinfo.data.network.DailyPricePayload
import com.zendalia.deviceinfo.data.network.DailyPriceRequest
import com.zendalia.deviceinfo.data.network.DeliveryCollectionConfirmationRequest
import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreBasicSettingsRequest
import com.zendalia.deviceinfo.data.network.StoreInventoryRequest
import com.zendalia.deviceinfo.data.network.StoreRetailRequest
import com.zendalia.deviceinfo.data.network.StoreShipmentNewCustomerRequest
import com.zendalia.deviceinfo.data.network.StoreShipmentRequest
import com.zendalia.deviceinfo.data.network.StoreTemporaryBalanceRequest
import java.math.BigDecimal
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * `clock` stamps every cached entity with its sync time and decides which cached prices still
 * count as today. `inventoryRequestIdFactory` supplies the client request id for `saveInventory`,
 * and the reply is matched against that id. Both are injectable so a caller can fix their values,
 * and the defaults are UTC system time and a random UUID.
 */
class StoreBusinessRepository(
    private val api: EggApiClient,
    private val todayPriceDao: StoreTodayPriceDao,
    private val basicSettingsDao: StoreBasicSettingsDao,
    private val inventorySaveDao: StoreInventorySaveDao,
    private val bootstrapDao: SessionBootstrapDao,
    private val clock: Clock = Clock.systemUTC(),
    private val inventoryRequestIdFactory: () -> String = { UUID.randomUUID().toString() },
) {
    // Looks up the payment context by the pending item's source type and key, and does no store
    // check or caching.
    suspend fun collectionPaymentContext(item: StorePendingCollectionData): CollectionPaymentContext =
        api.collectionPaymentContext(item.sourceType, item.sourceKey)

    // Basic settings are read from the session bootstrap call and not from a dedicated endpoint.
    suspend fun loadBasicSettings(activeStoreId: String): StoreBasicSettingsData? {
        val bootstrap = api.bootstrap()
        // Fails with IllegalArgumentException when the bootstrap's active store differs from the
        // caller's store. This includes a bootstrap with no active store, because null never
        // equals a String id.
        require(bootstrap.activeStore?.id == activeStoreId)
        val cached = bootstrap.basicSettings?.toSyncedEntity(clock.millis())
        // A null settings payload deletes the store's cached row, so an old value cannot outlive
        // the server's answer.
        if (cached == null) basicSettingsDao.delete(activeStoreId) else basicSettingsDao.replace(cached)
        return cached?.toBasicSettingsData()
    }
    suspend fun saveBasicSettings(activeStoreId:String, boxWeightKg:String):StoreBasicSettingsData{
        // The box weight is normalized before sending, so the request and the cached copy use the
        // same form of the value.
        val normalized=normalizeBoxWeightForCache(boxWeightKg)
        val saved=api.saveStoreBasicSettings(StoreBasicSettingsRequest(normalized))
        requireStoreMatches(saved.storeId,activeStoreId,"basic settings")
        val cached=saved.toSyncedEntity(clock.millis())
        basicSettingsDao.replace(cached)
        // The bootstrap completion flag is only marked after the server has confirmed the store
        // and the cache has been replaced. A mismatch throws before any local state changes.
        bootstrapDao.markBasicSettingsCompleted(activeStoreId)
        return cached.toBasicSettingsData()
    }

    // This refreshes from the server rather than reading the cache, so it needs the network. Use
    // `observeInventorySave` for the cached value.
    suspend fun loadInventorySave(activeStoreId: String): StoreInventorySaveData? =
        refreshLatestConfirmedInventory(activeStoreId)

    suspend fun loadCurrentInventory(activeStoreId: String): StoreInventoryValuesData? =
        loadCurrentInventorySnapshot(activeStoreId).values

    // `values` and `customerStatistics` are each null when the server omits them. Callers must
    // handle a snapshot that has one, both or neither.
    suspend fun loadCurrentInventorySnapshot(activeStoreId: String): StoreCurrentInventoryData {
        val response=api.currentStoreInventory()
        requireStoreMatches(response.storeId,activeStoreId,"current store inventory")
        return StoreCurrentInventoryData(
            values=response.values?.let{
                StoreInventoryValuesData(
                    currentBoxes=it.currentBoxes,
                    currentLooseItems=it.currentLooseItems,
                    currentEmptyBoxes=it.currentEmptyBoxes,
                    cashBalance=it.cashBalance,
                    wechatBalance=it.wechatBalance,
                    alipayBalance=it.alipayBalance,
                    otherBalance=it.otherBalance,
                )
            },
            customerStatistics=response.customerStatistics?.let{
                StoreCurrentCustomerStatisticsData(
                    totalDebt=it.totalDebt,
                    emptyBoxes=it.emptyBoxes,
                )
            },
        )
    }

    // Emits null whenever the store has no cached row, for example after
    // `refreshLatestConfirmedInventory` finds an empty history.
    fun observeInventorySave(activeStoreId: String): Flow<StoreInventorySaveData?> =
        inventorySaveDao.observe(activeStoreId).map { it?.toInventorySaveData() }

    suspend fun refreshLatestConfirmedInventory(activeStoreId: String): StoreInventorySaveData? {
        // Asks the history endpoint for only one record and treats the first as the latest
        // confirmed inventory. An empty list means the store has no confirmed inventory.
        val latest=loadInventoryHistory(activeStoreId,limit=1).firstOrNull()
        if(latest==null){
            // The cached row is deleted rather than kept, so observers fall back to null.
            inventorySaveDao.delete(activeStoreId)
            return null
        }
        val cached=latest.toSyncedInventoryEntity(clock.millis())
        inventorySaveDao.replace(cached)
        return cached.toInventorySaveData()
    }

    // The whole call fails if any record belongs to another store. It never filters out such
    // records, so a mixed reply produces no partial list.
    suspend fun loadInventoryHistory(
        activeStoreId:String,
        limit:Int=100,
        excludeFundTransfers:Boolean=false,
    ):List<StoreInventoryRecordData> =
        api.storeInventoryHistory(limit,excludeFundTransfers).records.map {
            requireStoreMatches(it.storeId,activeStoreId,"store inventory history")
            it.toInventoryRecordData()
        }

    // Box counts are sent as Long while loose items and balances are passed through as the
    // normalized submission holds them.
    @Throws(ApiResponseException::class)
    suspend fun saveInventory(
        activeStoreId: String,
        submission: StoreInventorySubmissionData,
    ): StoreInventoryRecordData {
        val normalized = submission.normalizeInventorySubmission()
        // A fresh id is drawn for every call. Retrying this method after a failure therefore sends
        // a new id, whereas retail, balance and shipment reuse the id carried in their submission.
        val requestId = inventoryRequestIdFactory()
        val saved =
            api.saveStoreInventory(
                StoreInventoryRequest(
                    clientRequestId = requestId,
                    currentBoxes = normalized.values.currentBoxes.toLong(),
                    currentLooseItems = normalized.values.currentLooseItems,
                    currentEmptyBoxes = normalized.values.currentEmptyBoxes.toLong(),
                    cashBalance = normalized.values.cashBalance,
                    wechatBalance = normalized.values.wechatBalance,
                    alipayBalance = normalized.values.alipayBalance,
                    otherBalance = normalized.values.otherBalance,
                    remark = normalized.remark,
                ),
            )
        requireStoreMatches(saved.storeId, activeStoreId, "store inventory")
        // A reply carrying a different request id is rejected before anything is cached. This
        // prevents a stale or unrelated save from overwriting the local inventory.
        if (saved.clientRequestId != requestId) {
            throw ApiResponseException(IllegalStateException("store inventory request mismatch"))
        }
        val record = saved.toInventoryRecordData()
        inventorySaveDao.replace(record.toSyncedInventoryEntity(clock.millis()))
        // The completion flag is set after the cache write, so a failure in `replace` leaves the
        // flag unset.
        bootstrapDao.markStoreInventoryCompleted(activeStoreId)
        return record
    }

    // Retail uses the submission's own client request id, so repeating the same submission sends
    // the same id.
    suspend fun createRetail(
        activeStoreId: String,
        submission: StoreRetailSubmissionData,
    ): StoreRetailRecordData {
        // The boolean passed to `normalizeServerDecimal` differs only for `receivableAmount`
        // (true) versus quantity and expected price (false).
        val saved =
            api.createStoreRetail(
                StoreRetailRequest(
                    clientRequestId = submission.clientRequestId,
                    quantityKg = submission.quantityKg.normalizeServerDecimal(false),
                    expectedRetailPrice = submission.expectedRetailPrice.normalizeServerDecimal(false),
                    receivableAmount = submission.receivableAmount.normalizeServerDecimal(true),
                    paymentMethodKey = submission.paymentMethodKey,
                    openedBoxes = submission.openedBoxes,
                ),
            )
        requireStoreMatches(saved.storeId, activeStoreId, "store retail")
        if (saved.clientRequestId != submission.clientRequestId) {
            throw ApiResponseException(IllegalStateException("store retail request mismatch"))
        }
        val record = saved.toRetailRecordData()
        // The cache takes the inventory embedded in the retail reply. The reply's record is
        // returned unchanged to the caller.
        inventorySaveDao.replace(record.inventory.toSyncedInventoryEntity(clock.millis()))
        return record
    }

    suspend fun createTemporaryBalance(
        activeStoreId: String,
        submission: StoreTemporaryBalanceSubmissionData,
        recover: Boolean = false,
    ): StoreTemporaryBalanceRecordData {
        // `recover` is forwarded to the API untouched. The same echo checks below apply whether or
        // not it is set.
        val saved =
            api.createBalanceOnline(
                StoreTemporaryBalanceRequest(
                    clientRequestId = submission.clientRequestId,
                    type = submission.type,
                    purpose = submission.purpose.trim(),
                    amount = submission.amount.toPlainString(),
                    remark = submission.remark.trim(),
                    paymentMethodType = submission.paymentMethodType,
                    expectedStoreId = submission.expectedStoreId,
                    expectedUserId = submission.expectedUserId,
                ),
                recover = recover,
            )
        requireStoreMatches(saved.storeId, activeStoreId, "store temporary balance")
        // The server must echo back what was submitted.
        val savedAmount = saved.amount.toBigDecimalOrNull()
        // Amounts are compared with `compareTo`, so a scale difference is accepted: a returned
        // "50.0" matches a submitted 50.00, which `equals` would reject. An unparseable amount
        // fails. Purpose and remark are trimmed on both sides, so " a " matches "a". The creator
        // check is skipped when `expectedUserId` is empty.
        if (saved.clientRequestId != submission.clientRequestId ||
            saved.paymentMethodType != submission.paymentMethodType ||
            saved.type != submission.type ||
            saved.purpose.trim() != submission.purpose.trim() ||
            saved.remark.trim() != submission.remark.trim() ||
            savedAmount == null || savedAmount.compareTo(submission.amount) != 0 ||
            (submission.expectedUserId.isNotEmpty() && saved.createdByUserId != submission.expectedUserId)
        ) {
            throw ApiResponseException(
                IllegalStateException("store temporary balance request mismatch"),
            )
        }
        val record = saved.toStoreTemporaryBalanceRecordData()
        inventorySaveDao.replace(record.inventory.toSyncedInventoryEntity(clock.millis()))
        return record
    }

    @Throws(ApiResponseException::class)
    suspend fun createShipment(
        activeStoreId: String,
        submission: StoreShipmentSubmissionData,
    ): StoreShipmentRecordData {
        // Exactly one of `customerId` and `newCustomer` must be set. Both null gives false !=
        // false and fails. Both set gives true != true and fails. Either one alone passes.
        require((submission.customerId == null) != (submission.newCustomer == null))
        val saved =
            api.createStoreShipment(
                StoreShipmentRequest(
                    clientRequestId = submission.clientRequestId,
                    customerId = submission.customerId,
                    newCustomer =
                        submission.newCustomer?.let {
                            StoreShipmentNewCustomerRequest(
                                name = it.name.trim(),
                                contactName = it.contactName.trim(),
                                contactPhone = it.contactPhone.trim(),
                            )
                        },
                    deliveredBoxes = submission.deliveredBoxes,
                    returnedEmptyBoxes = submission.returnedEmptyBoxes,
                    expectedDeliveryUnitPrice = submission.expectedDeliveryUnitPrice.toPlainString(),
                    paymentMethodKey = submission.paymentMethodKey,
                    receivableAmount = submission.receivableAmount.toPlainString(),
                ),
            )
        requireStoreMatches(saved.storeId, activeStoreId, "store shipment")
        if (saved.clientRequestId != submission.clientRequestId) {
            throw ApiResponseException(IllegalStateException("store shipment request mismatch"))
        }
        val record = saved.toShipmentRecordData()
        // As with retail, the cached inventory comes from the shipment reply, not from anything
        // computed locally.
        inventorySaveDao.replace(record.inventory.toSyncedInventoryEntity(clock.millis()))
        return record
    }

    // The store check for the summary happens inside the mapping function, which receives the
    // active store id.
    suspend fun loadPendingCollectionSummary(activeStoreId:String): StorePendingCollectionSummaryData =
        api.storePendingCollectionSummary().toPendingCollectionSummaryData(activeStoreId)

    suspend fun loadPendingCollections(activeStoreId:String): List<StorePendingCollectionData> =
        api.storePendingCollections().toPendingCollectionData(activeStoreId)

    // Delivery collections go through the delivery-collection endpoint with scene "STORE". Every
    // other source type goes through the generic store pending-collection endpoint. Each call
    // sends a new random request id together with the item's version.
    suspend fun confirmPendingCollection(
        item:StorePendingCollectionData,
        method:String="",
        parts:List<DeliveryCombinedPayment> = emptyList(),
        paymentMethodKey:String="",
    ) {
        if (item.sourceType == "DELIVERY_COLLECTION") {
            val response =
                api.confirmDeliveryCollection(
                    item.sourceKey,
                    DeliveryCollectionConfirmationRequest(
                        UUID.randomUUID().toString(),
                        item.version,
                        method,
                        "STORE",
                        parts,
                        paymentMethodKey,
                    ),
                )
            // The delivery reply must name the same collection, be SETTLED and be in the STORE
            // scene. Otherwise `check` throws IllegalStateException.
            check(
                response.collectionKey == item.sourceKey &&
                    response.status == "SETTLED" &&
                    response.collectionScene == "STORE",
            )
            // Returning here keeps a delivery collection from also being confirmed through the
            // generic endpoint.
            return
        }
        // Only the `success` flag is checked, and a false value throws IllegalStateException.
        // `parts` is not sent on this path.
        check(
            api.confirmStorePendingCollection(
                sourceType = item.sourceType,
                sourceKey = item.sourceKey,
                request =
                    CustomerDeliveryPaymentConfirmationRequest(
                        clientRequestId = UUID.randomUUID().toString(),
                        collectionVersion = item.version,
                        method = method,
                        paymentMethodKey = paymentMethodKey,
                    ),
            ).success,
        )
    }
    // Sends only a fresh request id and the item's version, and fails through `check` unless the
    // server reports success.
    suspend fun recordPendingCollectionLedger(item:StorePendingCollectionData){
        check(api.recordStorePendingCollectionLedger(item.sourceType,item.sourceKey,CustomerDeliveryPaymentConfirmationRequest(UUID.randomUUID().toString(),item.version)).success)
    }
    // `expectedPaymentConfigurationVersion` defaults to null and is passed through as is.
    suspend fun changePendingCollectionPaymentMethod(
        item:StorePendingCollectionData,
        methodKey:String,
        expectedPaymentConfigurationVersion:Long?=null,
    ){
        check(
            api.changeStorePendingCollectionPaymentMethod(
                item.sourceType,
                item.sourceKey,
                CustomerDeliveryPaymentMethodChangeRequest(
                    UUID.randomUUID().toString(),
                    item.version,
                    methodKey,
                    expectedPaymentConfigurationVersion,
                ),
            ).success,
        )
    }
    // Weight and deduction go out as plain decimal strings, and the returned box count is sent as
    // an Int.
    suspend fun addPendingCollectionReturnRefund(
        item:StorePendingCollectionData,
        returnWeightKg:BigDecimal,
        returnedEmptyBoxes:Int,
        deductionAmount:BigDecimal,
    ){
        check(
            api.addStorePendingCollectionReturnRefund(
                item.sourceType,
                item.sourceKey,
                CustomerDeliveryReturnRefundRequest(
                    UUID.randomUUID().toString(),
                    item.version,
                    returnWeightKg.toPlainString(),
                    returnedEmptyBoxes,
                    deductionAmount.toPlainString(),
                ),
            ).success,
        )
    }
    // The reason is trimmed before sending. Like the other pending-collection calls, nothing is
    // cached here.
    suspend fun addPendingCollectionBreakage(
        item:StorePendingCollectionData,
        deductionAmount:BigDecimal,
        reason:String,
    ){
        check(
            api.addStorePendingCollectionBreakage(
                item.sourceType,
                item.sourceKey,
                CustomerDeliveryBreakageRequest(
                    UUID.randomUUID().toString(),
                    item.version,
                    deductionAmount.toPlainString(),
                    reason.trim(),
                ),
            ).success,
        )
    }
    // Adds a deposit against the item's version. A false `success` throws IllegalStateException.
    suspend fun addPendingCollectionDeposit(item:StorePendingCollectionData,amount:BigDecimal){
        check(api.addStorePendingCollectionDeposit(item.sourceType,item.sourceKey,CustomerDeliveryDepositRequest(UUID.randomUUID().toString(),item.version,amount.toPlainString())).success)
    }
    // Both the collection version and the caller's expected balance version are sent with the
    // deduction.
    suspend fun deductPendingCollectionDeposit(
        item:StorePendingCollectionData,
        expectedBalanceVersion:Long,
        amount:BigDecimal,
    ){
        check(
            api.deductStorePendingCollectionDeposit(
                item.sourceType,
                item.sourceKey,
                CustomerDeliveryDepositDeductionRequest(
                    UUID.randomUUID().toString(),item.version,expectedBalanceVersion,amount.toPlainString(),
                ),
            ).success,
        )
    }

    // Mapping to `StoreDailyBalanceData` receives the active store id, and nothing is cached.
    suspend fun loadDailyBalance(activeStoreId: String): StoreDailyBalanceData =
        api.currentStoreDailyBalance().toStoreDailyBalanceData(activeStoreId)

    // A reply with no price deletes the cached price before returning null. The store check is
    // therefore applied only when a price exists.
    suspend fun loadTodayPrice(activeStoreId: String): TodayPriceData? {
        val response = api.todayDailyPrice()
        val current = response.price
        if (current == null) {
            todayPriceDao.delete(activeStoreId)
            return null
        }
        requireStoreMatches(current.storeId, activeStoreId, "today price")
        // Missing effective or source dates fall back to the price's own date. With all of them
        // absent, every check below compares the price date with itself and passes.
        val queriedDate = LocalDate.parse(response.effectiveDate ?: current.priceDate)
        val sourceDate = LocalDate.parse(response.sourcePriceDate ?: current.priceDate)
        // The price's date must equal the queried date in ISO form, for example "yyyy-MM-dd" as
        // produced by `LocalDate.toString`.
        require(current.priceDate == queriedDate.toString())
        // For a non-inherited price, the source date must equal the queried date. For an inherited
        // price, the source date may be the queried date or later, but not earlier. Any violation
        // throws IllegalArgumentException before caching.
        require(
            if (response.inherited) !sourceDate.isBefore(queriedDate) else sourceDate == queriedDate,
        )
        return current.cacheAndReturn()
    }

    suspend fun clearExpiredTodayPrices() {
        // Drops every cached price whose date is not today in that price's own business time zone,
        // so each store is judged by its own calendar.
        todayPriceDao.loadAll().filterNot(::isCurrentPriceEntity).forEach {
            todayPriceDao.delete(it.storeId)
        }
    }

    suspend fun saveTodayPrice(
        activeStoreId: String,
        purchasePrice: String,
        deliveryPrice: String,
        retailPrice: String,
    ): TodayPriceData {
        // Each save draws a new operation id, so two calls with the same prices are two separate
        // operations.
        val saved =
            api.saveDailyPrice(
                DailyPriceRequest(
                    clientOperationId = UUID.randomUUID().toString(),
                    purchasePrice = purchasePrice,
                    deliveryPrice = deliveryPrice,
                    retailPrice = retailPrice,
                ),
            )
        requireStoreMatches(saved.storeId, activeStoreId, "today price")
        return saved.cacheAndReturn()
    }

    // Caches the converted data stamped with the current clock time and returns that same
    // converted object.
    private suspend fun DailyPricePayload.cacheAndReturn(): TodayPriceData {
        val data = toTodayPriceData()
        todayPriceDao.replace(data.toEntity(clock.millis()))
        return data
    }

    private fun isCurrentPriceEntity(entity: StoreTodayPriceEntity): Boolean {
        // An unknown zone id or an unparseable date makes the entity count as expired, so
        // `clearExpiredTodayPrices` deletes it.
        val zone = runCatching { ZoneId.of(entity.businessTimezone) }.getOrNull() ?: return false
        val priceDate = runCatching { LocalDate.parse(entity.priceDate) }.getOrNull() ?: return false
        // Today is taken from the injected clock in the store's zone. Near midnight this can
        // differ from the UTC date.
        return priceDate == LocalDate.now(clock.withZone(zone))
    }

    private fun requireStoreMatches(
        actualStoreId: String,
        expectedStoreId: String,
        operation: String,
    ) {
        // Wrapping the IllegalStateException in ApiResponseException lets a store mismatch surface
        // like any other bad API reply.
        if (actualStoreId != expectedStoreId) {
            throw ApiResponseException(IllegalStateException("$operation store mismatch"))
        }
    }
}
