/*
 * Holds a customer's prepayment payment setup. storeChoices turns its entries into selectable
 * choices, storeChoice and defaultStoreChoice return one only if it is usable, and entry checks
 * completeness for each method.
 */
package com.zendalia.deviceinfo.ui

data class PurchasePrepaymentPaymentConfiguration(
    val customerId: String,
    val preferredMethod: String?,
    val entries: List<PurchasePrepaymentPaymentEntry>,
    val contactName: String = "",
    val customerName: String = "",
    val additionalEntries: List<PurchaseStorePaymentChoice> = emptyList(),
    val profileVersion: Long = 0,
    val storePaymentDefaultKey: String? = null
) {
    val defaultStoreChoice: PurchaseStorePaymentChoice? get() = storeChoice(storePaymentDefaultKey)

    fun storeChoices(): List<PurchaseStorePaymentChoice> {
        // Cash entries are excluded, and an OTHER entry is titled as a QR or text method depending
        // on whether its QR URL is blank.
        val configured = entries
            .filter { it.method != PurchasePrepaymentMethod.CASH }
            .map {
                PurchaseStorePaymentChoice(
                    key = it.method.value,
                    title = when (it.method) {
                        PurchasePrepaymentMethod.WECHAT -> "微信"
                        PurchasePrepaymentMethod.ALIPAY -> "支付宝"
                        else -> if (it.qrPublicUrl.isBlank()) "其他文字方式" else "其他二维码方式"
                    },
                    payeeName = it.payeeName,
                    qrUrl = it.qrPublicUrl,
                    information = it.paymentInformation
                )
            }
        // Store transfer is always appended last, so in a key lookup an earlier choice with the
        // same key wins.
        return configured + additionalEntries + PurchaseStorePaymentChoice(
            key = "STORE_TRANSFER",
            title = "店铺转账",
            payeeName = "",
            qrUrl = "",
            information = "该方式为店铺自主转账，无需配置支付方式。"
        )
    }

    fun storeChoice(key: String?): PurchaseStorePaymentChoice? {
        val choice = storeChoices().firstOrNull { it.key == key } ?: return null
        // Store transfer is always usable, and any other choice needs a payee name plus either a
        // QR URL or text information.
        return choice.takeIf {
            it.key == "STORE_TRANSFER" || (it.payeeName.isNotBlank() && (it.qrUrl.isNotBlank() || it.information.isNotBlank()))
        }
    }

    fun entry(method: PurchasePrepaymentMethod): PurchasePrepaymentPaymentEntry? {
        val entry = entries.firstOrNull { it.method == method } ?: return null
        // WeChat and Alipay need a QR URL, OTHER needs a QR URL or text, and cash is always
        // complete. The payee name is not checked here.
        val complete = when (method) {
            PurchasePrepaymentMethod.WECHAT, PurchasePrepaymentMethod.ALIPAY ->
                entry.qrPublicUrl.isNotBlank()

            PurchasePrepaymentMethod.OTHER ->
                entry.paymentInformation.isNotBlank() || entry.qrPublicUrl.isNotBlank()

            PurchasePrepaymentMethod.CASH -> true
        }
        return entry.takeIf { complete }
    }
}
