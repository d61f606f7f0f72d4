/*
 * Builds requests for a tutorial store API and passes each one, as an unbuilt Request.Builder, to
 * the inherited execute, which returns the typed result. Paths are joined to baseUrl through the
 * inherited url helper.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TutorialApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value,
) : EggApiTransport(tokenStore, client, baseUrl) {
    suspend fun list(category: String, query: String, cursor: String = ""): TutorialPage {
        // Every parameter is always added, so an empty cursor still appears as cursor= in the
        // query string; limit is fixed at 20 for every call.
        val url = url("/api/v1/store/tutorials").toHttpUrl().newBuilder()
            .addQueryParameter("category", category)
            .addQueryParameter("q", query)
            .addQueryParameter("cursor", cursor)
            .addQueryParameter("limit", "20")
            .build()
        val request = Request.Builder().url(url).get()
        return execute(request)
    }

    suspend fun detail(key: String): TutorialPage {
        val request = Request.Builder().url(url("/api/v1/store/tutorials/$key")).get()
        return execute(request)
    }

    suspend fun complete(key: String, version: Long, account: String): TutorialCompletion {
        // The PUT body is a TutorialCompletionRequest holding version and account, encoded as JSON
        // with the inherited json instance.
        val request = Request.Builder()
            .url(url("/api/v1/store/tutorials/$key/completion"))
            .put(json.encodeToString(TutorialCompletionRequest(version, account)).toRequestBody(EGG_API_JSON_MEDIA_TYPE))
        return execute(request)
    }
}
