/*
 * Checks requiresEmployeeGate against sessions built from one allowed, server-verified employee
 * payload, changing one field per case. Only the allowed employee and the owner are let through; a
 * wrong store, a status other than ALLOWED, a missing payload, an unverified session, a pending
 * password setup or a pending cancellation each gate.
 */
package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionVerificationStatus
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmployeeEntryPolicyTest {
    private val employee = EmployeeAccessPayload(
        userId = "u1",
        storeId = "s1",
        memberRole = "EMPLOYEE",
        enabled = true,
        status = "ALLOWED",
        protocolVersion = 1,
    )

    /**
     * The session always carries user u1 and store s1, so a payload whose storeId differs from s1
     * no longer matches the session's store.
     */
    private fun session(
        access: EmployeeAccessPayload?,
        status: SessionVerificationStatus = SessionVerificationStatus.SERVER_VERIFIED,
        route: EntryRoute = EntryRoute.APP_HOME,
        passwordSetupRequired: Boolean = false,
    ) = SessionSnapshot("u1", "+8613800138000", "s1", route, null, status, accessContext = access, passwordSetupRequired = passwordSetupRequired)

    @Test
    fun onlyAnAllowedServerVerifiedEmployeeOrTheOwnerEntersTheHome() {
        assertFalse(requiresEmployeeGate(session(employee)))
        // The owner passes even when unverified and with protocolVersion 0, so for OWNER these
        // checks do not gate.
        assertFalse(requiresEmployeeGate(session(employee.copy(memberRole = "OWNER", protocolVersion = 0), SessionVerificationStatus.UNVERIFIED)))
        assertTrue(requiresEmployeeGate(session(employee, SessionVerificationStatus.UNVERIFIED)))
        // storeId s2 against the session's s1.
        assertTrue(requiresEmployeeGate(session(employee.copy(storeId = "s2"))))
        assertTrue(requiresEmployeeGate(session(employee.copy(status = "ON_LEAVE"))))
        assertTrue(requiresEmployeeGate(session(null)))
        // A pending password setup or cancellation gates every route, even a non-home one.
        assertTrue(requiresEmployeeGate(session(employee, route = EntryRoute.STORE_PROFILE_REQUIRED, passwordSetupRequired = true)))
        assertTrue(requiresEmployeeGate(session(employee.copy(cancellationState = "PENDING"), route = EntryRoute.STORE_PROFILE_REQUIRED)))
    }
}
