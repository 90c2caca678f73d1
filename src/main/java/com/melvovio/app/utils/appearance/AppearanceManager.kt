package com.melvovio.app.utils.appearance

import android.graphics.Color
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.db.DB
import com.melvovio.app.utils.logging.Logger
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import reactive.core.Single
import reactive.core.SingleObserver
import java.util.Hashtable

/**
 * Responsible for getting the appearance values for an appId
 */
object AppearanceManager {
    /**
     * This is null until a load succeeds; the getters return their fallbacks while it is null or
     * empty.
     */
    private var cache: AppearanceStore? = null

    private val defaultColor = Color.parseColor("#e3e3e3")

    /**
     * Missing values for these three keys resolve to black rather than gray.
     */
    private var titleFontColorKey = "titleFontColor"
    private var navigationColorKey = "navigationColor"
    private var textColorButtonsKey = "textcolorButtons"

    private val initCallback: SingleObserver<AppearanceStore>
        get() = object : SingleObserver<AppearanceStore> {
            override fun onSubscribe(d: Disposable) {
            }

            override fun onSuccess(appearanceCache: AppearanceStore) {
                Logger.log("Appearance", "Got appearance data : $appearanceCache")
                // The cache is replaced only when a load succeeds. On error the previous cache
                // stays, so earlier values keep being served.
                cache = appearanceCache
            }

            override fun onError(e: Throwable) {
                Logger.log("Appearance", "Initialization Failed : ${e.localizedMessage}")
            }

            override fun onComplete() {
                Logger.log("Appearance", "Initialization Successful")
            }
        }

