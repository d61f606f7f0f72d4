/*
 * Private IOException subclass with no message, so only this file can use it.
 */
package com.zendalia.deviceinfo.data.network

import java.io.IOException

internal class FileSizeLimitException : IOException()
