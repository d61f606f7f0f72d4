/*
 * Tracks one customer save attempt so a retry can skip finished steps. Uploads are cached by key,
 * finished store slots and removed payment QRs are recorded, and the review id stays fixed per
 * instance.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerChangeCommand
import java.util.UUID

internal class CustomerSaveProgress {
    private var draft: StoreCustomerSaveDraft? = null
    private val uploads = mutableMapOf<String, String>()
    val completedStoreSlots = mutableSetOf<Int>()
    val removedPaymentQrs = mutableSetOf<String>()
    var profileSaved = false
    val reviewRequestId: String = UUID.randomUUID().toString()
    var reviewCommands: List<CustomerChangeCommand>? = null
    var resolvedLocationAddress: String? = null

    val hasConfirmedChanges: Boolean
        get() = profileSaved || uploads.isNotEmpty() || completedStoreSlots.isNotEmpty()

    fun bind(value: StoreCustomerSaveDraft) {
        // Binding an equal draft again is allowed, but a different draft throws.
        require(draft == null || draft == value) { "保存中的客户资料已经变化" }
        draft = value
    }

    // Runs the upload only once per key and reuses the stored result afterwards.
    suspend fun uploaded(key: String, upload: suspend () -> String): String {
        uploads[key]?.let { return it }
        // A failing upload stores nothing, so the next call runs it again.
        return upload().also { uploads[key] = it }
    }

    fun confirmedUpload(key: String): String? = uploads[key]

    /**
     * Only the uploads carry over. The copy gets a new review request id and empty slots, flags
     * and commands.
     */
    fun afterConflictReview(): CustomerSaveProgress =
        CustomerSaveProgress().also { it.uploads.putAll(uploads) }
}
