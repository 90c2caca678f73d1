package com.melvovio.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.melvovio.app.TCApplication

/**
 * The current event; its id is kept in the app's preferences.
 */
class Event private constructor() {
    val eventId: String?
        get() = preferences().getString("event_id", null)

    private fun preferences(): SharedPreferences =
        TCApplication.context.getSharedPreferences("app", Context.MODE_PRIVATE)

    companion object {
        private val instance = Event()

        fun getInstance(): Event = instance
    }
}
