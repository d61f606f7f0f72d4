/*
 * Checks that a task-detail response body decodes as an envelope with a JSON-object payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal fun interface TaskDetailPageEnvelopeParser : (String) -> Unit

internal class DefaultTaskDetailPageEnvelopeParser(private val transport: EggApiTransport) : TaskDetailPageEnvelopeParser {
    // Decodes the envelope only to check its shape; the payload is not kept.
    override fun invoke(text: String) {
        // A bad shape throws here; since invoke returns Unit, that exception is the only failure
        // signal.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(JsonObject.serializer()),
            text
        ).data
    }
}
