/*
 * Saves the main page and list groups a user last viewed in private SharedPreferences, keyed per
 * account and store. Every key starts with a session storage scope built from a fixed prefix, the
 * account id and the store id. This lets two stores under one account keep separate values. A
 * missing or unknown stored name makes a load return null or the group's default. Saves use apply,
 * so they return before the write reaches disk.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.SharedPreferences
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.DeliveryListGroup
import com.zendalia.deviceinfo.ui.PurchaseListGroup

internal class MainPageRestorationPreferences(
    context: Context,
    accountId: String,
    storeId: String,
) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val scope = SessionStorageScope.bind("${"https://app.example".trimEnd('/')}|$accountId|$storeId")

    /**
     * Property initializers above run before this block, so the scope is already bound when a
     * blank id is rejected.
     */
    init {
        require(accountId.isNotBlank()) { "恢复页面所需账号不能为空" }
        require(storeId.isNotBlank()) { "恢复页面所需店铺不能为空" }
    }

    fun loadMainPermission(): AppPermission? {
        val name = preferences.getString(key(MAIN_PAGE_SUFFIX), null) ?: return null
        // A stored name that matches no constant gives null instead of throwing as valueOf would.
        return AppPermission.values().firstOrNull { it.name == name }
    }

    fun saveMainPermission(permission: AppPermission) {
        saveEnum(MAIN_PAGE_SUFFIX, permission)
    }

    fun loadDeliveryGroup(): DeliveryListGroup =
        loadEnum<DeliveryListGroup>(DELIVERY_GROUP_SUFFIX) ?: DeliveryListGroup.PENDING_DELIVERY

    fun saveDeliveryGroup(group: DeliveryListGroup) {
        saveEnum(DELIVERY_GROUP_SUFFIX, group)
    }

    /**
     * A blank value and a missing value both fall back to the group key "all".
     */
    fun loadDeliveryCustomerGroup(): String =
        preferences.getString(key(DELIVERY_CUSTOMER_GROUP_SUFFIX), null)
            ?.takeIf(String::isNotBlank)
            ?: "all"

    fun saveDeliveryCustomerGroup(groupKey: String) {
        // Rejecting blank keys here keeps the load fallback from hiding a saved empty choice.
        require(groupKey.isNotBlank()) { "送货客户分组键不能为空" }
        preferences.edit().putString(key(DELIVERY_CUSTOMER_GROUP_SUFFIX), groupKey).apply()
    }

    fun loadPurchaseGroup(): PurchaseListGroup =
        loadEnum<PurchaseListGroup>(PURCHASE_GROUP_SUFFIX) ?: PurchaseListGroup.PENDING_PURCHASE

    fun savePurchaseGroup(group: PurchaseListGroup) {
        saveEnum(PURCHASE_GROUP_SUFFIX, group)
    }

    /**
     * Inline with a reified type so that enumValues can list T's constants. The delivery and
     * purchase loaders both use it.
     */
    private inline fun <reified T : Enum<T>> loadEnum(suffix: String): T? {
        val name = preferences.getString(key(suffix), null) ?: return null
        return enumValues<T>().firstOrNull { it.name == name }
    }

    private fun saveEnum(suffix: String, value: Enum<*>) {
        preferences.edit().putString(key(suffix), value.name).apply()
    }

    /**
     * Keys join the scope and a suffix with a bar, such as "$scope|delivery_group".
     */
    private fun key(suffix: String): String = "$scope|$suffix"

    private companion object {
        const val PREFERENCES_NAME = "main_page_restoration"
        const val MAIN_PAGE_SUFFIX = "main_page"
        const val DELIVERY_GROUP_SUFFIX = "delivery_group"
        const val DELIVERY_CUSTOMER_GROUP_SUFFIX = "delivery_customer_group"
        const val PURCHASE_GROUP_SUFFIX = "purchase_group"
    }
}
