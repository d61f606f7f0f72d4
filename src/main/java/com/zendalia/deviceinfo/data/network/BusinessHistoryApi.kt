/*
 * Reads the store's business history for a date: the overview page and its record pages.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.BuildConfig
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each call builds a GET request and hands it to the inherited execute, which sends it and yields
 * the payload type that the method declares.
 */
class BusinessHistoryApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(BuildConfig.DEBUG),
    baseUrl: String = ApiBaseUrl.value,
) : EggApiTransport(tokenStore, client, baseUrl), BusinessHistorySource {
    /**
     * addQueryParameter percent-encodes the values. For example, tab "a b" is sent as tab=a%20b
     * after the path joined onto the base URL.
     */
    override suspend fun page(date: String, tab: String): BusinessHistoryPagePayload = execute(
        Request.Builder().url(
            url("/api/v1/store/business-history").toHttpUrl().newBuilder()
                .addQueryParameter("date", date)
                .addQueryParameter("tab", tab)
                .build(),
        ).get(),
    )

    /**
     * The cursor is passed through unchanged, so the caller supplies the position from which the
     * next page of records is read.
     */
    override suspend fun records(date: String, tab: String, cursor: String): BusinessHistoryRecordsPayload = execute(
        Request.Builder().url(
            url("/api/v1/store/business-history/records").toHttpUrl().newBuilder()
                .addQueryParameter("date", date)
                .addQueryParameter("tab", tab)
                .addQueryParameter("cursor", cursor)
                .build(),
        ).get(),
    )
}
