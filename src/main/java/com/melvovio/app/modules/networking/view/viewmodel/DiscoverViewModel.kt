/*
 * Loads the contacts the user can connect with, sorts them by a chosen order and posts them to one
 * of two LiveData streams, chosen by sortMode. refreshDiscovered reads either the nearby rows or
 * the rows with no status or a pending status, and post keeps the sorted result in currentList.
 * refreshNearby separately updates the nearby list and its count. The callbacks are cleared when
 * the observed lifecycle is destroyed.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.modules.networking.helper.ContactActionCallbacks
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.NetworkUtils

/**
 * Discovered contacts (sort mode 1: no status or pending) or nearby contacts (sort mode 2) for
 * DiscoveredContactsFragment. Each post is a map from the sort order to a new list.
 */
class DiscoverViewModel : ViewModel() {

    val discoveredContactsData = MutableLiveData<Map<String, ArrayList<Contact>>>()
    val nearbyContactsData = MutableLiveData<Map<String, ArrayList<Contact>>>()
    val nearbyCountData = MutableLiveData<Int>()

    /**
     * Every value other than 2 behaves like mode 1.
     */
    private var sortMode = 1
    private var callbacks: ContactActionCallbacks? = null
    /**
     * The rows from the last refreshDiscovered, in table order; the sort methods re-sort these
     * without a new query.
     */
    private var contacts: List<Contact> = emptyList()
    private var currentList: List<Contact> = emptyList()

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Dropping the callbacks on ON_DESTROY stops later results from calling a destroyed
            // screen.
            callbacks = null
        }
    }

    fun setSortMode(mode: Int) {
        sortMode = mode
    }

    fun setCallbacks(owner: LifecycleOwner, callbacks: ContactActionCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * The callbacks are dropped when the screen is destroyed.
     */
    fun observeLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
    }

    fun refreshOnResume() {
        // In mode 2 the nearby list is the main list, and it refreshes through refreshDiscovered
        // instead.
        if (sortMode != 2) {
            refreshNearby()
        }
    }

    fun refreshDiscovered() {
        if (!NetworkUtils.isConnected()) {
            // With no connection, the lists stay as they were and the dialog asks for a retry.
            callbacks?.showErrorDialog("general_alert_message_please_check_your_connection", true)
            return
        }
        contacts = if (sortMode == 2) {
            contactRows("nearby = ?", "1")
        } else {
            contactRows("(status IS NULL OR status = ?)", "pending")
        }
        post(DiscoverPanel.sortOrder)
    }

    /**
     * Also keeps the nearby list, which the nearby badge opens.
     */
    fun refreshNearby() {
        val nearby = contactRows("nearby = ?", "1")
        // Uses the order stored at call time, both for sorting and as the map key.
        nearbyContactsData.value = mapOf(DiscoverPanel.sortOrder to sortContacts(nearby, DiscoverPanel.sortOrder))
        nearbyCountData.value = nearby.size
    }

    fun canExpressInterest(): Boolean = DiscoverPanel.showInterests

    fun isNoteShown(): Boolean = DiscoverPanel.showNotes

    fun sortByFirstName() {
        // These sort methods do not store the order in DiscoverPanel, so the next refresh goes
        // back to the stored one.
        post("SORT_FIRST_NAME")
    }

    fun sortByLastName() {
        post("SORT_LAST_NAME")
    }

    fun sortByCompany() {
        post("SORT_COMPANY")
    }

    fun sortByMostRecent() {
        post("SORT_MOST_RECENT")
    }

    /**
     * The current list, in the order last shown.
     */
    fun currentContacts(): List<Contact> = currentList

    /**
     * The connect button: accepts a pending request, otherwise sends one.
     */
    fun connectContact(contact: Contact) {
        // Pending becomes connected; no status, sent or any other status becomes sent.
        val status = if (contact.get("status") == "pending") "connected" else "sent"
        // Zero changed rows, for example when the id is no longer in the table, counts as a
        // failure.
        val updated = updateStatus(contact, status) > 0
        // The table is written even without callbacks; only the report is skipped.
        val callbacks = callbacks ?: return
        if (!updated) {
            callbacks.onContactCleared(contact)
            callbacks.showToast("networking_msg_request_failed")
        } else if (status == "connected") {
            callbacks.onContactConnected(contact)
        } else {
            callbacks.onContactSent(contact)
        }
    }

    private fun post(sort: String) {
        currentList = sortContacts(contacts, sort)
        // The target stream follows sortMode as it is at the time of the post.
        val data = if (sortMode == 2) nearbyContactsData else discoveredContactsData
        data.value = mapOf(sort to ArrayList(currentList))
    }
}
