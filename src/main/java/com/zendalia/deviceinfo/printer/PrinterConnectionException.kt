/*
 * An IOException for printer connection failures, with an uncertain flag that defaults to false.
 */
package com.zendalia.deviceinfo.printer

import java.io.IOException

class PrinterConnectionException(
    message: String,
    val uncertain: Boolean = false
) : IOException(message)
