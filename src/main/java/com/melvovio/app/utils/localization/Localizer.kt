package com.melvovio.app.utils.localization

import com.melvovio.app.utils.Event
import com.melvovio.app.utils.appearance.AppearanceManager

/**
 * Localized texts and colours of the current event, read through the AppearanceManager.
 */
object Localizer {
    fun getString(key: String): String {
        val value = AppearanceManager.getString(key, Event.getInstance().eventId)
        // Without a localized value the key itself is shown.
        return if (value.isNullOrEmpty()) key else value
    }

    fun localize(key: String): String = getString(key)

    fun getColor(key: String): Int = AppearanceManager.getColor(key, Event.getInstance().eventId)

    fun color(key: String): Int = getColor(key)
}
