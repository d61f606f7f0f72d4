/*
 * Orders CustomerStoreImageData by slot, in ascending natural order, through compareValues.
 */
package com.zendalia.deviceinfo.ui

class MasterCustomerProfileLayoutSlotComparator :
    Comparator<CustomerStoreImageData> {
    override fun compare(left: CustomerStoreImageData, right: CustomerStoreImageData): Int {
        return compareValues(left.slot, right.slot)
    }
}
