/*
 * Keeps my connected contacts and my sent requests, loaded from the contacts table, and posts them
 * sorted to LiveData for the contacts screen. load fills the two raw lists on the first refresh or
 * a forced one, and post re-sorts them into myContactList and discoveredContactList before
 * publishing. Sort changes arrive from DiscoverPanel through a listener added in observeLifecycle
 * and removed in onPause. It also exports my contacts as CSV or into the address book, and fills
 * contactList with the contacts that have no status when the discover panel opens.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.content.ContentProviderOperation
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.modules.networking.helper.ContactActionCallbacks
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.db.DB
import java.io.File

/**
 * My contacts (connected) and sent requests for NetworkContactsFragment. Each post is a map from
 * the sort order to a new list, as the screen inserts its headers into the list it is given.
 */
class ContactViewModel : ViewModel() {

    /**
     * Each post holds one entry, keyed by the order the list was sorted with.
     */
    val myContactGroups = MutableLiveData<Map<String, ArrayList<Contact>>>()
    val discoveredContactGroups = MutableLiveData<Map<String, ArrayList<Contact>>>()
    /**
     * The number of pending rows seen by the last load.
     */
    val contactRequestCount = MutableLiveData<Int>()
    /**
     * The contacts with no status, published when the discover panel opens.
     */
    val contactList = MutableLiveData<List<Contact>>()

    /** My contacts in the order last shown. */
    var myContactList: List<Contact> = emptyList()
        private set

    /** Sent requests in the order last shown. */
    var discoveredContactList: List<Contact> = emptyList()
        private set

    private var callbacks: ContactActionCallbacks? = null
    /**
     * Set by the first load; after that, a refresh that is not forced reuses the lists already in
     * memory.
     */
    private var loaded = false
    /**
     * The raw lists in table order, newest first; the order shown on screen is kept in
     * myContactList and discoveredContactList.
     */
    private var myContacts = ArrayList<Contact>()
    private var sentContacts = ArrayList<Contact>()
    /**
     * The number of rows in the table at the last load, whatever their status; zero makes
     * refreshData show the download view.
     */
    private var contactCount = 0

    /**
     * Name and company orders go to the screen, which calls back into sortByName or sortByCompany;
     * any other order, such as most recent or default, re-posts both lists unchanged in order.
     */
    private val sortOrderListener: (String) -> Unit = { sort ->
        when (sort) {
            "SORT_FIRST_NAME", "SORT_LAST_NAME" -> callbacks?.onSortByName()
            "SORT_COMPANY" -> callbacks?.onSortByCompany()
            else -> post(sort)
        }
    }

