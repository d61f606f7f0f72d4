/*
 * Reads an agreement's raw JSON resource as UTF-8 on the IO dispatcher and decodes it, so the
 * document's non-blank check runs during decoding and can make the load throw. It also decides
 * which paragraphs the reader renders as headings.
 */
package com.zendalia.deviceinfo.ui

import android.content.res.Resources
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal suspend fun loadAuthAgreement(
    resources: Resources,
    kind: AuthAgreementKind
): AuthAgreementDocument = withContext(Dispatchers.IO) {
    val text = resources.openRawResource(kind.contentRes).bufferedReader(Charsets.UTF_8)
        .use(BufferedReader::readText)
    Json.decodeFromString<AuthAgreementDocument>(text)
}

internal fun isAuthAgreementHeading(paragraph: String): Boolean {
    return paragraph == "目录" || Regex("^[一二三四五六七八九十]+、").containsMatchIn(paragraph)
}
