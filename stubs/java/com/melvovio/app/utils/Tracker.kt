// Stand-in for the outside analytics service; logs through Analytics.
package com.melvovio.app.utils

object Tracker {
    fun setProperty(key: String, value: String) = Analytics.log("property", key, value)

    fun logEvent(vararg values: String) = Analytics.log(*values)
}
