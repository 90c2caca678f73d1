package com.melvovio.app.utils.appearance

import reactive.core.Single
import java.util.Hashtable

/**
 * Loads the appearance values stored in the DB
 */
class EventAppearanceLoader {
    fun load(appId: String, eventId: String): Single<Hashtable<String, String>> =
        Single.fromCallable { AppearanceManager.getAppearanceMap(appId, eventId) }
}
