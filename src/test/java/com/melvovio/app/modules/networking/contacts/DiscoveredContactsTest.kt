/*
 * Drives the discovered-contacts screen under Robolectric. Each test signs in and seeds three
 * contacts, then opens the list from the start screen's discover button and compares every row's
 * visible text. The helpers read rows off the RecyclerView, find a row by its joined text and
 * click a view inside it. Each click is followed by idle so the list has rebound before the next
 * read. The tests cover connect and accept, the nearby sub-list and back navigation, recreation,
 * reload counts, a failed connect, pull to refresh, search and sort; DB is closed after each one.
 */
package com.melvovio.app.modules.networking.contacts

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TestSupport.awaitTasks
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.StringFormatter
import com.melvovio.app.utils.db.DB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tall screen qualifier matters because rows reads only the RecyclerView's attached children,
 * so every seeded row has to fit on screen to be counted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class DiscoveredContactsTest {

    private val header = "networking_label_discovered_contacts"
    /**
     * Each row string is initials, first name, last name and the action label, joined the way
     * shown builds them; ann and pen are seeded as nearby, nobody is not.
     */
    private val ann = "AO Ann Other networking_label_connect"
    private val nobody = "NY Nobody Yet networking_label_connect"
    private val pen = "PD Pen Ding networking_label_accept_request"

    @Before
    fun contacts() {
        signIn()
        // Contact 5 has no status and no nearby flag, 6 is nearby with no status, and 7 is nearby
        // and pending, so its button accepts rather than connects.
        contact("5", "Nobody", "Yet", null)
        contact("6", "Ann", "Other", null, "nearby" to "1")
        contact("7", "Pen", "Ding", "pending", "nearby" to "1")
    }

    @After
    fun closeDatabase() {
        DB.close()
    }

    /** From the start, the discover button's search, which opens the discovered list. */
    private fun openDiscovered(): TCActivity = discover(start().get())

    private fun discover(activity: TCActivity): TCActivity {
        activity.findViewById<View>(R.id.discoverInfoButton).performClick()
        idle()
        return activity
    }

    private fun openNearby(activity: TCActivity) {
        activity.findViewById<View>(R.id.viewNearByContact).performClick()
        idle()
    }

    private fun rows(activity: TCActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewDiscoveredContact)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row's shown texts: the header, or initials, names and the status or button. */
    private fun shown(activity: TCActivity) = rows(activity).map { texts(it).filter { text -> text.isNotBlank() }.joinToString(" ") }

    /**
     * indexOf gives -1 for a text that is not on screen, so a missing row fails with an index
     * error instead of clicking some other row.
     */
    private fun click(activity: TCActivity, row: String, id: Int) {
        rows(activity)[shown(activity).indexOf(row)].findViewById<View>(id).performClick()
        idle()
    }

    private fun pull(activity: TCActivity) {
        // Setting isRefreshing first lets the later assertFalse show that the fragment itself
        // stopped the spinner; onRefresh is then called directly on the fragment in contentbox1,
        // which must implement the listener or the cast throws.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        (activity.supportFragmentManager.findFragmentById(R.id.contentbox1) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    @Test
    fun connectSendsAcceptConnectsAndTheNearbyBadgeOpensTheNearbyList() {
        val activity = openDiscovered()
        // The header counts 3, and the rows sort by first name: Ann, Nobody, Pen.
        assertEquals(listOf("$header (3)", ann, nobody, pen), shown(activity))

        // Connect on the contact with no status sends a request, while on the pending one it
        // accepts, which is why 5 ends as sent and 7 as connected.
        click(activity, nobody, R.id.tvConnect)
        click(activity, pen, R.id.tvConnect)

        assertEquals("sent", DB.getFirstObject("contacts", "id", "5").get("status"))
        assertEquals("connected", DB.getFirstObject("contacts", "id", "7").get("status"))
        val connected = "PD Pen Ding networking_label_already_connected"
        assertEquals(listOf("$header (3)", ann, "NY Nobody Yet networking_label_request_sent", connected), shown(activity))
        // The badge counts the nearby-flagged contacts, 6 and 7, whatever their status; contact 5
        // is not counted, giving 2.
        assertEquals("2", activity.findViewById<TextView>(R.id.tvNearByContactCount).text.toString())

        openNearby(activity)
        assertEquals("networking_label_contacts_nearby", activity.supportActionBar!!.title)
        // The nearby list holds the same two flagged contacts with their current state, so pen
        // shows as already connected.
        assertEquals(listOf("networking_label_contacts_nearby (2)", ann, connected), shown(activity))

        // Coming back reloads the discovered list: the sent and connected contacts drop out,
        // leaving only ann, so the header reads 1.
        activity.onBackPressed()
        idle()
        assertEquals("networking_title_discovered_contacts", activity.supportActionBar!!.title)
        assertEquals(listOf("$header (1)", ann), shown(activity))

        activity.onBackPressed()
        idle()
        assertEquals(StringFormatter.format("100", null), activity.supportActionBar!!.title)
        // Back on my contacts, the accepted contact counts as mine and the new request as sent,
        // one each.
        assertTrue(texts(activity).containsAll(listOf("networking_label_my_contacts (1)", "networking_label_sent_requests (1)")))
    }

    @Test
    fun bothListsKeepTheirModeWhenTheSystemMakesThemAgain() {
        val controller = start()
        // Both the discovered list and the nearby list above it are on the back stack before
        // recreation.
        openNearby(discover(controller.get()))

        val activity = controller.recreate().get()
        idle()
        // Nothing was clicked, so pen still offers accept; after recreation the nearby list keeps
        // its two contacts, and back then returns to the full discovered list of three.
        assertEquals(listOf("networking_label_contacts_nearby (2)", ann, pen), shown(activity))
        activity.onBackPressed()
        idle()
        assertEquals(listOf("$header (3)", ann, nobody, pen), shown(activity))
    }

    @Test
    fun eachReturnToMyContactsReloadsThemOnce() {
        val activity = start().get()
        val network = activity.supportFragmentManager.findFragmentById(R.id.contentbox1)!!
        var posts = 0
        // Counts every value posted to the contacts fragment's group LiveData; observeForever
        // keeps this observer outside any lifecycle.
        ViewModelProviders.of(network).get(ContactViewModel::class.java).myContactGroups.observeForever { posts++ }

        // Posts are zeroed after discover opens, so each entry counts only what that return
        // caused; equal counts for two returns show the reloads do not pile up.
        val postsPerReturn = (1..2).map {
            discover(activity)
            posts = 0
            activity.onBackPressed()
            idle()
            posts
        }

        assertEquals(postsPerReturn[0], postsPerReturn[1])
    }

    @Test
    fun aConnectThatFailsShowsTheToastAndBringsTheButtonBack() {
        val activity = openDiscovered()
        // Deleting contact 5 from under the open list makes its connect fail while the row is
        // still on screen.
        DB.delete("contacts", "id = ?", arrayOf("5"))

        click(activity, nobody, R.id.tvConnect)

        assertEquals("networking_msg_request_failed", ShadowToast.getTextOfLatestToast())
        // The row shows its connect label again and the header still counts 3.
        assertEquals(listOf("$header (3)", ann, nobody, pen), shown(activity))
    }

    @Test
    fun pullToRefreshReloadsAndOfflineShowsTheConnectionDialogAndStops() {
        val activity = openDiscovered()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Contact 8 is added after the list has loaded, so it only appears if the pull reloads
        // from the database.
        contact("8", "New", "Comer", null, "nearby" to "1")

        pull(activity)

        // The header becomes 4 and the new contact sorts by first name between ann and nobody; the
        // nearby badge goes from 2 to 3.
        assertEquals(listOf("$header (4)", ann, "NC New Comer networking_label_connect", nobody, pen), shown(activity))
        assertEquals("3", activity.findViewById<TextView>(R.id.tvNearByContactCount).text.toString())
        assertFalse(refresh.isRefreshing)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the pull has to show the connection dialog instead of loading,
        // and still stop the spinner.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        pull(activity)

        assertEquals("general_alert_message_please_check_your_connection",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun searchFiltersTheListAndOrderBySortsItWithTheNameInBold() {
        val activity = openDiscovered()
        val search = activity.findViewById<EditText>(R.id.searchView)

        // Matching ignores case: "ann" keeps only Ann Other, and clearing brings back all three in
        // the same order.
        search.setText("ann")
        awaitTasks()
        assertEquals(listOf("$header (1)", ann), shown(activity))
        search.setText("")
        awaitTasks()
        assertEquals(listOf("$header (3)", ann, nobody, pen), shown(activity))

        // This sort dialog lists three orders.
        shadowOf(activity).clickMenuItem(780)
        idle()
        val dialog = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("networking_action_sort_firstname", "networking_action_sort_lastname", "networking_action_sort_company"),
            (0 until dialog.adapter.count).map { dialog.adapter.getItem(it).toString() })
        // Position 1 is the last-name order, and Ding, Other, Yet puts pen first.
        dialog.performItemClick(null, 1, 1)
        idle()

        assertEquals(listOf("$header (3)", pen, ann, nobody), shown(activity))
        val lastName = rows(activity)[1].findViewById<TextView>(R.id.tvLastName)
        // Only the bold bit of the style is checked, on the first contact row after the header.
        assertEquals(Typeface.BOLD, lastName.typeface.style and Typeface.BOLD)
    }
}
