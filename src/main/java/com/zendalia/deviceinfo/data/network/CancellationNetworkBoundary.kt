/*
 * Before a request, beforeRequest returns an identity for the path or throws ApiException;
 * rejected receives that identity with the failure.
 */
package com.zendalia.deviceinfo.data.network

interface CancellationNetworkBoundary {
    @Throws(ApiException::class)
    suspend fun beforeRequest(path: String): CancellationNetworkIdentity?

    suspend fun rejected(identity: CancellationNetworkIdentity?, error: ApiException)
}
