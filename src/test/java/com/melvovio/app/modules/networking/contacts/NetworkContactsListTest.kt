/*
 * Exercises the my-contacts list on the networking start screen under Robolectric. Setup signs in,
 * seeds five contacts with mixed statuses plus one note, and each test reads the list back as
 * header texts and "first last" strings. Tests drive the search field, edit and remove buttons,
 * and menu items that open list dialogs. They also use the settings screen that a menu item
 * starts, then check the rows and the database. Search results are awaited with awaitTasks;
 * clicks, dialogs and returned results are settled with idle. Export tests read the operations the
 * shadow content resolver recorded and the CSV file shared through FileProvider.
 */
package com.melvovio.app.modules.networking.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TestSupport.awaitTasks
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.db.DB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class NetworkContactsListTest {

    private val my = "networking_label_my_contacts"
    private val sent = "networking_label_sent_requests"
    /**
     * The default view in last-name order (Adams, Lovelace, Turing) has three connected contacts
     * and one sent; the pending contact 4 never appears in either group.
     */
    private val fullList = listOf("$my (3)", "Bob Adams", "ada Lovelace", "Alan Turing", "$sent (1)", "Grace Hopper")

    @Before
    fun contacts() {
        // FileProvider keeps each authority's folders in a static cache; each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        signIn()
        // Only contact 1 has a note and only contact 3 has interests; contact 5's company is
        // empty, which sorts after the others under company order.
        contact("1", "ada", "Lovelace", "connected", "company" to "Zeta", "function" to "Analyst")
        DB.insert("notes", mapOf("guid" to "n1", "contactid" to "1", "text" to "Met at the opening"))
        contact("2", "Alan", "Turing", "connected", "email" to "alan@example.com", "company" to "acme")
        contact("3", "Grace", "Hopper", "sent", "interests" to "Compilers,Navy")
        contact("4", "Linus", "Torvalds", "pending")
        contact("5", "Bob", "Adams", "connected", "company" to "")
    }

    @After
    fun closeDatabase() {
        DB.close()
    }

    private fun rows(activity: TCActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMyContact)
        // A hidden RecyclerView gives no rows, so a screen without the list compares as an empty
        // list rather than as leftover children.
        return if (list.isShown) (0 until list.childCount).map { list.getChildAt(it) } else emptyList()
    }

    /** Headers and "first last" of the rows, in the order shown. */
    private fun shown(activity: TCActivity): List<String> = rows(activity).map { row ->
        row.findViewById<TextView>(R.id.tvHeader)?.text?.toString()
            ?: (row.findViewById<TextView>(R.id.tvFirstName).text.toString() + " " +
                    row.findViewById<TextView>(R.id.tvLastName).text.toString())
    }

    private fun click(activity: TCActivity, row: String, id: Int) {
        rows(activity)[shown(activity).indexOf(row)].findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Counts rows whose given child exists and is shown; rows lacking that view, such as headers,
     * add nothing.
     */
    private fun visible(activity: TCActivity, id: Int) = rows(activity).count { it.findViewById<View>(id)?.isShown == true }

    private fun search(activity: TCActivity, text: String) {
        activity.findViewById<EditText>(R.id.searchView).setText(text)
        awaitTasks()
    }

    /** Clicks the menu item, then the list dialog's item at [position]; gives the dialog's titles. */
    private fun menuDialog(activity: TCActivity, menuId: Int, position: Int): List<String> {
        shadowOf(activity).clickMenuItem(menuId)
        idle()
        // The dialog must be an AlertDialog with a list or the cast throws; titles are read before
        // the item is clicked.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, position, position.toLong())
        idle()
        return titles
    }

    private fun addressBookRows(activity: TCActivity): String =
        shadowOf(activity.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).toString()

    @Test
    fun searchFiltersOnEveryFieldAndClearingRestoresTheSavedOrder() {
        // Saved before start, so the screen opens in last-name order.
        DiscoverPanel.saveSortOrder("SORT_LAST_NAME")
        val activity = start().get()
        assertEquals(fullList, shown(activity))

        // The queries hit a name across the first/last boundary, a last name, the e-mail,
        // function, company, first name and interests, in mixed case.
        for ((query, match) in listOf("ADA L" to "ada Lovelace", "turing" to "Alan Turing", "@EXAMPLE" to "Alan Turing",
            "analyst" to "ada Lovelace", "Acme" to "Alan Turing", "bob" to "Bob Adams", "navy" to "Grace Hopper")) {
            search(activity, query)
            // A hit in the sent group leaves my contacts at (0) with its header still shown, and
            // the reverse holds too: during a search, empty groups keep their headers.
            val expected = if (match == "Grace Hopper") listOf("$my (0)", "$sent (1)", match) else listOf("$my (1)", match, "$sent (0)")
            assertEquals(query, expected, shown(activity))
        }
        search(activity, "")

        assertEquals(fullList, shown(activity))
    }

    @Test
    fun blankInputBeforeASearchKeepsTheSavedOrderForTheClear() {
        val activity = start().get()
        val full = shown(activity)

        // Blank and whitespace inputs before the one real search " r" must not replace the order
        // that the final clear restores.
        for (text in listOf(" ", "", " r", "")) search(activity, text)

        assertEquals(full, shown(activity))
    }

    @Test
    fun editDuringASearchMarksAndRemovesOnlyMyContacts() {
        val activity = start().get()
        // "r" matches only contact 2 among my contacts and contact 3 among sent ones.
        search(activity, "r")
        click(activity, "$my (1)", R.id.ivEdit)
        // Edit mode shows one remove icon, for the single matching connected row; the one interest
        // view belongs to the sent contact 3.
        assertEquals(listOf(1, 1), listOf(visible(activity, R.id.ivRemove), visible(activity, R.id.viewInterest)))

        click(activity, "Alan Turing", R.id.ivRemove)

        // Removal clears the status in the database rather than deleting the row.
        assertNull(DB.getFirstObject("contacts", "id", "2").get("status"))
        assertEquals(listOf("$my (0)", "$sent (1)", "Grace Hopper"), shown(activity))
        // Searching again rebuilds the result from its source, which must no longer hold the
        // removed contact.
        search(activity, "rx")
        search(activity, "r")
        assertEquals(listOf("$my (0)", "$sent (1)", "Grace Hopper"), shown(activity))
    }

    @Test
    fun clearedSearchShowsTheDatabaseRowsUnderEverySortOrder() {
        // Each pass moves one status aside and restarts. With no search an empty group shows no
        // header: hiding "sent" leaves a header plus three rows (4), and hiding "connected" leaves
        // the sent header and one row (2). "none" matches no row, so all six stay.
        for ((hidden, size) in listOf("none" to 6, "sent" to 4, "connected" to 2)) {
            // The x- prefix parks the status where no group picks it up; the reverse update
            // restores it once the activity is destroyed.
            DB.update("contacts", mapOf("status" to "x-$hidden"), "status = ?", arrayOf(hidden))
            val controller = start()
            for (order in listOf("SORT_FIRST_NAME", "SORT_LAST_NAME", "SORT_COMPANY", "SORT_MOST_RECENT")) {
                // The order is set on DiscoverPanel directly rather than through the dialog, and
                // idle lets the list rebind before the snapshot.
                DiscoverPanel.sortOrder = order
                idle()
                val full = shown(controller.get())
                search(controller.get(), "a")
                search(controller.get(), "")
                // For every order, the list after clearing a search must equal the snapshot taken
                // before it, row for row.
                assertEquals("$order without $hidden", full, shown(controller.get()))
                assertEquals(size, full.size)
            }
            controller.pause().stop().destroy()
            DB.update("contacts", mapOf("status" to hidden), "status = ?", arrayOf("x-$hidden"))
        }
    }

    @Test
    fun orderByDialogResortsBoldsTheSortedNameAndKeepsTheChoice() {
        val activity = start().get()
        // Counts rows whose given text view has the bold bit set; a missing view or missing
        // typeface counts as not bold.
        val bold = { id: Int -> rows(activity).map { it.findViewById<TextView>(id) }
            .count { it != null && (it.typeface?.style ?: 0) and Typeface.BOLD != 0 } }

        // Position 0 (first name) gives ada, Alan, Bob regardless of case. Position 2 (company)
        // puts acme before Zeta and the empty company last. Position 3 (most recent) lists
        // contacts 5, 2, 1, the reverse of their insertion. Position 1 (last name) ends the loop,
        // so its order is the one kept.
        for ((position, order) in listOf(0 to "ada Alan Bob", 2 to "Alan ada Bob", 3 to "Bob Alan ada", 1 to "Bob ada Alan")) {
            val titles = menuDialog(activity, 791, position)
            assertEquals(listOf("networking_action_sort_firstname", "networking_action_sort_lastname",
                "networking_action_sort_company", "networking_action_sort_most_recent"), titles)
            assertEquals(order, shown(activity).subList(1, 4).joinToString(" ") { it.substringBefore(" ") })
            // Sorting reorders my contacts only; the sent group stays at positions 4 and 5.
            assertEquals(listOf("$sent (1)", "Grace Hopper"), shown(activity).subList(4, 6))
            // Four rows carry names, three connected and one sent. The first name is bold except
            // under last-name order, and the last name is bold except under first-name order, so
            // company and most-recent orders bold both.
            assertEquals(if (position == 1) 0 else 4, bold(R.id.tvFirstName))
            assertEquals(if (position == 0) 0 else 4, bold(R.id.tvLastName))
        }

        // A new start reads the kept choice, last name from the final pass, and shows fullList.
        assertEquals(fullList, shown(start().get()))
    }

    @Test
    fun editRemovesAConnectionFromTheDatabaseAndTheListUntilDoneOrBack() {
        val activity = start().get()
        search(activity, "lovelace")
        // The edit follows a cleared search, so edit mode has to work on the restored list too.
        search(activity, "")
        click(activity, "$my (3)", R.id.ivEdit)
        // There is one remove icon per connected row; the sent row gets none.
        assertEquals(3, visible(activity, R.id.ivRemove))

        click(activity, "ada Lovelace", R.id.ivRemove)

        assertNull(DB.getFirstObject("contacts", "id", "1").get("status"))
        // The header drops to 2 at once, while the sent group is untouched.
        assertEquals(listOf("$my (2)", "Bob Adams", "Alan Turing", "$sent (1)", "Grace Hopper"), shown(activity))
        assertEquals(2, visible(activity, R.id.ivRemove))
        // The first back press leaves edit mode, and the activity must not finish on it.
        activity.onBackPressed()
        idle()
        assertEquals(0, visible(activity, R.id.ivRemove))
        assertFalse(activity.isFinishing)
        click(activity, "$my (2)", R.id.ivEdit)
        click(activity, "$my (2)", R.id.tvDone)
        assertEquals(0, visible(activity, R.id.ivRemove))
        // The removed contact no longer matches anywhere, and both groups read (0).
        search(activity, "lovelace")
        assertEquals(listOf("$my (0)", "$sent (0)"), shown(activity))
    }

    @Test
    fun exportAddsMyContactsToTheAddressBookAndSharesThemAsCsv() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start().get()

        // Position 0 adds the connected contacts to the address book; with the permissions already
        // granted it runs straight away.
        val titles = menuDialog(activity, 792, 0)

        assertEquals(listOf("networking_label_add_to_address_book", "networking_label_send_to_email"), titles)
        val rows = addressBookRows(activity)
        // Names, the e-mail and the company/function pair land in data columns, and the sent
        // contact 3 is left out.
        assertTrue(rows, listOf("data2=Bob, data3=Adams", "data2=Alan, data3=Turing", "data1=alan@example.com",
            "data2=ada, data3=Lovelace", "data1=Zeta, data4=Analyst").all { rows.contains(it) } && !rows.contains("Hopper"))
        assertEquals("networking_msg_contacts_exported",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        menuDialog(activity, 792, 1)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/csv", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.aventri.climateworks300001428.fileprovider", uri.authority)
        // The CSV has a fixed header, every value quoted and empty fields as "". Rows follow the
        // list's last-name order, and the file sits in the cache folder that the shared URI names.
        assertEquals("firstname,name,email,function,company\n\"Bob\",\"Adams\",\"\",\"\",\"\"\n" +
                "\"Alan\",\"Turing\",\"alan@example.com\",\"\",\"acme\"\n\"ada\",\"Lovelace\",\"\",\"Analyst\",\"Zeta\"\n",
            File(activity.cacheDir, uri.lastPathSegment!!).readText())
    }

    @Test
    fun exportAsksForPermissionsAndRunsOnlyWhenAllAreGranted() {
        val activity = start().get()
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED

        // Position 0 needs the contacts pair, position 1 the storage pair.
        for ((position, permissions) in listOf(0 to listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            1 to listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            menuDialog(activity, 792, position)
            val request = shadowOf(activity).lastRequestedPermission
            // Drains any activity started so far, so the null check after the denial sees only
            // what the denial caused.
            shadowOf(activity).nextStartedActivity
            assertEquals(permissions, request.requestedPermissions.toList())

            // One denied entry in the pair is enough to stop the export.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, denied))
            idle()
            // After the e-mail denial, only the address book's earlier rows are there.
            assertEquals(position == 1, addressBookRows(activity).contains("Lovelace"))
            assertNull(shadowOf(activity).nextStartedActivity)

            // Granting both for the same request code runs the chosen export.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, granted))
            idle()
            if (position == 0) assertTrue(addressBookRows(activity).contains("Lovelace"))
            else assertEquals("text/csv", shadowOf(activity).nextStartedActivity.type)
        }
    }

    @Test
    fun settingsOpenInTCActivityAndTheirSwitchesApplyOnReturn() {
        val activity = start().get()
        shadowOf(activity).clickMenuItem(790)
        idle()
        // The menu item starts another TCActivity; start(started) builds it so its switches can be
        // clicked.
        val started = shadowOf(activity).nextStartedActivity
        val settings = start(started).get()
        assertTrue(settings.supportFragmentManager.findFragmentById(R.id.contentbox1) is SettingsFragment)
        val interests = settings.findViewById<SwitchCompat>(R.id.switchShowInterests)
        assertEquals("networking_label_settings_show_interests", interests.text.toString())
        // Three rows show the interest view before any toggle; each toggle followed by a return
        // hides or restores all of them.
        assertEquals(3, visible(activity, R.id.viewInterest))

        for (shownRows in listOf(0, 3)) {
            interests.performClick()
            // Even a cancelled result with no data makes the list apply the changed switch.
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(shownRows, visible(activity, R.id.viewInterest))
        }

        val notes = settings.findViewById<SwitchCompat>(R.id.switchShowNotes)
        val discoverable = settings.findViewById<SwitchCompat>(R.id.switchDiscoverable)
        assertEquals(1, visible(activity, R.id.ivNote))
        // Notes and discoverable are toggled together. The first pass turns both off, hiding
        // contact 1's note icon and the discover button, and the second turns both back on.
        for (shown in listOf(false, true)) {
            notes.performClick()
            discoverable.performClick()
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(if (shown) 1 else 0, visible(activity, R.id.ivNote))
            assertEquals(shown, activity.findViewById<View>(R.id.discoverButton).isShown)
        }
    }

    @Test
    fun settingsDiscoverableChangesTheDiscoverInfoOnReturn() {
        // Only the pending contact 4 remains, so both groups are empty.
        DB.delete("contacts", "status IN (?, ?)", arrayOf("connected", "sent"))
        val activity = start().get()
        shadowOf(activity).clickMenuItem(790)
        idle()
        val started = shadowOf(activity).nextStartedActivity
        val discoverable = start(started).get().findViewById<SwitchCompat>(R.id.switchDiscoverable)

        // The switch starts on, so the first click shows the not-discoverable text and the second
        // restores the discoverable one.
        for (text in listOf("networking_label_settings_not_discoverable", "networking_label_settings_discoverable")) {
            discoverable.performClick()
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(text, activity.findViewById<TextView>(R.id.tvDiscoverInfo).text.toString())
        }
    }
}
