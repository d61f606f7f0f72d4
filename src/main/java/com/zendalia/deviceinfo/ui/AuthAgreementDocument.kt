/*
 * Serializable agreement made of a title and paragraphs; construction fails if no paragraphs are
 * given or any text is blank.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthAgreementDocument(
    val title: String,
    val paragraphs: List<String>
) {
    init {
        require(title.isNotBlank() && paragraphs.isNotEmpty() && paragraphs.all { it.isNotBlank() })
    }
}
