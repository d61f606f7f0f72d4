/*
 * Keeps one cached payment configuration per server scope, account and store, and reconciles it
 * with server replies. A caller first takes a snapshot under the current identity, sends it as a
 * baseline, then passes the reply to resolve. Resolve checks that the identity still matches,
 * picks the cached or fresh payload, and stores fresh ones. Both calls share one mutex, so they
 * never interleave.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.PaymentManifestDao
import com.zendalia.deviceinfo.data.local.PaymentManifestRecord
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Local cache of the server's payment configuration per account and store; a newer cached version is never replaced by an older one. */
class PaymentManifestSync(
    private val dao: PaymentManifestDao,
    serverScope: String,
    private val identity: suspend () -> Pair<String, String>?,
) {
    private val baseServerScope = serverScope
    /**
     * Recomputed on every access, so lookups and saves use whatever scope SessionStorageScope
     * binds at that moment.
     */
    private val serverScope: String get() = SessionStorageScope.bind(baseServerScope)
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun snapshot(): PaymentManifestSnapshot? = mutex.withLock {
        // With no current identity there is no snapshot at all, unlike an identity with no cached
        // payload.
        val current = identity() ?: return@withLock null
        PaymentManifestSnapshot(
            account = current.first,
            store = current.second,
            payload = try {
                // An unreadable or invalid record yields a snapshot with a null payload, so the
                // request goes out without a usable baseline. Cancellation is rethrown so
                // coroutine cancellation is not swallowed.
                dao.find(serverScope, current.first, current.second)?.let(::decodeRecord)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        )
    }

    suspend fun resolve(
        full: StorePaymentConfigurationPayload?,
        unchanged: Boolean,
        version: Long,
        sent: PaymentManifestSnapshot?,
        account: String? = null,
        store: String? = null,
    ): StorePaymentConfigurationPayload? = mutex.withLock {
        // Without a baseline, the server cannot answer with unchanged, and a full payload is
        // returned only after validation, with nothing cached.
        if (sent == null) {
            require(!unchanged) { "收款配置基线缺失，请重试" }
            full?.let(::validate)
            return@withLock full
        }
        val current = sent
        // Rejects replies that arrive after the storage key, account or store has changed since
        // the snapshot was taken.
        require(
            current.storageKey == SessionStorageScope.key &&
                identity() == Pair(current.account, current.store) &&
                (account == null || account == current.account) &&
                (store == null || store == current.store)
        ) { "当前账号或店铺已改变" }
        // An unchanged reply reuses the snapshot payload, which must exist and carry the version
        // the server reports.
        val resolved = if (unchanged) {
            require(full == null) { "收款配置响应矛盾" }
            val payload = requireNotNull(current.payload)
            require(payload.version == version) { "收款配置版本不一致" }
            payload
        } else full ?: return@withLock null
        validate(resolved)
        val cached = try {
            dao.find(serverScope, current.account, current.store)?.let(::decodeRecord)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A newer cached version wins over the resolved one.
        if (cached != null && cached.version > resolved.version) return@withLock cached
        // Only fresh payloads are written; a reused snapshot payload is already stored.
        if (!unchanged) {
            try {
                val encoded = json.encodeToString(StorePaymentConfigurationPayload.serializer(), resolved)
                dao.save(
                    PaymentManifestRecord(
                        serverScope, current.account, current.store, resolved.version, encoded
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is only logged, and the validated online payload is still
                // returned.
                System.err.println("Payment manifest cache write failed; online response retained")
            }
        }
        resolved
    }

    private fun decodeRecord(record: PaymentManifestRecord): StorePaymentConfigurationPayload {
        // Requires these keys to be written in the stored JSON itself rather than filled in from
        // decoder defaults.
        require(json.parseToJsonElement(record.payload).jsonObject.keys
            .containsAll(setOf("configured", "version", "methods")))
        val payload = json.decodeFromString(StorePaymentConfigurationPayload.serializer(), record.payload)
        validate(payload)
        require(payload.version == record.version)
        return payload
    }

    private fun validate(value: StorePaymentConfigurationPayload) {
        require(!value.unchanged)
        // Version 0 must mean not configured and any positive version configured; for example,
        // version 3 with configured false is rejected.
        require(value.version >= 0 && value.configured == value.version > 0)
        require(value.methods.size <= 34)
        require(value.methods.map { it.key }.distinct().size == value.methods.size)
        value.methods.forEach {
            // Throws IllegalArgumentException when a method key is not a UUID string.
            UUID.fromString(it.key)
            require(it.type in setOf("WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT"))
            require(it.name.isNotBlank())
        }
    }
}
