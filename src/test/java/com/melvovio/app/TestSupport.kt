/*
 * Helpers the Robolectric tests share. They write the signed-in user and event id into the "app"
 * shared preferences and insert contact rows through DB. They start TCActivity and run what the
 * main looper has queued, and they collect the texts a screen shows. Tests seed preferences and
 * rows first and then call start, so the screen finds them when it is built.
 */
package com.melvovio.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.db.DB
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the tests: the signed-in user, database rows, the start and what a screen shows. */
object TestSupport {

    fun signIn(userId: String = "me", email: String? = "me@example.com") {
        // commit writes synchronously, so the values are in place before the next step reads them;
        // a null email removes the key.
        TCApplication.context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
            .putString("user_id", userId).putString("user_email", email).commit()
    }

    fun atEvent(eventId: String?) {
        // A null eventId removes the key, because putString with null acts as remove.
        TCApplication.context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("event_id", eventId).commit()
    }

    fun contact(id: String, firstname: String?, name: String, status: String?, vararg extra: Pair<String, String>) {
        // The map plus extra lets an extra pair replace one of the four base columns, since later
        // keys win; null firstname or status go in as nulls.
        DB.insert("contacts", mapOf("id" to id, "firstname" to firstname, "name" to name, "status" to status) + extra)
    }

    fun launcherIntent(): Intent {
        val context = TCApplication.context
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // The activity is resolved for MAIN with the LAUNCHER category inside this package; the !!
        // fails the test when none is registered.
        val activity = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return intent.setClassName(activity.packageName, activity.name)
    }

    fun start(intent: Intent = launcherIntent()): ActivityController<TCActivity> {
        // setup takes the activity through create, start, post-create, resume and visible.
        val controller = Robolectric.buildActivity(TCActivity::class.java, intent).setup()
        // Runs what was posted during setup, so views are filled before the test reads them.
        idle()
        return controller
    }

    fun idle() {
        // Runs every task already due on the main looper at the current clock time.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the background search task, then runs what it posted. */
    fun awaitTasks() {
        var waits = 0
        // Polls up to 500 times at 5 ms, about 2.5 s. It idles between polls so main-thread
        // messages keep running while the search task works.
        while (BackgroundTaskUtil.isTaskRunning("TASK_SEARCH") && waits++ < 500) {
            Thread.sleep(5)
            idle()
        }
        // A final idle runs what the task posted as it finished; it runs even when the wait gave
        // up.
        idle()
    }

    /** The texts of the visible text views under a view, in layout order. */
    fun texts(view: View): List<String> {
        // isShown also checks the ancestors, so a view under a hidden parent adds nothing.
        if (!view.isShown) return emptyList()
        // Subclasses such as Button and EditText count as text views, and they end the descent
        // there.
        if (view is TextView) return listOf(view.text.toString())
        if (view !is ViewGroup) return emptyList()
        // Children are walked depth-first in index order.
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    /**
     * Action bar items lie outside android.R.id.content; tests that need them search the decor
     * view instead.
     */
    fun texts(activity: TCActivity): List<String> = texts(activity.findViewById<View>(android.R.id.content))
}
