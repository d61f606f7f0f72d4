/*
 * Lets a store owner record operating losses against inventory or funds, browse and reverse past
 * records by business date, and attach a photo as evidence. refresh re-checks the session and
 * owner role, then either settles a submission whose request ID was saved to SharedPreferences or
 * loads the loss context for the chosen date. confirm validates the form and asks for confirmation
 * before submit runs. submit saves the client request ID before calling the API, so a request
 * whose outcome is unknown is settled on the next refresh instead of being sent again. Photo
 * uploads run as separate jobs keyed by photoUploadID and tied to the current draftID; busy and
 * pendingID block user actions while work is running or unresolved.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.zendalia.deviceinfo.data.OpeningRequestReference
import com.zendalia.deviceinfo.data.network.ApiErrorEnvelope
import com.zendalia.deviceinfo.data.network.ApiEnvelope
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.LossEvidenceRequest
import com.zendalia.deviceinfo.data.network.LossKind
import com.zendalia.deviceinfo.data.network.OperatingLossContext
import com.zendalia.deviceinfo.data.network.OperatingLossRecord
import com.zendalia.deviceinfo.data.network.OperatingLossRequest
import com.zendalia.deviceinfo.data.network.RechargeEvidenceFilePayload
import com.zendalia.deviceinfo.data.network.lossValidation
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.OperatingLossFormView
import com.zendalia.deviceinfo.ui.OperatingLossSheetView
import com.zendalia.deviceinfo.ui.installOutsideInputKeyboardDismissal
import com.zendalia.deviceinfo.ui.showWithOutsideInputKeyboardDismissal
import java.net.URL
import java.time.Instant
import java.time.LocalDate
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
import kotlinx.serialization.json.Json

class StoreOperatingLossActivity : Activity() {
    private lateinit var sheet: OperatingLossSheetView
    internal lateinit var form: OperatingLossFormView
    private lateinit var picker: MainImagePickerController
    private lateinit var dialog: ActionMessageDialog
    /**
     * Main.immediate keeps every state change on the main thread, and SupervisorJob stops one
     * failed launch from cancelling the others; onDestroy cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used to decode recovered response bodies, tolerating fields the record types do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Empty until the first successful refresh; after that, refresh ends the screen if the
     * session's user or store differs.
     */
    private var account = ""
    private var store = ""
    /**
     * Empty on the first load, after which the server's businessDate replaces it.
     */
    private var date = ""
    /**
     * Null after a failed refresh, which makes render report the form as not submittable.
     */
    private var snapshot: OperatingLossContext? = null
    /**
     * Pages accumulate here when history is extended; load drops any incoming record whose id is
     * already present.
     */
    private val records = mutableListOf<OperatingLossRecord>()
    /**
     * Client request ID of a submission whose outcome is unknown; it mirrors the value stored
     * under recoveryKey, and most actions are refused while it is set.
     */
    internal var pendingID: String? = null
    internal var photo: ByteArray? = null
    internal var photoJob: Job? = null
    /**
     * Non-empty only after the server has confirmed the uploaded file for the current upload ID.
     */
    internal var photoKey = ""
    /**
     * Serves as the file key of the current upload; replacing it makes any older job's results and
     * clean-up no-ops.
     */
    internal var photoUploadID = UUID.randomUUID().toString()
    /**
     * The draftID the current upload was started under; submit requires it to equal the request's
     * clientRequestId.
     */
    internal var photoDraftID = ""
    internal var photoStatus = ""
    internal var photoUploading = false
    private val api get() = appContainer().operatingLossApi
    private val preferences: SharedPreferences
        get() = getSharedPreferences("operating_loss_recovery", MODE_PRIVATE)
    /**
     * Scoped by origin, account and store, so an unresolved request is only resolved under the
     * session that made it.
     */
    private val recoveryKey get() = "$ORIGIN:$account:$store"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        form = OperatingLossFormView(this, ::selectPhoto)
        // The two refresh callbacks differ: the plain one reloads page one, while refresh(true)
        // fetches the next page using the snapshot's cursor.
        sheet = OperatingLossSheetView(this, form, ::close, ::confirm, { refresh() }, ::selectDay, { refresh(true) }, ::reverse, ::previewRemote)
        picker = MainImagePickerController(this)
        dialog = ActionMessageDialog(this)
        setContentView(sheet)
        sheet.attachTo(window)
        // On newer platforms back presses arrive through this callback; onBackPressed covers older
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(0) { back() }
        }
        OnlineRefreshBindings.bind(sheet) { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so a changed session or an unresolved submission
        // is noticed each time.
        refresh()
    }

    override fun onDestroy() {
        // clearPhoto cancels any upload and wipes the bytes before the scope itself is cancelled.
        clearPhoto()
        scope.cancel()
        picker.clear()
        dialog.dismiss()
        super.onDestroy()
    }

    @Deprecated("Legacy back compatibility")
    override fun onBackPressed() = back()

    @Deprecated("Existing image picker result bridge")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        picker.handleActivityResult(requestCode, resultCode, data)
    }

    private fun back() {
        // Back is ignored while work runs or a submission is unresolved; with history open it
        // first returns to the form.
        if (busy || pendingID != null) return
        if (sheet.showingHistory) sheet.showHistory(false) else close()
    }

    internal fun close() {
        if (busy || pendingID != null) return
        finish()
    }

    internal fun render() {
        val value = snapshot
        // Arguments are busy, unresolved submission, a snapshot with an inventory ID and positive
        // fundVersion, and whether any photo is verified.
        sheet.setState(
            busy,
            pendingID != null,
            value != null && !value.inventoryId.isNullOrEmpty() && value.fundVersion > 0,
            photo == null || photoKey.isNotEmpty(),
        )
        // The last branch covers uploading, verifying and failed uploads, showing whatever status
        // the upload job last set.
        form.photo.text = when {
            photo == null -> "＋ 添加照片"
            photoKey.isNotEmpty() -> "照片已就绪 · 移除"
            else -> "$photoStatus · 点击操作"
        }
    }

    private fun refresh(more: Boolean = false) {
        // The busy flag prevents overlapping refreshes; it is set before the launch and cleared in
        // finally, which also re-renders.
        if (busy) return
        busy = true
        render()
        scope.launch {
            try {
                val container = appContainer()
                val context = container.sessionRepository.refreshAccess()
                // Only owners may use this screen; anyone else is sent away.
                if (context.accessContext?.isOwner != true) {
                    finish()
                    return@launch
                }
                if (account.isNotEmpty() && (context.userId != account || context.activeStoreId != store)) {
                    finish()
                    return@launch
                }
                account = context.userId
                store = context.activeStoreId.orEmpty()
                // An empty store fails here, and the catch below shows the error like any other.
                check(store.isNotEmpty())
                pendingID = preferences.getString(recoveryKey, null)
                // An unresolved submission takes priority: it is settled before new data is
                // loaded.
                if (pendingID != null) resolvePending() else load(more)
            } catch (error: Exception) {
                // Cancellation is rethrown so destroying the screen is not reported as an error.
                if (error is CancellationException) throw error
                // On failure the form and history are unbound instead of being left on the
                // previous data.
                snapshot = null
                records.clear()
                sheet.bindHistory(null, records)
                form.bind(null)
                failure(error)
            } finally {
                busy = false
                render()
            }
        }
    }

    private suspend fun load(more: Boolean = false) {
        // With more=true the snapshot's nextCursor is sent to fetch the following page; otherwise
        // an empty cursor asks for the first page.
        val response = api.operatingLossContext(date, if (more) snapshot?.nextCursor.orEmpty() else "")
        // A response for another account or store throws here, before any state is replaced.
        check(response.storeId == store && response.accountId == account) { "账号或店铺已变化" }
        snapshot = response
        date = response.businessDate
        if (!more) records.clear()
        records += response.records.filterNot { incoming -> records.any { it.id == incoming.id } }
        form.bind(response)
        sheet.bindHistory(response, records)
    }

    internal fun confirm() {
        if (busy) return
        // With a submission unresolved, confirming only retries the resolution through refresh.
        if (pendingID != null) {
            refresh()
            return
        }
        val value = snapshot ?: return refresh()
        val quantity = form.quantity.text.toString().trim()
        // Fund losses carry no reference text.
        val fact = if (form.kind == LossKind.FUNDS) {
            ""
        } else {
            form.reference.text.toString().trim()
        }
        val note = form.remark.text.toString().trim()
        // lossValidation returns an error message or null, checked against the snapshot value the
        // form's selected kind refers to.
        lossValidation(form.kind, quantity, fact, note, form.reason, value.values[form.valueKey()])?.let {
            form.showError(it)
            return
        }
        // Allows 60 seconds of clock drift: at 10:00:00, a time of 10:00:59 passes and 10:01:01 is
        // rejected.
        if (form.occurredAt.isAfter(Instant.now().plusSeconds(60))) {
            form.showError("发生时间不能晚于当前时间")
            return
        }
        // clientRequestId is the draftID, so re-confirming the same draft reuses one ID; submit
        // adds the photo key later.
        val request = OperatingLossRequest(
            clientRequestId = draftID,
            expectedStoreId = store,
            expectedAccountId = account,
            expectedInventoryId = value.inventoryId,
            expectedFundVersion = value.fundVersion,
            type = form.kind.name,
            quantity = quantity,
            fundCategory = if (form.kind == LossKind.FUNDS) form.category else "",
            reason = form.reason,
            referenceAmount = fact,
            remark = note,
            occurredAt = form.occurredAt.toString(),
        )
        // The request is built now, but submit runs only if the user confirms the dialog.
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = "${form.kind.label}：$quantity ${form.kind.unit}\n${form.impact()}\n" +
                    if (form.kind == LossKind.FUNDS) "仅减少所选账户余额。" else "参考损失金额不会扣减资金余额。",
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { submit(request) },
            ),
        )
    }

    internal fun selectPhoto() {
        if (busy || pendingID != null) return
        if (photo != null) {
            // Tapping an uploading or ready photo removes it; only a failed upload, with no job
            // and no key, offers retry or removal.
            if (photoJob != null || photoKey.isNotEmpty()) {
                clearPhoto()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("照片上传未完成")
                    .setItems(arrayOf("重试", "移除照片")) { _, option ->
                        if (option == 0) startPhotoUpload() else clearPhoto()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            return
        }
        // The picked image is read fully off the main thread; the previous photo is cleared only
        // once the new bytes are in hand.
        picker.requestImage { uri ->
            if (uri != null) scope.launch {
                try {
                    val bytes = withContext(Dispatchers.IO) {
                        SelectPhotoReadLambda(this@StoreOperatingLossActivity, uri).invoke()
                    }
                    clearPhoto()
                    photo = bytes
                    startPhotoUpload()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    failure(error)
                }
            }
        }
    }

    private fun clearPhoto() {
        val value = photo
        val job = photoJob
        // Cancelling first and replacing photoUploadID below make the old job's clean-up and
        // failure reports skip.
        job?.cancel()
        // Wipe the image bytes only once a running upload has stopped reading them.
        if (job != null) job.invokeOnCompletion { value?.fill(0) } else value?.fill(0)
        photoJob = null
        photo = null
        photoKey = ""
        photoUploadID = UUID.randomUUID().toString()
        photoAttempted = false
        photoStatus = ""
        render()
    }

    internal fun startPhotoUpload() {
        val bytes = photo ?: return
        // Only one upload runs at a time, and none starts while a submission is unresolved.
        if (photoJob != null || pendingID != null) return
        // After the draft changes, the same image needs a new upload ID and a new verification
        // before it can be submitted.
        if (photoDraftID != draftID) {
            photoUploadID = UUID.randomUUID().toString()
            photoAttempted = false
            photoDraftID = draftID
            photoKey = ""
        }
        val upload = photoUploadID
        val draft = draftID
        photoStatus = "准备上传…"
        // Starting lazily lets photoJob be assigned before the body runs; under the immediate
        // dispatcher, a body that ended without suspending would otherwise run clear first and
        // leave photoJob pointing at a finished job.
        photoJob = scope.launch(start = CoroutineStart.LAZY) {
            uploadPhoto(upload, draft, bytes)
        }
        photoJob!!.start()
        render()
    }

    private suspend fun uploadPhoto(upload: String, draft: String, bytes: ByteArray) {
        // Only the still-current upload may reset the shared job fields.
        fun clear() {
            if (photoUploadID == upload) {
                photoJob = null
                photoUploading = false
                render()
            }
        }
        // Throws if the job was cancelled, the upload ID or draft changed, or the activity is
        // finishing, and also asks servicePointRepository to require the current account and
        // store.
        suspend fun assertCurrent() {
            coroutineContext.ensureActive()
            check(photoUploadID == upload && draftID == draft && !isFinishing) { "页面已变化" }
            appContainer().servicePointRepository.requireScope(account, store)
        }
        // Asks the server for the evidence record of this upload ID, checking currency before and
        // after.
        suspend fun verify(): RechargeEvidenceFilePayload {
            assertCurrent()
            photoUploading = false
            photoStatus = "正在校验…"
            render()
            val payload = api.recoverLossEvidence(upload)
            assertCurrent()
            return payload
        }
        fun ready(payload: RechargeEvidenceFilePayload) {
            // Accepts only a record for this exact key and store whose status is VERIFIED or
            // ACTIVE.
            check(payload.fileKey == upload && payload.storeId == store &&
                payload.status in setOf("VERIFIED", "ACTIVE")) { "照片归属不一致" }
            photoKey = payload.fileKey
            photoStatus = "已就绪"
        }
        try {
            assertCurrent()
            // An earlier attempt may already have stored the file; only
            // RECHARGE_EVIDENCE_NOT_UPLOADED leads to a fresh authorization, and any other error
            // fails the upload.
            if (photoAttempted) {
                try {
                    ready(verify())
                    return
                } catch (error: ApiException) {
                    if (error.code != "RECHARGE_EVIDENCE_NOT_UPLOADED") throw error
                }
            }
            val authorization = api.lossEvidenceAuthorization(
                LossEvidenceRequest(upload, draft, "image/png", bytes.size.toLong()),
            )
            assertCurrent()
            check(authorization.fileKey == upload && authorization.uploadUrl.startsWith("https://")) { "照片上传授权无效" }
            // Set before sending, so a retry after any failure checks the server first.
            photoAttempted = true
            photoUploading = true
            try {
                withContext(Dispatchers.IO) { api.uploadToQiniu(authorization, bytes, upload) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The upload may have reached storage anyway; keep it if the server confirms it.
                try {
                    ready(verify())
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (ignored: Exception) {
                    // When verification also fails, the original upload error is the one reported.
                    throw error
                }
                return
            }
            ready(verify())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures of a replaced upload are dropped silently.
            if (photoUploadID == upload) {
                photoStatus = "上传失败"
                failure(error)
            }
        } finally {
            clear()
        }
    }

    /**
     * True once authorization was granted for the current upload ID; it is reset on clear and on a
     * draft change.
     */
    internal var photoAttempted = false

    private fun submit(initial: OperatingLossRequest) {
        if (busy || pendingID != null) return
        busy = true
        render()
        scope.launch {
            try {
                val current = appContainer()
                    .sessionRepository
                    .loadVerifiedSession()
                // The session is re-verified at submit time; a null session fails this check as
                // well.
                check(current?.userId == account && current.activeStoreId == store) { "账号或店铺已变化" }
                // New losses need a verified photo from this same draft if a photo is attached;
                // reversals never carry one.
                check(photo == null || initial.reversalOf.isNotEmpty() ||
                    (photoKey.isNotEmpty() && photoDraftID == initial.clientRequestId)) {
                    "请等待照片上传就绪后再登记"
                }
                val request = if (initial.reversalOf.isEmpty()) {
                    initial.copy(evidenceFileKey = photoKey)
                } else {
                    initial
                }
                // A synchronous commit must succeed before the network call, so a crash after
                // sending leaves the ID for refresh to resolve.
                val saved = preferences.edit()
                    .putString(recoveryKey, request.clientRequestId)
                    .commit()
                check(saved) { "保存请求编号失败，请重试" }
                pendingID = request.clientRequestId
                val record = api.createOperatingLoss(request)
                // A mismatched response leaves pendingID set, so the next refresh settles it
                // through recovery.
                check(record.storeId == store && record.clientRequestId == request.clientRequestId) { "登记响应待核实" }
                complete(record)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val api = error as? ApiException ?: return@launch failure(error)
                // Only 4xx errors other than 401, 403, 408 and 429, and not one of the listed
                // in-progress or network codes, count as permanent. A 422 validation error starts
                // a fresh draft; a 429 or 500 keeps the pending ID for recovery.
                val permanent = api.statusCode in 400..499 && api.statusCode !in
                    setOf(401, 403, 408, 429) && api.code !in
                    setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
                if (permanent) {
                    clearPending()
                    draftID = UUID.randomUUID().toString()
                    photoKey = ""
                    // A reload failure here is ignored so the original error is still shown.
                    runCatching { load() }
                }
                failure(error)
            } finally {
                busy = false
                render()
            }
        }
    }

    private suspend fun resolvePending() {
        val id = pendingID ?: return
        val service = appContainer().onlineRequestRecovery
        val reference = OpeningRequestReference(id, ORIGIN, account, store)
        val operation = "POST /api/v1/store/operating-losses"
        // The block checks that a success body decodes to a record carrying this request ID and
        // store.
        val response = service.resolveOperation(reference, operation) {
            val value = json.decodeFromString(
                ApiEnvelope.serializer(OperatingLossRecord.serializer()),
                it,
            ).data
            check(value.clientRequestId == id && value.storeId == store)
        }
        if (response.isSuccessful) {
            complete(json.decodeFromString(ApiEnvelope.serializer(OperatingLossRecord.serializer()), response.body).data)
            return
        }
        // Any other outcome is treated as not executed: the server's message, or a default, is
        // shown on a fresh draft.
        val message = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body).error.message
        }.getOrNull() ?: "原登记已确认未执行，请刷新后重新确认"
        clearPending()
        draftID = UUID.randomUUID().toString()
        photoKey = ""
        load()
        form.showError(message)
    }

    private fun clearPending() {
        // If the removal is not committed, check throws and pendingID stays set.
        check(preferences.edit().remove(recoveryKey).commit())
        pendingID = null
    }

    private suspend fun complete(record: OperatingLossRecord) {
        // The pending ID is cleared and a new draft started before the reload, so a failed reload
        // cannot resend the completed request.
        clearPending()
        draftID = UUID.randomUUID().toString()
        clearPhoto()
        form.clearDraft()
        load()
        Toast.makeText(
            this,
            if (record.reason == "REVERSAL") "已撤销，库存或余额已恢复" else "折损登记成功",
            Toast.LENGTH_SHORT,
        ).show()
    }

    internal fun reverse(record: OperatingLossRecord) {
        if (busy || pendingID != null) return
        val value = snapshot ?: return
        // A reversal needs a reason typed into this field.
        val input = EditText(this).apply { hint = "请填写撤销原因（必填）" }
        AlertDialog.Builder(this)
            .setTitle("撤销这笔折损？")
            .setMessage("将恢复 ${record.quantity} ${runCatching{LossKind.valueOf(record.type).unit}.getOrDefault("")}，原记录保留。")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认撤销", null)
            .create()
            .also { prompt ->
                prompt.window?.installOutsideInputKeyboardDismissal()
                // Replacing the positive button's listener after show keeps the dialog open when
                // the reason is invalid.
                prompt.setOnShowListener {
                    prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val reason = input.text.toString().trim()
                        // Length counts code points, so a character outside the BMP counts once;
                        // 160 characters pass and 161 fail.
                        if (reason.isEmpty() || reason.codePointCount(0, reason.length) > 160) {
                            input.error = "请填写1～160字撤销原因"
                        } else {
                            prompt.dismiss()
                            submit(
                                OperatingLossRequest(
                                    clientRequestId = UUID.randomUUID().toString(),
                                    expectedStoreId = store,
                                    expectedAccountId = account,
                                    expectedInventoryId = value.inventoryId,
                                    expectedFundVersion = value.fundVersion,
                                    type = record.type,
                                    quantity = record.quantity,
                                    fundCategory = record.fundCategory,
                                    reason = "REVERSAL",
                                    remark = reason,
                                    occurredAt = Instant.now().toString(),
                                    reversalOf = record.id,
                                ),
                            )
                        }
                    }
                }
            }
            .show()
    }

    internal fun selectDay() {
        if (busy) return
        // An empty or unparseable date falls back to today.
        val value = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())
        DatePickerDialog(this, { _, year, month, day ->
            date = LocalDate.of(year, month + 1, day).toString()
            refresh()
        }, value.year, value.monthValue - 1, value.dayOfMonth).showWithOutsideInputKeyboardDismissal()
    }

    internal fun previewRemote(key: String) {
        if (busy) return
        busy = true
        render()
        scope.launch {
            try {
                val url = api.lossEvidencePreview(key).url
                // Only https preview links are fetched, and images over 5 MiB (5 × 1024 × 1024
                // bytes) are rejected.
                check(url.startsWith("https://"))
                val bytes = withContext(Dispatchers.IO) { URL(url).readBytes() }
                check(bytes.size <= 5_242_880)
                val image = ImageView(this@StoreOperatingLossActivity).apply {
                    setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                    adjustViewBounds = true
                }
                AlertDialog.Builder(this@StoreOperatingLossActivity)
                    .setTitle("折损照片")
                    .setView(image)
                    .setPositiveButton("关闭", null)
                    .show()
                // The downloaded bytes are wiped after the bitmap has been decoded from them.
                bytes.fill(0)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                failure(error)
            } finally {
                busy = false
                render()
            }
        }
    }

    internal fun failure(error: Exception) {
        // The error always goes to the form; while history is open it is also shown as a toast.
        form.showError(error.message ?: "读取失败，请联网重试")
        if (sheet.showingHistory) {
            Toast.makeText(this, error.message ?: "读取失败", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * One flag covers refresh, submit and preview, so none of them overlap.
     */
    internal var busy = false
    /**
     * Stays the same across repeated confirms of one draft and is replaced only after completion
     * or a permanent failure.
     */
    internal var draftID = UUID.randomUUID().toString()

    private companion object {
        // Part of both the recovery preferences key and the request reference given to request
        // recovery.
        const val ORIGIN = "https://app.example"
    }
}
