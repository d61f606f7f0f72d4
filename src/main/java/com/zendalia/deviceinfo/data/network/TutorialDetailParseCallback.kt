/*
 * Checks a response body by decoding it as a tutorial-page envelope, so a malformed body throws
 * from the decoder.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class TutorialDetailParseCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Only checks that the body decodes; the result is discarded.
        transport.json.decodeFromString<ApiEnvelope<TutorialPage>>(body).data
    }
}
