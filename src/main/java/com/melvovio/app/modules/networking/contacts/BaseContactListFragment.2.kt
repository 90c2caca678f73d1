package com.melvovio.app.modules.networking.contacts

import android.content.pm.PackageManager
import android.graphics.Color
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.TCObject
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.LoopdFlowLayout

abstract class BaseContactListFragment : BaseFragment(),
    TextWatcher, BackgroundTaskUtil.TaskCallback {

    private val myContactHeader: String
    private val groupKey: String
    private val actionSortFirstName: Int
    private val firstPermissionRequest: Int
    private val requestStoragePermission: Int
    private val contactCountKey: String
    private val sentRequestCountKey: String
    private val discoverContactCountKey: String

    private var adapter: ContactAdapter? = null
    private lateinit var contacts: ArrayList<Any>
    private var emptySearch = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == firstPermissionRequest) {
            for (result in grantResults) {
                // A single denied result skips the callback, so every requested permission must be
                // granted.
                if (PackageManager.PERMISSION_DENIED == result) return
            }
            onContactsPermissionGranted()
        } else if (requestCode == requestStoragePermission) {
            for (result in grantResults) {
                if (PackageManager.PERMISSION_DENIED == result) return
            }
            onLocationPermissionGranted()
        }
    }

    abstract fun onContactsPermissionGranted()
    abstract fun onLocationPermissionGranted()

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onTaskStarted(key: String?) {}

    override fun onTaskResult(key: String?, result: Any?) {
        if (emptySearch) {
            // Drop the cached contacts instead of applying the result
            contacts.clear()
            return
        }

        val adapter = adapter ?: return
        if (result == null) return

        @Suppress("UNCHECKED_CAST")
        val filtered = result as ArrayList<Any>

        // filterContacts returns a list with no header when there is no adapter or no data, so
        // there is nothing to read.
        if (filtered.isEmpty()) return

        val header = filtered[0] as TCObject
        // The counts header is always element 0 (addCountsHeader inserts it there), so it is taken
        // off before the rest goes to the adapter as section rows.
        filtered.removeAt(0)

        // Counts travel as strings, and a missing key reads as "0".
        val contactCount = Integer.parseInt(
            header.get(contactCountKey, "0"))
        val sentCount = Integer.parseInt(
            header.get(sentRequestCountKey, "0"))
        val nearbyCount = Integer.parseInt(
            header.get(discoverContactCountKey, "0"))

        adapter.updateSections(contactCount, sentCount, nearbyCount, filtered)
    }

    override fun onTaskFailed(key: String?, errorCode: Any?) {}

    abstract fun loadContacts(): ArrayList<Any>
    abstract fun onContactSelected(contact: TCObject)
    abstract fun onContactConnected(contact: TCObject)
    abstract fun onContactInvited(contact: TCObject)
    abstract fun onContactRemoved(contact: TCObject)
    abstract fun onEmptyStateChanged(show: Boolean)
    abstract fun showLoading()
    abstract fun showError()
    abstract fun showContacts()
    abstract fun hideContacts()
    abstract fun showEmptyState()
    abstract fun hideEmptyState()
    abstract fun reloadData()

    override fun c() {
        super.c()
        // Data is reloaded only after the base class has run its own c().
        reloadData()
    }

    override fun filterContacts(s: String?, data: Any?): Any {

        val myAdapter = adapter ?: return listOf<Any>()

        if (data == null) return listOf<Any>()

        // When the adapter already holds rows, every match counts as nearby and status is not
        // checked.
        val isMyContactList = myAdapter.getListSize() > 0

        // The query is lowercased once here, and each field is lowercased before the test, so case
        // never matters.
        val queryString = (data as String).toLowerCase()
        val result = java.util.ArrayList<Any>()
        var myContactCount = 0
        var sentRequestCount = 0
        var nearbyContactCount = 0

        // An empty query gives only a zero-count header and no contacts.
        if (queryString.isEmpty()) {
            addCountsHeader(result, "0", "0", "0")
            return result
        }

        val searchKeys = listOf(
            "firstname",
            "name",
            "email",
            "function",
            "company",
            "interests"
        )

        try {
            synchronized(contacts) {
                if (contacts.isEmpty()) {
                    contacts = loadContacts()
                }

                for (item in contacts) {
                    // String entries are not contacts. They are kept whatever the query, so they
                    // survive every search.
                    if (item is String) {
                        result.add(item)
                        continue
                    }

                    val contact = item as? TCObject ?: continue

                    // Check if query matches full "firstname name" combination
                    var fullNameMatch = ""
                    // The combined first name and name is only tried when the query contains a
                    // space, so a two-word query can match across both fields.
                    if (queryString.contains(" ") &&
                        contact.has("firstname") &&
                        contact.has("name")
                    ) {
                        fullNameMatch = StringUtil.concatenate(
                            contact.get("firstname"),
                            contact.get("name")
                        )
                    }

                    var matched = false
                    // Matching is a case-insensitive substring test. The first key that matches
                    // ends the loop, so key order changes only how much work is done.
                    for (key in searchKeys) {
                        if (contact.has(key) &&
                            contact.get(key, "")
                                .toLowerCase().contains(queryString)
                        ) {
                            matched = true
                            break
                        }
                        if (fullNameMatch.toLowerCase().contains(queryString)) {
                            matched = true
                            break
                        }
                    }

                    if (matched) {
                        result.add(item)
                        if (isMyContactList) {
                            // A match whose status is neither "connected" nor "sent" is still
                            // added but goes into no count.
                            nearbyContactCount++
                        } else if ("connected".equals(contact.get("status"))) {
                            myContactCount++
                        } else if ("sent".equals(contact.get("status"))) {
                            sentRequestCount++
                        }
                    }
                }

                // Insert the counts header at position 0
                addCountsHeader(
                    result,
                    myContactCount.toString(),
                    sentRequestCount.toString(),
                    nearbyContactCount.toString()
                )
            }
            return result
        } catch (e: Exception) {
        }

        // Any exception while loading or matching ends up here. Items already collected stay in
        // the list, now behind a header with zero counts.
        addCountsHeader(result, "0", "0", "0")
        return result
    }

    // Builds the meta header item that tells the adapter how many contacts, pending requests, and nearby contacts to expect.
    private fun addCountsHeader(
        list: java.util.ArrayList<Any>,
        myCount: String,
        sentCount: String,
        nearbyCount: String
    ) {
        val headerInfo = TCObject().apply {
            put(contactCountKey, myCount)
            put(sentRequestCountKey, sentCount)
            put(discoverContactCountKey, nearbyCount)
        }
        // The header is inserted last but at index 0, so it leads the list that onTaskResult
        // unpacks.
        list.add(0, headerInfo)
    }

    inner class ContactAdapter(
        private var moreRequested: Boolean,
        private var contacts: ArrayList<Any>,
        private var maxInterestsPerRow: Int,
        private var showNote: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

        private var itemCount = 0
        private var contactCount = 0
        private var listSize = 0

        private var firstGroupCount = 0
        private var secondGroupCount = 0
        private var fourthGroupCount = 0

        private var filtering = false
        private val contactBuffer = java.util.ArrayList<Any>()

        private var alwaysExpand = false

        private var sortOrder = "SORT_DEFAULT"
        private var searchQuery = ""

        private val primaryColor =
            LocalizationUtils.Localizer.parseColor(
                getString(R.string.appearance_button_background_color))
        private val textColor =
            LocalizationUtils.Localizer.parseColor(
                getString(R.string.appearance_button_text_color))

        init {
            AlertDialogs.createRoundedDrawable(Color.TRANSPARENT, primaryColor, 50, 0, 0)
            AlertDialogs.createRoundedDrawable(Color.WHITE, primaryColor, 50, 5, primaryColor)
        }

        private val interestNames = arrayListOf("Test", "Test", "Test", "Test", "Test", "Test", "Test", "Test")
        private val otherInterestNames = arrayListOf("Test")

        private val imageLabel = LocalizationUtils.Localizer.getLocalizedString("general_label_image")
        private val removeLabel = LocalizationUtils.Localizer.getLocalizedString("general_action_remove")
        private val noteLabel = LocalizationUtils.Localizer.getLocalizedString("note_label_note")
        private val myContactsLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_my_contacts")
        private val sentRequestsLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_sent_requests")
        private val discoveredContactsLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_discovered_contacts")
        private val contactsNearbyLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_contacts_nearby")
        private val interestsLabel = LocalizationUtils.Localizer.getLocalizedString("profile_label_interests")
        private val alreadyConnectedLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_already_connected")
        private val requestSentLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_request_sent")
        private val acceptRequestLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_accept_request")
        private val connectLabel = LocalizationUtils.Localizer.getLocalizedString("networking_label_connect")

        private fun showInterestsInLayout(layout: LoopdFlowLayout, tags: List<String>, maxRows: Int) {
            layout.removeAllViews()
            layout.setMaxRows(maxRows)
            for (label in tags) {
                layout.addView(createTagView(layout.context, label))
            }
        }


        private fun updateEmptyState() {
            // The list counts as empty when it holds nothing but at most two String entries,
            // meaning no contact objects.
            if (contacts.isEmpty()
                || (contacts.size == 1 && contacts[0] is String)
                || (contacts.size == 2 && contacts[0] is String && contacts[1] is String)
            ) showEmptyState()
            else hideEmptyState()
        }

        fun expandSort() {
            // Does nothing when there are no items. Otherwise it clears moreRequested, so
            // isSortExpanded reports false afterwards.
            if (itemCount > 0) {
                moreRequested = false
                begkelgelgbkewg(0, itemCount)
            }
        }

        fun isSortExpanded() = moreRequested

        fun commitSortOrder() {
            // Copies the pending sort order, which starts as "SORT_DEFAULT", into searchQuery.
            searchQuery = sortOrder
        }
    }

    inner class ActionViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView)

    inner class ContactViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}
