/*
 * Loads one store's payment configuration from the server, turns it into page state, shows the
 * payment-management page, and writes the user's edits back. A load or save response passes
 * through applyConfiguration, which updates the server version, the built-in method keys, the two
 * file-key/display-URI maps and confirmedState. toPageState builds the page from a configuration,
 * and toServerConfiguration turns page state back into one, using the same maps to find each
 * image's file key. All work runs on the main dispatcher and shares two busy flags, so overlapping
 * actions are refused. When a save fails or overlaps another action, the page is reset to
 * confirmedState. release cancels all pending work.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.net.Uri
import com.zendalia.deviceinfo.data.StoreFileRepository
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.StorePaymentConfigurationRepository
import com.zendalia.deviceinfo.data.StorePaymentMethodData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.CustomPaymentQrCode
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NetworkConnectionProgressDialog
import com.zendalia.deviceinfo.ui.OtherPaymentMethod
import com.zendalia.deviceinfo.ui.PaymentManagementPageView
import com.zendalia.deviceinfo.ui.PaymentManagementState
import com.zendalia.deviceinfo.ui.PaymentQRUploadTarget
import com.zendalia.deviceinfo.ui.hasConfiguredPaymentMethod
import com.zendalia.deviceinfo.ui.showPaymentQrCodePreview
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * requestImage receives a callback to call with the picked image Uri. onSetupCompletionChanged is
 * told after every applied configuration whether any payment method counts as configured.
 */
