/*
 * Suspending lookup of a referral identity and of the code for it.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.ReferralCodeIdentity

interface InvitationReferralCodeSource {
    suspend fun identity(): ReferralCodeIdentity?
    suspend fun getOrCreate(identity: ReferralCodeIdentity): String
}
