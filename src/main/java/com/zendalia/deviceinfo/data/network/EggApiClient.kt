/*
 * Sends one caller-built HTTP request and returns the decoded employee-state payload. For
 * protected calls it first records a cancellation identity, then adds the bearer token and
 * interlock headers, and may refuse writes while offline. It routes the request through online
 * recovery when that is configured, otherwise straight to the transport's buffered retry call.
 * Error responses become ApiException built from the error envelope, and bad success bodies become
 * ApiResponseException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.BuildConfig
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestResolution
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import com.zendalia.deviceinfo.data.InformationTemplates
import com.zendalia.deviceinfo.data.InformationTemplatesUpdateRequest
import com.zendalia.deviceinfo.data.InformationValuesResponse
import com.zendalia.deviceinfo.nearby.NearbyPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's API client: every call the repositories and pages make, each building its request
 * (path, body, headers) and handing it to the call's own send-and-decode step.
 */
class EggApiClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(BuildConfig.DEBUG),
    baseUrl: String = ApiBaseUrl.value,
) : StoreShipmentOnlineClient(tokenStore, client, baseUrl) {
    var customerLocationResolver: (suspend (StoreCustomerLocationPayload) -> CustomerLocationAddressPayload?)? = null
    var customerLocationScope: (() -> String?)? = null
    var customerLocationUnavailable: (() -> Unit)? = null

    // Fills in the address of the customer's map location once, when the location is new or the
    // user asked to refresh it; a lookup that fails, or that outlives the account and store it
    // began under, leaves the address empty and tells the user.
    suspend fun prepareCustomerLocation(request: StoreCustomerUpdateRequest, creation: Boolean = false): StoreCustomerUpdateRequest {
        val location = request.location ?: return request
        if (request.locationAddressAttempted || !(creation || request.locationRefreshRequested)) return request
        val scope = customerLocationScope?.invoke()
        val resolved = try {
            customerLocationResolver?.invoke(location)?.takeIf { scope == customerLocationScope?.invoke() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        if (resolved == null) customerLocationUnavailable?.invoke()
        return request.copy(locationAddress = resolved, locationAddressAttempted = true)
    }

    // The server's record of an earlier write, for the recovery journal.
    suspend fun onlineRequestCall(requestId: String): OnlineRequestResolution = resolveClientRequest(requestId)

    // The recorded outcome of an earlier write, or null when the server does not know the request.
    suspend fun acceptedResponseXidOrNull(requestId: String): OnlineRequestResolution? = try {
        resolveClientRequest(requestId)
    } catch (error: ApiException) {
        if (error.code == "CLIENT_REQUEST_UNKNOWN" || error.statusCode == 404) null else throw error
    }

    private val t: EggApiTransport get() = this

    private fun at(path: String, vararg query: Pair<String, Any?>): Request.Builder {
        val builder = url(path).toHttpUrl().newBuilder()
        query.forEach { (name, value) -> if (value != null) builder.addQueryParameter(name, value.toString()) }
        return Request.Builder().url(builder.build())
    }

    private inline fun <reified B> jsonBody(value: B) =
        json.encodeToString(serializer<B>(), value).toRequestBody(EGG_API_JSON_MEDIA_TYPE)

    private fun emptyBody() = "{}".toRequestBody(EGG_API_JSON_MEDIA_TYPE)

    // ---- Account, session and app ----

    suspend fun loginPassword(request: PasswordLoginRequest): AuthPayload = withContext(Dispatchers.IO) {
        LoginPasswordPostLambda(false, t, at("/api/v1/auth/login/password").post(jsonBody(request)))(this)
    }

    suspend fun loginCode(request: CodeLoginRequest): AuthPayload = withContext(Dispatchers.IO) {
        loginCodePost(false, t, at("/api/v1/auth/login/code").post(jsonBody(request)))
    }

    suspend fun register(request: RegisterRequest): AuthPayload = withContext(Dispatchers.IO) {
        AuthPostRequest(false, t, at("/api/v1/auth/register").post(jsonBody(request))).execute(this)
    }

    suspend fun requestVerificationCode(request: VerificationCodeRequest): VerificationCodePayload = withContext(Dispatchers.IO) {
        requestVerificationCodePost(false, at("/api/v1/auth/verification-codes").post(jsonBody(request)))
    }

    suspend fun validateVerificationCode(request: VerificationCodeValidationRequest): VerificationCodeValidationPayload = withContext(Dispatchers.IO) {
        VerificationCodeValidationBlock(false, t, at("/api/v1/auth/verification-codes/validate").post(jsonBody(request))).execute(this)
    }

    suspend fun logout(): LogoutPayload = withContext(Dispatchers.IO) {
        postLogoutRequest(at("/api/v1/auth/logout").post(emptyBody()), true, this)
    }

    suspend fun createInitialStore(request: InitialStoreRequest): BootstrapPayload = withContext(Dispatchers.IO) {
        ActivateStoreRequest(true, t, at("/api/v1/onboarding/store").post(jsonBody(request)))(this)
    }

    suspend fun completeStoreSetup(activeStoreId: String): BootstrapPayload = withContext(Dispatchers.IO) {
        CompleteStoreSetupRequest(true, t, at("/api/v1/onboarding/store/complete").post(jsonBody(mapOf("activeStoreId" to activeStoreId))))(this)
    }

    suspend fun setupEmployeePassword(request: EmployeePasswordSetupRequest): BootstrapPayload = withContext(Dispatchers.IO) {
        SetupEmployeePasswordPost(true, t, at("/api/v1/auth/employee-password").post(jsonBody(request)))(this)
    }

    suspend fun skipEmployeePassword(): AuthPayload = withContext(Dispatchers.IO) {
        EggApiClientSkipEmployeePasswordPost(true, t, at("/api/v1/auth/employee-password/skip").post(emptyBody()))(this)
    }

    suspend fun accessibleStores(): StoreAccessListPayload = withContext(Dispatchers.IO) {
        execute(true, at("/api/v1/stores").get(), StoreAccessListPayload.serializer())
    }

    suspend fun switchActiveStore(storeId: String): JsonObject = withContext(Dispatchers.IO) {
        execute(t, true, at("/api/v1/session/active-store").put(jsonBody(mapOf("storeId" to storeId))))
    }

    suspend fun sessionAccess(): JsonObject = withContext(Dispatchers.IO) {
        execute(t, true, at("/api/v1/session/access").get())
    }

    suspend fun acknowledgeApprovalWelcome(
        userId: String,
        storeId: String,
        applicationSubmittedAt: String,
        applicationReviewedAt: String,
    ): Map<String, Boolean> = withContext(Dispatchers.IO) {
        val body = mapOf(
            "userId" to userId,
            "storeId" to storeId,
            "applicationSubmittedAt" to applicationSubmittedAt,
            "applicationReviewedAt" to applicationReviewedAt,
        )
        AcknowledgeApprovalWelcomePut(true, t, at("/api/v1/session/approval-welcome").put(jsonBody(body))).acknowledge(this)
    }

    suspend fun latestAppRelease(platform: String, currentBuildNumber: Long): AppReleaseCheckPayload = withContext(Dispatchers.IO) {
        latestAppReleaseExecute(t, false, at("/api/v1/app-releases/latest", "platform" to platform, "currentBuildNumber" to currentBuildNumber).get())
    }

    suspend fun accountCancellationPreview(): AccountCancellationPreview = withContext(Dispatchers.IO) {
        AccountCancellationPreviewExecutor(t, at("/api/v1/account-cancellations/preview").get(), true).execute(this)
    }

    suspend fun submitAccountCancellation(request: AccountCancellationRequest): AccountCancellationReceipt = withContext(Dispatchers.IO) {
        submitAccountCancellationPost(this, true, at("/api/v1/account-cancellations").post(jsonBody(request)))
    }

    // The status query and the support conversation carry the receipt token instead of a session:
    // an accepted receipt clears the session token.
    suspend fun accountCancellationStatus(request: AccountCancellationStatusRequest): AccountCancellationReceipt = withContext(Dispatchers.IO) {
        accountCancellationStatusPost(false, t, at("/api/v1/account-cancellations/status").post(jsonBody(request)))
    }

    suspend fun cancellationSupport(request: CancellationSupportRequest): CancellationSupportPayload = withContext(Dispatchers.IO) {
        CancellationSupportCall(false, t, at("/api/v1/account-cancellations/support").post(jsonBody(request)))
            .invoke(CancellationSupportPayload.serializer(), this)
    }

    // ---- Store home, business day, inventory, prices ----

    suspend fun storeHomePage(): StoreHomePagePayload = withContext(Dispatchers.IO) {
        json.decodeFromJsonElement(StoreHomePagePayload.serializer(), executeStoreHomePage(true, t, at("/api/v1/pages/store-home").get()))
    }

    suspend fun storeActivityPage(cursor: String?): StoreActivityPagePayload = withContext(Dispatchers.IO) {
        storeActivityPageExecute(true, t, at("/api/v1/pages/store-home/activities", "cursor" to cursor).get())
    }

    suspend fun respondStorePopupMessage(messageKey: String, request: StorePopupMessageResponseRequest): StorePopupMessagePayload = withContext(Dispatchers.IO) {
        storePopupPostBlock(true, t, at("/api/v1/store/popup-messages/$messageKey/response").post(jsonBody(request)))
    }

    suspend fun currentStoreBusinessProcess(): CurrentStoreBusinessProcessPayload = withContext(Dispatchers.IO) {
        currentStoreBusinessProcessRequest(true, t, at("/api/v1/store/business-processes/current").get())
    }

    suspend fun startStoreBusinessProcess(request: StoreProcessRequest): StoreBusinessProcessPayload = withContext(Dispatchers.IO) {
        startStoreBusinessProcessPost(true, t, at("/api/v1/store/business-processes/start").post(jsonBody(request)))
    }

    suspend fun startStoreBusinessProcess(request: StoreBusinessOpeningRequest): StoreBusinessProcessPayload = withContext(Dispatchers.IO) {
        StoreBusinessProcessPost(true, t, at("/api/v1/store/business-processes/start").post(jsonBody(request)))(this)
    }

    suspend fun storeBusinessClosingPreviewById(businessProcessId: String): StoreBusinessClosingPreviewPayload = withContext(Dispatchers.IO) {
        StoreBusinessClosingPreviewByIdExecution(true, t, at("/api/v1/store/business-processes/$businessProcessId/closing-preview").get()).execute(this)
    }

    suspend fun closeStoreBusinessProcess(businessKey: String, request: StoreBusinessCloseRequest): StoreBusinessProcessPayload = withContext(Dispatchers.IO) {
        CloseStoreBusinessProcessPost(true, t, at("/api/v1/store/business-processes/$businessKey/close").post(jsonBody(request))).execute(this)
    }

    suspend fun storeBusinessProcess(businessKey: String): StoreBusinessProcessDetailsPayload = withContext(Dispatchers.IO) {
        executeStoreBusinessProcess(t, true, at("/api/v1/store/business-processes/$businessKey").get())
    }

    suspend fun storePurchaseProcess(businessKey: String): StoreChildProcessPayload = withContext(Dispatchers.IO) {
        storePurchaseExecute(true, t, at("/api/v1/store/business-processes/$businessKey/purchase-process").get())
    }

    suspend fun storeDeliveryProcess(processKey: String): StoreChildProcessPayload = withContext(Dispatchers.IO) {
        executeStoreDeliveryProcess(true, t, at("/api/v1/store/delivery-processes/$processKey").get())
    }

    suspend fun currentStoreCompletedProcesses(): StoreCompletedProcessListPayload = withContext(Dispatchers.IO) {
        with(StoreCompletedProcessesExecute(true, t, at("/api/v1/store/completed-processes").get())) { execute() }
    }

    suspend fun currentStoreCompletedProcessLedger(taskKey: String): StoreCompletedProcessLedgerPayload = withContext(Dispatchers.IO) {
        executeCurrentStoreCompletedProcessLedger(this, true, t, at("/api/v1/store/completed-processes/$taskKey/ledger").get())
    }

    suspend fun storeBusinessStatistics(businessKey: String): BusinessStatisticsPayload = withContext(Dispatchers.IO) {
        StoreBusinessStatisticsLambda(t, at("/api/v1/store/business-processes/$businessKey/statistics").get(), true)(this)
    }

    suspend fun storeBusinessStatisticsRecords(
        businessKey: String,
        filter: BusinessStatisticsFilter?,
        cursor: String?,
    ): BusinessStatisticsRecordsPayload = withContext(Dispatchers.IO) {
        storeBusinessStatisticsRecordsExecute(
            true,
            at(
                "/api/v1/store/business-processes/$businessKey/statistics/records",
                "category" to filter?.category?.ifEmpty { null },
                "kind" to filter?.kind?.ifEmpty { null },
                "userId" to filter?.userId?.ifEmpty { null },
                "taskKey" to filter?.taskKey?.ifEmpty { null },
                "templateId" to filter?.templateId?.ifEmpty { null },
                "cursor" to cursor,
            ).get(),
        )
    }

    suspend fun currentStoreInventory(): StoreCurrentInventoryPayload = withContext(Dispatchers.IO) {
        executeCurrentStoreInventory(this, true, t, at("/api/v1/store/inventory").get())
    }

    suspend fun saveStoreInventory(request: StoreInventoryRequest): StoreInventoryPayload = withContext(Dispatchers.IO) {
        EggApiCoreClientSaveStoreInventoryPost(true, t, at("/api/v1/store/inventory").post(jsonBody(request)))(this)
    }

    suspend fun storeInventoryHistory(limit: Int, excludeFundTransfers: Boolean): StoreInventoryHistoryPayload = withContext(Dispatchers.IO) {
        storeInventoryHistoryExecute(t, true, at("/api/v1/store/inventory/history", "limit" to limit, "excludeFundTransfers" to excludeFundTransfers).get())
    }

    suspend fun todayDailyPrice(): TodayDailyPricePayload = withContext(Dispatchers.IO) {
        executeTodayDailyPrice(true, at("/api/v1/store/daily-prices/today").get())
    }

    suspend fun saveDailyPrice(request: DailyPriceRequest): DailyPricePayload = withContext(Dispatchers.IO) {
        EggApiCoreClientSaveDailyPricePost(true, t, at("/api/v1/store/daily-prices").post(jsonBody(request)))()
    }

    suspend fun saveStoreBasicSettings(request: StoreBasicSettingsRequest): StoreBasicSettingsPayload = withContext(Dispatchers.IO) {
        saveStoreBasicSettingsPutBlock(true, at("/api/v1/store/basic-settings").put(jsonBody(request)))
    }

    suspend fun updateInformationTemplates(request: InformationTemplatesUpdateRequest): InformationTemplates = withContext(Dispatchers.IO) {
        executeInformationTemplatesRequest(this, t, true, at("/api/v1/store/information-templates").put(jsonBody(request)))
    }

    suspend fun currentStoreDailyBalance(): StoreDailyBalancePayload = withContext(Dispatchers.IO) {
        currentStoreDailyBalanceExecute(at("/api/v1/store/daily-balance").get(), true, this, t)
    }

    suspend fun fundTransferContext(): FundTransferContextPayload = withContext(Dispatchers.IO) {
        executeFundTransferContext(true, t, at("/api/v1/store/fund-transfers/context").get())
    }

    suspend fun createFundTransfer(request: FundTransferRequest): FundTransferRecordPayload = withContext(Dispatchers.IO) {
        fundTransferPost(true, t, at("/api/v1/store/fund-transfers").post(jsonBody(request)))
    }

    suspend fun createStoreRetail(request: StoreRetailRequest): StoreRetailPayload = withContext(Dispatchers.IO) {
        postStoreRetail(true, t, at("/api/v1/store/retail-records").post(jsonBody(request)))
    }

    suspend fun createStoreShipment(request: StoreShipmentRequest): StoreShipmentPayload = withContext(Dispatchers.IO) {
        storeShipmentPost(
            true,
            t,
            at("/api/v1/store/shipment-records").header("X-Client-Request-ID", request.clientRequestId).post(jsonBody(request)),
        )
    }

    suspend fun createOperatingLoss(request: OperatingLossRequest): OperatingLossRecord = withContext(Dispatchers.IO) {
        EggApiCoreClientCreateOperatingLossPost(true, t, at("/api/v1/store/operating-losses").post(jsonBody(request)))(this)
    }

    suspend fun operatingLossContext(date: String, cursor: String): OperatingLossContext = withContext(Dispatchers.IO) {
        executeOperatingLossContext(true, t, at("/api/v1/store/operating-losses/context", "date" to date, "cursor" to cursor).get())
    }

    suspend fun lossEvidenceAuthorization(request: LossEvidenceRequest): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        lossEvidenceAuthorizationPost(this, true, t, at("/api/v1/store/operating-losses/evidence/upload-authorizations").post(jsonBody(request)))
    }

    suspend fun recoverLossEvidence(uploadId: String): RechargeEvidenceFilePayload = withContext(Dispatchers.IO) {
        recoverLossEvidencePost(true, t, at("/api/v1/store/operating-losses/evidence/$uploadId/confirm").post(emptyBody()))
    }

    suspend fun lossEvidencePreview(key: String): LossEvidencePreview = withContext(Dispatchers.IO) {
        loadLossEvidencePreview(this, true, t, at("/api/v1/store/operating-losses/evidence/$key/preview").get())
    }

    suspend fun uploadToQiniu(
        authorization: FileUploadAuthorizationPayload,
        bytes: ByteArray,
        fileNamePrefix: String,
    ): QiniuUploadPayload = uploadImageBytes(authorization, bytes, fileNamePrefix)

    suspend fun storeTodayCustomers(kind: String, cursor: String): StoreTodayCustomersPayload = withContext(Dispatchers.IO) {
        storeTodayCustomersExecute(this, true, t, at("/api/v1/store/today-customers", "kind" to kind, "cursor" to cursor).get())
    }

    suspend fun storeRealtimeSnapshot(businessProcessKey: String): StoreRealtimeSnapshotPayload = withContext(Dispatchers.IO) {
        executeStoreRealtimeSnapshot(true, t, at("/api/v1/store/realtime-snapshot", "businessProcessKey" to businessProcessKey).get())
    }

    suspend fun storeDay(completed: Boolean): StoreCompletedProcessListPayload = withContext(Dispatchers.IO) {
        execute(true, at("/api/v1/store/day", "completed" to completed).get(), StoreCompletedProcessListPayload.serializer())
    }

    suspend fun informationValues(
        customerID: String,
        informationSourceType: String? = null,
        sourceKey: String? = null,
    ): InformationValuesResponse = withContext(Dispatchers.IO) {
        informationValuesExecute(
            true,
            at("/api/v1/store/customers/$customerID/information-values", "sourceType" to informationSourceType, "sourceKey" to sourceKey).get(),
        )
    }

    // ---- Customers ----

    suspend fun storeCustomers(
        customerType: String,
        cursor: String?,
        limit: Int,
        deliveryOrder: CustomerDeliveryOrderQuery?,
    ): StoreCustomerListPayload = withContext(Dispatchers.IO) {
        StoreCustomersExecute(
            true,
            t,
            at("/api/v1/store/customers", "customerType" to customerType, "cursor" to cursor, "limit" to limit, *orderQuery(deliveryOrder)).get(),
        )(this)
    }

    suspend fun storeCustomer(customerId: String, includeHistorySummary: Boolean = false): StoreCustomerPayload = withContext(Dispatchers.IO) {
        executeStoreCustomer(this, true, at("/api/v1/store/customers/$customerId", "includeHistorySummary" to includeHistorySummary).get())
    }

    // With recover set, the earlier create is looked up by its client request id instead of being sent again.
    suspend fun createStoreCustomer(request: StoreCustomerCreateRequest, recover: Boolean = false): StoreCustomerPayload {
        if (recover) {
            val resolution = acceptedResponseXidOrNull(request.clientRequestId)
            when (resolution?.state) {
                null, "NOT_APPLIED" -> Unit
                "SUCCEEDED" -> return json.decodeFromJsonElement(
                    ApiEnvelope.serializer(StoreCustomerPayload.serializer()),
                    requireNotNull(resolution.responseBody),
                ).data
                "FAILED" -> {
                    val error = resolution.responseBody?.let { runCatching { json.decodeFromJsonElement(ApiErrorEnvelope.serializer(), it) }.getOrNull() }
                    throw ApiException(
                        error?.error?.code ?: "HTTP_${resolution.responseStatus}",
                        error?.error?.message ?: "服务器返回异常结果",
                        resolution.responseStatus,
                        request.clientRequestId,
                    )
                }
                else -> throw ApiException("CLIENT_REQUEST_PROCESSING", "客户创建结果暂未确认，请稍后再试", 409, request.clientRequestId)
            }
        }
        return withContext(Dispatchers.IO) {
            StoreCustomerRequest(
                true,
                t,
                at("/api/v1/store/customers").header("X-Client-Request-ID", request.clientRequestId).post(jsonBody(request)),
            )(this)
        }
    }

    suspend fun updateStoreCustomer(customerId: String, request: StoreCustomerUpdateRequest): StoreCustomerPayload = withContext(Dispatchers.IO) {
        storeCustomerPut(true, t, at("/api/v1/store/customers/$customerId").put(jsonBody(request)))
    }

    suspend fun removeStoreCustomer(customerId: String, expectedProfileVersion: Long, expectedBalanceVersion: Long): StoreCustomerSummaryPayload = withContext(Dispatchers.IO) {
        executeStoreCustomerDelete(
            t,
            true,
            at("/api/v1/store/customers/$customerId", "expectedProfileVersion" to expectedProfileVersion, "expectedBalanceVersion" to expectedBalanceVersion).delete(),
        )
    }

    suspend fun updateStoreCustomerDeliveryEstimate(customerId: String, request: StoreCustomerDeliveryEstimateRequest): StoreCustomerPayload = withContext(Dispatchers.IO) {
        put(at("/api/v1/store/customers/$customerId/delivery-estimate").put(jsonBody(request)), true)
    }

    suspend fun updateStoreCustomerPurchaseEstimate(customerId: String, request: StoreCustomerPurchaseEstimateRequest): StoreCustomerPayload = withContext(Dispatchers.IO) {
        PurchaseEstimatePutAction(true, t, at("/api/v1/store/customers/$customerId/purchase-estimate").put(jsonBody(request)))(this)
    }

    suspend fun customerDeliveryOrder(customerId: String): CustomerDeliveryOrderInfo = withContext(Dispatchers.IO) {
        CustomerDeliveryOrderRequest(true, t, at("/api/v1/store/customers/$customerId/delivery-order").get())()
    }

    suspend fun moveCustomerDeliveryOrder(customerId: String, change: CustomerDeliveryOrderChange): CustomerDeliveryOrderInfo = withContext(Dispatchers.IO) {
        moveCustomerDeliveryOrderPut(true, t, at("/api/v1/store/customers/$customerId/delivery-order").put(jsonBody(change)))
    }

    suspend fun customerBrowsePage(mode: String, type: String, order: CustomerDeliveryOrderQuery): CustomerBrowsePagePayload = withContext(Dispatchers.IO) {
        CustomerBrowsePageCall(true, t, at("/api/v1/pages/customer-browse", "mode" to mode, "customerType" to type, *orderQuery(order)).get())(this)
    }

    private fun orderQuery(order: CustomerDeliveryOrderQuery?): Array<Pair<String, Any?>> = if (order == null) emptyArray() else arrayOf(
        "group" to order.group, "search" to order.search, "descending" to order.descending, "sort" to order.sort, "taskFilter" to order.taskFilter,
    )

    suspend fun storeCustomerGroups(): StoreCustomerGroupListPayload = withContext(Dispatchers.IO) {
        executeStoreCustomerGroups(true, at("/api/v1/store/customer-groups").get(), this)
    }

    suspend fun createStoreCustomerGroup(request: StoreCustomerGroupCreateRequest): StoreCustomerGroupPayload = withContext(Dispatchers.IO) {
        CreateStoreCustomerGroupPost(true, t, at("/api/v1/store/customer-groups").post(jsonBody(request)))(this)
    }

    suspend fun renameStoreCustomerGroup(groupId: Long, request: StoreCustomerGroupRenameRequest): StoreCustomerGroupPayload = withContext(Dispatchers.IO) {
        renameStoreCustomerGroupPut(true, at("/api/v1/store/customer-groups/$groupId").put(jsonBody(request)))
    }

    suspend fun removeStoreCustomerGroup(groupId: Long): StoreCustomerGroupPayload = withContext(Dispatchers.IO) {
        removeStoreCustomerGroupDelete(true, t, at("/api/v1/store/customer-groups/$groupId").delete())
    }

    suspend fun customerDeliveryHistory(
        customerId: String,
        cursor: String?,
        includeSummary: Boolean,
        limit: Int,
        from: String?,
        to: String?,
    ): CustomerDeliveryHistoryPayload = withContext(Dispatchers.IO) {
        CustomerDeliveryHistoryCall(
            true,
            t,
            at(
                "/api/v1/store/customers/$customerId/deliveries",
                "cursor" to cursor, "includeSummary" to includeSummary, "limit" to limit, "from" to from, "to" to to,
            ).get(),
        )(this)
    }

    suspend fun customerPurchaseHistory(
        customerId: String,
        cursor: String?,
        includeSummary: Boolean,
        limit: Int,
        from: String?,
        to: String?,
        managedActivities: Boolean = false,
    ): CustomerPurchaseHistoryPayload = withContext(Dispatchers.IO) {
        customerPurchaseHistoryExecute(
            true,
            at(
                "/api/v1/store/customers/$customerId/purchases",
                "cursor" to cursor, "includeSummary" to includeSummary, "limit" to limit, "from" to from, "to" to to,
                "managedActivities" to managedActivities,
            ).get(),
        )
    }

    suspend fun submitCustomerChange(customerId: String, commands: List<CustomerChangeCommand>, reviewRequestId: String): CustomerChangeResult = withContext(Dispatchers.IO) {
        CustomerChangePost(
            true,
            t,
            at("/api/v1/store/customers/$customerId/changes").post(jsonBody(CustomerChangeRequest(reviewRequestId, commands))),
        ).submit(this)
    }

    suspend fun pendingCustomerProfileChanges(): PendingCustomerProfileChangesPayload = withContext(Dispatchers.IO) {
        executePendingCustomerProfileChanges(true, at("/api/v1/store/customer-profile-changes").get())
    }

    suspend fun respondCustomerProfileChange(changeKey: String, request: CustomerProfileChangeResponseRequest): CustomerProfileChangePayload = withContext(Dispatchers.IO) {
        customerProfileChangePost(true, t, at("/api/v1/store/customer-profile-changes/$changeKey/response").post(jsonBody(request)))
    }

    suspend fun respondCustomerChange(changeKey: String, action: String): JsonObject = withContext(Dispatchers.IO) {
        respondCustomerChangePost(true, t, at("/api/v1/store/customer-changes/$changeKey/response").post(jsonBody(mapOf("action" to action))))
    }

    suspend fun refundCustomerDeposit(customerId: String, request: CustomerDepositRefundRequest): CustomerDepositRefundPayload = withContext(Dispatchers.IO) {
        refundCustomerDepositPost(true, t, at("/api/v1/store/customers/$customerId/deposit-refunds").post(jsonBody(request)))
    }

    suspend fun taskAssignees(customerId: String?): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        with(StoreJobEmployeeStateRequest(true, t, at(customerId?.let { "/api/v1/store/customers/$it/task-assignees" } ?: "/api/v1/store/task-assignees").get())) { execute() }
    }

    suspend fun pendingProximity(
        kind: String,
        group: String,
        cursor: String = "",
        taskKey: String? = null,
        revision: String? = null,
    ): NearbyPage = withContext(Dispatchers.IO) {
        executePendingProximity(
            this,
            true,
            at("/api/v1/store/nearby", "kind" to kind, "group" to group, "cursor" to cursor, "taskKey" to taskKey, "revision" to revision).get(),
        )
    }

    suspend fun requestCustomerFileUpload(
        customerId: String,
        purpose: String,
        slot: String,
        request: CustomerFileUploadAuthorizationRequest,
    ): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        requestCustomerFileUploadBlock(true, t, at("/api/v1/store/customers/$customerId/files/$purpose/$slot/upload-authorizations").post(jsonBody(request)))
    }

    suspend fun confirmCustomerFileUpload(
        customerId: String,
        purpose: String,
        slot: String,
        fileKey: String,
        request: FileUploadConfirmationRequest,
    ): StoreFilePayload = withContext(Dispatchers.IO) {
        confirmCustomerFileUploadPost(this, true, at("/api/v1/store/customers/$customerId/files/$purpose/$slot/$fileKey/confirm").post(jsonBody(request)))
    }

    suspend fun removeCustomerFile(customerId: String, purpose: String, slot: String): StoreFilePayload = withContext(Dispatchers.IO) {
        deleteCustomerFileRequest(at("/api/v1/store/customers/$customerId/files/$purpose/$slot").delete(), true)
    }

    // ---- Delivery tasks and collections ----

    suspend fun createCustomerDeliveryTask(request: CustomerDeliveryTaskCreateRequest): CustomerDeliveryTaskPayload = withContext(Dispatchers.IO) {
        customerDeliveryTaskPost(t, true, at("/api/v1/store/customer-delivery-tasks").post(jsonBody(request)))
    }

    suspend fun cancelCustomerDeliveryTask(taskKey: String, request: CustomerDeliveryTaskMutationRequest): CustomerDeliveryTaskPayload = withContext(Dispatchers.IO) {
        post<CustomerDeliveryTaskMutationRequest, CustomerDeliveryTaskPayload>("/api/v1/store/customer-delivery-tasks/$taskKey/cancel", request)
    }

    suspend fun completeCustomerDeliveryTask(taskKey: String, request: CustomerDeliveryCompletionRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        post<CustomerDeliveryCompletionRequest, CustomerDeliveryWorkItemPayload>("/api/v1/store/customer-delivery-tasks/$taskKey/complete", request)
    }

    suspend fun moveCustomerDeliveryTask(taskKey: String, request: CustomerDeliveryTaskMutationRequest): CustomerDeliveryTaskPayload = withContext(Dispatchers.IO) {
        MoveCustomerDeliveryTaskPost(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/move").post(jsonBody(request)))(this)
    }

    suspend fun setCustomerDeliveryPriority(taskKey: String, request: CustomerDeliveryPriorityRequest): CustomerDeliveryTaskPayload = withContext(Dispatchers.IO) {
        postCustomerDeliveryPriority(this, true, at("/api/v1/store/customer-delivery-tasks/$taskKey/priority").post(jsonBody(request)))
    }

    suspend fun setCustomerDeliveryRemark(taskKey: String, request: CustomerDeliveryRemarkRequest): CustomerDeliveryTaskPayload = withContext(Dispatchers.IO) {
        setCustomerDeliveryRemarkPost(t, true, at("/api/v1/store/customer-delivery-tasks/$taskKey/remark").post(jsonBody(request)))
    }

    suspend fun addCustomerDeliveryBreakage(taskKey: String, request: CustomerDeliveryBreakageRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        CustomerDeliveryBreakagePost(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/breakages").post(jsonBody(request))).execute()
    }

    suspend fun addCustomerDeliveryDeposit(taskKey: String, request: CustomerDeliveryDepositRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        AddCustomerDeliveryDepositPost(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/deposits").post(jsonBody(request)))(this)
    }

    suspend fun deductCustomerDeliveryDeposit(taskKey: String, request: CustomerDeliveryDepositDeductionRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        deductCustomerDeliveryDepositPost(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/deposit-deductions").post(jsonBody(request)))
    }

    suspend fun addCustomerDeliveryReturnRefund(taskKey: String, request: CustomerDeliveryReturnRefundRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        CustomerDeliveryReturnRefundPost(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/return-refunds").post(jsonBody(request)))(this)
    }

    suspend fun changeCustomerDeliveryPaymentMethod(taskKey: String, request: CustomerDeliveryPaymentMethodChangeRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        postCustomerDeliveryPaymentMethod(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/payment-method").post(jsonBody(request)))
    }

    suspend fun confirmCustomerDeliveryPayment(taskKey: String, request: CustomerDeliveryPaymentConfirmationRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        confirmCustomerDeliveryPaymentPost(t, true, at("/api/v1/store/customer-delivery-tasks/$taskKey/payment-confirmation").post(jsonBody(request)))
    }

    suspend fun recordCustomerDeliveryPaymentLedger(taskKey: String, request: CustomerDeliveryPaymentConfirmationRequest): CustomerDeliveryWorkItemPayload = withContext(Dispatchers.IO) {
        postCustomerDeliveryPaymentLedger(true, t, at("/api/v1/store/customer-delivery-tasks/$taskKey/payment-ledger").post(jsonBody(request)))
    }

    suspend fun customerDeliveryWorklist(taskKey: String?): CustomerDeliveryWorklistPayload = withContext(Dispatchers.IO) {
        executeCustomerDeliveryWorklist(this, true, t, at("/api/v1/store/customer-delivery-tasks/worklist", "taskKey" to taskKey).get())
    }

    suspend fun deliveryHomePage(tab: String, group: String, cursor: String): DeliveryHomePagePayload = withContext(Dispatchers.IO) {
        val page = executeDeliveryHomePage(true, t, at("/api/v1/pages/delivery-home", "tab" to tab, "group" to group, "cursor" to cursor).get())
        json.decodeFromJsonElement(DeliveryHomePagePayload.serializer(), page)
    }

    suspend fun deliveryCollections(cursor: String?, group: String): DeliveryCollectionPagePayload = withContext(Dispatchers.IO) {
        deliveryCollectionsExecute(this, true, at("/api/v1/store/delivery-collections", "cursor" to cursor, "group" to group).get())
    }

    suspend fun deliveryCollection(collectionKey: String): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        executeDeliveryCollection(at("/api/v1/store/delivery-collections/$collectionKey").get(), true)
    }

    suspend fun confirmDeliveryCollection(collectionKey: String, request: DeliveryCollectionConfirmationRequest): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        confirmDeliveryCollectionPost(true, t, at("/api/v1/store/delivery-collections/$collectionKey/confirm").post(jsonBody(request)))
    }

    suspend fun recordDeliveryCollectionLedger(collectionKey: String, request: DeliveryCollectionConfirmationRequest): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        postDeliveryCollectionLedger(true, t, at("/api/v1/store/delivery-collections/$collectionKey/ledger").post(jsonBody(request)))
    }

    suspend fun mutateDeliveryCollectionDeposit(
        collectionKey: String,
        deduct: Boolean,
        request: DeliveryCollectionDepositRequest,
    ): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        val action = if (deduct) "deposit-deductions" else "deposits"
        DeliveryCollectionDepositPost(true, t, at("/api/v1/store/delivery-collections/$collectionKey/$action").post(jsonBody(request))).execute(this)
    }

    suspend fun addCollectionDeposit(collectionKey: String, request: DeliveryCollectionDepositRequest): DeliveryCollectionPayload =
        mutateDeliveryCollectionDeposit(collectionKey, false, request)

    suspend fun deductCollectionDeposit(collectionKey: String, request: DeliveryCollectionDepositRequest): DeliveryCollectionPayload =
        mutateDeliveryCollectionDeposit(collectionKey, true, request)

    suspend fun storeTaskTemporaryBalances(taskKey: String): StoreTaskTemporaryBalanceListPayload = withContext(Dispatchers.IO) {
        StoreTaskTemporaryBalancesExecute(true, t, at("/api/v1/store/tasks/$taskKey/temporary-balances").get())(this)
    }

    suspend fun createStoreTaskTemporaryBalance(taskKey: String, request: StoreTaskTemporaryBalanceRequest): StoreTaskTemporaryBalanceResultPayload = withContext(Dispatchers.IO) {
        storeTaskTemporaryBalancePost(true, t, at("/api/v1/store/tasks/$taskKey/temporary-balances").post(jsonBody(request)))
    }

    suspend fun storeTask(taskKey: String): StoreTaskPayload = withContext(Dispatchers.IO) {
        executeStoreTask(true, t, at("/api/v1/store/tasks/$taskKey").get())
    }

    suspend fun storeTasks(businessProcessKey: String, includeOthers: Boolean = false): StoreTaskListPayload = withContext(Dispatchers.IO) {
        storeTasksExecute(this, true, at("/api/v1/store/tasks", "businessProcessKey" to businessProcessKey, "includeOthers" to includeOthers).get())
    }

    suspend fun currentUserTask(): CurrentUserTaskPayload = withContext(Dispatchers.IO) {
        executeCurrentUserTask(t, true, at("/api/v1/store/tasks/current").get())
    }

    suspend fun taskDetailPage(taskKey: String, tab: String, cursor: String, history: Boolean = false): TaskDetailPagePayload = withContext(Dispatchers.IO) {
        val page = executeTaskDetailPage(true, t, at("/api/v1/pages/task-detail/$taskKey", "tab" to tab, "cursor" to cursor, "history" to history).get())
        json.decodeFromJsonElement(TaskDetailPagePayload.serializer(), page)
    }

    // ---- Purchase ----

    suspend fun purchaseHomePage(tab: String, cursor: String): PurchaseHomePagePayload = withContext(Dispatchers.IO) {
        val page = PurchaseHomePageExecution(true, t, at("/api/v1/pages/purchase-home", "tab" to tab, "cursor" to cursor).get()).execute(this)
        json.decodeFromJsonElement(PurchaseHomePagePayload.serializer(), page)
    }

    suspend fun createCustomerPurchaseTask(request: CustomerPurchaseTaskCreateRequest): CustomerPurchaseTaskPayload = withContext(Dispatchers.IO) {
        CustomerPurchaseTaskPost(true, t, at("/api/v1/store/customer-purchase-tasks").post(jsonBody(request))).execute(this)
    }

    suspend fun cancelCustomerPurchaseTask(taskKey: String, request: CustomerPurchaseTaskMutationRequest): CustomerPurchaseTaskPayload = withContext(Dispatchers.IO) {
        cancelCustomerPurchaseTaskPost(true, t, at("/api/v1/store/customer-purchase-tasks/$taskKey/cancel").post(jsonBody(request)))
    }

    suspend fun setCustomerPurchaseRemark(taskKey: String, request: CustomerPurchaseRemarkRequest): CustomerPurchaseTaskPayload = withContext(Dispatchers.IO) {
        postCustomerPurchaseRemark(true, t, at("/api/v1/store/customer-purchase-tasks/$taskKey/remark").post(jsonBody(request)))
    }

    suspend fun purchaseEmptyBoxReleaseWorkLists(taskKey: String): PurchaseEmptyBoxReleaseWorkListPayload = withContext(Dispatchers.IO) {
        purchaseEmptyBoxReleaseWorkLists(true, at("/api/v1/store/tasks/$taskKey/purchase-work-lists").get())
    }

    suspend fun createPurchaseEmptyBoxRelease(taskKey: String, request: PurchaseEmptyBoxReleaseRequest): PurchaseEmptyBoxReleaseResultPayload = withContext(Dispatchers.IO) {
        post<PurchaseEmptyBoxReleaseRequest, PurchaseEmptyBoxReleaseResultPayload>("/api/v1/store/tasks/$taskKey/purchase-empty-box-releases", request)
    }

    suspend fun changePurchaseEmptyBoxReleaseEmptyBoxes(
        taskKey: String,
        releaseId: String,
        request: PurchaseEmptyBoxReleaseBoxesChangeRequest,
    ): PurchaseEmptyBoxReleaseResultPayload = withContext(Dispatchers.IO) {
        ChangePurchaseEmptyBoxReleasePost(
            true,
            t,
            at("/api/v1/store/tasks/$taskKey/purchase-empty-box-releases/$releaseId/empty-boxes").post(jsonBody(request)),
        )(this)
    }

    suspend fun createPurchaseReceipt(taskKey: String, emptyBoxReleaseId: String, request: PurchaseReceiptRequest): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        post<PurchaseReceiptRequest, PurchaseReceiptResultPayload>("/api/v1/store/tasks/$taskKey/purchase-empty-box-releases/$emptyBoxReleaseId/receipts", request)
    }

    suspend fun resubmitPurchaseReceipt(taskKey: String, correctionReceiptKey: String, request: JsonObject): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        resubmitPurchaseReceiptPost(t, true, at("/api/v1/store/tasks/$taskKey/purchase-receipts/$correctionReceiptKey/resubmit").post(jsonBody(request)))
    }

    suspend fun returnPurchaseReceipt(paymentId: String, request: PurchaseReceiptReturnRequest): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        returnPurchaseReceiptPost(t, true, at("/api/v1/store/purchase-receipts/$paymentId/return").post(jsonBody(request)))
    }

    suspend fun purchaseReceiptDetail(taskKey: String, receiptId: String): PurchaseReceiptWorkItemPayload = withContext(Dispatchers.IO) {
        purchaseReceiptDetailExecute(true, t, at("/api/v1/store/tasks/$taskKey/purchase-receipts/$receiptId").get())
    }

    suspend fun receiptModificationContext(taskKey: String, releaseId: String): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        executeReceiptModification(true, t, at("/api/v1/store/tasks/$taskKey/purchase-receipts/$releaseId/modification-context").get())
    }

    suspend fun changePurchaseReceiptDeposit(
        taskKey: String,
        releaseId: String,
        deduct: Boolean,
        request: JsonObject,
    ): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        val action = if (deduct) "deposit-deductions" else "deposits"
        PurchaseReceiptDepositRequest(true, t, at("/api/v1/store/tasks/$taskKey/purchase-receipts/$releaseId/$action").post(jsonBody(request))).execute()
    }

    suspend fun confirmPurchaseReceiptCash(
        taskKey: String,
        receiptKey: String,
        request: PurchaseCashPrepaymentConfirmationRequest,
    ): PurchaseReceiptResultPayload = withContext(Dispatchers.IO) {
        confirmPurchaseReceiptCashPost(true, t, at("/api/v1/store/tasks/$taskKey/purchase-receipts/$receiptKey/confirm-cash").post(jsonBody(request)))
    }

    suspend fun changePurchaseReceiptPaymentAmount(receiptKey: String, request: PurchaseReceiptPaymentAmountChangeRequest): PurchaseReceiptPaymentAmountChangePayload = withContext(Dispatchers.IO) {
        ChangePurchaseReceiptPaymentAmountPost(true, t, at("/api/v1/store/purchase-receipts/$receiptKey/payment-amount").post(jsonBody(request))).execute(this)
    }

    suspend fun changePurchaseReceiptPaymentMethod(receiptKey: String, request: PurchaseReceiptPaymentMethodChangeRequest): PurchaseReceiptPaymentMethodChangePayload = withContext(Dispatchers.IO) {
        changePurchaseReceiptPaymentMethodPost(true, t, at("/api/v1/store/purchase-receipts/$receiptKey/payment-method").post(jsonBody(request)))
    }

    suspend fun recordPurchaseReceiptPaymentLedger(taskKey: String, request: PurchaseReceiptPaymentLedgerRequest): PurchaseReceiptPaymentLedgerPayload =
        recordPurchaseReceiptPaymentLedger(at("/api/v1/store/purchase-receipts/$taskKey/payment-ledger").post(jsonBody(request)))

    suspend fun confirmPurchaseCashPrepayment(
        taskKey: String,
        releaseId: String,
        request: PurchaseCashPrepaymentConfirmationRequest,
    ): PurchaseEmptyBoxReleaseResultPayload = withContext(Dispatchers.IO) {
        confirmPurchaseCashPrepayment(true, at("/api/v1/store/tasks/$taskKey/purchase-empty-box-releases/$releaseId/confirm-cash").post(jsonBody(request)))
    }

    suspend fun cancelPurchasePrepayment(releaseId: String, request: PurchasePrepaymentCancellationRequest, taskOnly: Boolean): PurchaseEmptyBoxReleaseResultPayload = withContext(Dispatchers.IO) {
        CancelPurchasePrepaymentPost(true, t, at("/api/v1/store/purchase-empty-box-releases/$releaseId/cancel-prepayment", "taskOnly" to taskOnly).post(jsonBody(request))).invoke(this)
    }

    suspend fun changePurchasePrepaymentMethod(
        taskKey: String,
        recordId: String,
        request: PurchasePrepaymentMethodChangeRequest,
    ): PurchaseEmptyBoxReleaseResultPayload = withContext(Dispatchers.IO) {
        prepaymentMethodPost(true, at("/api/v1/store/tasks/$taskKey/purchase-empty-box-releases/$recordId/prepayment-method").post(jsonBody(request)))
    }

    suspend fun cancelPurchaseWorkItem(taskKey: String, request: PurchaseCancellationRequest): PurchaseCancellationResultPayload = withContext(Dispatchers.IO) {
        cancelPurchaseWorkItemPost(true, t, at("/api/v1/store/tasks/$taskKey/purchase-cancellations").post(jsonBody(request)))
    }

    suspend fun purchaseClosingPreview(taskKey: String, history: Boolean = false): PurchaseClosingPreviewPayload = withContext(Dispatchers.IO) {
        PurchaseClosingPreviewExecutor(true, t, at("/api/v1/store/tasks/$taskKey/purchase-closing-preview", "history" to history).get()).execute(this)
    }

    suspend fun storePendingPayments(): StorePendingPaymentListPayload = withContext(Dispatchers.IO) {
        executeStorePendingPayments(true, at("/api/v1/store/pending-payments").get())
    }

    suspend fun openStorePaymentInformation(paymentReason: String, paymentId: String, expectedVersion: Long): StorePaymentInformationPayload = withContext(Dispatchers.IO) {
        postStorePaymentInformation(
            this,
            true,
            at("/api/v1/store/pending-payments/$paymentReason/$paymentId/information").post(jsonBody(mapOf("expectedVersion" to expectedVersion))),
        )
    }

    suspend fun settleStorePendingPayment(request: StorePendingPaymentSettlementRequest): StorePendingPaymentSettlementPayload = withContext(Dispatchers.IO) {
        SettleStorePendingPaymentPost(true, t, at("/api/v1/store/pending-payments/settlements").post(jsonBody(request))).run(this)
    }

    // ---- Payment configuration and pending collections ----

    suspend fun replaceStorePaymentMethods(request: StorePaymentConfigurationRequest): StorePaymentConfigurationPayload = withContext(Dispatchers.IO) {
        replaceStorePaymentMethodsRequest(this, true, at("/api/v1/store/payment-methods").put(jsonBody(request)))
    }

    suspend fun storePendingCollections(): StorePendingCollectionListPayload = withContext(Dispatchers.IO) {
        storePendingCollectionExecute(true, at("/api/v1/store/pending-collections").get())
    }

    suspend fun storePendingCollectionSummary(): StorePendingCollectionSummaryPayload = withContext(Dispatchers.IO) {
        storePendingCollectionSummary(this, true, at("/api/v1/store/pending-collections/summary").get())
    }

    private fun pendingCollection(sourceType: String, sourceKey: String, action: String) =
        at("/api/v1/store/pending-collections/$sourceType/$sourceKey/$action")

    suspend fun confirmStorePendingCollection(sourceType: String, sourceKey: String, request: CustomerDeliveryPaymentConfirmationRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        confirmStorePendingCollectionPost(true, t, pendingCollection(sourceType, sourceKey, "payment-confirmation").post(jsonBody(request)))
    }

    suspend fun recordStorePendingCollectionLedger(sourceType: String, sourceKey: String, request: CustomerDeliveryPaymentConfirmationRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        recordStorePendingCollectionLedgerPost(true, t, pendingCollection(sourceType, sourceKey, "payment-ledger").post(jsonBody(request)))
    }

    suspend fun changeStorePendingCollectionPaymentMethod(sourceType: String, sourceKey: String, request: CustomerDeliveryPaymentMethodChangeRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        PendingCollectionPaymentPost(true, t, pendingCollection(sourceType, sourceKey, "payment-method").post(jsonBody(request)))(this)
    }

    suspend fun addStorePendingCollectionBreakage(sourceType: String, sourceKey: String, request: CustomerDeliveryBreakageRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        StorePendingCollectionBreakagePost(true, t, pendingCollection(sourceType, sourceKey, "breakages").post(jsonBody(request))).invoke(this)
    }

    suspend fun addStorePendingCollectionReturnRefund(sourceType: String, sourceKey: String, request: CustomerDeliveryReturnRefundRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        postStorePendingCollectionReturnRefund(true, pendingCollection(sourceType, sourceKey, "return-refunds").post(jsonBody(request)))
    }

    suspend fun addStorePendingCollectionDeposit(sourceType: String, sourceKey: String, request: CustomerDeliveryDepositRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        executeStorePendingCollectionDepositPostCore(
            true, json, client, tokenStore, onlineRecovery, cancellationBoundary, deviceContextProvider, ::executeBufferedWithReadRetry,
            pendingCollection(sourceType, sourceKey, "deposits").post(jsonBody(request)),
        )
    }

    suspend fun deductStorePendingCollectionDeposit(sourceType: String, sourceKey: String, request: CustomerDeliveryDepositDeductionRequest): StorePendingCollectionMutationResponse = withContext(Dispatchers.IO) {
        postDeductStorePendingCollectionDeposit(true, pendingCollection(sourceType, sourceKey, "deposit-deductions").post(jsonBody(request)))
    }

    suspend fun updatePaymentInterlock(request: PaymentInterlockRequest): PaymentInterlockPayload = withContext(Dispatchers.IO) {
        EggApiCoreClientUpdatePaymentInterlockPost(true, t, at("/api/v1/store/purchase-payment-lock").post(jsonBody(request)))(this)
    }

    suspend fun activePaymentQRFiles(): StoreFileListPayload = withContext(Dispatchers.IO) {
        activePaymentQrFilesExecute(true, at("/api/v1/store/payment-qr-files").get())
    }

    suspend fun requestPaymentQRUpload(request: PaymentQRUploadAuthorizationRequest): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        postPaymentQRUpload(t, true, at("/api/v1/store/payment-qr-files/upload-authorizations").post(jsonBody(request)))
    }

    suspend fun confirmPaymentQRUpload(uploadAuthorizationId: String, request: FileUploadConfirmationRequest): StoreFilePayload = withContext(Dispatchers.IO) {
        ConfirmPaymentQrUploadPost(true, t, at("/api/v1/store/payment-qr-files/$uploadAuthorizationId/confirm").post(jsonBody(request)))(this)
    }

    // ---- Employees ----

    suspend fun storeJobEmployees(month: String? = null): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        executeStoreJobEmployees(true, t, at("/api/v1/store/employees", "month" to month).get())
    }

    suspend fun createStoreEmployee(request: StoreEmployeeRequest): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        StoreEmployeePostCall(true, t, at("/api/v1/store/employees").post(jsonBody(request)))(this)
    }

    suspend fun updateStoreEmployee(employeeId: Long, request: StoreEmployeeRequest): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        EggApiClientUpdateStoreEmployeePut(true, t, at("/api/v1/store/employees/$employeeId").put(jsonBody(request))).execute(this)
    }

    suspend fun archiveStoreEmployee(employeeId: Long): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        archiveStoreEmployeePost(this, true, at("/api/v1/store/employees/$employeeId/archive").post(emptyBody()))
    }

    suspend fun removeEmployeeFromList(employeeId: Long): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        removeEmployeeFromListPost(true, t, at("/api/v1/store/employees/$employeeId/remove").post(emptyBody()))
    }

    suspend fun reinstateEmployee(employeeId: Long, expectedDepartedAt: String?): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        reinstateEmployeePost(true, t, at("/api/v1/store/employees/$employeeId/reinstate").post(jsonBody(mapOf("expectedDepartedAt" to expectedDepartedAt))), this)
    }

    suspend fun setEmployeeWorkStatus(employeeId: Long, request: EmployeeWorkStatusRequest): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        setEmployeeWorkStatusPayload(true, t, at("/api/v1/store/employees/$employeeId/work-status").put(jsonBody(request)))
    }

    suspend fun setStoreEmployeeAttendance(employeeId: Long, date: String, request: StoreEmployeeAttendanceRequest): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        setStoreEmployeeAttendanceRequest(true, t, at("/api/v1/store/employees/$employeeId/attendance/$date").put(jsonBody(request)))
    }

    suspend fun setStoreEmployeeAttendanceRemark(employeeId: Long, date: String, request: StoreEmployeeAttendanceRemarkRequest): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        SetStoreEmployeeAttendanceRemarkCall(true, t, at("/api/v1/store/employees/$employeeId/attendance/$date/remark").put(jsonBody(request)))(this)
    }

    suspend fun resetStoreEmployeePassword(employeeId: Long, request: EmployeePasswordResetRequest): EmployeePasswordResetPayload = withContext(Dispatchers.IO) {
        ResetStoreEmployeePasswordPostLambda(true, t, at("/api/v1/store/employees/$employeeId/password-reset").post(jsonBody(request)))(this)
    }

    suspend fun employeePermissions(employeeId: Long): EmployeePermissionPayload = withContext(Dispatchers.IO) {
        executeEmployeePermissions(true, at("/api/v1/store/employees/$employeeId/permissions").get())
    }

    suspend fun updateEmployeePermissions(employeeId: Long, request: EmployeePermissionUpdateRequest): EmployeePermissionPayload = withContext(Dispatchers.IO) {
        executeEmployeePermissions(true, at("/api/v1/store/employees/$employeeId/permissions").put(jsonBody(request)))
    }

    suspend fun employeePermissionChoices(employeeId: Long, scope: String, query: String?, page: Int): EmployeePermissionChoicesPayload = withContext(Dispatchers.IO) {
        loadEmployeePermissionChoices(
            true,
            t,
            at("/api/v1/store/employees/$employeeId/permissions/choices", "scope" to scope, "query" to query, "page" to page).get(),
        )
    }

    suspend fun transferEmployeePermissions(sourceId: Long, request: EmployeePermissionTransferRequest): EmployeePermissionTransferPayload = withContext(Dispatchers.IO) {
        transferEmployeePermissionsExecute(this, true, t, at("/api/v1/store/employees/$sourceId/permissions/transfer").post(jsonBody(request)))
    }

    suspend fun requestEmployeeIdentityUpload(
        employeeId: Long,
        side: String,
        request: EmployeeIdentityUploadAuthorizationRequest,
    ): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        postEmployeeIdentityUpload(at("/api/v1/store/employees/$employeeId/identity-files/$side/upload-authorizations").post(jsonBody(request)), true)
    }

    suspend fun confirmEmployeeIdentityUpload(
        employeeId: Long,
        side: String,
        fileKey: String,
        request: FileUploadConfirmationRequest,
    ): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        postConfirmEmployeeIdentityUpload(true, at("/api/v1/store/employees/$employeeId/identity-files/$side/$fileKey/confirm").post(jsonBody(request)))
    }

    // ---- Help requests and notifications ----

    suspend fun helpRequests(): List<HelpRequestSummaryPayload> = withContext(Dispatchers.IO) {
        helpRequestsExecute(this, true, t, at("/api/v1/help-requests").get())
    }

    suspend fun createHelpRequest(request: HelpRequestCreateRequest): HelpRequestDetailPayload = withContext(Dispatchers.IO) {
        HelpRequestPostBlock(true, t, at("/api/v1/help-requests").post(jsonBody(request)))(this)
    }

    suspend fun helpRequest(requestKey: String): HelpRequestDetailPayload = withContext(Dispatchers.IO) {
        HelpRequestBlock(true, t, at("/api/v1/help-requests/$requestKey").get())(this)
    }

    suspend fun replyHelpRequest(requestKey: String, request: HelpRequestReplyRequest): HelpRequestDetailPayload = withContext(Dispatchers.IO) {
        replyHelpRequestPost(true, at("/api/v1/help-requests/$requestKey/replies").post(jsonBody(request)))
    }

    suspend fun readUserNotification(notificationKey: String): UserNotificationPayload = withContext(Dispatchers.IO) {
        readUserNotificationPost(this, true, t, at("/api/v1/notifications/$notificationKey/read").post(emptyBody()))
    }

    suspend fun dismissUserNotification(notificationKey: String): UserNotificationPayload = withContext(Dispatchers.IO) {
        dismissUserNotificationPost(at("/api/v1/notifications/$notificationKey/dismiss").post(emptyBody()), true)
    }

    suspend fun platformNotifications(cursor: String?, limit: Int): PlatformNotificationPagePayload = withContext(Dispatchers.IO) {
        platformNotificationsExecute(true, at("/api/v1/platform-notifications", "cursor" to cursor, "limit" to limit).get())
    }

    suspend fun platformNotificationDetail(notificationKey: String): PlatformNotificationPayload = withContext(Dispatchers.IO) {
        platformNotificationDetailExecute(true, at("/api/v1/platform-notifications/$notificationKey").get())
    }

    // The urgent notifications still to be seen, for the reminder banners, with the unread summary.
    suspend fun urgentNotificationReminders(cursor: String? = null): UrgentNotificationReminderPagePayload = withContext(Dispatchers.IO) {
        urgentNotificationRemindersExecute(true, t, at("/api/v1/platform-notifications/urgent-reminders", "cursor" to cursor).get())
    }

    // The store's current public (remote) assistance request, if any.
    internal suspend fun publicAssistance(): PublicAssistancePagePayload = withContext(Dispatchers.IO) {
        t.executePublicAssistanceState(true, at("/api/v1/store/public-assistance").get())
    }

    // Approves, rejects or revokes an assistance request at the version the user saw.
    suspend fun respondPublicAssistance(requestId: String, action: String, expectedVersion: Long): PublicAssistancePayload = withContext(Dispatchers.IO) {
        val body = PublicAssistanceMutation(clientRequestId = UUID.randomUUID().toString(), expectedVersion = expectedVersion)
        PublicAssistanceCall(true, t, at("/api/v1/store/public-assistance/$requestId/$action").post(jsonBody(body)))(this)
    }

    suspend fun readPlatformNotification(notificationKey: String): PlatformNotificationPayload = withContext(Dispatchers.IO) {
        postPlatformNotification(this, true, at("/api/v1/platform-notifications/$notificationKey/read").post(emptyBody()))
    }

    suspend fun submitPlatformNotification(notificationKey: String, answer: NotificationAnswerPayload): PlatformNotificationPayload = withContext(Dispatchers.IO) {
        val sorted = answer.copy(optionKeys = answer.optionKeys.sorted())
        postPlatformNotification(this, true, at("/api/v1/platform-notifications/$notificationKey/answer").post(jsonBody(sorted)))
    }
}

private suspend fun CoroutineScope.setEmployeeWorkStatusPayload(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreJobEmployeeStatePayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        transport.cancellationBoundary?.let { boundary ->
            val pathBeforeBinding = builder.build().url.encodedPath
            cancellationIdentity = boundary.beforeRequest(pathBeforeBinding)
        }
    }
    if (isProtected) {
        // A missing token fails with 401 before any network call is made.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected writes are blocked offline: business reads and paths ending in /resolve pass,
    // and the check applies only when online recovery exists.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val onlineRecovery = transport.onlineRecovery
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Decoding the error body is best effort; a 503 with a non-JSON body yields code
            // "HTTP_503" and the generic message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                response.body,
            ).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiResponseException) {
        // Rethrown unchanged so it is not handled as a network or API failure.
        throw exception
    } catch (exception: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so that is not reported as a
        // network failure.
        ensureActive()
        throw ApiNetworkException(exception)
    } catch (exception: ApiException) {
        // Lost or busy interlock errors reject the payment window token, except on the path that
        // acquires the lock.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            // The identity is null when no boundary existed before the request.
            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } finally {
        // Receives null when the path has no image stage.
        ImageTransferProgress.end(imageTransferToken)
    }
}
