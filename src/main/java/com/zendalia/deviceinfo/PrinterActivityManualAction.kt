/*
 * Exposes PrinterActivity's manual method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.manualActionHandler
    get() = this::manual
