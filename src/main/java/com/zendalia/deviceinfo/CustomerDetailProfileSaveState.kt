/*
 * Holds the customer detail being edited, the profile draft to save and the save progress. prepare
 * replaces the first two and resets progress.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.CustomerSaveProgress
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft

internal class CustomerDetailProfileSaveState {
    var original: StoreCustomerDetail? = null
        private set
    var profile: StoreCustomerProfileDraft? = null
        private set
    var progress = CustomerSaveProgress()
        private set

    fun prepare(
        original: StoreCustomerDetail,
        profile: StoreCustomerProfileDraft,
    ) {
        // Once changes are confirmed, later prepare calls are ignored, so a save in flight keeps
        // its own data.
        if (progress.hasConfirmedChanges) return
        this.original = original
        this.profile = profile
        progress = CustomerSaveProgress()
    }
}
