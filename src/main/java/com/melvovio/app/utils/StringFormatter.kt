package com.melvovio.app.utils

import com.melvovio.app.utils.localization.Localizer

object StringFormatter {
    /**
     * Formats the localized text of [id] with [args]; without a localized text the id is the format.
     */
    fun format(id: String, vararg args: Any?): String = String.format(Localizer.getString(id), *args)
}
