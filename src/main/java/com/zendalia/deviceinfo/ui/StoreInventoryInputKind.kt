/*
 * Input kinds that choose each field's validation pattern and number formatting.
 */
package com.zendalia.deviceinfo.ui

enum class StoreInventoryInputKind {
    QUANTITY,
    WEIGHT,
    BALANCE
}
