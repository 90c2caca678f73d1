/*
 * Every text lookup here returns Localizer.getString, so a key with no localized value comes back
 * as itself; every colour lookup returns Localizer.getColor.
 */
package com.melvovio.app.utils

import com.melvovio.app.utils.localization.Localizer as AppLocalizer

/**
 * The localization calls under their older names; all of them go to utils.localization.Localizer.
 */
object LocalizationUtils {
    fun get(key: String): String = AppLocalizer.getString(key)

    object Localizer {
        @JvmStatic
        fun getString(key: String): String = AppLocalizer.getString(key)

        fun localize(key: String): String = AppLocalizer.getString(key)

        fun getLocalizedString(key: String): String = AppLocalizer.getString(key)

        fun getLocalized(key: String): String = AppLocalizer.getString(key)

        // getColor, parseColor and getValue all return the same colour lookup for the key.
        @JvmStatic
        fun getColor(key: String): Int = AppLocalizer.getColor(key)

        fun parseColor(key: String): Int = AppLocalizer.getColor(key)

        fun getValue(key: String): Int = AppLocalizer.getColor(key)
    }
}
