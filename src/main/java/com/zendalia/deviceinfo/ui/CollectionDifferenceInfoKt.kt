/*
 * Builds the display model from a pending collection record, passing its fields in constructor
 * order.
 */
@file:JvmName("CollectionDifferenceInfoKt")

package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData

/**
 * A missing delivery total is derived as automatic amount minus difference, e.g. 100 minus 12.5
 * gives 87.5; with no automatic amount it stays null.
 */
fun StorePendingCollectionData.collectionDifferenceInfo(): CollectionDifferenceInfo = CollectionDifferenceInfo(
    deliveredBoxes,
    returnedEmptyBoxes,
    emptyBoxDifference,
    amountDifference,
    automaticPaymentAmount,
    deliveryTotalAmount ?: automaticPaymentAmount?.subtract(amountDifference),
    emptyBoxHandling,
    amountHandling,
    emptyBoxRemark,
    amountRemark,
    completionRemark
)
