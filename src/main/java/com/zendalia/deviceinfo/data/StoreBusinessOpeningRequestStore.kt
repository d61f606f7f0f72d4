/*
 * Keeps the client request id of a pending store business-opening request in private shared
 * preferences, with one entry per account and store. save writes to the scoped key only when load
 * finds no pending request. load checks the scoped key first, then falls back to a legacy
 * account:store entry and rewrites its JSON into the current shape. Once the server is confirmed,
 * bindVerifiedEnvironment moves a legacy entry under the scoped key, and clear removes whichever
 * key the loaded entry came from.
 */
package com.zendalia.deviceinfo.data

import android.content.Context
import android.content.SharedPreferences
import com.zendalia.deviceinfo.data.local.OnlineRequestRecord
import com.zendalia.deviceinfo.data.network.StoreBusinessOpeningRequest
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StoreBusinessOpeningRequestStore(
    context: Context,
    private val accountId: String,
    private val storeId: String,
    serverScope: String = "https://api.server.example"
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "business_opening_submission",
        Context.MODE_PRIVATE
    )
    /**
     * Each new entry stores this value and load compares against it, so an entry written under
     * another server scope is rejected.
     */
    private val environment = SessionStorageScope.bind(serverScope.trim().trimEnd(*charArrayOf()))
    private val legacyKey = "$accountId:$storeId"
    private val key = "" + MessageDigest.getInstance("SHA-256")
        .digest(environment.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) } + ":" + legacyKey
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields decode, and encodeDefaults writes every
     * field into re-encoded legacy entries.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): OpeningRequestReference? {
        preferences.getString(key, null)?.let { encoded ->
            val pending = json.decodeFromString<OpeningRequestReference>(encoded)
            // A scoped entry whose scope, account or store disagrees throws
            // IllegalArgumentException instead of being returned.
            require(pending.serverScope == environment && pending.accountId == accountId && pending.storeId == storeId)
            return pending
        }
        // When SessionStorageScope.key is non-empty, legacy entries are never consulted.
        if (SessionStorageScope.key.isNotEmpty()) return null
        // Entries saved before scoping by server live under the plain account/store key.
        val encoded = preferences.getString(legacyKey, null) ?: return null
        val raw = json.parseToJsonElement(encoded).jsonObject
        // Older legacy JSON holds only clientRequestId. For example, {"clientRequestId":"r1"}
        // becomes requestId r1 with an empty serverScope.
        val pending = if ("requestId" in raw) {
            json.decodeFromString<OpeningRequestReference>(encoded)
        } else {
            OpeningRequestReference(requireNotNull(raw["clientRequestId"]).jsonPrimitive.content, "", accountId, storeId)
        }
        require(pending.serverScope.isEmpty() && pending.accountId == accountId && pending.storeId == storeId)
        val migrated = json.encodeToString(pending)
        // Writes only when the re-encoded JSON differs, so an already-migrated entry causes no
        // write. A failed commit throws.
        if (encoded != migrated && !preferences.edit().putString(legacyKey, migrated).commit()) {
            throw IllegalStateException("无法保存开业查单编号，请重试")
        }
        return pending
    }

    fun save(request: StoreBusinessOpeningRequest) {
        // Refuses to replace any pending request, whether it is scoped or legacy.
        check(load() == null) { "" }
        val pending = OpeningRequestReference(
            requestId = request.clientRequestId,
            serverScope = environment,
            accountId = accountId,
            storeId = storeId
        )
        check(preferences.edit().putString(key, json.encodeToString(pending)).commit()) {
            "无法保存开业查单编号，请重试"
        }
    }

    fun bindVerifiedEnvironment(reference: OpeningRequestReference) {
        // The reference must equal what load returns. A legacy one is rewritten under key with
        // environment, and legacyKey is dropped in the same commit.
        require(reference.accountId == accountId && reference.storeId == storeId && load() == reference)
        if (reference.serverScope.isNotEmpty()) return
        check(
            preferences.edit()
                .putString(key, json.encodeToString(reference.copy(serverScope = environment)))
                .remove(legacyKey)
                .commit()
        ) { "无法保存开业请求来源，请重试" }
    }

    fun preserveEnvironmentBeforeRelease(record: OnlineRequestRecord) {
        // Only the business-start record counts, and it must match this account, store and
        // environment.
        if (record.operation != "POST /api/v1/store/business-processes/start") return
        require(
            record.accountId == accountId &&
                record.storeId == storeId &&
                record.serverScope.trimEnd(*charArrayOf()) == environment
        )
        val pending = load()
        // Binds only when the request ids match, so a different pending request is left alone.
        if (pending != null && pending.requestId == record.requestId) bindVerifiedEnvironment(pending)
    }

    fun clear() {
        val pending = load() ?: return
        // An empty serverScope marks an entry read from legacyKey, so that key is removed;
        // otherwise the scoped key is removed.
        check(preferences.edit().remove(if (pending.serverScope.isEmpty()) legacyKey else key).commit()) {
            "开业结果正在保存，请重试"
        }
    }
}
