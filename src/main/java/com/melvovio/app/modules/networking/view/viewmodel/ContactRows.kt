package com.melvovio.app.modules.networking.view.viewmodel

import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.db.DB

/**
 * Rows of the contacts table matching [where], newest (highest rowid) first.
 */
internal fun contactRows(where: String, vararg args: String): List<Contact> {
    return DB.getListFromDb("contacts", "$where ORDER BY rowid DESC", arrayOf(*args))
}

/**
 * Sets the contact's status in the contacts table; gives the number of rows changed.
 */
internal fun updateStatus(contact: Contact, status: String?): Int {
    return DB.update("contacts", mapOf("status" to status), "id = ?", arrayOf(contact.get("id", "")))
}

/**
 * A new list of [contacts] in the given sort order. Names and company compare case-insensitively
 * with missing values last; the most recent and default orders keep the given (newest first) order.
 */
internal fun sortContacts(contacts: List<Contact>, sort: String): ArrayList<Contact> {
    val key = when (sort) {
        "SORT_FIRST_NAME" -> "firstname"
        "SORT_LAST_NAME" -> "name"
        "SORT_COMPANY" -> "company"
        else -> return ArrayList(contacts)
    }
    return ArrayList(contacts.sortedWith(compareBy(nullsLast(String.CASE_INSENSITIVE_ORDER)) { contact: Contact ->
        contact.get(key)?.takeIf { it.isNotEmpty() }
    }))
}
