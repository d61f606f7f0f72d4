/*
 * Collects an appeal for a recharge that never arrived. The appeal holds a payment amount, an
 * optional note and one to three payment screenshots, and each screenshot must be uploaded and
 * verified by the server before it can be submitted. onCreate reads the order issue, account and
 * store from the intent and builds the form. Each picked image goes through acceptScreenshot and
 * startUpload, which refreshes the session, checks the account and store, asks for upload
 * authorization, uploads, and then confirms the file through recoverEvidence. The flags busy,
 * preparingPhoto, submitted and pending gate every user action, and updateActions redraws the
 * buttons, fields and photos after every change. submit builds one request and reuses it on every
 * retry.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EmployeeIdentityUploadAuthorizationRequest
import com.zendalia.deviceinfo.data.network.RechargeAppealRequest
import com.zendalia.deviceinfo.data.network.RechargeEvidenceFilePayload
import com.zendalia.deviceinfo.data.network.RechargeIssuePayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.RechargeAppealFormView
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * All state is read and changed on the main thread, because the scope uses Main.immediate and only
 * the upload call itself moves to the IO dispatcher.
 */
class RechargeAppealActivity : Activity() {
    /**
     * The getter reads the container again on each access rather than keeping a reference.
     */
    private val api get() = appContainer(this).servicePointRepository.api
    /**
     * ignoreUnknownKeys lets the issues extra carry fields that RechargeIssuePayload does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps a failed upload from cancelling the other photo jobs or a running
     * submit, and onDestroy cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    internal lateinit var form: RechargeAppealFormView
    /**
     * List order matters, because the form callbacks and updatePhotoStatus address photos by
     * index.
     */
    internal val photos = mutableListOf<Photo>()
    private lateinit var picker: MainImagePickerController
    private lateinit var success: ActionMessageDialog
    private var account = ""
    private var store = ""
    /**
     * This is the baseline that requirePhotoScope compares against, so an upload fails if the API
     * environment changes while the screen is open.
     */
    private var originalEnvironment = ""
    /**
     * Only the first issue in the decoded list is used.
     */
    private var issue: RechargeIssuePayload? = null
    /**
     * pending is created on the first submit attempt and resent unchanged on retries, so every
     * retry carries the same requestId. While it is set, the amount, the note and the photo edits
     * stay locked.
     */
    internal var pending: RechargeAppealRequest? = null
    internal var busy = false
    internal var preparingPhoto = false
    internal var submitted = false
    /**
     * At most two photos upload at once, and a third waits on its permit while it still shows the
     * initial status.
     */
    private val uploads = Semaphore(2)

    /**
     * key stays empty until the server has verified the file. attempted means an authorized upload
     * was started, so later retries try recovery first. job is non-null only while an upload
     * coroutine is live.
     */
    internal data class Photo(
        val bytes: ByteArray,
        val id: String = UUID.randomUUID().toString(),
        var key: String = "",
        var attempted: Boolean = false,
        var uploading: Boolean = false,
        var status: String = "准备上传…",
        var job: Job? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        originalEnvironment = api.getEnvironmentIdentity()
        account = intent.getStringExtra("account").orEmpty()
        store = intent.getStringExtra("store").orEmpty()
        val raw = intent.getStringExtra("issues") ?: "[]"
        // Malformed JSON fails inside runCatching and becomes null. The default "[]" decodes to an
        // empty list, so firstOrNull also gives null, and either case closes the screen.
        issue = runCatching {
            json.decodeFromString(ListSerializer(RechargeIssuePayload.serializer()), raw).firstOrNull()
        }.getOrNull()
        if (issue == null || account.isBlank() || store.isBlank()) {
            finish()
            return
        }
        page = DetailPageView(this)
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        picker = MainImagePickerController(this)
        success = ActionMessageDialog(this)
        form = RechargeAppealFormView(
            this,
            onAddPhoto = ::selectPhoto,
            onPreview = { preview(photos[it].bytes) },
            onRemove = ::removePhoto,
            onRetry = { index -> photos.getOrNull(index)?.let(::startUpload) },
        )
        // Only the two text fields are restored from the saved state, so photos picked earlier are
        // not kept when the activity is recreated.
        form.amount.setText(savedInstanceState?.getString("amount").orEmpty())
        form.note.setText(savedInstanceState?.getString("description").orEmpty())
        // The insets become padding, and the focused input is scrolled back into view when the
        // insets change.
        page.observeAuthSafeInsets { top, right, bottom, left ->
            page.setPadding(top, right, bottom, left)
            form.scroll.ensureFocusedInputVisible()
        }
        renderPhotos()
        page.showPage(
            "充值未到账申诉",
            form.scroll,
            bottomActions = actions(),
            onBack = { finish() },
        )
    }

