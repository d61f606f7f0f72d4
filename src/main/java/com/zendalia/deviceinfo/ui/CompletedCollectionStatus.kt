/*
 * How a delivery's collection reads on the completed cards, the detail sheet and the repeat
 * reminder: the label text and its tone. The tone picks the badge colours and icon: received,
 * put on the ledger, still pending, or not recorded.
 */
package com.zendalia.deviceinfo.ui

enum class CompletedCollectionTone {
    RECEIVED,
    LEDGER,
    PENDING,
    UNKNOWN,
}

data class CompletedCollectionStatus(
    val text: String,
    val tone: CompletedCollectionTone,
) {
    // The badge shows the label as it is, and screen readers hear the same words.
    val primary: String get() = text
    val description: String get() = text
}
