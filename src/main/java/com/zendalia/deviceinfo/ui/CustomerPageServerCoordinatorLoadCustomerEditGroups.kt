/*
 * Builds the group choices for the customer edit form. It picks purchase or delivery from the
 * customer, lists the store's groups, and keeps those whose customerType equals that enum's name.
 * Each kept group becomes an option with a managed category id and its name.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.data.CustomerGroupRepository
import java.util.concurrent.CancellationException

internal suspend fun CustomerPageServerCoordinator.loadCustomerEditGroups(
    data: CustomerEditData,
    completed: (Result<List<CustomerEditGroupOption>>) -> Unit
) {
    try {
        // For example, a purchase customer keeps only groups whose customerType is "PURCHASE".
        val businessType = if (data.isPurchaseCustomer) {
            CustomerBusinessType.PURCHASE
        } else {
            CustomerBusinessType.DELIVERY
        }
        val groups = CustomerGroupRepository(repository.api).list(repository.expectedStoreId)
        completed(
            Result.success(
                groups
                    .filter { it.customerType == businessType.name }
                    .map { group ->
                        CustomerEditGroupOption(
                            managedCustomerCategoryId(businessType, group.id),
                            group.name
                        )
                    }
            )
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Unlike the keyboard load, this failure is only logged and returned, with no flash
        // message.
        Log.e("CustomerServer", "Unable to load customer edit groups", error)
        completed(Result.failure(error))
    }
}