    override fun onSaveInstanceState(out: Bundle) {
        // This guard is needed because onCreate can finish before the form is built.
        if (::form.isInitialized) {
            out.putString("amount", form.amount.text.toString())
            out.putString("description", form.note.text.toString())
        }
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        // The scope is cancelled first. Photo bytes are zeroed at once if no job holds them, and
        // otherwise only after the cancelled job completes, so an upload in flight never reads
        // cleared bytes.
        scope.cancel()
        if (::picker.isInitialized) picker.clear()
        if (::success.isInitialized) success.dismiss()
        photos.forEach { photo ->
            photo.job?.cancel()
            if (photo.job == null) {
                photo.bytes.fill(0)
            } else {
                photo.job?.invokeOnCompletion { photo.bytes.fill(0) }
            }
        }
        super.onDestroy()
    }

    @Deprecated("Uses the existing bounded image-source controller")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        picker.handleActivityResult(requestCode, resultCode, data)
    }

    private fun actions(): List<DetailPageBottomAction> {
        // The label takes the first match in order: submitted, then busy, then unready photos. For
        // example, one photo with an empty key while not busy shows the wait label, and the button
        // is disabled. With no photos, all() is true and the button stays enabled, but submit then
        // rejects the count.
        val label = when {
            submitted -> "已提交"
            busy -> "正在提交…"
            photos.any { it.key.isEmpty() } -> "请等待图片就绪"
            else -> "提交"
        }
        return listOf(
            DetailPageBottomAction(
                "返回",
                { finish() },
                false,
                secondary = true,
            ),
            DetailPageBottomAction(
                label,
                { submit() },
                primary = true,
                enabled = !busy && !preparingPhoto && !submitted &&
                    photos.all { it.key.isNotEmpty() },
            ),
        )
    }

    internal fun updateActions() {
        page.showBottomActions(actions())
        // The text fields lock once a request has been built or a submit is running.
        form.amount.isEnabled = pending == null && !busy
        form.note.isEnabled = pending == null && !busy
        renderPhotos()
    }

    private fun renderPhotos() {
        form.renderPhotos(
            photos = photos.map { it.bytes },
            editable = !busy && !preparingPhoto && pending == null && !submitted,
            statuses = photos.map { it.status },
            retryable = photos.indices
                .filter { photos[it].job == null && photos[it].key.isEmpty() && !busy }
                .toSet(),
        )
    }

    private fun removePhoto(index: Int) {
        // Removal is refused while anything is in progress, and an index that is out of range is
        // ignored.
        if (busy || preparingPhoto || pending != null || submitted ||
            index !in photos.indices
        ) return
        val photo = photos.removeAt(index)
        photo.job?.cancel()
        if (photo.job == null) {
            photo.bytes.fill(0)
        } else {
            photo.job?.invokeOnCompletion { photo.bytes.fill(0) }
        }
        updateActions()
    }

    private fun selectPhoto() {
        // The same state is checked again once the picker returns, because a photo or a submit may
        // have started while the picker was open.
        if (busy || preparingPhoto || pending != null || submitted || photos.size >= 3) return
        picker.requestImage { uri ->
            // ScreenshotPicker sets preparingPhoto, which blocks submitting and further picks while
            // the image is read, and hands the bytes to acceptScreenshot.
            if (uri != null) scope.launch { ScreenshotPicker(this@RechargeAppealActivity, uri)() }
        }
    }

    internal fun acceptScreenshot(bytes: ByteArray): Boolean {
        // Rejected bytes are zeroed here. Once this returns true, the bytes belong to the new
        // Photo.
        if (busy || submitted || pending != null || photos.size >= 3 ||
            isFinishing || isDestroyed
        ) {
            bytes.fill(0)
            return false
        }
        val photo = Photo(bytes)
        photos += photo
        renderPhotos()
        startUpload(photo)
        return true
    }

    private fun startUpload(photo: Photo) {
        // Nothing starts for a photo that is already uploading, already verified or removed, or
        // while a submit is running or done.
        if (busy || submitted || pending != null || photo.job != null ||
            photo.key.isNotEmpty() || photo !in photos
        ) return
        photo.status = "准备上传…"
        // LAZY start makes sure photo.job is assigned before the body runs. With the immediate
        // dispatcher, an eager launch could reach the finally block, which clears job, before this
        // assignment happens.
        photo.job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                uploads.withPermit {
                    // The session is refreshed on every attempt, and the upload aborts if the
                    // user, the active store or the owner role has changed.
                    val session = appContainer(this@RechargeAppealActivity).sessionRepository.refreshAccess()
                    val access = session.accessContext
                    if (session.userId != account || session.activeStoreId != store ||
                        access == null || !access.isOwner
                    ) {
                        throw IllegalStateException("账号或店铺已切换，请返回重新进入")
                    }
                    requirePhotoScope(photo)
                    // An earlier attempt may already have stored the file.
                    if (photo.attempted) {
                        try {
                            val recovered = confirmPhoto(photo)
                            finishPhoto(photo, recovered)
                            return@withPermit
                        } catch (error: ApiException) {
                            // Only the not-uploaded code falls through to a fresh upload, and any
                            // other API error fails the attempt.
                            if (error.code != "RECHARGE_EVIDENCE_NOT_UPLOADED") throw error
                        }
                    }
                    // The authorization is requested with the photo id as the file key, PNG as the
                    // type and the exact byte count.
                    val authorization = api.evidenceAuthorization(
                        EmployeeIdentityUploadAuthorizationRequest(
                            photo.id,
                            "image/png",
                            photo.bytes.size.toLong(),
                        ),
                    )
                    requirePhotoScope(photo)
                    // A mismatched key, a size limit smaller than the photo or a non-https URL is
                    // rejected. For example, a 3,000,000-byte photo with a 2,000,000-byte limit
                    // throws.
                    if (authorization.fileKey != photo.id ||
                        authorization.maximumFileSizeBytes < photo.bytes.size ||
                        !authorization.uploadUrl.startsWith("https://")
                    ) throw IllegalStateException("截图上传授权无效")
                    // attempted is set before the transfer begins, so any later retry tries to
                    // recover the file first.
                    photo.attempted = true
                    photo.uploading = true
                    setPhotoStatus(photo, "上传中 0%")
                    try {
                        withContext(Dispatchers.IO) { api.uploadQiniu(authorization, photo.bytes) }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that leaving the screen is never shown as an
                        // upload failure.
                        throw error
                    } catch (error: Exception) {
                        photo.uploading = false
                        // The file may have arrived despite the failure; keep the original error unless it verifies.
                        try {
                            finishPhoto(photo, confirmPhoto(photo))
                        } catch (recoveryError: CancellationException) {
                            throw recoveryError
                        } catch (recoveryError: Exception) {
                            // If the file cannot be confirmed after a failed upload, the upload's
                            // own error is reported, not the error from the recovery attempt.
                            throw error
                        }
                        return@withPermit
                    }
                    photo.uploading = false
                    val confirmed = confirmPhoto(photo)
                    finishPhoto(photo, confirmed)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure is shown only when the photo is still listed and the screen is
                // alive.
                if (photo in photos && !isFinishing && !isDestroyed) {
                    photo.status = "上传失败，点击重试"
                    form.showError(error.message ?: "图片上传失败")
                }
            } finally {
                // Clearing job is what makes a failed photo retryable in renderPhotos.
                photo.job = null
                if (photo in photos && !isFinishing && !isDestroyed) updateActions()
            }
        }
        photo.job?.start()
        updateActions()
    }

    private suspend fun requirePhotoScope(photo: Photo) {
        // ensureActive throws CancellationException if the job was cancelled. The scope check then
        // throws IllegalStateException if the screen closed, the photo was removed or the
        // environment changed, before asking the repository to check the account and store.
        coroutineContext.ensureActive()
        if (isFinishing || isDestroyed ||
            photo !in photos ||
            originalEnvironment != api.getEnvironmentIdentity()
        ) throw IllegalStateException("页面已关闭，请重新进入")
        appContainer(this).servicePointRepository.requireScope(account, store)
    }

    private suspend fun confirmPhoto(photo: Photo): RechargeEvidenceFilePayload {
        // The scope is checked on both sides of the network call, so a result that arrives after
        // removal or closing is thrown away.
        requirePhotoScope(photo)
        setPhotoStatus(photo, "正在校验…")
        val verified = api.recoverEvidence(photo.id)
        requirePhotoScope(photo)
        return verified
    }

    private fun finishPhoto(photo: Photo, verified: RechargeEvidenceFilePayload) {
        // A file is accepted only if its key is this photo's id, it belongs to this store and its
        // status is VERIFIED or ACTIVE.
        if (verified.fileKey != photo.id ||
            verified.storeId != store ||
            verified.status !in setOf("VERIFIED", "ACTIVE")
        ) throw IllegalStateException("截图归属不一致")
        photo.key = verified.fileKey
        photo.status = "已就绪"
    }

    internal fun setPhotoStatus(photo: Photo, status: String) {
        // The index is looked up now because earlier removals shift positions. A photo that is no
        // longer listed is skipped.
        val index = photos.indexOf(photo)
        if (index < 0 || isFinishing || isDestroyed) return
        photo.status = status
        form.updatePhotoStatus(index, status, canRetry = false)
    }

    private fun preview(bytes: ByteArray) {
        AlertDialog.Builder(this)
            .setTitle("付款截图")
            .setView(ImageView(this).apply {
                // The bitmap is decoded again from the stored bytes each time a preview opens.
                setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                adjustViewBounds = true
            })
            .setPositiveButton("关闭", null)
            .show()
    }

    private fun submit() {
        if (busy || preparingPhoto || submitted) return
        val amount = form.amount.text.toString().trim()
        // The amount must be a whole number of at most 16 digits with no leading zero, with up to
        // two decimals, and must be positive. "12.50" passes; "0" and "0.00" match but fail
        // signum; "012" and "1.234" fail the pattern.
        if (!amount.matches(Regex("""^(0|[1-9][0-9]{0,15})(\.[0-9]{1,2})?$""")) ||
            amount.toBigDecimalOrNull()?.signum() != 1
        ) {
            form.showError("请输入正确的实际支付金额，最多两位小数")
            form.amount.requestFocus()
            return
        }
        if (photos.size !in 1..3) {
            form.showError("请上传1～3张付款截图")
            return
        }
        if (photos.any { it.key.isEmpty() }) {
            form.showError("请等待图片上传和校验完成，失败图片可点击重试")
            return
        }
        val description = form.note.text.toString().trim()
        // Code points are counted rather than UTF-16 units, so a character outside the BMP counts
        // as one toward the 1000 limit.
        if (description.codePointCount(0, description.length) > 1_000) {
            form.showError("补充说明最多1000字")
            return
        }
        busy = true
        form.showError("")
        updateActions()
        scope.launch {
            try {
                val session = appContainer(this@RechargeAppealActivity).sessionRepository.refreshAccess()
                val access = session.accessContext
                if (session.userId != account || session.activeStoreId != store ||
                    access == null || !access.isOwner
                ) {
                    throw IllegalStateException("账号或店铺已切换，请返回重新进入")
                }
                // The request is built only once, so a retry after a failure resends the same
                // requestId, amount and keys.
                if (pending == null) {
                    val order = issue?.order ?: error("Required value was null.")
                    pending = RechargeAppealRequest(
                        clientRequestId = UUID.randomUUID().toString(),
                        orderId = order.id,
                        orderRequestId = order.clientRequestId,
                        amountYuan = amount,
                        description = description,
                        fileKeys = photos.map { it.key },
                    )
                }
                val request = pending ?: error("Required value was null.")
                val response = api.appeal(request)
                // The response must echo the order's clientRequestId, not the generated requestId.
                if (response.requestKey != request.orderRequestId) {
                    throw IllegalStateException("申诉响应不一致，请重试核实原请求")
                }
                // submitted is set even if the screen is closing, but the success dialog appears
                // only while it is alive.
                submitted = true
                if (!isFinishing && !isDestroyed) {
                    success.showMessage(
                        ActionMessageDialogConfig(
                            type = MessageType.TIP,
                            message = "提交成功，您可以稍后在反馈中心查看处理进程！",
                            buttonSet = DialogButtonSet.BACK_CONFIRM,
                            onConfirm = { finish() },
                        ),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                form.showError(error.message ?: "提交失败，请重试")
            } finally {
                // busy is cleared on every path, so a failed submit can be tried again with the
                // same pending request.
                busy = false
                if (!isFinishing && !isDestroyed) updateActions()
            }
        }
    }
}
