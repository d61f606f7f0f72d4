/*
 * Declares the download link that the card copies and encodes.
 */
@file:JvmName("EmployeeDownloadCardViewKt")

package com.zendalia.deviceinfo.ui

const val EMPLOYEE_DOWNLOAD_URL = "https://downloads.example/employee/"
