// Stand-in for the outside analytics service: events are only logged.
package com.melvovio.app.utils

object Analytics {
    fun log(vararg values: String) {
        Logger.d("Analytics", values.joinToString(", "))
    }
}
