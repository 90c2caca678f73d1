// Stand-in for the outside analytics service: events are only logged and kept in memory.
package com.melvovio.app.utils

object Analytics {
    private const val MAX_EVENTS = 50

    /**
     * The last logged events, oldest first, each as its list of values.
     */
    val events: MutableList<List<String>> = ArrayList()

    fun log(vararg values: String) {
        Logger.d("Analytics", values.joinToString(", "))
        synchronized(events) {
            events.add(values.toList())
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }
    }
}
