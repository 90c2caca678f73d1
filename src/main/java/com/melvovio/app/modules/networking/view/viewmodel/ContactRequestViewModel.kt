/*
 * Loads pending requests into contactRequests and changes a request's status in the contacts
 * table. Both actions check DiscoverPanel.discoverable first and report through callbacks, which
 * the screen sets and dispose clears. With no callbacks set, the status change still happens, with
 * no message.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.utils.Contact

/**
 * The pending contact requests for ContactRequestsFragment. Accepting or declining needs the user
 * to be discoverable; otherwise the screen is asked to offer the settings.
 */
class ContactRequestViewModel : ViewModel() {

    val contactRequests = MutableLiveData<ArrayList<Contact>>()

    private var callbacks: ContactRequestCallbacks? = null

    fun setCallbacks(owner: LifecycleOwner, callbacks: ContactRequestCallbacks) {
        this.callbacks = callbacks
    }

    fun load() {
        // Newest first, because contactRows orders by rowid; the list is not reloaded after an
        // accept or a decline.
        contactRequests.value = ArrayList(contactRows("status = ?", "pending"))
    }

    fun dispose() {
        callbacks = null
    }

    fun acceptContact(contact: Contact) {
        if (!DiscoverPanel.discoverable) {
            // The true flag asks the screen to offer the settings helper.
            callbacks?.showMessageDialog("networking_msg_enable_discoverable", true)
            return
        }
        updateStatus(contact, "connected")
        callbacks?.showMessage("networking_msg_request_accepted")
    }

    fun declineContact(contact: Contact) {
        if (!DiscoverPanel.discoverable) {
            callbacks?.showMessageDialog("networking_msg_enable_discoverable", true)
            return
        }
        // A null status puts the contact back among those with no status, which DiscoverViewModel
        // lists as discoverable.
        updateStatus(contact, null)
        callbacks?.showMessage("networking_msg_request_declined")
    }
}
