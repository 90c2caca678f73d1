/*
 * Reads and writes one contact's row, note and mood through DB for the detail screen, keeping no
 * state of its own. Each call queries the tables anew. Notes live in the "notes" table, where they
 * are found by guid or linked to a contact through contactid.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.db.DB
import com.melvovio.app.utils.user.UserHelper

/**
 * A contact, its note and mood for ContactDetailFragment.
 */
class ContactDetailViewModel : ViewModel() {

    fun getContactDetails(eventId: String, id: String): LiveData<Contact> {
        // The LiveData holds the row as read now and is not updated by later writes.
        return MutableLiveData(getContact(id))
    }

    /**
     * The note with the given guid, else the contact's note; null when there is none.
     */
    fun getNote(id: String, guid: String?): LiveData<Contact?> {
        var note = DB.getFirstObject("notes", "guid", guid)
        // A lookup counts as found when the row has an id; otherwise the search falls back to the
        // contact's first note.
        if (!note.has("id")) {
            note = DB.getFirstObject("notes", "contactid", id)
        }
        return MutableLiveData(if (note.has("id")) note else null)
    }

    fun getNoteGuid(id: String): String? {
        // Gives the guid of the first note linked to the contact.
        return DB.getFirstObject("notes", "contactid", id).get("guid")
    }

    /**
     * Returns the new note's id.
     */
    fun createNote(id: String, text: String, guid: String): String {
        return DB.insert("notes", mapOf("guid" to guid, "contactid" to id, "text" to text)).toString()
    }

    fun updateNote(id: String, noteId: String, text: String, guid: String) {
        // Rewrites the guid, contact link and text of the row whose id is noteId.
        DB.update("notes", mapOf("guid" to guid, "contactid" to id, "text" to text), "id = ?", arrayOf(noteId))
    }

    fun deleteNote(guid: String) {
        // Deletes every note that carries this guid.
        DB.delete("notes", "guid = ?", arrayOf(guid))
    }

    fun getContact(id: String): Contact {
        return DB.getFirstObject("contacts", "id", id)
    }

    fun getContactMood(id: String): Contact {
        // Mood rows are linked by contactid and returned as a Contact.
        return DB.getFirstObject("moods", "contactid", id)
    }

    /**
     * False for a null or empty event id.
     */
    fun hasEvent(): Boolean = !Event.getInstance().eventId.isNullOrEmpty()

    fun canChat(): Boolean = UserHelper.isLoggedIn()

    fun canEmail(): Boolean = !UserHelper.getUserEmail(TCApplication.context).isNullOrEmpty()
}
