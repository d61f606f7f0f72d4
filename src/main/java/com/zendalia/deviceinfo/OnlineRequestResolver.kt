/*
 * Resolves an online request key through the API client's client-request resolution, the same call
 * the client resolver makes.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineRequestResolution
import com.zendalia.deviceinfo.data.network.EggApiClient

internal class OnlineRequestResolver(
    private val client: EggApiClient
) {
    suspend operator fun invoke(key: String): OnlineRequestResolution = client.resolveClientRequest(key)
}
