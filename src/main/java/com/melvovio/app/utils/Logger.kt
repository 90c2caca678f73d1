package com.melvovio.app.utils

import com.melvovio.app.utils.logging.Logger as AppLogger

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        AppLogger.log(tag, msg)
    }

    object Log {
        @JvmStatic
        fun error(tag: String, msg: String) {
            android.util.Log.e(tag, msg)
        }
    }
}