internal class PaymentManagementPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val fileRepository: StoreFileRepository,
    private val paymentRepository: StorePaymentConfigurationRepository,
    private val activeStoreId: String,
    private val onSetupCompletionChanged: (Boolean) -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Because every coroutine
     * runs on the main dispatcher, the busy flags and maps are read and written from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One progress dialog is shared by loading, preview and save. Uploads and refreshes do not
     * show it.
     */
    private val networkDialog = NetworkConnectionProgressDialog(context)

    // Guards against overlapping network operations started from the page.
    private var operationInProgress = false
    /**
     * Set while a QR image upload is running. A second upload is rejected, and refresh and preview
     * will not start while this is set. saveState checks only operationInProgress.
     */
    private var uploadInProgress = false

    /**
     * Maps any display URI (the URI from an upload or a server public URL) to its server file key.
     * toServerConfiguration finds file keys only through this map, so an image URI with no entry
     * here is saved without a file.
     */
    private val fileKeyByDisplayUri = linkedMapOf<String, String>()
    /**
     * Reverse map used by displayUri(). Uploads overwrite entries here, but applyConfiguration
     * only adds missing ones, so a URI registered by an upload is kept across reloads.
     */
    private val displayUriByFileKey = linkedMapOf<String, String>()
    /**
     * Method type to server key for the built-in methods, so saves reuse the key the server gave.
     * Entries are added or overwritten and never removed.
     */
    private val builtInKeys = linkedMapOf<String, String>()
    /**
     * Version from the last applied configuration, sent with each save so the server can detect a
     * conflict. 0 produces initialized = false.
     */
    private var serverVersion = 0L
    /**
     * At 2 or higher, uploads are asked to require a QR content digest.
     */
    private var paymentQRProtocolVersion: Int = 1
    /**
     * Last state confirmed by the server. The page is reset to it after a failed or refused save.
     */
    private var confirmedState: PaymentManagementState = PaymentManagementState()

    /**
     * Reports setup as incomplete until a load confirms otherwise.
     */
    init {
        onSetupCompletionChanged(false)
    }

    /**
     * Ignored while another operation runs. The page opens only after a successful load. On
     * failure only an error message appears.
     */
    fun show() {
        if (operationInProgress) return
        operationInProgress = true
        networkDialog.show()
        scope.launch {
            val result = runCatching { loadAuthoritativeState() }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            result.onSuccess(::openPage)
            result.onFailure {
                showMessage(
                    context.getString(R.string.payment_management_load_failed),
                    MessageType.ERROR
                )
            }
            // Reached after either outcome, so the flag and dialog are always released once the
            // load ends normally.
            operationInProgress = false
            networkDialog.dismiss()
        }
    }

    /**
     * Cancelling the scope stops in-flight loads, saves and uploads. Coroutines launched on this
     * scope afterwards do not run.
     */
    fun release() {
        operationInProgress = false
        uploadInProgress = false
        networkDialog.dismiss()
        scope.cancel()
    }

    /**
     * Returns the same object stored as confirmedState, so the page starts from the state it would
     * be reset to.
     */
    private suspend fun loadAuthoritativeState(): PaymentManagementState {
        val configuration = paymentRepository.load()
        applyConfiguration(configuration)
        return confirmedState
    }

    private fun openPage(state: PaymentManagementState) {
        // The callbacks below refer to pageView before it is assigned. They run only after the
        // constructor returns, so lateinit is safe to read there.
        lateinit var pageView: PaymentManagementPageView
        pageView = PaymentManagementPageView(
            context = context,
            initialState = state,
            requestImage = requestImage,
            uploadImage = ::uploadImage,
            onStateChanged = { changedState -> saveState(pageView, changedState) },
            onImageUnavailable = {
                showMessage(
                    context.getString(R.string.payment_management_image_unavailable),
                    MessageType.ERROR
                )
            },
            onPreviewRequested = { key, _, _ ->
                previewCurrentQr(key, pageView)
            }
        )
        val title = context.getString(R.string.management_payment_management)
        val actions = listOf(
            DetailPageBottomAction(
                text = context.getString(R.string.action_back),
                onClick = onPageClosed,
                secondary = true
            )
        )
        onPageOpened()
        // Pull-to-refresh reloads without the progress dialog. It is skipped while any operation
        // or upload is active.
        detailPageView.showPage(
            title = title,
            content = pageView,
            bottomActions = actions,
            onOnlineRefresh = {
                if (operationInProgress || uploadInProgress) return@showPage
                operationInProgress = true
                scope.launch {
                    try {
                        pageView.replaceState(loadAuthoritativeState())
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        // A refresh failure leaves the page as it was and only warns.
                        showMessage(
                            context.getString(R.string.payment_management_load_failed),
                            MessageType.WARNING
                        )
                    } finally {
                        operationInProgress = false
                    }
                }
            },
            onBack = onPageClosed
        )
    }

    /**
     * Before a preview, the verified session and store are checked again and the configuration is
     * reloaded, so the preview reflects the current server state rather than what the page last
     * showed.
     */
    private fun previewCurrentQr(key: String, page: PaymentManagementPageView) {
        if (operationInProgress || uploadInProgress) return
        operationInProgress = true
        networkDialog.show()
        scope.launch {
            try {
                val container = (context.applicationContext as ZendaLiaApplication).appContainer
                // requireNotNull fails when there is no verified session, and check fails when the
                // session's store differs from this page's store. Both exceptions reach the catch
                // below.
                val snapshot = requireNotNull(container.sessionRepository.loadVerifiedSession())
                check(snapshot.activeStoreId == activeStoreId)
                val configuration = paymentRepository.load()
                applyConfiguration(configuration)
                // The page is updated from the fresh load even if the preview then fails.
                page.replaceState(confirmedState)
                // A method matches by its server key. For the WECHAT or ALIPAY type string, it
                // also matches by type, so previewCurrentQr("WECHAT", …) finds the WeChat method
                // whatever its stored key is.
                val method = configuration.methods.firstOrNull {
                    it.key == key ||
                        (it.type == key && key in setOf(
                            PaymentManagementPageCoordinator.METHOD_WECHAT,
                            PaymentManagementPageCoordinator.METHOD_ALIPAY
                        ))
                } ?: throw IllegalStateException("该收款方式已移除")
                // Only a QR file whose status is exactly "ACTIVE" can be previewed. Any other
                // status ends with the thrown message.
                if (method.qrFileStatus != "ACTIVE") {
                    throw IllegalStateException("收款码不可用，请重新配置")
                }
                val prepared = container.viewedImageRepository.preparePaymentQr(
                    accountId = snapshot.userId,
                    storeId = activeStoreId,
                    image = method.qrImage()
                )
                if (!prepared) throw IllegalStateException("收款码准备失败，请重试")
                // The user may have left the page during the network calls. The preview is shown
                // only if the page is still attached.
                if (page.isAttachedToWindow) {
                    showPaymentQrCodePreview(context, method.name, method.qrPublicUrl) {
                        showMessage("收款码无法显示，请重试", MessageType.WARNING)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // The exception's own message is shown, so the fixed messages thrown above reach
                // the user as they are.
                showMessage(cause.message ?: "收款码核验失败，请重试", MessageType.WARNING)
            } finally {
                operationInProgress = false
                networkDialog.dismiss()
            }
        }
    }

    private fun saveState(
        pageView: PaymentManagementPageView,
        changedState: PaymentManagementState
    ) {
        // Edits made during another operation are discarded, not queued. The page is reset right
        // away to the last confirmed state.
        if (operationInProgress) {
            pageView.replaceState(confirmedState)
            return
        }
        operationInProgress = true
        networkDialog.show()
        scope.launch {
            val result = runCatching {
                // The whole configuration is sent along with the version last seen from the
                // server.
                paymentRepository.save(
                    toServerConfiguration(
                        state = changedState,
                        version = serverVersion,
                        importing = false
                    )
                )
            }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            result.onSuccess {
                // The server's response, not the submitted state, becomes the confirmed state and
                // version.
                applyConfiguration(it)
                pageView.replaceState(confirmedState)
                showMessage(
                    context.getString(R.string.payment_management_saved),
                    MessageType.TIP
                )
            }
            result.onFailure { cause ->
                // On a version conflict, reload the server state before restoring the page.
                if (cause is ApiException && cause.code == PAYMENT_VERSION_CONFLICT) {
                    // If this reload also fails, confirmedState stays at the state from before the
                    // save. In both cases the page is reset to it.
                    runCatching { paymentRepository.load() }
                        .onSuccess(::applyConfiguration)
                    pageView.replaceState(confirmedState)
                    showMessage(
                        context.getString(R.string.payment_management_version_conflict),
                        MessageType.ERROR
                    )
                } else {
                    pageView.replaceState(confirmedState)
                    showMessage(
                        context.getString(R.string.payment_management_save_failed),
                        MessageType.ERROR
                    )
                }
            }
            operationInProgress = false
            networkDialog.dismiss()
        }
    }

    /**
     * The maps are filled before toPageState runs because displayUri() reads displayUriByFileKey.
     * The maps and builtInKeys keep entries from earlier loads.
     */
    private fun applyConfiguration(configuration: StorePaymentConfigurationData) {
        serverVersion = configuration.version
        paymentQRProtocolVersion = configuration.paymentQRProtocolVersion
        val builtInMethods = configuration.methods.filter {
            it.type == METHOD_WECHAT || it.type == METHOD_ALIPAY
        }
        builtInMethods.forEach { method -> builtInKeys[method.type] = method.key }
        configuration.methods.forEach { method ->
            // Remember file key / display URL pairs so later saves can resolve the file key.
            if (method.qrFileKey.isNotBlank() && method.qrPublicUrl.isNotBlank()) {
                // Example: an upload registered URI U for key K. A later load returns public URL P
                // for K. P now maps to K, but K still shows as U.
                fileKeyByDisplayUri[method.qrPublicUrl] = method.qrFileKey
                displayUriByFileKey.putIfAbsent(method.qrFileKey, method.qrPublicUrl)
            }
        }
        confirmedState = configuration.toPageState()
        // The page-state value is what decides completion, so a method is counted only as it
        // appears on the page.
        onSetupCompletionChanged(hasConfiguredPaymentMethod(confirmedState))
    }

    private fun uploadImage(
        target: PaymentQRUploadTarget,
        imageUri: Uri,
        onUploaded: (Result<String>) -> Unit
    ) {
        // The failure is reported through the callback rather than thrown, so the page can react
        // to the refused upload.
        if (uploadInProgress) {
            onUploaded(Result.failure(
                IllegalStateException(context.getString(R.string.payment_management_uploading))
            ))
            return
        }
        uploadInProgress = true
        showMessage(
            context.getString(R.string.payment_management_uploading),
            MessageType.TIP
        )
        scope.launch {
            val result = runCatching {
                fileRepository.uploadPaymentQRCode(
                    imageUri = imageUri,
                    channelType = target.channelType,
                    channelKey = target.channelKey,
                    expectedStoreId = activeStoreId
                )
            }
            // The flag is cleared before the callback, so onUploaded may start another upload
            // right away.
            uploadInProgress = false
            result.onSuccess { reference ->
                registerFileReferences(listOf(reference))
            }
            result.onFailure { cause ->
                showMessage(
                    cause.message?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.payment_management_upload_failed),
                    MessageType.ERROR
                )
            }
            // Report completion only after the returned key/URL mapping has been registered.
            onUploaded(result.map { it.displayUri })
        }
    }

    /**
     * Both the display URI and the public URL map to the file key, so page state holding either
     * one resolves on save. Unlike applyConfiguration, this overwrites the reverse entry.
     */
    private fun registerFileReferences(
        references: Collection<StoreFileRepository.PaymentImageReference>
    ) {
        references.forEach { reference ->
            fileKeyByDisplayUri[reference.displayUri] = reference.record.fileKey
            fileKeyByDisplayUri[reference.record.publicUrl] = reference.record.fileKey
            displayUriByFileKey[reference.record.fileKey] = reference.displayUri
        }
    }

    /**
     * Only the first method of each built-in type is used. A missing one becomes disabled with an
     * empty URI. The collection settings pass through unchanged.
     */
    private fun StorePaymentConfigurationData.toPageState(): PaymentManagementState {
        val wechat = methods.firstOrNull { it.type == METHOD_WECHAT }
        val alipay = methods.firstOrNull { it.type == METHOD_ALIPAY }
        val state = PaymentManagementState(
            wechatEnabled = wechat?.available == true,
            wechatQrCodeUri = wechat?.displayUri().orEmpty(),
            alipayEnabled = alipay?.available == true,
            alipayQrCodeUri = alipay?.displayUri().orEmpty(),
            customQrCodes = methods
                .filter { it.type == METHOD_CUSTOM_QR }
                .map { method ->
                    CustomPaymentQrCode(
                        id = stableLocalId(method.key),
                        name = method.name,
                        imageUri = method.displayUri(),
                        serverKey = method.key,
                        enabled = method.available
                    )
                },
            otherPaymentMethods = methods
                .filter { it.type == METHOD_TEXT }
                .map { method ->
                    OtherPaymentMethod(
                        id = stableLocalId(method.key),
                        name = method.name,
                        content = method.paymentInformation,
                        serverKey = method.key,
                        enabled = method.available
                    )
                },
            collectionChannels = collectionChannels,
            collectionMethodOrder = collectionMethodOrder,
            collectionOptionOrder = collectionOptionOrder,
            combinedCollectionEnabled = combinedCollectionEnabled,
            collectionChannelProtocolVersion = collectionChannelProtocolVersion,
            collectionSceneSettings = collectionSceneSettings,
            storeCollectionOptionOrder = storeCollectionOptionOrder
        )
        return state
    }

    /**
     * Prefers a URI registered by an upload over the server's public URL for the same file.
     */
    private fun StorePaymentMethodData.displayUri(): String =
        displayUriByFileKey[qrFileKey] ?: qrPublicUrl

    /**
     * Always called with importing = false here. With importing = true, built-in methods without a
     * resolved file key are left out instead of being sent as unavailable. Methods are sent in
     * this order: built-in, custom QR, then text.
     */
    private fun toServerConfiguration(
        state: PaymentManagementState,
        version: Long,
        importing: Boolean
    ): StorePaymentConfigurationData {
        val methods = mutableListOf<StorePaymentMethodData>()
        fun addBuiltIn(
            type: String,
            legacyName: String,
            enabled: Boolean,
            uri: String,
            fallbackKey: String
        ) {
            // Example: wechatEnabled is true, but its URI has no map entry. The method is still
            // sent, with an empty file key and available = false.
            val fileKey = fileKeyByDisplayUri[uri].orEmpty()
            if (importing && fileKey.isBlank()) return
            methods += StorePaymentMethodData(
                key = builtInKeys[type] ?: fallbackKey,
                type = type,
                name = legacyName,
                enabled = enabled && fileKey.isNotBlank(),
                qrFileKey = fileKey,
                qrPublicUrl = uri,
                paymentInformation = ""
            )
        }
        addBuiltIn(
            type = METHOD_WECHAT,
            legacyName = "微信",
            enabled = state.wechatEnabled,
            uri = state.wechatQrCodeUri,
            fallbackKey = PaymentManagementPageCoordinator.WECHAT_METHOD_KEY
        )
        addBuiltIn(
            type = METHOD_ALIPAY,
            legacyName = "支付宝",
            enabled = state.alipayEnabled,
            uri = state.alipayQrCodeUri,
            fallbackKey = PaymentManagementPageCoordinator.ALIPAY_METHOD_KEY
        )
        state.customQrCodes.forEach { qrCode ->
            val fileKey = fileKeyByDisplayUri[qrCode.imageUri].orEmpty()
            // A custom QR code whose image never got a file key is dropped from the saved
            // configuration.
            if (fileKey.isBlank()) return@forEach
            methods += StorePaymentMethodData(
                key = qrCode.serverKey.ifBlank { stableServerKey("custom:${qrCode.id}") },
                type = METHOD_CUSTOM_QR,
                name = qrCode.name,
                enabled = qrCode.enabled,
                qrFileKey = fileKey,
                qrPublicUrl = qrCode.imageUri,
                paymentInformation = ""
            )
        }
        // Text methods carry no file and are always sent.
        state.otherPaymentMethods.forEach { method ->
            methods += StorePaymentMethodData(
                key = method.serverKey.ifBlank { stableServerKey("text:${method.id}") },
                type = METHOD_TEXT,
                name = method.name,
                enabled = method.enabled,
                qrFileKey = "",
                qrPublicUrl = "",
                paymentInformation = method.content
            )
        }
        return StorePaymentConfigurationData(
            configured = version > 0,
            version = version,
            methods = methods,
            collectionChannels = state.collectionChannels,
            collectionMethodOrder = state.collectionMethodOrder,
            collectionOptionOrder = state.collectionOptionOrder,
            combinedCollectionEnabled = state.combinedCollectionEnabled,
            collectionChannelProtocolVersion = state.collectionChannelProtocolVersion,
            collectionSceneSettings = state.collectionSceneSettings,
            storeCollectionOptionOrder = state.storeCollectionOptionOrder
        )
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same store id and source string always give the
     * same key.
     */
    private fun stableServerKey(source: String): String = UUID.nameUUIDFromBytes(
        "$activeStoreId:$source".toByteArray(StandardCharsets.UTF_8)
    ).toString()

    /**
     * UUID.fromString throws for a key that is not in UUID form, which fails the whole toPageState
     * call. The result is the XOR of the two UUID halves with the sign bit cleared, and a result
     * of 0 becomes 1, so ids are always positive.
     */
    private fun stableLocalId(key: String): Long {
        val uuid = UUID.fromString(key)
        return ((uuid.mostSignificantBits xor uuid.leastSignificantBits) and Long.MAX_VALUE)
            .takeIf { it > 0L } ?: 1L
    }

    /**
     * The two method keys are used only when the server has not supplied a key for that built-in
     * type. The conflict code is compared with ApiException.code after a failed save.
     */
    private companion object {
        const val WECHAT_METHOD_KEY = "00000000-0000-4000-8000-000000000001"
        const val ALIPAY_METHOD_KEY = "00000000-0000-4000-8000-000000000002"
        const val METHOD_WECHAT = "WECHAT"
        const val METHOD_ALIPAY = "ALIPAY"
        const val METHOD_CUSTOM_QR = "CUSTOM_QR"
        const val METHOD_TEXT = "TEXT"
        const val PAYMENT_VERSION_CONFLICT = "PAYMENT_CONFIGURATION_VERSION_CONFLICT"
    }
}
