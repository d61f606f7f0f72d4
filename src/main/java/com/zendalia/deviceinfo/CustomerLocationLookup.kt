/*
 * Looks up customer location addresses for a store location payload by handing it to the injected
 * address source, returning that result unchanged.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.CustomerLocationAddresses
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload

internal class CustomerLocationLookup(
    private val locations: CustomerLocationAddresses
) {
    suspend operator fun invoke(payload: StoreCustomerLocationPayload): CustomerLocationAddressPayload? =
        locations.lookup(payload)
}
