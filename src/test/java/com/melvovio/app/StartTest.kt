/*
 * Robolectric tests that start the app from its launcher intent and inspect the contacts screen
 * that opens in contentbox1. Signed out, the screen shows only the login-required text. Signed in,
 * it counts connected and sent contacts in its labels and shows the pending count in its own view.
 * It also lists rows in its recycler view. After each test the database is closed.
 */
package com.melvovio.app

import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.modules.networking.contacts.NetworkContactsFragment
import com.melvovio.app.utils.db.DB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class StartTest {

    @After
    fun closeDatabase() {
        DB.close()
    }

    @Test
    fun launcherShowsLoginRequiredWhenSignedOut() {
        val activity = start().get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.contentbox1)
        assertTrue(fragment is NetworkContactsFragment)
        // The whole visible text under the content view must be this single entry.
        assertEquals(listOf("general_msg_login_required"), texts(activity))
    }

    @Test
    fun launcherShowsMyContactsSentRequestsAndPendingCount() {
        signIn()
        contact("1", "Ada", "Lovelace", "connected", "function" to "Engineer", "company" to "Acme")
        contact("2", "Alan", "Turing", "connected")
        contact("3", "Grace", "Hopper", "sent")
        contact("4", "Linus", "Torvalds", "pending")
        // Contact 5 has no status at all; it is still expected among the adapter's items below.
        contact("5", "Nobody", "Yet", null)

        val activity = start().get()

        val texts = texts(activity)
        // Contacts 1 and 2 are connected, which gives (2); contact 3 was sent, which gives (1).
        assertTrue(texts.toString(), texts.contains("networking_label_my_contacts (2)"))
        assertTrue(texts.toString(), texts.contains("networking_label_sent_requests (1)"))
        // "AT" matches the initials of Alan Turing, who has no function or company.
        assertTrue(texts.containsAll(listOf("Ada", "Lovelace", "Engineer", "Acme", "AT", "Grace", "networking_label_request_sent")))
        // Only contact 4 is pending, so the request count reads 1.
        assertEquals("1", activity.findViewById<android.widget.TextView>(R.id.tvContactRequestCount).text.toString())
        // The adapter reports five items for the five inserted contacts.
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.recyclerViewMyContact).adapter!!.itemCount)
    }
}
