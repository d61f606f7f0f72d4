/*
 * Resolves a request key by delegating straight to the API client and returning its resolution
 * unchanged.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineRequestResolution
import com.zendalia.deviceinfo.data.network.EggApiClient

internal class ClientRequestResolver(
    private val client: EggApiClient
) {
    suspend operator fun invoke(key: String): OnlineRequestResolution = client.resolveClientRequest(key)
}
