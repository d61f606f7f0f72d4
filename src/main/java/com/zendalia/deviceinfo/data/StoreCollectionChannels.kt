/*
 * Fixes four collection channels, all enabled by default, and a six-entry method order that
 * appends LEDGER and COMBINED to them, with validators and display titles.
 */
package com.zendalia.deviceinfo.data

fun defaultStoreCollectionChannels(): List<StoreCollectionChannel> =
    listOf("CASH", "WECHAT", "ALIPAY", "OTHER").map { type ->
        StoreCollectionChannel(type = type, enabled = true)
    }

/**
 * Size four plus an equal four-type set means each type appears exactly once, so duplicates fail.
 */
fun validStoreCollectionChannels(channels: List<StoreCollectionChannel>): Boolean =
    channels.size == 4 &&
        channels.map { it.type }.toSet() == setOf("CASH", "WECHAT", "ALIPAY", "OTHER")

/**
 * Any unlisted type, OTHER included, gets the generic title.
 */
fun storeCollectionChannelTitle(type: String): String =
    when (type) {
        "CASH" -> "现金"
        "WECHAT" -> "微信"
        "ALIPAY" -> "支付宝"
        "LEDGER" -> "记入欠账"
        "COMBINED" -> "组合收款"
        else -> "其他收款"
    }

fun defaultCollectionMethodOrder(
    channels: List<StoreCollectionChannel> = defaultStoreCollectionChannels(),
): List<String> = channels.map { it.type } + listOf(
    "LEDGER",
    "COMBINED",
)

fun validCollectionMethodOrder(order: List<String>): Boolean =
    order.size == 6 &&
        order.toSet() == setOf(
            "CASH",
            "WECHAT",
            "ALIPAY",
            "OTHER",
            "LEDGER",
            "COMBINED",
        )

fun mergeCollectionOptionOrder(
    order: List<String>,
    customKeys: List<String>,
): List<String> {
    val base = defaultCollectionMethodOrder()
    val allKeys = base + customKeys.filter(String::isNotBlank)
    // Keeps known keys in the caller's order, drops unknown ones, then appends missing keys: order
    // [ALIPAY, X] with custom [Y] yields ALIPAY, CASH, WECHAT, OTHER, LEDGER, COMBINED, Y.
    return (order.filter { it in allKeys } + allKeys).distinct()
}
