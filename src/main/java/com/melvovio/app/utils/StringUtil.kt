/*
 * Joins two strings with one space; a null part appears as the text null.
 */
package com.melvovio.app.utils

object StringUtil {
    fun concatenate(a: String?, b: String?): String = "$a $b"
}
