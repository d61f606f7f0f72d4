/*
 * Checks that a successful response body decodes as an enveloped PersonalCommonSettings.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.PersonalCommonSettings

private class SavePersonalCommonSettingsCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Only checks that the body decodes; the decoded value is discarded.
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<PersonalCommonSettings>>(body).data
    }
}
