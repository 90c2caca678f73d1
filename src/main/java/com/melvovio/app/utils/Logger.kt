/*
 * d logs at debug level through logging.Logger; Log.error writes error-level entries straight to
 * the Android log.
 */
package com.melvovio.app.utils

import com.melvovio.app.utils.logging.Logger as AppLogger

object Logger {
    fun d(tag: String, msg: String) {
        AppLogger.log(tag, msg)
    }

    object Log {
        fun error(tag: String, msg: String) {
            android.util.Log.e(tag, msg)
        }
    }
}
