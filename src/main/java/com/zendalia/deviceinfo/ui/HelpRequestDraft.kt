/*
 * Immutable value holding a help request's title and content text.
 */
package com.zendalia.deviceinfo.ui

data class HelpRequestDraft(
    val title: String,
    val content: String,
)
