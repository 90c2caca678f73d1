package com.melvovio.app.utils.appearance

import reactive.core.Single

/**
 * Gives a store that onLoaded fills with the values of another loader
 */
class AppearanceLoader {
    private val store = AppearanceStore()

    fun load(eventId: String): Single<AppearanceStore> = Single.fromCallable { store }

    fun onLoaded(map: Map<String, String>) {
        store.appearance.putAll(map)
    }
}
