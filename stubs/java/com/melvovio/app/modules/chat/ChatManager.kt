// Stand-in for the chat service, which is outside this code: it keeps the registered listeners
// and tells them to refresh when refresh() is called.
package com.melvovio.app.modules.chat

import android.content.Context

object ChatManager {

    interface Listener {
        fun onRefresh()
    }

    private val listeners = ArrayList<Listener>()

    fun register(context: Context?, userId: String?, listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    fun refresh() {
        ArrayList(listeners).forEach { it.onRefresh() }
    }
}
