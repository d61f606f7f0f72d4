/*
 * Exposes PrinterActivity's editPaper method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.editPaperHandler
    get() = this::editPaper
