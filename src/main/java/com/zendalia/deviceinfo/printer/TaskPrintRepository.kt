/*
 * Loads the closing preview of a delivery or purchase task and turns it into a print snapshot plus
 * the active store's name. It first checks that the bootstrap session belongs to the given account
 * and store and grants store-management rights.
 */
package com.zendalia.deviceinfo.printer

import com.zendalia.deviceinfo.data.network.DeliveryClosingPreviewPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import com.zendalia.deviceinfo.data.network.PurchaseClosingPreviewPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.util.UUID

class TaskPrintRepository(private val api: EggApiClient, private val account: String, private val store: String) {
    private val json = Json { encodeDefaults = true }

    suspend fun load(key: String, kind: String): Pair<TaskPrintSnapshot, String> {
        // The key must be a canonical lowercase UUID: fromString throws on malformed input, and
        // the round-trip comparison rejects uppercase spellings.
        require(UUID.fromString(key).toString() == key && kind in setOf("DELIVERY", "PURCHASE"))
        val bootstrap = api.bootstrap()
        // The live context is preferred; if both are null, requireNotNull throws.
        val context = requireNotNull(bootstrap.liveAccessContext ?: bootstrap.accessContext)
        require(bootstrap.user.id == account)
        require(bootstrap.activeStore?.id == store && context.userId == account && context.storeId == store)
        // Owners pass outright, while others must have arrived and hold STORE_MANAGEMENT; every
        // caller must also be allowed.
        require(context.isAllowed && (context.isOwner || (context.arrived && context.has("STORE_MANAGEMENT"))) ) { "当前账号没有店铺管理权限" }
        // encodeDefaults keeps default-valued fields in the JSON that decode reads. The delivery
        // branch needs the client to be an EggApiCoreClient.
        val preview = if (kind == "DELIVERY") (api as EggApiCoreClient).deliveryClosingPreview(key).let { json.encodeToJsonElement(DeliveryClosingPreviewPayload.serializer(), it).jsonObject }
        else api.purchaseClosingPreview(key).let { json.encodeToJsonElement(PurchaseClosingPreviewPayload.serializer(), it).jsonObject }
        return TaskPrintSnapshot.decode(preview, key, kind, store) to requireNotNull(bootstrap.activeStore).name
    }
}