    private fun fetchAppearance(appId: String, eventId: String) {
        val loader = AppearanceLoader()
        val eventsloader = EventAppearanceLoader()
        val loadAppearanceObservable = loader.load(eventId)
        val loadCustomAppearanceObservable = eventsloader.load(appId, eventId).doOnSuccess(Consumer { loader.onLoaded(it) })
        Single.zip(
                loadAppearanceObservable, loadCustomAppearanceObservable
        ).toObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).cache().subscribe(initCallback)

    }

    private fun loadAppearance(appId: String) {
        // An empty eventId loads the app-level appearance only.
        fetchAppearance(appId, "")
    }

    /**
     * Gets the appearance value from event appearance if available or choose the app appearance
     *
     * @param key is the value to get appearance for e.g backgroundColor
     * @return resolved value or empty string, the implementations needs to check for key
     */
    private fun resolveValue(key: String, eventId: String?): String {
        if (eventId != null && !eventId.isEmpty()) {
            // Event values are stored under "key_eventId", matching getAppearanceMap. For example,
            // "backgroundColor" with event "42" is read as "backgroundColor_42".
            val customValue = cache?.appearance?.get("""${key}_$eventId""") ?: ""
            if (customValue.isEmpty()) {
                // With no event value this falls back to the app value, and to "" when that is
                // missing too.
                return cache?.appearance?.get(key) ?: customValue
            }
            return customValue
        }
        return cache?.appearance?.get(key) ?: ""
    }

    private fun refreshEventAppearance(appId: String, eventId: String) {
        val loader = AppearanceLoader()
        val eventsloader = RefreshAppearanceLoader()
        val loadAppearanceObservable = loader.load(eventId)
        val fetchAppearanceObservable = eventsloader.load(appId, eventId).doOnSuccess(Consumer { loader.onLoaded(it) })
        Single.zip(
                loadAppearanceObservable, fetchAppearanceObservable
        ).toObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).cache().subscribe(initCallback)
    }

    private fun refreshAppearance(appId: String) {
        // An empty eventId refreshes the app-level appearance only.
        refreshEventAppearance(appId, "")
    }

    /**
     * Should be used to initialise and load the AppearanceManager with the default(App) appearance values from network/db
     * @param appId to set the context of which appearance to load
     */
    fun initAppearance(appId: String, eventid: String) {
        // toInt() throws NumberFormatException for a non-numeric appId. The network refresh runs
        // only for a positive id while connected; otherwise values are loaded locally.
        if (appId.toInt() > 0 && NetworkUtils.isConnected()) {
            refreshEventAppearance(appId, eventid)
        } else {
            fetchAppearance(appId, eventid)
        }
    }

    fun initialize(appId: String) {
        if (appId.toInt() > 0 && NetworkUtils.isConnected()) {
            refreshAppearance(appId)
        } else {
            loadAppearance(appId)
        }
    }

    /**
     * Builds the appearance map of an app, with event values keyed as controlname_eventId
     *
     * @param appId the app to read the appearance values for
     * @param eventId the event to read the appearance values for, skipped when empty
     */
    fun getAppearanceMap(appId: String, eventId: String): Hashtable<String, String> {
        val map: Hashtable<String, String> = Hashtable()
        val appData = DB.getListFromDb("appearance", "appid =?", arrayOf<String>(appId))
        for (i in appData) {
            val value = i.getString("value", false)
            // Hashtable rejects null keys and values, so rows without a value are skipped.
            if (value != null) {
                map[i.getString("controlname", false)] = value
            }
        }
        if (eventId.isEmpty()) {
            Logger.log("Appearance", "Event appearance cache skip as event id is empty")
        } else {
            // Event rows get an "_eventId" suffix, so they sit alongside the app rows in the same
            // map without overwriting them.
            val eventAppearanceData = DB.getListFromDb("eventappearance", "eventid =?", arrayOf(eventId))
            for (i in eventAppearanceData) {
                val value = i.getString("value", false)
                if (value != null) {
                    map[i.getString("controlname", false) + "_" + eventId] = value
                }
            }
        }
        return map
    }

    /**
     * Main function to get search and event appearance values based on a key
     * @param key is the key used to get value from db for values such as backgroundColor, should not be null
     * @param eventId the event
     * @return the resolved value, or the key itself when no appearance data is loaded
     */
    fun getString(key: String, eventId: String?): String? {
        // With no appearance data loaded, the key itself is returned rather than null or "".
        if (cache == null || cache!!.appearance.isEmpty()) {
            Logger.log("Appearance", "Error while get 1 : ResourceCache not found")
            return key
        }
        return resolveValue(key, eventId)
    }

    /**
     * Main function to get ARGB color values based on a key and query params
     * @param key is the key used to get value from db for values such as backgroundColor, should not be null
     * @param eventId the event
     * @return local color
     */
    fun getColor(key: String, eventId: String?): Int {
        // Stored values are hex without a leading '#'. For example, "ff0000" parses to 0xFFFF0000.
        // Color.parseColor throws IllegalArgumentException for any other format.
        val value: String
        if (cache == null || cache!!.appearance.isEmpty()) {
            Logger.log("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
            value = ""
        }else{
            value = resolveValue(key, eventId)
        }
        // With no value, text and navigation keys get black; every other key gets the light gray
        // default.
        if (value.isEmpty()) {
            return if (key == titleFontColorKey || key == navigationColorKey || key == textColorButtonsKey) {
                Color.BLACK
            } else {
                defaultColor
            }
        }

        //supports only hex values
        return Color.parseColor("#$value")
    }

    /**
     * Main function to get ARGB color values based on a key and query params
     * @param key is the key used to get value from db for values such as backgroundColor, should not be null
     * @param fallback color will be used when no value is found in DB for a given key. Ignored when value is -1
     * @param eventId the event
     * @return local color
     */
    fun getColor(key: String, eventId: String?, fallback: Int): Int {
        val value: String
        if (cache == null || cache!!.appearance.isEmpty()) {
            Logger.log("Appearance", "Error while get 4 : ResourceCache not found so returning default color")
            value = ""
        } else {
            value = resolveValue(key, eventId)
        }
        if (value.isEmpty()) {
            return if (key == titleFontColorKey || key == navigationColorKey || key == textColorButtonsKey) {
                Color.BLACK
            } else {
                // -1 is the "no fallback" sentinel. Since -1 is also 0xFFFFFFFF (opaque white),
                // white cannot be passed as a fallback and yields gray instead.
                if (-1 == fallback) {
                    defaultColor
                } else {
                    fallback
                }
            }
        }

        //supports only hex values
        return Color.parseColor("#$value")
    }

    fun findValue(controlname: String, appid: String, eventid: String?): String? {
        // quotes are doubled so the name stays inside its SQL string literal
        val escapedName = controlname.replace("'", "''")
        // The event row is tried first; the app row is used only when the event row has no value.
        var item: Contact = DB.getFirstObject("eventappearance", """controlname == '$escapedName' AND eventid""", eventid)
        if (!item.hasField("value")) {
            item = DB.getFirstObject("appearance", """controlname == '$escapedName' AND appid""", appid)
        }
        return if (item.hasField("value")) item.getString("value") else null
    }

    fun findColor(controlname: String, appid: String, eventid: String?, fallback: Int): Int {
        // quotes are doubled so the name stays inside its SQL string literal
        val escapedName = controlname.replace("'", "''")
        var item: Contact
        // A null or empty eventid skips the event table and reads only the app row.
        if (StringUtils.isEmpty(eventid)) {
            item = DB.getFirstObject("appearance", """controlname == '$escapedName' AND appid""", appid)
        } else {
            item = DB.getFirstObject("eventappearance", """controlname == '$escapedName' AND eventid""", eventid)
            if (!item.hasField("value")) {
                item = DB.getFirstObject("appearance", """controlname == '$escapedName' AND appid""", appid)
            }
        }

        return if (item.hasField("value")) {
            // A row that has a value field is expected to hold a non-null hex string without '#'.
            // A null value fails the !! and a non-hex value makes parseColor throw.
            Color.parseColor("#" + item.getString("value")!!)
        } else {
            if (controlname == "titleFontColor" || controlname == "navigationColor" || controlname == "textcolorButtons") {
                Color.BLACK
            } else {
                if (-1 == fallback) {
                    defaultColor
                } else {
                    fallback
                }
            }//gray default
        }
    }

}
