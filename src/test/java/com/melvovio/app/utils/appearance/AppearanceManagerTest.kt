/*
 * Checks how AppearanceManager fills, stores and resolves per-app and per-event display values.
 * Online it fetches them from a local AppearanceServer, and offline it reads them from the
 * appearance and eventappearance tables. The values are served through getString, getColor,
 * findValue, findColor, Localizer and StringFormatter. Fetches finish on a worker thread, so tests
 * poll with await until a value resolves or a failure log appears. Rows are seeded straight into
 * DB with row and read back sorted with rows; tearDown stops the server, nulls the cache by
 * reflection and closes DB.
 */
package com.melvovio.app.utils.appearance

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.widget.Button
import appearance.server.AppearanceServer
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCApplication
import com.melvovio.app.TestSupport.atEvent
import com.melvovio.app.TestSupport.start
import com.melvovio.app.modules.formsuccess.FormSuccessFragmentTest
import com.melvovio.app.utils.StringFormatter
import com.melvovio.app.utils.db.DB
import com.melvovio.app.utils.localization.Localizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppearanceManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Null unless a test starts a server, so the stop in tearDown is skipped for the others.
     */
    private var server: AppearanceServer? = null

    /**
     * The gray that getColor gives for backgroundColor when no usable default is passed.
     */
    private val gray = Color.parseColor("#e3e3e3")

    @After
    fun tearDown() {
        server?.stop()
        // The cache lives in an object the next tests share: leave it as a fresh start has it.
        AppearanceManager::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(AppearanceManager, null)
        DB.close()
    }

    @Test
    fun startFetchesFromTheServerStoresTheRowsAndScreensShowEventValuesFirst() {
        awaitFailures(1) // the start's own try, made before the server ran
        // These rows belong to app 1, app 2 and event 42; the fetch must replace the app 1 and
        // event 42 rows and leave app 2's alone.
        row("appearance", "1", "old", "x")
        row("appearance", "2", "keep", "y")
        row("eventappearance", "42", "stale", "z")
        val data = folder.newFile("appearance.csv")
        // Each line is table, id, control name and value; the server also serves app 2 and event
        // 43 values that the fetch is not expected to store.
        data.writeText(
            "appearance,1,general_action_done,Done!\nappearance,1,buttonBackgroundColor,00ff00\n" +
                "appearance,1,textcolorButtons,0000ff\nappearance,2,general_action_done,Other app\n" +
                "eventappearance,42,general_action_done,Fertig\neventappearance,43,textcolorButtons,ff0000\n"
        )
        server = AppearanceServer.start(8089, data.toPath())
        // Makes 42 the current event, so its values are fetched and take precedence over app 1's.
        atEvent("42")

        // Rerunning onCreate starts the appearance fetch again, now with the server up.
        RuntimeEnvironment.getApplication().onCreate()
        // Until the fetch lands, getString returns the key itself, so a changed
        // general_action_done for event 42 marks completion.
        await { AppearanceManager.getString("general_action_done", "42") != "general_action_done" }

        val done = start(FormSuccessFragmentTest.intent()).get().findViewById<Button>(R.id.bt_done)
        assertEquals("Fertig", done.text.toString())
        // Six-digit hex values get full alpha, so 0000ff becomes 0xff0000ff.
        assertEquals(0xff0000ff.toInt(), done.currentTextColor)
        assertEquals(0xff00ff00.toInt(), (done.background as GradientDrawable).color!!.defaultColor)
        // App 1's old row is gone and its three server rows are stored; app 2 keeps its local row,
        // and the server's app 2 value is not stored.
        assertEquals(
            listOf("1:buttonBackgroundColor=00ff00", "1:general_action_done=Done!", "1:textcolorButtons=0000ff", "2:keep=y"),
            rows("appearance", "appid")
        )
        // Event 42's stale row is replaced, and event 43's server row is not stored.
        assertEquals(listOf("42:general_action_done=Fertig"), rows("eventappearance", "eventid"))
    }

    @Test
    fun offlineTheValuesComeFromTheTablesEventValueBeforeAppValue() {
        val connectivity = TCApplication.context.getSystemService(ConnectivityManager::class.java)
        // With no network, initAppearance has to read the seeded tables.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        row("appearance", "1", "title", "App title")
        row("appearance", "1", "count", "%d contacts")
        row("appearance", "1", "backgroundColor", "112233")
        row("appearance", "1", "textcolor", "445566")
        row("eventappearance", "42", "title", "Event title")
        // An empty event value is returned as is by getString, while Localizer falls back to the
        // key.
        row("eventappearance", "42", "subtitle", "")
        row("eventappearance", "42", "backgroundColor", "223344")
        row("eventappearance", "43", "title", "Other event")
        atEvent("42")

        AppearanceManager.initAppearance("1", "42")
        await { AppearanceManager.getString("title", "42") != "title" }

        assertEquals("Event title", AppearanceManager.getString("title", "42"))
        assertEquals("App title", AppearanceManager.getString("title", null))
        // Event 43 has a row, yet only event 42 was loaded, so 43 falls back to the app value.
        assertEquals("App title", AppearanceManager.getString("title", "43"))
        assertEquals("", AppearanceManager.getString("subtitle", "42"))
        assertEquals(0xff223344.toInt(), AppearanceManager.getColor("backgroundColor", "42"))
        // textcolor has no event 42 row, so the app value wins over the red default.
        assertEquals(0xff445566.toInt(), AppearanceManager.getColor("textcolor", "42", Color.RED))
        assertEquals("Event title", Localizer.getString("title"))
        assertEquals("subtitle", Localizer.getString("subtitle"))
        // count's value is a format string, so %d with 3 gives "3 contacts".
        assertEquals("3 contacts", StringFormatter.format("count", 3))
        // The map merges app keys as they are with event 42's keys suffixed _42; event 43's row is
        // left out.
        assertEquals(
            mapOf(
                "title" to "App title", "count" to "%d contacts", "backgroundColor" to "112233", "textcolor" to "445566",
                "title_42" to "Event title", "subtitle_42" to "", "backgroundColor_42" to "223344"
            ),
            AppearanceManager.getAppearanceMap("1", "42")
        )
        assertEquals("Event title", AppearanceManager.findValue("title", "1", "42"))
        assertEquals("445566", AppearanceManager.findValue("textcolor", "1", "42"))
        assertEquals("App title", AppearanceManager.findValue("title", "1", null))
        // A key in neither table gives null, not the key.
        assertNull(AppearanceManager.findValue("it's missing", "1", "42"))
    }

    @Test
    fun appIdZeroReadsTheTablesWhileConnectedAndAFailedRefreshKeepsThem() {
        row("appearance", "0", "title", "App zero")

        // App id 0 reads the tables even while connected.
        AppearanceManager.initialize("0")
        await { AppearanceManager.getString("title", null) != "title" }
        assertEquals("App zero", AppearanceManager.getString("title", null))

        // Connected with app id 1 and no server: the refresh fails, so the zip gives no store.
        AppearanceManager.initAppearance("1", "")
        awaitFailures(2)
        // The failed refresh leaves the earlier values in place.
        assertEquals("App zero", AppearanceManager.getString("title", null))
    }

    @Test
    fun colourFallbacks() {
        // With no rows, getString returns the key itself.
        assertEquals("backgroundColor", AppearanceManager.getString("backgroundColor", "42"))
        // These three colours resolve to black whatever default is passed, through getColor and
        // findColor alike.
        for (key in listOf("titleFontColor", "navigationColor", "textcolorButtons")) {
            assertEquals(Color.BLACK, AppearanceManager.getColor(key, "42"))
            assertEquals(Color.BLACK, AppearanceManager.getColor(key, "42", Color.RED))
            assertEquals(Color.BLACK, AppearanceManager.findColor(key, "1", "42", Color.RED))
        }
        assertEquals(gray, AppearanceManager.getColor("backgroundColor", "42"))
        // For backgroundColor a passed default wins, except -1, which acts like no default and
        // gives the gray.
        assertEquals(Color.RED, AppearanceManager.getColor("backgroundColor", "42", Color.RED))
        assertEquals(gray, AppearanceManager.getColor("backgroundColor", "42", -1))
        assertEquals(Color.RED, AppearanceManager.findColor("backgroundColor", "1", "42", Color.RED))
        assertEquals(gray, AppearanceManager.findColor("backgroundColor", "1", "42", -1))

        row("appearance", "1", "backgroundColor", "112233")
        row("eventappearance", "42", "backgroundColor", "223344")
        // Event 42 has a row, so its colour wins; an empty event id, or event 43 with no row,
        // falls back to app 1's colour.
        assertEquals(0xff223344.toInt(), AppearanceManager.findColor("backgroundColor", "1", "42", Color.RED))
        assertEquals(0xff112233.toInt(), AppearanceManager.findColor("backgroundColor", "1", "", Color.RED))
        assertEquals(0xff112233.toInt(), AppearanceManager.findColor("backgroundColor", "1", "43", Color.RED))
    }

    private fun row(table: String, id: String, controlname: String, value: String) {
        // App rows are keyed by appid and event rows by eventid; any table other than appearance
        // is treated as an event table.
        val idColumn = if (table == "appearance") "appid" else "eventid"
        DB.insert(table, mapOf(idColumn to id, "controlname" to controlname, "value" to value))
    }

    /**
     * Sorting makes the comparison independent of row order.
     */
    private fun rows(table: String, idColumn: String): List<String> =
        DB.getListFromDb(table, null, null).map { "${it[idColumn]}:${it["controlname"]}=${it["value"]}" }.sorted()

    /** AppearanceManager delivers on a worker thread. */
    private fun await(condition: () -> Boolean) {
        // Polls every 10 ms for up to five seconds and fails with "timed out" once past the
        // deadline.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun awaitFailures(count: Int) = await {
        // Counts failure logs under the Appearance tag; >= lets extra failures from earlier calls
        // pass.
        ShadowLog.getLogsForTag("Appearance").count { it.msg.startsWith("Initialization Failed") } >= count
    }
}
