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
import com.zendalia.deviceinfo.data.local.StoreBasicSettingsEntity
import com.zendalia.deviceinfo.data.local.StoreInventorySaveDao
import com.zendalia.deviceinfo.data.local.StoreInventorySaveEntity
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
import com.zendalia.deviceinfo.data.network.StoreBasicSettingsPayload
import com.zendalia.deviceinfo.data.network.StoreBasicSettingsRequest
import com.zendalia.deviceinfo.data.network.StoreInventoryPayload
import com.zendalia.deviceinfo.data.network.StoreInventoryRequest
import com.zendalia.deviceinfo.data.network.StoreRetailPayload
import com.zendalia.deviceinfo.data.network.StoreRetailRequest
import com.zendalia.deviceinfo.data.network.StoreShipmentNewCustomerRequest
import com.zendalia.deviceinfo.data.network.StoreShipmentPayload
import com.zendalia.deviceinfo.data.network.StoreShipmentRequest
import com.zendalia.deviceinfo.data.network.StoreTemporaryBalanceRequest
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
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

    // An employee never sees the owner's approval welcome, so the server's pending welcome for
    // this store is acknowledged on the employee's behalf; the owner acknowledges it on the page.
    suspend fun acknowledgeEmployeeWelcome(storeId: String) {
        val bootstrap = api.bootstrap()
        val store = bootstrap.activeStore ?: return
        if (store.id != storeId || store.approvalWelcomeAcknowledged != false || bootstrap.accessContext?.isOwner != false) return
        api.acknowledgeApprovalWelcome(
            bootstrap.user.id,
            store.id,
            requireNotNull(store.applicationSubmittedAt),
            requireNotNull(store.applicationReviewedAt),
        )
    }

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
                    quantityKg = normalizeServerDecimal(submission.quantityKg, false),
                    expectedRetailPrice = normalizeServerDecimal(submission.expectedRetailPrice, false),
                    receivableAmount = normalizeServerDecimal(submission.receivableAmount, true),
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
                        expectedVersion = item.version,
                        methodType = method,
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
        // price, the source date may be the queried date or earlier, but not later. Any violation
        // throws IllegalArgumentException before caching.
        require(
            if (response.inherited) !sourceDate.isAfter(queriedDate) else sourceDate == queriedDate,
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
                    clientRequestId = UUID.randomUUID().toString(),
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

/*
 * Validates store payloads from the server for basic settings, inventory, retail, shipment and
 * daily prices, and turns them into app data. It also converts that data to and from local cache
 * entities. Every failed check is thrown as ApiResponseException, so callers see one error type
 * for a malformed response. Decimal text is normalized by normalizeServerDecimal, stored in
 * entities as longs scaled by 100 through toHundredthKg and toMinorUnits, and turned back into
 * text by toDecimalText. Retail and shipment records each hold an inventory record whose store id
 * and client request id must equal their own.
 */
/**
 * Bounds used by toSignedServerDecimal: at most 2 fraction digits and 16 integer digits.
 */
private const val MAX_STORE_DECIMAL_SCALE = 2
private const val MAX_STORE_DECIMAL_INTEGER_DIGITS = 16
/**
 * Exclusive upper bound on box counts in retail and shipment records.
 */
private const val MAX_STORE_QUANTITY_EXCLUSIVE = 10_000_000L
/**
 * Remark limit in Unicode code points for submissions; payload remarks are checked against the
 * same literal 200.
 */
private const val MAX_STORE_REMARK_CODE_POINTS = 200
/**
 * One to four digits, optionally followed by a dot and one or two digits, so "12.5" passes while
 * ".5", "12." and "12.345" fail.
 */
private val BOX_WEIGHT_CACHE_PATTERN = Regex("^\\d{1,4}(?:\\.\\d{1,2})?$")
/**
 * Only digits, so a sign or a dot is rejected before parsing; up to 19 digits can still exceed
 * Long range and is caught later.
 */
private val INVENTORY_QUANTITY_PATTERN = Regex("^\\d{1,19}$")
private val STORE_PAYMENT_METHOD_TYPES = setOf("CASH", "WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT")

/**
 * The cache row is always marked "SYNCED", and cachedAt is stored exactly as passed.
 */
fun StoreBasicSettingsPayload.toSyncedEntity(
    cachedAt: Long
): StoreBasicSettingsEntity {
    // The user id must parse as a positive long, but it is only checked and never stored.
    val userId = updatedByUserId.toLongOrNull()
    if (userId == null || userId <= 0L) {
        throw ApiResponseException(IllegalArgumentException("invalid basic settings user id"))
    }
    // For example, "2.50" normalizes to "2.5" and is then stored as 250 hundredths of a kilogram.
    val normalizedWeight = normalizeBoxWeightForCache(boxWeightKg)
    return StoreBasicSettingsEntity(
        storeId = storeId.takeIf(String::isNotBlank)
            ?: throw ApiResponseException(
                IllegalArgumentException("missing basic settings store id")
            ),
        boxWeightHundredthKg = normalizedWeight.toHundredthKg(),
        serverUpdatedAt = parseEpochMillis(updatedAt, "basic settings updatedAt"),
        localUpdatedAt = cachedAt,
        syncStatus = "SYNCED"
    )
}

/**
 * Any status other than "SYNCED" fails through error(), which throws IllegalStateException rather
 * than ApiResponseException.
 */
internal fun StoreBasicSettingsEntity.toBasicSettingsData(): StoreBasicSettingsData =
    StoreBasicSettingsData(
        storeId = storeId,
        boxWeightKg = boxWeightHundredthKg.toDecimalText(),
        syncStatus = when (syncStatus) {
            "SYNCED" -> BasicSettingsSyncStatus.SYNCED
            else -> error("unknown basic settings sync status")
        },
        serverUpdatedAtEpochMillis = serverUpdatedAt
    )

/**
 * Returns the weight as plain text with trailing zeros dropped, or throws ApiResponseException.
 */
internal fun normalizeBoxWeightForCache(value: String): String {
    val normalized = value.trim()
    // The pattern runs on the trimmed text, so surrounding whitespace is allowed but exponent
    // forms such as "1E1" are not.
    if (!BOX_WEIGHT_CACHE_PATTERN.matches(normalized)) {
        throw ApiResponseException(IllegalArgumentException("invalid box weight"))
    }
    val parsed = try {
        normalized.toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // "0" and "0.00" match the pattern, so positivity must be checked separately.
    if (parsed.signum() <= 0) {
        throw ApiResponseException(IllegalArgumentException("box weight must be positive"))
    }
    // toPlainString keeps "10" from being printed as "1E+1" after stripTrailingZeros.
    return parsed.stripTrailingZeros().toPlainString()
}

// Two-decimal kilogram text stored as a scaled long.
private fun String.toHundredthKg(): Long = try {
    // For example, "2.5" becomes 250; "2.505" leaves a fraction and longValueExact throws, and
    // that exception is wrapped.
    toBigDecimal().movePointRight(2).longValueExact()
} catch (exception: Throwable) {
    throw ApiResponseException(exception)
}

/**
 * Validates one inventory payload and keeps the parsed id, trimmed remark and normalized balances.
 */
fun StoreInventoryPayload.toInventoryRecordData(): StoreInventoryRecordData {
    val parsedId =
        id.toLongOrNull()?.takeIf { it > 0L }
            ?: throw ApiResponseException(IllegalArgumentException("invalid inventory id"))
    val normalizedRemark = remark.trim()
    // Code points are counted, so a character made of a surrogate pair counts as one.
    if (normalizedRemark.codePointCount(0, normalizedRemark.length) > 200) {
        throw ApiResponseException(IllegalArgumentException("invalid inventory remark"))
    }
    return StoreInventoryRecordData(
        id = parsedId,
        storeId = storeId.takeIf(String::isNotBlank)
            ?: throw ApiResponseException(IllegalArgumentException("missing inventory store id")),
        clientRequestId = clientRequestId.takeIf {
            // The request id is kept in its original text once UUID parsing succeeds.
            runCatching { UUID.fromString(it) }.isSuccess
        } ?: throw ApiResponseException(IllegalArgumentException("invalid inventory request id")),
        recordedAtEpochMillis = parseEpochMillis(recordedAt, "inventory recordedAt"),
        values = StoreInventoryValuesData(
            currentBoxes = currentBoxes.toString(),
            currentLooseItems = normalizeServerDecimal(
                currentLooseItems,
                allowZero = true
            ),
            currentEmptyBoxes = currentEmptyBoxes.toString(),
            cashBalance = normalizeServerDecimal(cashBalance, allowZero = true),
            wechatBalance = normalizeServerDecimal(wechatBalance, allowZero = true),
            alipayBalance = normalizeServerDecimal(alipayBalance, allowZero = true),
            otherBalance = normalizeServerDecimal(otherBalance, allowZero = true)
        ),
        remark = normalizedRemark
    )
}

/**
 * Checks a retail payload and maps it; the business id, user id and createdAt are validated but
 * not returned.
 */
internal fun StoreRetailPayload.toRetailRecordData(): StoreRetailRecordData {
    val parsedId =
        id.toLongOrNull()?.takeIf { it > 0L }
            ?: throw ApiResponseException(IllegalArgumentException("invalid retail id"))
    businessProcessId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid retail business id"))
    recordedByUserId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid retail user id"))
    parseEpochMillis(createdAt, "retail createdAt")
    // Box count and payment reference are checked, and the nested inventory must belong to the
    // same store and request, or the whole record is rejected.
    if (openedBoxes !in 0L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        inventory.storeId != storeId ||
        inventory.clientRequestId != clientRequestId ||
        !isValidStorePaymentReference(paymentMethodKey, paymentMethodType) ||
        paymentMethodName.isBlank()
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid retail inventory relation"))
    }
    // Quantity and unit price must be positive, while both amounts may be zero.
    return StoreRetailRecordData(
        id = parsedId,
        quantityKg = normalizeServerDecimal(quantityKg, allowZero = false),
        retailUnitPrice = normalizeServerDecimal(retailUnitPrice, allowZero = false),
        automaticReceivableAmount = normalizeServerDecimal(
            automaticReceivableAmount,
            allowZero = true
        ),
        receivableAmount = normalizeServerDecimal(receivableAmount, allowZero = true),
        paymentMethodKey = paymentMethodKey,
        paymentMethodType = paymentMethodType,
        paymentMethodName = paymentMethodName,
        openedBoxes = openedBoxes,
        boxWeightKg = normalizeBoxWeightForCache(boxWeightKg),
        inventory = inventory.toInventoryRecordData()
    )
}

// Cash uses the fixed "CASH" key; every other method is referenced by a UUID.
private fun isValidStorePaymentReference(key: String, type: String): Boolean = when (type) {
    in STORE_PAYMENT_METHOD_TYPES -> if (type == "CASH") {
        // A cash method is valid only with the literal key "CASH".
        key == "CASH"
    } else {
        // Every other listed type must have a key that parses as a UUID, and an unlisted type is
        // always invalid.
        runCatching { UUID.fromString(key) }.isSuccess
    }
    else -> false
}

/**
 * Rejects a shipment response unless its prices, amounts and balance versions agree with one
 * another, then maps it with amounts kept as BigDecimal.
 */
internal fun StoreShipmentPayload.toShipmentRecordData(): StoreShipmentRecordData {
    val parsedId = id.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment id"))
    businessProcessId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment business id"))
    recordedByUserId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment user id"))
    customerId.toLongOrNull()?.takeIf { it > 0L }
        ?: throw ApiResponseException(IllegalArgumentException("invalid shipment customer id"))
    parseEpochMillis(createdAt, "shipment createdAt")
    val basePrice = BigDecimal(normalizeServerDecimal(baseDeliveryPrice, allowZero = false))
    // The fluctuation may be negative, so it bypasses normalizeServerDecimal, which rejects
    // negatives.
    val fluctuation = customerPriceFluctuation.toSignedServerDecimal()
    val calculatedPrice = BigDecimal(normalizeServerDecimal(deliveryUnitPrice, allowZero = true))
    val calculatedReceivable =
        BigDecimal(normalizeServerDecimal(automaticReceivableAmount, allowZero = true))
    val calculatedManualOffset = BigDecimal(
        normalizeServerDecimal(receivableAmount, allowZero = true)
    )
    // compareTo ignores scale, so 9.5 equals 9.50. For example, a base of 10 and a fluctuation of
    // -0.5 require a price of 9.5, and 3 delivered boxes then require a receivable of 28.5. The
    // balance version must move up by exactly one.
    if (customerMode !in setOf("EXISTING", "NEW") ||
        deliveredBoxes !in 1L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        returnedEmptyBoxes !in 0L until MAX_STORE_QUANTITY_EXCLUSIVE ||
        calculatedPrice.compareTo(basePrice.add(fluctuation)) != 0 ||
        calculatedReceivable.compareTo(
            calculatedPrice.multiply(BigDecimal.valueOf(deliveredBoxes))
        ) != 0 ||
        paymentMethodKey.isBlank() ||
        paymentMethodType !in STORE_PAYMENT_METHOD_TYPES ||
        paymentMethodName.isBlank() ||
        paymentStatus != "PENDING" ||
        version < 1L ||
        balanceVersionBefore < 0L ||
        balanceVersionAfter != balanceVersionBefore + 1L ||
        inventory.storeId != storeId ||
        inventory.clientRequestId != clientRequestId
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid store shipment response"))
    }
    // Only the balance version after the shipment is kept, and the customer id stays in its
    // original text.
    return StoreShipmentRecordData(
        id = parsedId,
        customerId = customerId,
        customerMode = customerMode,
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deliveryUnitPrice = calculatedPrice,
        automaticReceivableAmount = calculatedReceivable,
        receivableAmount = calculatedManualOffset,
        paymentMethodKey = paymentMethodKey,
        paymentStatus = paymentStatus,
        balanceVersionAfter = balanceVersionAfter,
        inventory = inventory.toInventoryRecordData()
    )
}

/**
 * Parses signed decimal text; precision minus scale counts integer digits, so "-123.45" has 5 - 2
 * = 3.
 */
private fun String.toSignedServerDecimal(): BigDecimal {
    val value = try {
        toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    if (value.scale() > MAX_STORE_DECIMAL_SCALE ||
        value.precision() - value.scale() > MAX_STORE_DECIMAL_INTEGER_DIGITS
    ) {
        throw ApiResponseException(IllegalArgumentException("invalid signed server decimal"))
    }
    return value.stripTrailingZeros()
}

/**
 * Normalizes a user submission with the same rules as server values, so it compares equal to
 * cached rows.
 */
internal fun StoreInventorySubmissionData.normalizeInventorySubmission():
    StoreInventorySubmissionData {
    val normalizedRemark = remark.trim()
    if (normalizedRemark.codePointCount(0, normalizedRemark.length) >
        MAX_STORE_REMARK_CODE_POINTS
    ) {
        throw ApiResponseException(IllegalArgumentException("inventory remark is too long"))
    }
    return StoreInventorySubmissionData(
        values = StoreInventoryValuesData(
            currentBoxes = normalizeInventoryQuantity(values.currentBoxes),
            currentLooseItems = normalizeServerDecimal(values.currentLooseItems, allowZero = true),
            currentEmptyBoxes = normalizeInventoryQuantity(values.currentEmptyBoxes),
            cashBalance = normalizeServerDecimal(values.cashBalance, allowZero = true),
            wechatBalance = normalizeServerDecimal(values.wechatBalance, allowZero = true),
            alipayBalance = normalizeServerDecimal(values.alipayBalance, allowZero = true),
            otherBalance = normalizeServerDecimal(values.otherBalance, allowZero = true)
        ),
        remark = normalizedRemark
    )
}

/**
 * Returns the count in canonical decimal form or throws ApiResponseException.
 */
private fun normalizeInventoryQuantity(value: String): String {
    val normalized = value.trim()
    if (!INVENTORY_QUANTITY_PATTERN.matches(normalized)) {
        throw ApiResponseException(IllegalArgumentException("invalid inventory quantity"))
    }
    return try {
        // Nineteen digits above Long.MAX_VALUE make toLong throw NumberFormatException, which is
        // wrapped.
        normalized.toLong().toString()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
}

/**
 * Counts are compared as text, so the submission must already be normalized; amounts are compared
 * after scaling to hundredths.
 */
private fun StoreInventorySaveEntity.matches(
    submission: StoreInventorySubmissionData
): Boolean = currentBoxes.toString() == submission.values.currentBoxes &&
    currentLooseHundredthKg == submission.values.currentLooseItems.toHundredthKg() &&
    currentEmptyBoxes.toString() == submission.values.currentEmptyBoxes &&
    cashBalanceMinor == submission.values.cashBalance.toMinorUnits() &&
    wechatBalanceMinor == submission.values.wechatBalance.toMinorUnits() &&
    alipayBalanceMinor == submission.values.alipayBalance.toMinorUnits() &&
    otherBalanceMinor == submission.values.otherBalance.toMinorUnits() &&
    remark == submission.remark

/**
 * Builds a cache row from a validated record, storing the server id as text and always marking the
 * row "SYNCED".
 */
internal fun StoreInventoryRecordData.toSyncedInventoryEntity(
    cachedAtEpochMillis: Long
): StoreInventorySaveEntity = StoreInventorySaveEntity(
    storeId = storeId,
    clientRequestId = clientRequestId,
    currentBoxes = values.currentBoxes.toLong(),
    currentLooseHundredthKg = values.currentLooseItems.toHundredthKg(),
    currentEmptyBoxes = values.currentEmptyBoxes.toLong(),
    cashBalanceMinor = values.cashBalance.toMinorUnits(),
    wechatBalanceMinor = values.wechatBalance.toMinorUnits(),
    alipayBalanceMinor = values.alipayBalance.toMinorUnits(),
    otherBalanceMinor = values.otherBalance.toMinorUnits(),
    remark = remark,
    serverRecordId = id.toString(),
    serverRecordedAt = recordedAtEpochMillis,
    localUpdatedAt = cachedAtEpochMillis,
    syncStatus = "SYNCED"
)

/**
 * Rebuilds inventory values as text from the scaled longs; a status other than "SYNCED" throws
 * IllegalStateException.
 */
internal fun StoreInventorySaveEntity.toInventorySaveData():
    StoreInventorySaveData = StoreInventorySaveData(
    values = StoreInventoryValuesData(
        currentBoxes = currentBoxes.toString(),
        currentLooseItems = currentLooseHundredthKg.toDecimalText(),
        currentEmptyBoxes = currentEmptyBoxes.toString(),
        cashBalance = cashBalanceMinor.toDecimalText(),
        wechatBalance = wechatBalanceMinor.toDecimalText(),
        alipayBalance = alipayBalanceMinor.toDecimalText(),
        otherBalance = otherBalanceMinor.toDecimalText()
    ),
    remark = remark,
    syncStatus = when (syncStatus) {
        "SYNCED" -> InventorySyncStatus.SYNCED
        else -> error("unknown inventory sync status")
    }
)

/**
 * The date must be ISO local-date text and the timezone a valid zone id; both are only validated
 * and then kept as the original strings.
 */
private fun DailyPricePayload.toTodayPriceData(): TodayPriceData {
    try {
        LocalDate.parse(priceDate)
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    try {
        ZoneId.of(businessTimezone)
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // Blank store or record ids are rejected, and all three prices must be positive.
    return TodayPriceData(
        storeId = storeId.takeIf(String::isNotBlank) ?: throw ApiResponseException(
            IllegalArgumentException("missing price store id")
        ),
        serverRecordId = id.takeIf(String::isNotBlank) ?: throw ApiResponseException(
            IllegalArgumentException("missing price record id")
        ),
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePrice = normalizeServerDecimal(purchasePrice, allowZero = false),
        deliveryPrice = normalizeServerDecimal(deliveryPrice, allowZero = false),
        retailPrice = normalizeServerDecimal(retailPrice, allowZero = false),
        serverSetAtEpochMillis = parseEpochMillis(setAt, "price setAt")
    )
}

/**
 * Prices are stored in minor units, so "12.5" becomes 1250.
 */
internal fun TodayPriceData.toEntity(cachedAtEpochMillis: Long): StoreTodayPriceEntity =
    StoreTodayPriceEntity(
        storeId = storeId,
        serverRecordId = serverRecordId,
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePriceMinor = purchasePrice.toMinorUnits(),
        deliveryPriceMinor = deliveryPrice.toMinorUnits(),
        retailPriceMinor = retailPrice.toMinorUnits(),
        serverSetAt = serverSetAtEpochMillis,
        cachedAt = cachedAtEpochMillis
    )

/**
 * Maps a cached price row back to text, so 1250 minor units reads as "12.5".
 */
private fun StoreTodayPriceEntity.toTodayPriceData(): TodayPriceData =
    TodayPriceData(
        storeId = storeId,
        serverRecordId = serverRecordId,
        priceDate = priceDate,
        businessTimezone = businessTimezone,
        purchasePrice = purchasePriceMinor.toDecimalText(),
        deliveryPrice = deliveryPriceMinor.toDecimalText(),
        retailPrice = retailPriceMinor.toDecimalText(),
        serverSetAtEpochMillis = serverSetAt
    )

/**
 * Returns plain decimal text without trailing zeros, for example "1.50" becomes "1.5" and "0.00"
 * with allowZero becomes "0".
 */
fun normalizeServerDecimal(value: String, allowZero: Boolean): String {
    val decimal = try {
        value.toBigDecimal()
    } catch (exception: Throwable) {
        throw ApiResponseException(exception)
    }
    // Scale is taken from the text as written, so "1.500" is rejected though its value fits, while
    // an exponent form such as "1E+3" has negative scale and passes as "1000".
    if (decimal.scale() > 2 || decimal.signum() < 0 || !allowZero && decimal.signum() == 0) {
        throw ApiResponseException(IllegalArgumentException("invalid server decimal"))
    }
    return decimal.stripTrailingZeros().toPlainString()
}

// Two-decimal money text stored as a scaled long.
private fun String.toMinorUnits(): Long = try {
    // For example, "12.34" becomes 1234; more than two decimals or a value beyond Long range
    // throws and is wrapped.
    toBigDecimal().movePointRight(2).longValueExact()
} catch (exception: Throwable) {
    throw ApiResponseException(exception)
}

/**
 * Treats the long as hundredths, so 1234 becomes "12.34", 1200 becomes "12" and 0 becomes "0".
 */
private fun Long.toDecimalText(): String =
    BigDecimal.valueOf(this, 2).stripTrailingZeros().toPlainString()

fun parseEpochMillis(value: String, field: String): Long = try {
    // The text must be an ISO-8601 instant strictly after the epoch; require throws for zero or
    // earlier values.
    Instant.parse(value).toEpochMilli().also { require(it > 0L) }
} catch (exception: Throwable) {
    // Parse and range failures alike are wrapped with the field name so the failing field shows in
    // the message.
    throw ApiResponseException(IllegalArgumentException("invalid $field", exception))
}
