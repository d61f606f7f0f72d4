/*
 * Fetches the customer risk warning for one store. The session's user is bound on the first
 * lookup, and user, active store and live STORE_MANAGEMENT access are checked both before and
 * after the network call.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.CustomerRiskWarningPayload

class OnlineCustomerRiskWarningSource(
    private val container: AppContainer,
    private val expectedStore: String,
) : CustomerRiskWarningSource {
    /** Account bound on the first lookup; later checks compare the session against it. */
    private var account: String? = null

    override suspend fun lookup(): CustomerRiskWarningPayload {
        val bound = container.sessionRepository.loadVerifiedSession()
            ?: throw IllegalArgumentException("请重新登录")
        if (account == null) account = bound.userId
        if (!isCurrent()) throw IllegalStateException("账号、店铺或权限已变化，请返回后重新打开")
        val payload = container.trackingApi.customerRiskWarning()
        // The session may change while the request is in flight, so it is checked again, along
        // with the payload's own store id.
        if (!isCurrent() || payload.storeId != expectedStore) {
            throw IllegalStateException("账号或店铺已变化，请返回后重新打开")
        }
        // Only an INSUFFICIENT_DATA status with a non-blank message is accepted; any other status
        // fails as a malformed response.
        if (payload.status != "INSUFFICIENT_DATA" || payload.message.isBlank()) {
            throw IllegalArgumentException("智能预警响应格式不正确，请重试")
        }
        return payload
    }

    override suspend fun isCurrent(): Boolean {
        val session = container.sessionRepository.loadVerifiedSession() ?: return false
        val access = session.accessContext
        return session.userId == account && session.activeStoreId == expectedStore &&
            access?.hasLive("STORE_MANAGEMENT") == true
    }
}
