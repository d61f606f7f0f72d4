/*
 * Exposes PrinterActivity's delete method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.deleteHandler
    get() = this::delete