    fun attach(owner: LifecycleOwner, callbacks: ContactActionCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Pair this with onPause. The listener is one fixed instance, so adding it twice is ignored
     * and removing it works.
     */
    fun observeLifecycle(lifecycle: Lifecycle) {
        DiscoverPanel.addSortOrderListener(sortOrderListener)
    }

    fun onPause() {
        DiscoverPanel.removeSortOrderListener(sortOrderListener)
    }

    fun refresh() {
        refreshData(true)
    }

    /**
     * Example: with no rows at all, the download view shows; with rows but none connected or sent
     * (say three pending), the discover info shows; otherwise neither of them shows.
     */
    fun refreshData(force: Boolean) {
        if (force || !loaded) {
            load()
        }
        // Runs after any load, so the posted lists match the fresh rows.
        post(DiscoverPanel.sortOrder)

        // Without callbacks, only the data is posted.
        val callbacks = callbacks ?: return
        if (contactCount == 0) {
            callbacks.showDownloadView()
        } else if (myContacts.isEmpty() && sentContacts.isEmpty()) {
            callbacks.showDiscoverInfo(isDiscoverable())
        }
        // Set on every refresh, whatever the counts.
        callbacks.setDiscoverButtonVisible(isDiscoverable())
    }

    fun onErrorShown() {
        // Re-posts the lists in memory in the stored order, with no reload.
        post(DiscoverPanel.sortOrder)
    }

    fun onLoadingShown() {
        post(DiscoverPanel.sortOrder)
    }

    fun sortByName() {
        // A stored last-name order is kept; every other order gives first name, so a stored
        // SORT_COMPANY gives SORT_FIRST_NAME.
        val sort = if (DiscoverPanel.sortOrder == "SORT_LAST_NAME") "SORT_LAST_NAME" else "SORT_FIRST_NAME"
        sortMyContacts(sort)
    }

    fun sortByCompany() {
        sortMyContacts("SORT_COMPANY")
    }

    /**
     * Removes the connection to the contact.
     */
    fun disconnectContact(contact: Contact) {
        // The table is written before memory. The contact leaves my contacts without joining the
        // sent requests, which matches its null status.
        updateStatus(contact, null)
        contact.put("status", null)
        myContacts.remove(contact)
        myContactList = myContactList - contact
        callbacks?.onContactDeleted(contact)
    }

    fun connectContact(contact: Contact) {
        updateStatus(contact, "connected")
        // The in-memory row is updated to match the table.
        contact.put("status", "connected")
        sentContacts.remove(contact)
        discoveredContactList = discoveredContactList - contact
        // Prevents a duplicate when the contact is already connected. A new connection goes to the
        // top until the next post re-sorts the list.
        if (!myContacts.contains(contact)) {
            myContacts.add(0, contact)
            myContactList = listOf(contact) + myContactList
        }
        callbacks?.onContactAdded(contact)
    }

    fun isDiscoverable(): Boolean = DiscoverPanel.discoverable

    fun canExpressInterest(): Boolean = DiscoverPanel.showInterests

    fun isNoteShown(): Boolean = DiscoverPanel.showNotes

    /**
     * Queries the table on each call rather than reading contactRequestCount.
     */
    fun getRequestCount(): Int = contactRows("status = ?", "pending").size

    /**
     * The outcome is posted after the screen's pending transaction, which adds the discover panel.
     */
    fun onDiscoverPanelExpanded() {
        val handler = Handler(Looper.getMainLooper())
        // When the user is not discoverable, the panel collapses and contactList keeps its
        // previous value.
        if (!isDiscoverable()) {
            handler.post { callbacks?.collapsePanel() }
            return
        }
        // The query runs now on the calling thread; only the publishing waits for the main loop.
        val found = ArrayList(contactRows("status IS NULL"))
        handler.post { contactList.value = found }
    }

    /**
     * Writes my contacts as CSV into the cache folder and hands the file on to be shared.
     */
    fun exportContacts() {
        val csv = StringBuilder("firstname,name,email,function,company\n")
        // Exports myContactList, so the rows follow the order last shown.
        for (contact in myContactList) {
            // Each field is quoted with inner quotes doubled, so Ann "Jo" becomes "Ann ""Jo""". A
            // missing field becomes an empty quoted value.
            csv.append(listOf("firstname", "name", "email", "function", "company").joinToString(",") {
                "\"" + contact.get(it, "").replace("\"", "\"\"") + "\""
            }).append("\n")
        }
        // The file name is the same each time, so a new export overwrites the previous one.
        val file = File(TCApplication.context.cacheDir, "contacts.csv")
        file.writeText(csv.toString())
        callbacks?.shareExportedFile(file)
    }

    /**
     * Adds my contacts to the address book through the contacts provider.
     */
    fun onContactsPermissionGranted() {
        // All inserts go into one batch that is applied with a single call.
        val operations = ArrayList<ContentProviderOperation>()
        for (contact in myContactList) {
            // The position of this contact's raw-contact insert in the batch, which the data rows
            // below refer back to for their raw contact id; e.g. if the first contact adds four
            // operations, the second contact's index is 4.
            val rawContactIndex = operations.size
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            // The name row is added for every contact, even when both name fields are missing.
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, contact.get("firstname"))
                    .withValue(StructuredName.FAMILY_NAME, contact.get("name"))
                    .build()
            )
            // The email row and the organization row are added only when those fields exist; the
            // organization row needs either a company or a function.
            if (contact.has("email")) {
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, contact.get("email"))
                        .withValue(Email.TYPE, Email.TYPE_WORK)
                        .build()
                )
            }
            if (contact.has("company") || contact.has("function")) {
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, contact.get("company"))
                        .withValue(Organization.TITLE, contact.get("function"))
                        .build()
                )
            }
        }
        // Runs on the calling thread and throws when the provider fails, so the message below
        // shows only after the batch is applied.
        TCApplication.context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        callbacks?.showDialogMessage("networking_msg_contacts_exported", false)
    }

    private fun load() {
        // The where clause 1 matches every row, newest first.
        val contacts = contactRows("1")
        contactCount = contacts.size
        // Connected and sent rows are split out; pending rows only feed the count, and other
        // statuses are left out.
        myContacts = ArrayList(contacts.filter { it.get("status") == "connected" })
        sentContacts = ArrayList(contacts.filter { it.get("status") == "sent" })
        for (contact in myContacts) {
            // Attaches the text of each contact's first note under "note", with one query per
            // contact.
            contact.put("note", DB.getFirstObject("notes", "contactid", contact.get("id")).get("text"))
        }
        // This is set through value, which LiveData requires on the main thread, so load must run
        // there.
        contactRequestCount.value = contacts.count { it.get("status") == "pending" }
        loaded = true
    }

    private fun post(sort: String) {
        // Stores the shown order first, so exports and connects use it. Each posted map then wraps
        // its own copy.
        myContactList = sortContacts(myContacts, sort)
        discoveredContactList = sortContacts(sentContacts, sort)
        myContactGroups.value = mapOf(sort to ArrayList(myContactList))
        discoveredContactGroups.value = mapOf(sort to ArrayList(discoveredContactList))
    }

    /**
     * Only my contacts are re-sorted, and they reach the screen through the callback rather than
     * the LiveData.
     */
    private fun sortMyContacts(sort: String) {
        myContactList = sortContacts(myContacts, sort)
        callbacks?.onContactsSorted(sort, ArrayList(myContactList))
    }
}
