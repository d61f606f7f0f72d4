/*
 * Uploads customer images ahead of time so that a later confirmation only has to activate a file
 * that the server already holds. prepareLocal caches processed sources keyed by URI and purpose
 * until takeLocal hands one over. prepare validates the purpose and slot, processes the image and
 * hashes it, then asks the API for an upload authorization. It uploads the bytes and checks the
 * server's record of the result. Each entry has a per-entry mutex that serializes these steps.
 * confirm activates a checked file and marks its entry consumed, so that the next prepare for that
 * key starts over.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerFileUploadAuthorizationRequest
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.FileUploadAuthorizationPayload
import com.zendalia.deviceinfo.data.network.FileUploadConfirmationRequest
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.StoreFilePayload
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CustomerImagePreuploads(
    private val api: EggApiClient,
    private val store: String,
    private val processor: CustomerImageProcessor,
    private val uploader: QiniuUploadClient
) {
    private val localSources =
        ConcurrentHashMap<Pair<String, CustomerImagePurpose>, ObjectUploadSource>()
    private val entries = ConcurrentHashMap<String, Entry>()

    fun prepareLocal(uri: Uri, purpose: CustomerImagePurpose) {
        val key = uri.toString() to purpose
        // At the eight-source cap, an arbitrary key is evicted and its source closed, since
        // ConcurrentHashMap keeps no insertion order. A source replaced by put is closed as well.
        if (localSources.size >= MaxLocalSources) localSources.keys.firstOrNull()
            ?.let { localSources.remove(it)?.close() }
        localSources.put(key, processor.prepare(uri, purpose))?.close()
    }

    /**
     * The source is removed rather than read, so closing it becomes the caller's job.
     */
    fun takeLocal(uri: String, purpose: CustomerImagePurpose): ObjectUploadSource? =
        localSources.remove(uri to purpose)

    fun clearLocal() {
        localSources.values.forEach(ObjectUploadSource::close)
        localSources.clear()
    }

    fun key(customer: String, purpose: String, slot: String, uri: String) =
        listOf(customer, purpose, slot, uri).joinToString("/")

    fun ready(key: String) = entries[key]?.file != null

    suspend fun prepare(customer: String, purpose: String, slot: String, uri: Uri) {
        // Any other purpose and slot pairing fails with IllegalArgumentException before any
        // processing or network call.
        require(
            purpose == "store-image" && slot in setOf("1", "2", "3") ||
                purpose == "wechat-qr" && slot == "wechat" ||
                purpose == "alipay-qr" && slot == "alipay" ||
                purpose == "other-qr" && (
                    slot == "other" ||
                        slot.matches(Regex("other-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
                    )
        )
        val key = key(customer, purpose, slot, uri.toString())
        // At 48 entries, adding a new key evicts an arbitrary existing entry, and any upload state
        // it held goes with it.
        if (entries.size >= MaxEntries && !entries.containsKey(key)) {
            entries.keys.firstOrNull()?.let(entries::remove)
        }
        val imagePurpose =
            if (purpose == "store-image") CustomerImagePurpose.STORE_IMAGE
            else CustomerImagePurpose.PAYMENT_QR
        val source = processor.prepare(uri, imagePurpose)
        try {
            val hash = uploader.sourceHash(source)
            // The entry is swapped atomically for a fresh one, with a new requestId, when it is
            // missing, already consumed, or built from different image bytes. Otherwise the
            // current entry is reused.
            val entry = requireNotNull(entries.compute(key) { _, current ->
                if (current == null || current.consumed || current.sourceHash != hash) Entry(hash)
                else current
            })
            // Concurrent prepares of the same entry wait here, and any caller after the first
            // returns early once file is set.
            entry.lock.withLock {
                if (entry.file != null) return
                val authorization = api.customerPreuploadAuthorization(
                    customer,
                    purpose,
                    slot,
                    CustomerFileUploadAuthorizationRequest(
                        entry.requestId,
                        source.mimeType,
                        source.fileSize
                    )
                )
                // An authorization that is not HTTPS, or that allows less than the file size,
                // fails with IllegalArgumentException.
                require(
                    authorization.uploadUrl.startsWith("https://") &&
                        source.fileSize <= authorization.maximumFileSizeBytes
                ) { "图片上传授权无效" }
                // On a retry, the earlier upload may already exist on the server.
                // FILE_UPLOAD_NOT_FOUND means it does not, so the upload proceeds. Any other API
                // error propagates.
                val existing = if (entry.attempted) try {
                    inspect(customer, purpose, slot, authorization, source)
                } catch (error: ApiException) {
                    if (error.code != "FILE_UPLOAD_NOT_FOUND") throw error
                    null
                } else null
                if (existing != null) {
                    entry.file = existing
                    return
                }
                // This flag is set before uploading, so a failure partway through still makes the
                // next attempt inspect first.
                entry.attempted = true
                // A failed upload may still have reached the server; keep that result if it checks out.
                val recovered = try {
                    uploader.upload(source, authorization, "customer-draft")
                    null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    try {
                        inspect(customer, purpose, slot, authorization, source)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (_: Exception) {
                        // If inspection also fails, the original upload error is the one the
                        // caller sees.
                        throw error
                    }
                }
                // A successful upload is still inspected, so file is only set to a record that
                // passed the checks.
                entry.file = recovered ?: inspect(customer, purpose, slot, authorization, source)
            }
        } finally {
            source.close()
        }
    }

    /**
     * The server record must match this store, the authorized keys and the source's type and size.
     * It must also carry a hash and be PENDING or ACTIVE. Otherwise IllegalArgumentException is
     * thrown.
     */
    private suspend fun inspect(
        customer: String,
        purpose: String,
        slot: String,
        authorization: FileUploadAuthorizationPayload,
        source: ObjectUploadSource
    ): StoreFilePayload {
        val file = api.inspectCustomerPreupload(
            customer,
            purpose,
            slot,
            authorization.fileKey
        )
        require(
            file.storeId == store &&
                file.fileKey == authorization.fileKey &&
                file.objectKey == authorization.objectKey &&
                file.mimeType == source.mimeType &&
                file.fileSize == source.fileSize &&
                file.objectHash.isNotBlank() &&
                file.status in setOf("PENDING", "ACTIVE")
        ) { "图片预上传结果不一致" }
        return file
    }

    /**
     * This returns the checked file record that prepare stored for the same key.
     */
    suspend fun stage(customer: String, purpose: String, slot: String, uri: Uri): StoreFilePayload {
        prepare(customer, purpose, slot, uri)
        return requireNotNull(entries[key(customer, purpose, slot, uri.toString())]?.file)
    }

    /**
     * This returns null when the key is unknown or not yet uploaded. It fails unless the server
     * reports ACTIVE with matching keys.
     */
    suspend fun confirm(key: String): String? {
        val entry = entries[key] ?: return null
        val file = entry.file ?: return null
        val parts = key.split('/', limit = 4)
        val confirmed = api.confirmCustomerFileUpload(
            parts[0],
            parts[1],
            parts[2],
            file.fileKey,
            FileUploadConfirmationRequest(
                file.objectKey,
                file.objectHash,
                file.fileSize,
                file.mimeType
            )
        )
        require(
            confirmed.storeId == store &&
                confirmed.fileKey == file.fileKey &&
                confirmed.objectKey == file.objectKey &&
                confirmed.status == "ACTIVE"
        ) { "服务端尚未确认客户图片" }
        // Marking the entry consumed makes the next prepare for this key replace it instead of
        // reusing it.
        entries[key]?.consumed = true
        return confirmed.fileKey
    }

    /**
     * attempted is not volatile; it is only read and written while the entry's lock is held.
     */
    private class Entry(val sourceHash: String) {
        val requestId = UUID.randomUUID().toString()
        val lock = Mutex()
        @Volatile var file: StoreFilePayload? = null
        @Volatile var consumed = false
        var attempted = false
    }

    private companion object {
        const val MaxEntries = 48
        const val MaxLocalSources = 8
    }
}
