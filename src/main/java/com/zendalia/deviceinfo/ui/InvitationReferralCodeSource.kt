/*
 * Suspending lookup of a referral identity and of the code for it.
 */
@file:JvmName("InvitationReferralCodeSourceKt")

package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.Context
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.data.ReferralCodeIdentity
import com.zendalia.deviceinfo.data.referralCodeIdentity

interface InvitationReferralCodeSource {
    suspend fun identity(): ReferralCodeIdentity?
    suspend fun getOrCreate(identity: ReferralCodeIdentity): String
}

/*
 * Builds a referral code source from the app container, or returns null when the context is not an
 * Activity. The identity comes from the verified session, if any, and codes come from the referral
 * code repository. Both are looked up again on every call.
 */
fun invitationReferralCodeSource(context: Context): InvitationReferralCodeSource? {
    val activity = context as? Activity ?: return null
    val container = (activity.application as ZendaLiaApplication).appContainer
    return object : InvitationReferralCodeSource {
        override suspend fun identity() =
            container.sessionRepository.loadVerifiedSession()?.referralCodeIdentity()

        override suspend fun getOrCreate(identity: ReferralCodeIdentity) =
            container.referralCodeRepository.getOrCreate(identity)
    }
}
