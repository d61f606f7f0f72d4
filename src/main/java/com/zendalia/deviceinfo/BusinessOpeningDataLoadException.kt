/*
 * Pairs a load failure with the data source it came from.
 */
package com.zendalia.deviceinfo

internal class BusinessOpeningDataLoadException(
    val source: BusinessOpeningDataSource,
    cause: Exception
) : Exception(cause)
