/*
 * Robolectric tests of the contact detail screen. It is reached either by tapping a row in the
 * launcher's contact list or by starting TCActivity with a fragment extra and a contact id. The
 * tests check which parts show for the stored contact and the preferences. They check how the note
 * field creates, updates and deletes a row in the notes table. They check that the email and chat
 * buttons start their intents and write Analytics log lines. Every test runs signed in at event
 * 42, and the database is closed afterwards.
 */
package com.melvovio.app.modules.networking.contacts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TestSupport.atEvent
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.modules.chat.ChatManager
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ContactDetailTest {

    @Before
    fun signInAtAnEvent() {
        signIn()
        // The notes section depends on this event id; when it is cleared later the section is
        // hidden.
        atEvent("42")
    }

    @After
    fun closeDatabase() {
        DB.close()
    }

    /** Taps the row of [name] in the launcher's list and starts the screen it asks for. */
    private fun openDetail(name: String): TCActivity {
        val list = start().get()
        // Rows are matched by the visible texts of each bound child, so the name must be on
        // screen; first throws when no row has it.
        val rows = list.findViewById<RecyclerView>(R.id.recyclerViewMyContact)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(name) }.performClick()
        // The row click starts a new activity rather than swapping fragments; nextStartedActivity
        // captures that intent so it can be started for real.
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ContactDetailFragment::class.java.name, intent.getStringExtra("fragment"))
        return start(intent).get()
    }

    /**
     * Opens the detail screen straight for the given contact id, without the list.
     */
    private fun detail(id: String) = start(Intent().putExtra("fragment", ContactDetailFragment::class.java.name).putExtra("id", id)).get()

    private fun <T : View> TCActivity.view(id: Int) = findViewById<T>(id)

    /**
     * Reads every row of the notes table with no selection or arguments.
     */
    private fun notes() = DB.getListFromDb("notes", null, null)

    /**
     * The save action lives in the action bar, outside the content view, so the whole decor view
     * is searched.
     */
    private fun saveShown(activity: TCActivity) = texts(activity.window.decorView).contains("note_action_save")

    private fun typeAndSave(activity: TCActivity, text: String) {
        activity.view<EditText>(R.id.editText_note).setText(text)
        // Runs what the edit posted before the action bar is checked.
        idle()
        // Any change to the field must make the save action appear.
        assertTrue(saveShown(activity))
        shadowOf(activity).clickMenuItem(777)
        idle()
        // After the menu click the save action must be gone again.
        assertFalse(saveShown(activity))
    }

    @Test
    fun tappingAConnectedContactShowsItsDetail() {
        // Interests are stored as one comma-separated value.
        contact("1", "Ada", "Lovelace", "connected", "function" to "Engineer", "company" to "Acme", "interests" to "Math,Engines")
        // The mood lives in its own table, keyed by contactid.
        DB.insert("moods", mapOf("contactid" to "1", "moods" to "Curious"))

        val activity = openDetail("Ada")

        assertEquals("1", activity.intent.getStringExtra("id"))
        val texts = texts(activity)
        // The name joins first and last name, function and company are joined with " at ", the
        // mood is wrapped in quotes, and each interest is a separate text.
        assertTrue(texts.toString(), texts.containsAll(listOf("Ada Lovelace", "Engineer at Acme", "\"Curious\"", "Math", "Engines")))
        // With no imageurl the default profile view shows instead of the image view. With no
        // contact email the email button is hidden, while chat stays.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.ivDefaultProfile).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.contactImageView).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.rel_oval_email).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.rel_oval_chat).visibility)
    }

    @Test
    fun detailShowsOnlyThePartsTheContactHas() {
        // Only the presence of imageurl matters here; nothing is asserted about the image loading.
        contact("1", "Ada", "Lovelace", "connected", "company" to "Acme", "email" to "ada@example.com", "imageurl" to "http://127.0.0.1:9/ada.png")
        // Contact 2 has a null first name and no function, interests or mood.
        contact("2", null, "Turing", "connected")

        val full = detail("1")
        assertTrue(texts(full).contains("Acme"))
        assertEquals(View.VISIBLE, full.view<View>(R.id.contactImageView).visibility)
        assertEquals(View.GONE, full.view<View>(R.id.ivDefaultProfile).visibility)
        assertEquals(View.VISIBLE, full.view<View>(R.id.rel_oval_email).visibility)

        val bare = detail("2")
        // Without a first name only the last name shows, with no leading space.
        assertEquals("Turing", bare.view<TextView>(R.id.tv_contact_name).text.toString())
        // The function view is INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, bare.view<View>(R.id.tv_contact_function).visibility)
        assertEquals(View.GONE, bare.view<View>(R.id.linear_layout_add_interest).visibility)
        assertEquals(View.GONE, bare.view<View>(R.id.tv_contact_mood).visibility)

        // Contact 1 still has an email, yet the button hides once the signed-in user has none.
        signIn(email = null)
        assertEquals(View.GONE, detail("1").view<View>(R.id.rel_oval_email).visibility)
        atEvent(null)
        // Without an event id the whole notes section is hidden.
        assertEquals(View.GONE, detail("1").view<View>(R.id.constraint_layout_notes).visibility)
    }

    @Test
    fun savedNoteIsCreatedUpdatedAndDeleted() {
        contact("1", "Ada", "Lovelace", "connected")
        val activity = detail("1")
        assertFalse(saveShown(activity))

        typeAndSave(activity, "Call back")
        // single fails unless exactly one row exists.
        val created = notes().single()
        assertEquals(listOf("1", "Call back"), listOf(created["contactid"], created["text"]))
        // The screen generates a guid for a new note.
        assertTrue(created.has("guid"))
        // Saving also sets an OK result carrying KEY_RESULT RESULT_REFRESH for whichever screen
        // started this one.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("RESULT_REFRESH", shadowOf(activity).resultIntent.getStringExtra("KEY_RESULT"))

        typeAndSave(activity, "Call back on Monday")
        val updated = notes().single()
        // A second save updates the same row: the guid is kept and only the text changes.
        assertEquals(listOf(created["guid"], "Call back on Monday"), listOf(updated["guid"], updated["text"]))

        // Saving an empty text deletes the row instead of storing an empty note.
        typeAndSave(activity, "")
        assertTrue(notes().isEmpty())

        // Saving after the delete stores a single new row again.
        typeAndSave(activity, "Call back")
        assertEquals("Call back", notes().single()["text"])
    }

    @Test
    fun storedNoteIsShownAndReloadedOnChatRefresh() {
        contact("1", "Ada", "Lovelace", "connected")
        // The stored text carries surrounding spaces and a newline.
        DB.insert("notes", mapOf("guid" to "g1", "contactid" to "1", "text" to "  Met at lunch \n"))
        val activity = detail("1")
        val field = activity.view<EditText>(R.id.editText_note)
        // The field shows the stored text trimmed.
        assertEquals("Met at lunch", field.text.toString())
        // Loading a stored note is not treated as an edit, so save stays hidden.
        assertFalse(saveShown(activity))

        // The row is changed underneath the open screen.
        DB.update("notes", mapOf("text" to "Met at dinner"), "guid = ?", arrayOf("g1"))
        // ChatManager.refresh makes the screen read the note again; idle then runs what the
        // refresh posted.
        ChatManager.refresh()
        idle()
        assertEquals("Met at dinner", field.text.toString())

        // Changing the text and then returning to the stored value still saves. The row keeps guid
        // g1 and no second row appears.
        typeAndSave(activity, "Met at breakfast")
        typeAndSave(activity, "Met at dinner")
        assertEquals(listOf("g1" to "Met at dinner"), notes().map { it["guid"] to it["text"] })
    }

    @Test
    fun emailAndChatButtonsStartTheirScreensAndAreLogged() {
        contact("1", "Ada", "Lovelace", "connected", "email" to "ada@example.com")
        val activity = detail("1")

        // Each click starts its own activity, and nextStartedActivity takes them one at a time.
        activity.view<View>(R.id.image_view_email).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:me@example.com", mail.dataString)

        // Chat starts a custom action carrying the contact id as contactId.
        activity.view<View>(R.id.image_view_chat).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals("com.melvovio.app.action.MESSAGING", chat.action)
        assertEquals("1", chat.getStringExtra("contactId"))

        // Analytics messages are comma-joined: action, registrant, contact id and, for mail, the
        // user's email.
        val logged = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(logged.toString(), logged.containsAll(listOf("mail, registrant, 1, me@example.com", "sendmessage, registrant, 1")))
    }
}
