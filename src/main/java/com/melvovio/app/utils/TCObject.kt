/*
 * Gives Contact, the row of string values, the second name TCObject.
 */
package com.melvovio.app.utils

typealias TCObject = Contact
