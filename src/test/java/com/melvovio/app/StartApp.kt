package com.melvovio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import appearance.server.AppearanceServer
import com.aventri.climateworks300001428.R
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.utils.appearance.AppearanceManager
import com.melvovio.app.utils.db.DB
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL
import java.nio.file.Paths
import java.util.Properties

/**
 * Starts the app from its launcher intent with the signed-in user of -Dstart.user (a properties
 * file: user_id, user_email, event_id) and the database rows of -Dstart.rows (a JSON object of
 * table name to rows), saves a screenshot to -Dstart.screenshot and prints the texts shown. With
 * -Dstart.appearance (a data file of the appearance server stand-in) it serves that file at the
 * configured appearance server address while the app starts.
 * Run it with `mvn test -Dtest=StartApp`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication() as TCApplication
        val user = Properties()
        System.getProperty("start.user")?.let { path -> File(path).reader().use { user.load(it) } }
        val preferences = application.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
        user.stringPropertyNames().forEach { preferences.putString(it, user.getProperty(it)) }
        preferences.commit()
        System.getProperty("start.rows")?.let { path ->
            val tables = JSONObject(File(path).readText())
            for (table in tables.keys()) {
                val rows = tables.getJSONArray(table)
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    DB.insert(table, row.keys().asSequence().associateWith { row.getString(it) })
                }
            }
        }
        val server = System.getProperty("start.appearance")?.let {
            AppearanceServer.start(URL(application.getString(R.string.appearance_server_url)).port, Paths.get(it))
        }
        // The application started before the user and rows were in place: start it again.
        application.onCreate()
        val label = "networking_label_my_contacts"
        for (i in 0 until 30) {
            if (AppearanceManager.getString(label, null) != label) break
            Thread.sleep(100)
        }

        val activity = start().get()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val screenshot = File(System.getProperty("start.screenshot", "target/start.png"))
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Title: " + activity.title)
        texts(activity).filter { it.isNotBlank() }.forEach { println(it) }
        println("Screenshot: " + screenshot.absolutePath)
        server?.stop()
        DB.close()
    }
}
