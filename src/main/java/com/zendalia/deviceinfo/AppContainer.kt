/*
 * Builds every shared service the app uses and wires them together: one IO coroutine scope,
 * in-memory business and realtime state, a Room cache database, an encrypted token store, the main
 * API client, and the repositories and API clients built on them. Properties are set up in
 * declaration order, so each one may only use properties declared above it, except inside lambdas
 * and lazy blocks, which run later. The account cancellation repository is set as the cancellation
 * boundary on the main client and on every separate API client. The init block then gives most of
 * these clients the shared online request recovery and links realtime telemetry ticks to task
 * tracking.
 */
package com.zendalia.deviceinfo

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.edit
import androidx.room.Room
import com.zendalia.deviceinfo.data.AccountCancellationRepository
import com.zendalia.deviceinfo.data.AndroidDeliveryNetworkAvailability
import com.zendalia.deviceinfo.data.AppReleaseRepository
import com.zendalia.deviceinfo.data.BusinessClosingTimelineRepository
import com.zendalia.deviceinfo.data.BusinessStatisticsRepository
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerGroupRepository
import com.zendalia.deviceinfo.data.CustomerImageCacheRepository
import com.zendalia.deviceinfo.data.CustomerImageProcessor
import com.zendalia.deviceinfo.data.CustomerLocationAddresses
import com.zendalia.deviceinfo.data.CustomerProfileChangeRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.EmployeeIdentityFileRepository
import com.zendalia.deviceinfo.data.HelpRequestRepository
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.MemoryBusinessState
import com.zendalia.deviceinfo.data.MemoryRealtimeState
import com.zendalia.deviceinfo.data.OnlineCancellationState
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlinePurchaseClosingRepository
import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import com.zendalia.deviceinfo.data.OnlineRequestScope
import com.zendalia.deviceinfo.data.OnlineServicePointState
import com.zendalia.deviceinfo.data.OpeningRequestReference
import com.zendalia.deviceinfo.data.PaymentManifestSync
import com.zendalia.deviceinfo.data.PlatformNotificationRepository
import com.zendalia.deviceinfo.data.ReferralCodeRepository
import com.zendalia.deviceinfo.data.referralCodeIdentity
import com.zendalia.deviceinfo.data.ServicePointRepository
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.data.StoreBusinessOpeningRequestStore
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreCompletedProcessRepository
import com.zendalia.deviceinfo.data.StoreFileRepository
import com.zendalia.deviceinfo.data.StoreFundTransferRepository
import com.zendalia.deviceinfo.data.StorePaymentConfigurationRepository
import com.zendalia.deviceinfo.data.StorePopupMessageRepository
import com.zendalia.deviceinfo.data.StoreProcessRepository
import com.zendalia.deviceinfo.data.StoreRealtimeRepository
import com.zendalia.deviceinfo.data.StoreTodayCustomersRepository
import com.zendalia.deviceinfo.data.ViewedImageDiskCache
import com.zendalia.deviceinfo.data.ViewedImageRepository
import com.zendalia.deviceinfo.data.local.OnlineTechnicalDatabase
import com.zendalia.deviceinfo.data.local.PAYMENT_MANIFEST_MIGRATION
import com.zendalia.deviceinfo.data.local.CANCELLATION_ENVIRONMENT_MIGRATION
import com.zendalia.deviceinfo.data.local.RECOVERY_ANALYSIS_MIGRATION
import com.zendalia.deviceinfo.data.local.RecoveryAnalysisIntentDao
import com.zendalia.deviceinfo.data.network.ApiEnvelope
import com.zendalia.deviceinfo.data.network.AuthSupportApi
import com.zendalia.deviceinfo.data.network.BusinessHistoryApi
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeAccountApi
import com.zendalia.deviceinfo.data.network.PendingSelectionApi
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.ReferralApi
import com.zendalia.deviceinfo.data.network.ServicePointApi
import com.zendalia.deviceinfo.data.network.SessionAccessSocketClient
import com.zendalia.deviceinfo.data.network.StaffWithdrawalPayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.TaskLocationCache
import com.zendalia.deviceinfo.data.network.TutorialApi
import com.zendalia.deviceinfo.data.security.EncryptedTokenStore
import com.zendalia.deviceinfo.data.security.PasswordChangeRecoveryStore
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import com.zendalia.deviceinfo.tracking.TaskTracking
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The application supplies the context, content resolver, cache directory and no-backup directory
 * used by the objects below.
 */
