/*
 * Names the error kinds an inventory value can have: required, or not matching its field's
 * quantity, weight or balance pattern.
 */
package com.zendalia.deviceinfo.ui

enum class StoreInventoryValueError {
    REQUIRED,
    INVALID_QUANTITY,
    INVALID_WEIGHT,
    INVALID_BALANCE
}
