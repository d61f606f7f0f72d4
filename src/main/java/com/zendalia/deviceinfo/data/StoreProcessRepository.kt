/*
 * Wraps the API client's store business-process calls. Each network payload becomes a data object
 * tied to the active store id, and responses that don't match the request are rejected. Every
 * method takes the caller's active store id. Process keys pass through requireUUID before
 * key-based calls, and start-opening responses are matched against the client request id.
 * resolveOpening recovers an opening request through the client's online recovery and decodes the
 * raw response body itself.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiEnvelope
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreBusinessCloseRequest
import com.zendalia.deviceinfo.data.network.StoreBusinessOpeningRequest
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessPayload
import com.zendalia.deviceinfo.data.network.StoreProcessRequest
import kotlinx.serialization.json.Json
import java.util.UUID

class StoreProcessRepository(
    private val api: EggApiClient
) {
    /**
     * Returns null when the server reports no business process. A returned process whose status is
     * anything other than RUNNING is treated as an invalid response and thrown.
     */
    suspend fun current(activeStoreId: String): StoreBusinessProcessDetailsData? {
        return api.currentStoreBusinessProcess()
            .businessProcess
            ?.toData(activeStoreId)
            ?.also { details ->
                if (details.process.status != "RUNNING") {
                    throw invalidProcessResponse("current business status")
                }
            }
    }

    /**
     * A random UUID becomes the clientRequestId unless the caller passes one. Unlike startOpening,
     * the response's clientRequestId is not compared with the one sent.
     */
    suspend fun start(
        activeStoreId: String,
        clientRequestId: String = UUID.randomUUID().toString(),
    ): StoreBusinessProcessData {
        return api.startStoreBusinessProcess(
            StoreProcessRequest(clientRequestId = clientRequestId)
        ).toData(activeStoreId)
    }

    @Throws(ApiResponseException::class)
    suspend fun startOpening(
        activeStoreId: String,
        request: StoreBusinessOpeningRequest,
    ): StoreBusinessProcessData {
        val process = api.startStoreBusinessProcess(request)
        // A reply carrying a different clientRequestId is rejected, so a response for another
        // request is never returned as this opening.
        if (process.clientRequestId != request.clientRequestId) throw invalidProcessResponse("opening request mismatch")
        return process.toData(activeStoreId)
    }

    suspend fun resolveOpening(
        activeStoreId: String,
        reference: OpeningRequestReference,
        onScopeVerified: () -> Unit,
    ) {
        // Throws IllegalArgumentException when the reference belongs to another store. A null
        // onlineRecovery on the client also throws, through requireNotNull.
        require(reference.storeId == activeStoreId)
        val recovery = requireNotNull(api.onlineRecovery)
        recovery.resolveOperation(
            reference = reference,
            endpoint = "POST /api/v1/store/business-processes/start",
            onScopeVerified = onScopeVerified,
        ) { body ->
            val json = Json { ignoreUnknownKeys = true }
            // Unknown keys are ignored and only the envelope's data payload is used. Its
            // clientRequestId must equal the reference's requestId, or require throws.
            val process = json.decodeFromString<ApiEnvelope<StoreBusinessProcessPayload>>(body).data
            require(process.clientRequestId == reference.requestId)
            process.toData(activeStoreId)
        }
    }

    suspend fun closingPreview(
        activeStoreId: String,
        businessProcessId: String,
    ): StoreBusinessClosingPreviewData {
        // This id goes through requirePositiveID, whereas the other key-based calls use
        // requireUUID on a process key.
        requirePositiveID(businessProcessId, "business process id")
        return api.storeBusinessClosingPreviewById(businessProcessId).toData(activeStoreId)
    }

    suspend fun close(
        activeStoreId: String,
        processKey: String,
        closingRemark: String,
        confirmedRunningTaskKeys: List<String> = emptyList(),
        checkVersion: String = "",
    ): StoreBusinessProcessData {
        val businessKey = requireUUID(processKey)
        return api.closeStoreBusinessProcess(
            businessKey = businessKey,
            request = StoreBusinessCloseRequest(
                closingRemark = closingRemark,
                confirmedRunningTaskKeys = confirmedRunningTaskKeys,
                checkVersion = checkVersion,
            ),
        ).toData(activeStoreId)
            .also { process ->
                if (process.processKey != processKey || process.status != "CLOSED") {
                    // The close counts only when the returned process has the requested key and
                    // status CLOSED. Otherwise this throws even though the server call itself
                    // returned normally.
                    throw invalidProcessResponse("closing process or status mismatch")
                }
            }
    }

    @Throws(ApiResponseException::class)
    suspend fun details(
        activeStoreId: String,
        processKey: String,
    ): StoreBusinessProcessDetailsData {
        val businessKey = requireUUID(processKey)
        return api.storeBusinessProcess(businessKey).toData(activeStoreId)
            .also {
                // Guards against the server returning details for a different process than the key
                // requested.
                if (it.process.processKey != processKey) {
                    throw invalidProcessResponse("business details key mismatch")
                }
            }
    }

    /**
     * Purchase and delivery only check the key's format. The returned child process is not
     * compared with processKey.
     */
    suspend fun purchase(activeStoreId: String, processKey: String): StoreChildProcessData {
        val businessKey = requireUUID(processKey)
        return api.storePurchaseProcess(businessKey).toData(activeStoreId)
    }

    suspend fun delivery(activeStoreId: String, processKey: String): StoreChildProcessData {
        val businessKey = requireUUID(processKey)
        return api.storeDeliveryProcess(businessKey).toData(activeStoreId)
    }
}
