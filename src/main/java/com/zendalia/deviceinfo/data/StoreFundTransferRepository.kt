/*
 * Forwards store fund-transfer calls to the API client without mapping: one reads the transfer
 * context, the other submits a request and returns the created record.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import com.zendalia.deviceinfo.data.network.FundTransferRecordPayload
import com.zendalia.deviceinfo.data.network.FundTransferRequest

class StoreFundTransferRepository(private val api: EggApiClient) {
  suspend fun context(): FundTransferContextPayload = api.fundTransferContext()
  suspend fun create(request: FundTransferRequest): FundTransferRecordPayload = api.createFundTransfer(request)
}
