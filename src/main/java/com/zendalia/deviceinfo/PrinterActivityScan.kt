/*
 * Exposes PrinterActivity's scan method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.scanHandler
    get() = this::scan
