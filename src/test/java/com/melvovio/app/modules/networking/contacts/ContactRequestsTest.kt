/*
 * Robolectric tests of the contact requests screen, opened from the launcher's request counter,
 * which shows pending contacts as a stack of cards. Tapping skip, decline or connect, or dragging
 * the top card, moves on to the next card. The tests then read each contact's status from the
 * contacts table, and check the viewYouAreSet view once no card is left. The last test answers a
 * card while DiscoverPanel.discoverable is false. The database is closed after each test.
 */
package com.melvovio.app.modules.networking.contacts

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.db.DB
import com.melvovio.app.views.LoopdSwipeAdapterView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ContactRequestsTest {

    @After
    fun closeDatabase() {
        DB.close()
    }

    private fun openRequests(list: TCActivity): TCActivity {
        list.findViewById<View>(R.id.viewContactRequest).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ContactRequestsFragment::class.java.name, intent.getStringExtra("fragment"))
        // The intent from the counter click is started as a real activity so its cards can be
        // used.
        return start(intent).get()
    }

    /**
     * selectedView is the card on top of the stack; the !! fails the test when no card is left.
     */
    private fun topCard(activity: TCActivity) = activity.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).selectedView!!

    private fun tap(activity: TCActivity, id: Int) {
        topCard(activity).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * A whole drag happens at one timestamp and y of 300, starting at x 100: a negative dx drags
     * left, a positive one drags right.
     */
    private fun drag(activity: TCActivity, dx: Float) {
        val card = topCard(activity)
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f + dx, MotionEvent.ACTION_UP to 100f + dx).forEach { (action, x) ->
            card.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300f, 0))
        }
        idle()
    }

    /**
     * Reads status from the first contacts row with this id; null means the row holds no status.
     */
    private fun status(id: String) = DB.getFirstObject("contacts", "id", id)["status"]

    @Test
    fun pendingRequestsAreConnectedDeclinedOrSkipped() {
        signIn()
        contact("1", "Ada", "Lovelace", "connected")
        contact("2", "Linus", "Torvalds", "pending", "function" to "Maintainer", "company" to "Linux", "interests" to "C,Git")
        contact("3", "Ken", "Thompson", "pending")
        contact("4", "Dennis", "Ritchie", "pending")
        contact("5", "Brian", "Kernighan", "pending")
        val list = start().get()
        // Four of the five contacts are pending.
        assertEquals("4", list.findViewById<TextView>(R.id.tvContactRequestCount).text.toString())
        val requests = openRequests(list)

        // Cards come highest id first here: contact 5 is on top, then 4, 3 and 2.
        assertTrue(texts(topCard(requests)).contains("Brian Kernighan"))
        tap(requests, R.id.tvSkip)
        assertTrue(texts(topCard(requests)).contains("Dennis Ritchie"))
        tap(requests, R.id.ivDecline)
        // A 200-pixel drag left answers Ken the same way decline did Dennis.
        drag(requests, -200f)
        assertTrue(texts(topCard(requests)).containsAll(listOf("Linus Torvalds", "Maintainer at Linux", "C", "Git")))
        tap(requests, R.id.ivConnect)

        assertEquals(View.VISIBLE, requests.findViewById<View>(R.id.viewYouAreSet).visibility)
        // Skipped Brian stays pending, declined Dennis and left-dragged Ken lose their status, and
        // Linus becomes connected.
        assertEquals(listOf("pending", null, null, "connected"), listOf("5", "4", "3", "2").map { status(it) })
        assertEquals(Activity.RESULT_OK, shadowOf(requests).resultCode)
        // The result is handed to the list by hand, because the two activities were started
        // separately.
        shadowOf(list).receiveResult(requests.intent, shadowOf(requests).resultCode, shadowOf(requests).resultIntent)
        idle()
        // Only the skipped contact 5 is still pending, so the count drops from 4 to 1, and Linus
        // joins Ada among my contacts.
        assertEquals("1", list.findViewById<TextView>(R.id.tvContactRequestCount).text.toString())
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("networking_label_my_contacts (2)", "Linus")))
    }

    @Test
    fun skippingTheLastCardShowsYouAreSetAndDraggingRightConnects() {
        signIn()
        contact("1", "Linus", "Torvalds", "pending", "imageurl" to "http://127.0.0.1:9/linus.png")
        contact("2", "Ken", "Thompson", "pending")
        val requests = openRequests(start().get())

        // A 40-pixel drag right leaves Ken, the top card, in place.
        drag(requests, 40f)
        assertTrue(texts(topCard(requests)).contains("Ken Thompson"))
        // A 200-pixel drag right connects Ken and brings Linus to the top.
        drag(requests, 200f)
        // Linus has an imageurl, so his card hides the default profile view.
        assertEquals(View.GONE, topCard(requests).findViewById<View>(R.id.ivDefaultProfile).visibility)
        tap(requests, R.id.tvSkip)

        // Skipping the last card leaves the stack empty; the skipped contact keeps its pending
        // status.
        assertEquals(View.VISIBLE, requests.findViewById<View>(R.id.viewYouAreSet).visibility)
        assertEquals(listOf("pending", "connected"), listOf("1", "2").map { status(it) })
    }

    @Test
    fun withNoPendingRequestTheScreenShowsYouAreSet() {
        signIn()
        // Started straight from an intent, with no pending contact stored.
        val requests = start(Intent().putExtra("fragment", ContactRequestsFragment::class.java.name)).get()

        assertEquals(View.VISIBLE, requests.findViewById<View>(R.id.viewYouAreSet).visibility)
        assertEquals(View.GONE, requests.findViewById<View>(R.id.contactRequestsView).visibility)
    }

    @Test
    fun answeringWhileNotDiscoverableOffersTheSettings() {
        signIn()
        contact("1", "Linus", "Torvalds", "pending")
        // discoverable is set on the DiscoverPanel object before the screens start.
        DiscoverPanel.discoverable = false
        val requests = openRequests(start().get())

        // Connect is tapped on the only card while the app is not discoverable.
        tap(requests, R.id.ivConnect)

        // The answer is held back: the status stays pending and an AlertDialog asks first.
        assertEquals("pending", status("1"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's positive button starts TCActivity showing SettingsFragment.
        idle()
        assertEquals(SettingsFragment::class.java.name, shadowOf(requests).nextStartedActivity.getStringExtra("fragment"))
    }
}
