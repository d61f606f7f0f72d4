/*
 * Derives the referral code identity from the stored verified session, yielding null when there is
 * no verified session.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.ReferralCodeIdentity
import com.zendalia.deviceinfo.data.referralCodeIdentity

internal class ReferralCodeIdentityLoader(
    private val container: AppContainer
) {
    suspend fun load(): ReferralCodeIdentity? =
        container.sessionRepository.loadVerifiedSession()?.referralCodeIdentity()
}
