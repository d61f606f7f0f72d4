/*
 * Requests a new referral code from the referral API and returns the resulting referral center
 * payload.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ReferralApi
import com.zendalia.deviceinfo.data.network.ReferralCenterPayload

internal class ReferralCodeCreator(
    private val api: ReferralApi
) {
    suspend operator fun invoke(): ReferralCenterPayload = api.createCode()
}
