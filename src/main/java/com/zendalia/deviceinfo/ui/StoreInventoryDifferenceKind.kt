/*
 * Classifies a difference as first record, more, less, or unchanged.
 */
package com.zendalia.deviceinfo.ui

enum class StoreInventoryDifferenceKind {
    FIRST_RECORD,
    MORE,
    LESS,
    UNCHANGED,
}
