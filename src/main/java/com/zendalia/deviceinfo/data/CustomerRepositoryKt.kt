/*
 * Defines a shared constant of 20 used as the customer page size.
 */
package com.zendalia.deviceinfo.data

const val CUSTOMER_PAGE_SIZE = 20
