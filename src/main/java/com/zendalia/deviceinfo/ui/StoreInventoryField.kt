/*
 * Lists the seven values a store inventory record holds, each carrying label, hint and unit string
 * resources, an input kind and a maximum input length. The three stock counts are declared first
 * and the four money balances after them, so code that splits the entries by position keeps them
 * apart.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * Every entry supplies all five properties. The three resource ids are annotated as string
 * resources so lint checks what is passed in.
 */
enum class StoreInventoryField(
    @param:StringRes val labelRes: Int,
    @param:StringRes val hintRes: Int,
    @param:StringRes val unitRes: Int,
    val inputKind: StoreInventoryInputKind,
    val maxLength: Int,
) {
    /**
     * Boxes are whole counts, so a seven-character limit allows up to 9,999,999.
     */
    CURRENT_BOXES(
        labelRes = R.string.statistics_current_boxes,
        hintRes = R.string.store_inventory_current_boxes_hint,
        unitRes = R.string.store_inventory_unit_box,
        inputKind = StoreInventoryInputKind.QUANTITY,
        maxLength = 7,
    ),

    /**
     * Loose items are weighed in kilograms, and the WEIGHT kind with a ten-character limit leaves
     * room for a decimal part.
     */
    CURRENT_LOOSE_ITEMS(
        labelRes = R.string.store_inventory_current_loose_items,
        hintRes = R.string.store_inventory_current_loose_items_hint,
        unitRes = R.string.measurement_unit_kg,
        inputKind = StoreInventoryInputKind.WEIGHT,
        maxLength = 10,
    ),

    CURRENT_EMPTY_BOXES(
        labelRes = R.string.statistics_current_empty_boxes,
        hintRes = R.string.store_inventory_current_empty_boxes_hint,
        unitRes = R.string.customer_edit_count_unit,
        inputKind = StoreInventoryInputKind.QUANTITY,
        maxLength = 7,
    ),

    /**
     * The four balances share the money unit, the BALANCE kind and a twelve-character limit, so a
     * change to one usually belongs in all four.
     */
    CASH_BALANCE(
        labelRes = R.string.store_inventory_cash_balance,
        hintRes = R.string.store_inventory_cash_balance_hint,
        unitRes = R.string.customer_edit_money_unit,
        inputKind = StoreInventoryInputKind.BALANCE,
        maxLength = 12,
    ),

    WECHAT_BALANCE(
        labelRes = R.string.store_inventory_wechat_balance,
        hintRes = R.string.store_inventory_wechat_balance_hint,
        unitRes = R.string.customer_edit_money_unit,
        inputKind = StoreInventoryInputKind.BALANCE,
        maxLength = 12,
    ),

    ALIPAY_BALANCE(
        labelRes = R.string.store_inventory_alipay_balance,
        hintRes = R.string.store_inventory_alipay_balance_hint,
        unitRes = R.string.customer_edit_money_unit,
        inputKind = StoreInventoryInputKind.BALANCE,
        maxLength = 12,
    ),

    OTHER_BALANCE(
        labelRes = R.string.store_inventory_other_balance,
        hintRes = R.string.store_inventory_other_balance_hint,
        unitRes = R.string.customer_edit_money_unit,
        inputKind = StoreInventoryInputKind.BALANCE,
        maxLength = 12,
    ),
}
