/*
 * Writes the message to the Android log at debug level under the tag.
 */
package com.melvovio.app.utils.logging

import android.util.Log

object Logger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
