package com.melvovio.app.utils.appearance

import java.util.Hashtable

/**
 * The loaded appearance values, event values keyed as controlname_eventId
 */
class AppearanceStore {
    val appearance: MutableMap<String, String> = Hashtable()

    override fun toString(): String = "AppearanceStore$appearance"
}
