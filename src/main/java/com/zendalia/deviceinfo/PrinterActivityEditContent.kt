/*
 * Exposes PrinterActivity's editContent method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.editContentHandler
    get() = this::editContent
