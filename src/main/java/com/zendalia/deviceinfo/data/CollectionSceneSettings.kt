/*
 * Works out which payment options a collection scene offers and in what order, from the store's
 * payment configuration. sceneOptions gives the availability, optionEnabled adds fixed and
 * personal rules on top of it, and menuOrder builds the display sequence. Only the DELIVERY scene
 * reads the personal delivery preference.
 */
@file:JvmName("CollectionSceneSettingsKt")

package com.zendalia.deviceinfo.data

internal fun StorePaymentConfigurationData.sceneOptions(scene: String): Map<String, Boolean> {
    val defaults = mapOf(
        "CASH" to true,
        "WECHAT" to true,
        "ALIPAY" to true,
        "OTHER" to false,
        "COMBINED" to (scene == "DELIVERY"),
    )
    // A TEXT or CUSTOM_QR method with a built-in key overrides that default, because the
    // right-hand map wins in map addition.
    return defaults + methods.filter { it.type in setOf("TEXT", "CUSTOM_QR") }.associate { it.key to it.available }
}

internal fun StorePaymentConfigurationData.optionEnabled(key: String, scene: String): Boolean = when {
    // LEDGER is always enabled even though the option map has no entry for it.
    key in setOf("CASH", "LEDGER") -> true
    sceneOptions(scene)[key] != true -> false
    scene == "DELIVERY" -> personalDeliveryPreference?.disabledOptions.orEmpty().none { it == key }
    else -> true
}

internal fun StorePaymentConfigurationData.menuOrder(scene: String): List<String> {
    val base = when (scene) {
        "STORE" -> listOf("CASH", "WECHAT", "ALIPAY", "LEDGER", "COMBINED", "OTHER")
        else -> listOf("CASH", "WECHAT", "ALIPAY", "COMBINED", "LEDGER", "OTHER")
    } + methods.filter { it.type in setOf("TEXT", "CUSTOM_QR") }.map { it.key }
    val personal = if (scene == "DELIVERY") {
        personalDeliveryPreference?.order.orEmpty()
    } else {
        emptyList()
    }.filter { it in base }
    // distinct keeps first occurrences, so a DELIVERY preference of [ALIPAY, CASH] gives ALIPAY,
    // CASH, WECHAT, COMBINED, LEDGER, OTHER.
    return (personal + base).distinct()
}
