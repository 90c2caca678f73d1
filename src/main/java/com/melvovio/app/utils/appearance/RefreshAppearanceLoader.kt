package com.melvovio.app.utils.appearance

import com.aventri.climateworks300001428.R
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.db.DB
import org.json.JSONArray
import reactive.core.Single
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Hashtable

/**
 * Replaces the app's and the event's appearance rows in the DB with the appearance server's, then
 * loads them. The server answers GET /appearance?appid=.. and GET /eventappearance?eventid=.. with
 * a JSON array of {"controlname", "value"}.
 */
class RefreshAppearanceLoader {
    fun load(appId: String, eventId: String): Single<Hashtable<String, String>> = Single.fromCallable {
        val baseUrl = TCApplication.context.getString(R.string.appearance_server_url)
        val appRows = fetch("$baseUrl/appearance?appid=$appId")
        // An empty eventId skips the event rows.
        val eventRows = if (eventId.isEmpty()) null else fetch("$baseUrl/eventappearance?eventid=$eventId")
        replaceRows("appearance", "appid", appId, appRows)
        if (eventRows != null) {
            replaceRows("eventappearance", "eventid", eventId, eventRows)
        }
        AppearanceManager.getAppearanceMap(appId, eventId)
    }

    private fun fetch(url: String): JSONArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Appearance server answered ${connection.responseCode} for $url")
            }
            return JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    private fun replaceRows(table: String, idColumn: String, id: String, rows: JSONArray) {
        DB.delete(table, "$idColumn = ?", arrayOf(id))
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            DB.insert(table, mapOf(idColumn to id, "controlname" to row.getString("controlname"), "value" to row.getString("value")))
        }
    }
}
