/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.zendalia.deviceinfo

class ShowCollectionDepositBackport
