/*
 * Serializable agreement made of a title and paragraphs; construction fails if no paragraphs are
 * given or any text is blank.
 */
package com.zendalia.deviceinfo.ui

import android.content.res.Resources
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class AuthAgreementDocument(
    val title: String,
    val paragraphs: List<String>
) {
    init {
        require(title.isNotBlank() && paragraphs.isNotEmpty() && paragraphs.all { it.isNotBlank() })
    }
}

/*
 * Reads an agreement's raw JSON resource as UTF-8 on the IO dispatcher and decodes it, so the
 * document's non-blank check runs during decoding and can make the load throw. It also decides
 * which paragraphs the reader renders as headings.
 */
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
