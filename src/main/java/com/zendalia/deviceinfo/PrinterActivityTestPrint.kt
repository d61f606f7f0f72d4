/*
 * Exposes PrinterActivity's testPrint method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.testPrintHandler
    get() = this::testPrint
