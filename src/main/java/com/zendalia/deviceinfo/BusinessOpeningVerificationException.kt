/*
 * Wraps a failure met while checking a saved opening request.
 */
package com.zendalia.deviceinfo

internal class BusinessOpeningVerificationException(cause: Exception) : Exception(cause)
