/*
 * Converts between the data-layer price and inventory types and the UI snapshot types, using the
 * field enums as keys. Data objects become a field-to-value map that goes to the snapshot
 * factories, and snapshots are read back one field at a time with valueFor. Inventory records
 * reuse the values mapping for their snapshot. Adding an inventory field therefore means updating
 * both the map and the StoreInventoryValuesData constructor.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreInventoryRecordData
import com.zendalia.deviceinfo.data.StoreInventorySubmissionData
import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.TodayPriceData
import com.zendalia.deviceinfo.ui.StoreInventoryField
import com.zendalia.deviceinfo.ui.StoreInventoryRecord
import com.zendalia.deviceinfo.ui.StoreInventorySnapshot
import com.zendalia.deviceinfo.ui.TodayPriceField
import com.zendalia.deviceinfo.ui.TodayPriceSnapshot
import com.zendalia.deviceinfo.ui.createStoreInventoryRecord
import com.zendalia.deviceinfo.ui.createStoreInventorySnapshot
import com.zendalia.deviceinfo.ui.createTodayPriceSnapshot

/**
 * Each price is paired with its TodayPriceField, so the snapshot can be read by field rather than
 * by position.
 */
internal fun TodayPriceData.toTodayPriceSnapshot(): TodayPriceSnapshot =
    createTodayPriceSnapshot(
        mapOf(
            TodayPriceField.PURCHASE to purchasePrice,
            TodayPriceField.DELIVERY to deliveryPrice,
            TodayPriceField.RETAIL to retailPrice,
        ),
    )

/**
 * The order is purchase, delivery, retail, the same order as the properties of TodayPriceData, and
 * callers destructuring the Triple depend on it.
 */
internal fun TodayPriceSnapshot.toPriceValues(): Triple<String, String, String> =
    Triple(
        first = valueFor(TodayPriceField.PURCHASE),
        second = valueFor(TodayPriceField.DELIVERY),
        third = valueFor(TodayPriceField.RETAIL),
    )

/**
 * The seven fields map one-to-one to properties, and toSubmissionData reads the same seven keys
 * back, so the two must change together.
 */
internal fun StoreInventoryValuesData.toStoreInventorySnapshot(): StoreInventorySnapshot =
    createStoreInventorySnapshot(
        mapOf(
            StoreInventoryField.CURRENT_BOXES to currentBoxes,
            StoreInventoryField.CURRENT_LOOSE_ITEMS to currentLooseItems,
            StoreInventoryField.CURRENT_EMPTY_BOXES to currentEmptyBoxes,
            StoreInventoryField.CASH_BALANCE to cashBalance,
            StoreInventoryField.WECHAT_BALANCE to wechatBalance,
            StoreInventoryField.ALIPAY_BALANCE to alipayBalance,
            StoreInventoryField.OTHER_BALANCE to otherBalance,
        ),
    )

/**
 * The remark is not part of the snapshot, so the caller supplies it; the values object reverses
 * toStoreInventorySnapshot.
 */
internal fun StoreInventorySnapshot.toSubmissionData(remark: String): StoreInventorySubmissionData =
    StoreInventorySubmissionData(
        values = StoreInventoryValuesData(
            currentBoxes = valueFor(StoreInventoryField.CURRENT_BOXES),
            currentLooseItems = valueFor(StoreInventoryField.CURRENT_LOOSE_ITEMS),
            currentEmptyBoxes = valueFor(StoreInventoryField.CURRENT_EMPTY_BOXES),
            cashBalance = valueFor(StoreInventoryField.CASH_BALANCE),
            wechatBalance = valueFor(StoreInventoryField.WECHAT_BALANCE),
            alipayBalance = valueFor(StoreInventoryField.ALIPAY_BALANCE),
            otherBalance = valueFor(StoreInventoryField.OTHER_BALANCE),
        ),
        remark = remark,
    )

/**
 * The id, timestamp and remark pass through unchanged; only the values are converted, through
 * toStoreInventorySnapshot.
 */
internal fun StoreInventoryRecordData.toStoreInventoryRecord(): StoreInventoryRecord =
    createStoreInventoryRecord(
        id = id,
        recordedAtEpochMillis = recordedAtEpochMillis,
        snapshot = values.toStoreInventorySnapshot(),
        remark = remark,
    )
