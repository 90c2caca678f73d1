package com.melvovio.app.modules.networking.helper

import com.melvovio.app.utils.Contact
import java.io.File

/**
 * What the networking view models ask of the contact list screens. Every member has an empty
 * default, so each screen overrides only the ones it handles.
 */
interface ContactActionCallbacks {
    fun onContactAdded(contact: Contact) {}
    fun onContactDeleted(contact: Contact) {}
    fun onContactSent(contact: Contact) {}
    fun onContactAccepted(contact: Contact) {}
    fun onContactConnected(contact: Contact) {}
    fun onContactCleared(contact: Contact) {}
    fun onSortByName() {}
    fun onSortByCompany() {}
    fun onContactsSorted(sort: String, allContacts: List<Contact>) {}
    fun showDialogMessage(msgLocalization: String, finish: Boolean) {}
    fun showToast(msgLocalization: String) {}
    fun showErrorDialog(msgLocalization: String, requiresRetry: Boolean) {}
    fun setDiscoverButtonVisible(visible: Boolean) {}
    fun collapsePanel() {}
    fun showDownloadView() {}
    fun showDiscoverInfo(isDiscoverable: Boolean) {}
    fun shareExportedFile(file: File) {}
}
