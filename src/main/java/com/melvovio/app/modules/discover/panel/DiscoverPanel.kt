/*
 * Reads and writes the networking settings and the list sort order in the private "app"
 * preferences file, fetched anew through the application context on each access. Setting sortOrder
 * saves the value and then calls a snapshot of the registered listeners; ContactViewModel
 * registers one to re-sort or re-post its lists. The boolean settings default to true and are
 * saved with apply, which writes to disk asynchronously.
 */
package com.melvovio.app.modules.discover.panel

import android.content.Context
import android.content.SharedPreferences
import com.melvovio.app.TCApplication

/**
 * The stored sort order of the networking lists and the networking settings, kept in the app's
 * preferences.
 */
object DiscoverPanel {
    private const val KEY_SORT_ORDER = "networking_sort_order"
    private const val KEY_DISCOVERABLE = "networking_discoverable"
    private const val KEY_SHOW_INTERESTS = "networking_show_interests"
    private const val KEY_SHOW_NOTES = "networking_show_notes"

    private val sortOrderListeners = ArrayList<(String) -> Unit>()

    /**
     * Needs TCApplication.onCreate to have set the context before the first access.
     */
    private val preferences: SharedPreferences
        get() = TCApplication.context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Setting the sort order stores it and tells the sort listeners.
     */
    var sortOrder: String
        get() = preferences.getString(KEY_SORT_ORDER, null) ?: "SORT_DEFAULT"
        set(value) {
            saveSortOrder(value)
            // Iterating over a copy lets a listener add or remove listeners while it is being
            // notified.
            ArrayList(sortOrderListeners).forEach { it(value) }
        }

    var discoverable: Boolean
        get() = preferences.getBoolean(KEY_DISCOVERABLE, true)
        set(value) = preferences.edit().putBoolean(KEY_DISCOVERABLE, value).apply()

    var showInterests: Boolean
        get() = preferences.getBoolean(KEY_SHOW_INTERESTS, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_INTERESTS, value).apply()

    var showNotes: Boolean
        get() = preferences.getBoolean(KEY_SHOW_NOTES, true)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_NOTES, value).apply()

    /**
     * Stores the sort order without telling the listeners.
     */
    fun saveSortOrder(order: String) {
        preferences.edit().putString(KEY_SORT_ORDER, order).apply()
    }

    fun addSortOrderListener(listener: (String) -> Unit) {
        // Listeners are compared by equality, so the same lambda instance is added only once and
        // can later be removed.
        if (!sortOrderListeners.contains(listener)) {
            sortOrderListeners.add(listener)
        }
    }

    fun removeSortOrderListener(listener: (String) -> Unit) {
        sortOrderListeners.remove(listener)
    }
}