class AppContainer(private val application: Application) {
    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope or its sibling jobs.
     * Nothing here ever cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val taskLocationCache = TaskLocationCache()
    /**
     * The callback clears the task location cache, so that cache follows whatever invalidation
     * MemoryBusinessState performs. The same cache is later handed to TaskTracking.
     */
    private val memory = MemoryBusinessState { taskLocationCache.clear() }
    private val realtimeMemory = MemoryRealtimeState()
    /**
     * build() only configures Room; the file opens on first DAO use. Upgrading from a schema
     * version that none of the three listed migrations covers makes Room fail when it opens the
     * file.
     */
    private val database = Room.databaseBuilder(
        application,
        OnlineTechnicalDatabase::class.java,
        "egg_manager_cache.db",
    ).addMigrations(
        PAYMENT_MANIFEST_MIGRATION,
        CANCELLATION_ENVIRONMENT_MIGRATION,
        RECOVERY_ANALYSIS_MIGRATION,
    ).build()
    /**
     * The storage key is written to the global SessionStorageScope.key during construction. This
     * must happen before anything reads it, such as the customer location cache key below.
     */
    private val tokenStore = EncryptedTokenStore(application).also {
        SessionStorageScope.key = it.loadStorageKey()
    }
    /**
     * The key lambda returns null when no bootstrap is stored. Because it reads
     * SessionStorageScope.key each time it runs, a later change to that key produces a different
     * cache key.
     */
    val customerLocationAddresses = CustomerLocationAddresses(application) {
        // 缓存键绑定环境、账号、门店和存储密钥。
        memory.bootstrap.load()?.let {
            "https://api.server.example|${it.userId}|${it.activeStoreId}|${SessionStorageScope.key}"
        }
    }
    /**
     * These hooks are set right after the client is built, before any other property can use the
     * client.
     */
    private val apiClient = EggApiClient(tokenStore).also { client ->
        client.customerLocationResolver = customerLocationAddresses::lookup
        // Scope is the identity pair joined with a bar, for example ("u1", "s9") gives "u1|s9". It
        // is null when there is no identity snapshot.
        client.customerLocationScope = {
            memory.identitySnapshot()?.let { "${it.first}|${it.second}" }
        }
        client.customerLocationUnavailable = {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(application, "定位已保存，地址暂未更新", Toast.LENGTH_LONG).show()
            }
        }
        // The device context is collected again on every call to the provider, not cached.
        client.deviceContextProvider = { collectClientDeviceContext(application) }
        client.paymentManifestSync = PaymentManifestSync(
            database.paymentManifests(),
            "https://api.server.example",
        ) {
            // A missing active store becomes an empty string, so a user "u1" with no store gives
            // ("u1", ""). No bootstrap at all gives null.
            memory.bootstrap.load()?.let { it.userId to it.activeStoreId.orEmpty() }
        }
    }
    val passwordChangeRecovery = PasswordChangeRecoveryStore(application)
    /**
     * The repository needs apiClient to be built, and apiClient needs the repository as its
     * boundary. This cycle is closed by assigning the boundary afterwards in also.
     */
    val accountCancellationRepository = AccountCancellationRepository(
        app = application,
        api = apiClient,
        tokens = tokenStore,
        dao = OnlineCancellationState(
            receipts = database.cancellationReceipts(),
            baseServerScope = apiClient.environmentIdentity,
        ),
        bootstrap = memory.bootstrap,
    ).also { apiClient.cancellationBoundary = it }
    /**
     * The separate API clients share the token store and the same cancellation boundary. Their
     * online recovery is assigned later, in init, because onlineRequestRecovery is declared
     * further down.
     */
    val employeeAccountApi = EmployeeAccountApi(tokenStore).also {
        it.cancellationBoundary = accountCancellationRepository
    }
    val businessHistoryApi = BusinessHistoryApi(tokenStore).also {
        it.cancellationBoundary = accountCancellationRepository
    }
    val pendingSelectionApi = PendingSelectionApi(tokenStore).also {
        it.cancellationBoundary = accountCancellationRepository
    }
    val tutorialApi = TutorialApi(tokenStore).also { it.cancellationBoundary = accountCancellationRepository }
    val referralApi = ReferralApi(tokenStore).also { it.cancellationBoundary = accountCancellationRepository }
    private val servicePointApi = ServicePointApi(tokenStore).also {
        it.cancellationBoundary = accountCancellationRepository
    }
    /**
     * Its receiptResolver is assigned in init from apiClient::acceptedResponseXidOrNull.
     */
    val servicePointRepository = ServicePointRepository(
        api = servicePointApi,
        dao = OnlineServicePointState(database.requests(), "https://api.server.example"),
        session = memory.bootstrap,
    )
    /**
     * Queued online requests live in database.requests() and are matched by server scope plus the
     * current account and store. They are replayed through apiClient::onlineRequestCall, and
     * changes are reported through OnlineDataSignals.
     */
    val onlineRequestRecovery = OnlineRequestRecovery(
        dao = database.requests(),
        serverScope = "https://api.server.example",
        scopeProvider = {
            memory.identitySnapshot()?.let { OnlineRequestScope(it.first, it.second) }
        },
        operationInvoker = apiClient::onlineRequestCall,
        dataSignals = OnlineDataSignals::operationChanged,
        beforeExpire = { record ->
            // 只有门店经营开始记录需要在释放前保留环境。
            if (record.operation == "POST /api/v1/store/business-processes/start") {
                /**
                 * The opening request store is created for each record from that record's own
                 * account and store, not from the current session.
                 */
                StoreBusinessOpeningRequestStore(application, record.accountId, record.storeId)
                    .preserveEnvironmentBeforeRelease(record)
            }
        },
    )
    /**
     * Viewed images are kept under no-backup storage. Write failures are only reported through
     * OnlineDataSignals. Note that "customer-image-cache" is both listed here as a legacy root and
     * used below as the root of customerImageCacheRepository.
     */
    val viewedImageRepository = ViewedImageRepository(
        cache = ViewedImageDiskCache(
            File(application.noBackupFilesDir, "viewed-images"),
            onWriteFailure = { OnlineDataSignals.imageWriteFailed() },
        ),
        bootstrap = memory.bootstrap,
        resolver = application.contentResolver,
        legacyCacheRoots = listOf("customer-image-cache", "payment-images", "delivery-payment-qr")
            .map { File(application.noBackupFilesDir, it) },
    )
    /**
     * Kept private; it reaches callers only through repositories built by customerRepository().
     */
    private val customerImageCacheRepository = CustomerImageCacheRepository(
        dao = database.images(),
        root = File(application.noBackupFilesDir, "customer-image-cache"),
        network = AndroidDeliveryNetworkAvailability(application),
        viewedImages = viewedImageRepository,
    )
    val realtimeSocketClient = StoreRealtimeSocketClient(tokenStore)
    /**
     * Session access uses the same underlying realtime socket client, so both share one connection
     * object and token store.
     */
    val sessionAccessSocketClient = SessionAccessSocketClient(realtimeSocketClient)
    val appReleaseRepository = AppReleaseRepository(apiClient)
    val helpRequestRepository = HelpRequestRepository(apiClient)
    val authSupportApi = AuthSupportApi(apiClient)
    val storePopupMessageRepository = StorePopupMessageRepository(apiClient)
    val platformNotificationRepository = PlatformNotificationRepository(apiClient)
    val customerProfileChangeRepository = CustomerProfileChangeRepository(apiClient)
    /**
     * In beforeServiceBoundary the socket stop is only launched on the main dispatcher and is not
     * awaited, while the realtime service stop is called directly. clearMemoryBoundary, by
     * contrast, suspends until clearAll finishes on the main thread.
     */
    val sessionRepository = SessionRepository(
        api = apiClient,
        tokenStore = tokenStore,
        bootstrapStore = memory.bootstrap,
        todayPriceDraftStore = memory.todayPrices,
        basicSettingsDraftStore = memory.basicSettings,
        inventoryDraftStore = memory.inventorySaves,
        realtimeState = realtimeMemory,
        beforeServiceBoundary = {
            scope.launch(Dispatchers.Main.immediate) { sessionAccessSocketClient.stop() }
            StoreRealtimeService.stop(application)
        },
        clearMemoryBoundary = {
            withContext(Dispatchers.Main.immediate) { sessionAccessSocketClient.clearAll() }
        },
        requestSessionAccess = { snapshot ->
            scope.launch { sessionAccessSocketClient.requestForSession(snapshot) }
            // 门店审批欢迎页尚未确认时单独上报确认。
            snapshot.activeStore?.takeIf { it.approvalWelcomeAcknowledged == false }?.let {
                // storeBusinessRepository is declared below. Reading it here is fine only because
                // this lambda runs after construction has finished. runCatching drops any failure,
                // so a failed acknowledgement never affects the session flow.
                scope.launch { runCatching { storeBusinessRepository.acknowledgeEmployeeWelcome(it.id) } }
            }
        },
        accountCancellationState = accountCancellationRepository::verified,
        beforePasswordChange = { userId ->
            passwordChangeRecovery.mark(userId)
        },
        afterPasswordChange = { userId ->
            passwordChangeRecovery.clear(userId)
        },
    )
    val storeBusinessRepository = StoreBusinessRepository(
        apiClient,
        memory.todayPrices,
        memory.basicSettings,
        memory.inventorySaves,
        memory.bootstrap,
    )
    val storeCompletedProcessRepository = StoreCompletedProcessRepository(apiClient)
    val businessStatisticsRepository = BusinessStatisticsRepository(apiClient)
    val businessClosingTimelineRepository = BusinessClosingTimelineRepository(apiClient)
    val storeProcessRepository = StoreProcessRepository(apiClient)
    val storePaymentConfigurationRepository = StorePaymentConfigurationRepository(apiClient)
    /**
     * With no stored bootstrap, the identity falls back to a pair of empty strings instead of
     * null.
     */
    val paymentQrPreparation = PaymentQrPreparationCoordinator(
        repository = storePaymentConfigurationRepository,
        images = viewedImageRepository,
    ) { memory.bootstrap.load()?.let { it.userId to it.activeStoreId.orEmpty() } ?: ("" to "") }
    val storeRealtimeRepository = StoreRealtimeRepository(
        apiClient,
        realtimeMemory,
        realtimeSocketClient,
    )
    /**
     * Purchase closing uses the realtime repository, so it shares the same realtime memory and
     * socket client.
     */
    val purchaseClosingRepository = OnlinePurchaseClosingRepository(
        api = apiClient,
        realtime = storeRealtimeRepository,
    )
    val customerGroupRepository = CustomerGroupRepository(apiClient)
    /**
     * Identity files are staged in the cache directory and viewed through the shared viewed image
     * repository.
     */
    private val employeeIdentityFileRepository = EmployeeIdentityFileRepository(
        contentResolver = application.contentResolver,
        api = apiClient,
        cacheDirectory = application.cacheDir,
        viewedImages = viewedImageRepository,
    )
    val jobEmployeeRepository = JobEmployeeRepository(
        api = apiClient,
        identityFiles = employeeIdentityFileRepository,
    )
    /**
     * Unlike the identity repository, this one also receives the no-backup files directory.
     */
    val storeFileRepository = StoreFileRepository(
        contentResolver = application.contentResolver,
        api = apiClient,
        cacheDirectory = application.cacheDir,
        filesDirectory = application.noBackupFilesDir,
        viewedImages = viewedImageRepository,
    )

    /**
     * Exposes the same single API client instance under a feature-specific name, so no new client
     * or separate state is created.
     */
    val operatingLossApi: EggApiClient
        get() = apiClient
    /**
     * Each access asks the database for the DAO; it is not stored in a field.
     */
    val recoveryAnalysisIntents: RecoveryAnalysisIntentDao
        get() = database.recoveryAnalyses()
    /**
     * Lazy initialization creates the repository on first access. Kotlin's default lazy mode
     * synchronizes that first creation.
     */
    val fundTransferRepository: StoreFundTransferRepository by lazy {
        StoreFundTransferRepository(apiClient)
    }
    val todayCustomersRepository: StoreTodayCustomersRepository by lazy {
        StoreTodayCustomersRepository(apiClient)
    }
    val referralCodeRepository: ReferralCodeRepository by lazy {
        // commit = true writes the preferences synchronously, so the code is stored on disk before
        // write returns.
        val preferences = application.getSharedPreferences("referral_codes_v1", Context.MODE_PRIVATE)
        ReferralCodeRepository(
            environment = referralApi.environmentIdentity,
            read = { preferences.getString(it, null) },
            write = { key, value -> preferences.edit(commit = true) { putString(key, value) } },
            fetch = referralApi::createCode,
            currentIdentity = { sessionRepository.loadVerifiedSession()?.referralCodeIdentity() },
        )
    }
    val trackingApi: EggApiClient
        get() = apiClient
    /**
     * Even though it is lazy, this is created during construction, because init assigns it to
     * apiClient.taskTracking.
     */
    val taskTracking: TaskTracking by lazy {
        TaskTracking(
            context = application,
            api = apiClient,
            realtime = realtimeSocketClient,
            locationCache = taskLocationCache,
            invalidateMemory = memory::invalidate,
            loadSession = { sessionRepository.loadVerifiedSession() },
        )
    }

    /**
     * Kotlin runs this block after all property initializers declared above it. Every recovery
     * target and taskTracking therefore exists by now.
     */
    init {
        // 实时连接的遥测节拍触发任务轨迹上传。
        realtimeSocketClient.telemetryTick = { taskTracking.flush() }
        apiClient.taskTracking = taskTracking
        apiClient.onlineRecovery = onlineRequestRecovery
        employeeAccountApi.onlineRecovery = onlineRequestRecovery
        businessHistoryApi.onlineRecovery = onlineRequestRecovery
        pendingSelectionApi.onlineRecovery = onlineRequestRecovery
        servicePointApi.onlineRecovery = onlineRequestRecovery
        referralApi.onlineRecovery = onlineRequestRecovery
        realtimeSocketClient.onlineRecovery = onlineRequestRecovery
        // This gives the service point repository a way to read accepted response ids from the
        // main client.
        servicePointRepository.receiptResolver = apiClient::acceptedResponseXidOrNull
    }

    /**
     * Delegates to the shared client, which carries all the hooks wired above.
     */
    suspend fun checkApiReachability() {
        apiClient.checkApiReachability()
    }

    /**
     * Resolves queued referral withdrawal requests for the current verified account and store. It
     * does nothing when there is no verified session.
     */
    suspend fun resolveReferralWithdrawals() {
        val snapshot = sessionRepository.loadVerifiedSession() ?: return
        val operation = "POST /api/v1/referrals/withdrawals"
        // Pending requests are read for the user and the active store, with an empty string when
        // no store is set. Each kept request is passed to resolveOperation with its own
        // identifiers. The verifier builds a lenient Json, decodes the envelope's data, and throws
        // IllegalStateException when the user or client request id does not match.
        database.requests().pending(snapshot.userId, snapshot.activeStoreId.orEmpty())
            .filter {
                // trimEnd with an empty character list removes nothing, so this is an exact
                // comparison of the server scope. Only withdrawal operations for that exact scope
                // are kept.
                it.operation == operation &&
                    it.serverScope.trimEnd(*charArrayOf()) == "https://api.server.example".trimEnd(*charArrayOf())
            }
            .forEach { request ->
                onlineRequestRecovery.resolveOperation(
                    reference = OpeningRequestReference(
                        requestId = request.requestId,
                        serverScope = request.serverScope,
                        accountId = request.accountId,
                        storeId = request.storeId,
                    ),
                    operation = operation,
                ) { body ->
                    val payload = Json { ignoreUnknownKeys = true }.decodeFromString(
                        ApiEnvelope.serializer(StaffWithdrawalPayload.serializer()),
                        body,
                    ).data
                    // 回执必须属于同一账号和同一客户端请求。
                    check(payload.userId == request.accountId && payload.clientRequestId == request.requestId) {
                        "提现回执归属不一致"
                    }
                }
            }
    }

    /**
     * Each call builds a new repository with its own image processor and uploader. The API client,
     * the customer image cache and the viewed image repository are shared.
     */
    fun customerRepository(activeAccountId: String, activeStoreId: String): CustomerRepository =
        CustomerRepository(
            api = apiClient,
            expectedStoreId = activeStoreId,
            imageProcessor = CustomerImageProcessor(application.contentResolver, application.cacheDir),
            uploader = QiniuUploadClient(application.contentResolver),
            activeAccountId = activeAccountId,
            imageCache = customerImageCacheRepository,
            managementAccess = { sessionRepository.loadVerifiedSession()?.accessContext },
            viewedImages = viewedImageRepository,
        )

    /**
     * Builds a new repository per call from the shared API client and the given store id.
     */
    fun customerDeliveryRepository(
        activeAccountId: String,
        activeStoreId: String,
    ): CustomerDeliveryRepository = CustomerDeliveryRepository(apiClient, activeStoreId)

}
