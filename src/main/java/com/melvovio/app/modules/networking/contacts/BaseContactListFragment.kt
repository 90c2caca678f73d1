/*
 * Runs the networking contact lists as an Android fragment base: a search box, sort and export
 * dialogs, runtime permission checks and a two-column grid. Each edit of the search text cancels
 * any running search task and starts a new one. filterContacts matches the cached contacts, filled
 * by loadContacts, against the lowercased query and puts a counts header in front. onTaskResult
 * strips that header and hands the counts and matches to ContactAdapter.updateSections. The inner
 * ContactAdapter holds String section markers and TCObject contacts, and its counters itemCount,
 * contactCount and listSize decide header counts and which card parts show.
 */
package com.melvovio.app.modules.networking.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseActivity
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.ActionItem
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.Logger
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.dpToPx
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.inflate
import com.melvovio.app.utils.show
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView
import com.melvovio.app.views.RoundedImageView

// Base for the networking contact lists: search, sort and contact export options,
// and the grid layout shared by the lists.
abstract class BaseContactListFragment : BaseFragment(), TextWatcher, BackgroundTaskUtil.TaskCallback {

    /**
     * Holder for contact cards; onCreateViewHolder makes one for every view type other than the
     * four section headers.
     */
    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Nulled in onDestroyView; each method here that needs it returns early, or falls back to a
     * default, while it is null.
     */
    protected var adapter: ContactAdapter? = null

    /**
     * Set when the search text becomes blank, so that onTaskResult drops results that arrive
     * afterwards; cleared again when a non-blank query starts a search.
     */
    private var emptySearch = false
    /**
     * View types returned by getItemViewType: 1 to 4 are section headers that span both grid
     * columns, and 5 is a contact card. getAdapterItemType also falls back to headerTypeMine when
     * there is no adapter.
     */
    private val headerTypeMine = 1
    private val headerTypeSent = 2
    private val headerTypeDiscovered = 3
    private val headerTypeNearby = 4
    private val headerTypeSearch = 5

    /**
     * Marker strings kept in the adapter's list. getItemViewType maps each one to its header view
     * type, and filterContacts copies any String item into its results unchanged.
     */
    protected val myContactHeader = "MY_CONTACT_HEADER"
    protected val sentRequestContactHeader = "SENT_REQUEST_CONTACT_HEADER"
    protected val discoveredContactHeader = "DISCOVERED_CONTACT_HEADER"
    protected val nearbyContactHeader = "NEAR_BY_CONTACT_HEADER"
    /**
     * Key under which BackgroundTaskUtil tracks the search task; startSearch, cancelSearchTask and
     * the running check all use it.
     */
    private val searchTaskName = "TASK_SEARCH"

    protected val requestCode = 777
    protected val maxVisibleItems = 778
    protected val typeSectionTitle = 779
    protected val typeContactsHeader = 780
    protected val typeSearchResults = 788
    protected val typeEmptyState = 789

    /**
     * Dialog item ids start at typeContactsHeader (780), so the six actions get 780 to 785.
     * handleSortAction and handleContactAction compare the clicked id against these values.
     */
    private val actionSortFirstName = typeContactsHeader
    private val actionSortLastName = actionSortFirstName + 1
    private val actionSortCompany = actionSortFirstName + 2
    private val actionSortMostRecent = actionSortFirstName + 3
    private val actionAddToAddressBook = actionSortFirstName + 4
    private val actionSendToEmail = actionSortFirstName + 5

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; 786
     * and 787 differ from the action ids 780 to 785.
     */
    private val contactsPermissionRequest = 786
    private val storagePermissionRequest = 787

    /**
     * Keys of the counts header that addCountsHeader writes and onTaskResult reads back. The
     * values are stored as strings and parsed with Integer.parseInt.
     */
    private val contactCountKey = "CONTACT_COUNT"
    private val sentRequestCountKey = "SENT_REQUEST__COUNT"
    private val discoverContactCountKey = "DISCOVER_CONTACT_COUNT"
    /**
     * Cache of all contacts that searches run over. filterContacts fills it from loadContacts when
     * it is empty and reads it under a lock on this list; refreshAdapter and onTaskResult clear
     * it, and removeContactWithHeader removes single entries.
     */
    private var contacts = ArrayList<Any>()

    /**
     * Calls onContactsPermissionGranted at once when both the read and write contacts permissions
     * are held, or on devices before API 23, where they come with the install. Otherwise it asks
     * for both under contactsPermissionRequest. Does nothing when the fragment has no activity.
     */
    private fun requestContactsPermission() {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasReadContactsPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CONTACTS
            ) ==
                    PackageManager.PERMISSION_GRANTED
            val hasWriteContactsPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_CONTACTS
            ) ==
                    PackageManager.PERMISSION_GRANTED

            if (hasReadContactsPermission && hasWriteContactsPermission) {
                onContactsPermissionGranted()
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                    ),
                    contactsPermissionRequest
                )
            }

        } else {
            onContactsPermissionGranted()
        }
    }

    /**
     * Same pattern as requestContactsPermission, for external storage read and write, ending in
     * onStoragePermissionGranted.
     */
    private fun requestStoragePermission() {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have read and write permission
            val readPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            val writePermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted()
            } else {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), storagePermissionRequest
                )
            }
        } else {
            onStoragePermissionGranted()
        }
    }

    /**
     * Runs when the search text turns blank. It clears the adapter's filtering flag, restores the
     * sort order kept by commitSortOrder, then calls the subclass hook paired with that order. For
     * most-recent and default order, NetworkContactsFragment gets hideEmptyState and other
     * subclasses get showError. An order not listed calls no hook, and nothing happens without an
     * adapter.
     */
    private fun applySortOrder() {
        val adapter = adapter ?: return
        // With filtering false, the header counts come from itemCount, contactCount and listSize
        // instead of the search counts.
        adapter.setFiltering(false)
        // resetFilter must run before getSortOrder, so the order saved when the search began is
        // the one matched below.
        adapter.resetFilter()
        when (adapter.getSortOrder()) {
            "SORT_MOST_RECENT" -> if (this@BaseContactListFragment is NetworkContactsFragment) {
                hideEmptyState()
            } else {
                showError()
            }

            "SORT_LAST_NAME" -> hideContacts()
            "SORT_FIRST_NAME" -> showError()
            "SORT_COMPANY" -> showLoading()
            "SORT_DEFAULT" -> if (this@BaseContactListFragment is NetworkContactsFragment) {
                hideEmptyState()
            } else {
                showError()
            }
        }
    }

    /**
     * Cancels only when BackgroundTaskUtil reports the task as running, so a call with no search
     * in flight does nothing.
     */
    private fun cancelSearchTask() {
        if (BackgroundTaskUtil.isTaskRunning(searchTaskName)) BackgroundTaskUtil.cancelTask(
            searchTaskName,
            this
        )
    }

    /**
     * On the first keystroke of a search, when the adapter's kept query is blank, it parks the
     * current sort order in searchQuery, switches to last-name order and empties the contact cache
     * so filterContacts reloads it. Example: with SORT_COMPANY active, searchQuery becomes
     * SORT_COMPANY and sortOrder SORT_LAST_NAME, and resetFilter later brings SORT_COMPANY back.
     * Later keystrokes find searchQuery set and change nothing here.
     */
    private fun refreshAdapter() {
        adapter?.let {
            if (StringUtils.isBlank(it.getSearchQuery())) {
                it.commitSortOrder()
                it.resetSortOrder()
                // A new search reads the lists afresh; no task is running between searches.
                contacts.clear()
            }
        }
    }

    /**
     * Maps an export dialog choice to its permission check; each path ends in the subclass's
     * granted hook. Other ids are ignored.
     */
    private fun handleContactAction(selectedAction: Int) {
        when (selectedAction) {
            actionAddToAddressBook -> requestContactsPermission()

            actionSendToEmail -> requestStoragePermission()
        }
    }

    /**
     * Used by the span lookup; with no adapter, every position counts as headerTypeMine and so
     * spans the full width.
     */
    private fun getAdapterItemType(position: Int): Int {
        val adapter = adapter
        return adapter?.getItemViewType(position) ?: headerTypeMine
    }

    /**
     * Calls the subclass hook paired with the chosen order, the same pairs applySortOrder uses,
     * then stores the order through DiscoverPanel.saveSortOrder. Ids other than the four sort
     * actions match no branch.
     */
    private fun handleSortAction(selectedAction: Int) {
        when {
            selectedAction == actionSortFirstName -> {
                showError()
                DiscoverPanel.saveSortOrder("SORT_FIRST_NAME")
            }

            selectedAction == actionSortLastName -> {
                hideContacts()
                DiscoverPanel.saveSortOrder("SORT_LAST_NAME")
            }

            selectedAction == actionSortCompany -> {
                showLoading()
                DiscoverPanel.saveSortOrder("SORT_COMPANY")
            }

            selectedAction == actionSortMostRecent -> {
                hideEmptyState()
                DiscoverPanel.saveSortOrder("SORT_MOST_RECENT")
            }
        }
        if (this is NetworkContactsFragment) {
            DiscoverPanel.sortOrder = DiscoverPanel.sortOrder
        }
    }

    /**
     * Detaches the fragment as text watcher while emptying the box, so setText does not fire
     * afterTextChanged and run the blank-search path. The watcher is attached again afterwards.
     * Does nothing without a view.
     */
    protected fun clearSearchText() {
        val activityView = view
        activityView?.let {
            it.findViewById<LoopdEditText>(R.id.searchView).removeTextChangedListener(this)
            it.findViewById<LoopdEditText>(R.id.searchView).setText("")
            it.findViewById<LoopdEditText>(R.id.searchView).addTextChangedListener(this)
        }
    }

    /**
     * Shows a two-item dialog, add to address book and send to email, and passes the clicked id to
     * handleContactAction. Returns without a context.
     */
    protected fun showContactOptions() {
        val context = context ?: return
        val moreOptionFromKey: MutableList<ActionItem?> = ArrayList<ActionItem?>()

        moreOptionFromKey.add(
            ActionItem(
                actionAddToAddressBook,
                LocalizationUtils.Localizer.localize("networking_label_add_to_address_book")
            )
        )
        moreOptionFromKey.add(
            ActionItem(
                actionSendToEmail,
                LocalizationUtils.Localizer.localize("networking_label_send_to_email")
            )
        )

        AlertDialogs.show(
            context,
            moreOptionFromKey,
            object : AlertDialogs.OnItemClickListener {
                override fun onItemClick(id: Int, title: String) {
                    handleContactAction(id)
                }
            })
    }

    /**
     * Builds the sort dialog: three orders for every list, plus most recent only for
     * NetworkContactsFragment. The clicked id goes to handleSortAction.
     */
    protected fun showSortOptions() {
        val context = context ?: return
        val moreOptionFromKey: MutableList<ActionItem> = ArrayList<ActionItem>()
        moreOptionFromKey.add(
            ActionItem(
                actionSortFirstName,
                LocalizationUtils.Localizer.localize("networking_action_sort_firstname")
            )
        )
        moreOptionFromKey.add(
            ActionItem(
                actionSortLastName,
                LocalizationUtils.Localizer.localize("networking_action_sort_lastname")
            )
        )
        moreOptionFromKey.add(
            ActionItem(
                actionSortCompany,
                LocalizationUtils.Localizer.localize("networking_action_sort_company")
            )
        )
        if (this is NetworkContactsFragment) {
            moreOptionFromKey.add(
                ActionItem(
                    actionSortMostRecent,
                    LocalizationUtils.Localizer.localize("networking_action_sort_most_recent")
                )
            )
        }

        AlertDialogs.show(
            context,
            moreOptionFromKey,
            object : AlertDialogs.OnItemClickListener {
                override fun onItemClick(id: Int, title: String) {
                    handleSortAction(id)
                }
            }
        )
    }

    /**
     * Drives search from the text box. A query that is blank after trimming sets emptySearch,
     * stops any search and restores the saved sort. Otherwise the first keystroke saves the sort
     * state, any older search is cancelled and a task starts for the trimmed query. Example: "
     * ann " searches for "ann".
     */
    override fun afterTextChanged(s: Editable) {
        activity?.invalidateOptionsMenu()
        val searchQuery: String = s.toString().trim()
        if (StringUtils.isBlank(searchQuery)) {
            emptySearch = true
            cancelSearchTask()
            applySortOrder()
            return
        }
        // Cleared before the new task starts, so onTaskResult applies its result.
        emptySearch = false
        refreshAdapter()
        // Cancelling before starting keeps at most one task under searchTaskName, so only the
        // newest query reports back.
        cancelSearchTask()
        startSearch(searchQuery)
    }

    /**
     * Starts the background task under searchTaskName with the query as its argument; this
     * fragment is passed as the TaskCallback.
     */
    private fun startSearch(query: String?) {
        BackgroundTaskUtil.startTask(this, searchTaskName, query)
    }

    /**
     * Two-column grid in which the four section header types span both columns and every other
     * row, cards included, takes one column. Example: header, card, card lays out as one
     * full-width row followed by two cards side by side.
     */
    protected fun createLayoutManager(context: Context): GridLayoutManager {
        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = getAdapterItemType(position)
                return if (viewType == headerTypeMine
                    || viewType == headerTypeSent
                    || viewType == headerTypeDiscovered
                    || viewType == headerTypeNearby
                ) {
                    2
                } else {
                    1
                }
            }
        }
        return gridLayoutManager
    }

    /**
     * Replaces the content of contentbox1 with the given fragment and adds the change to the back
     * stack, named by the current time in milliseconds. It first puts isChildActivity on the
     * activity intent and hides the replaced fragment's views from accessibility. Skips the
     * replace when the container view is absent; any exception is logged, not thrown.
     */
    protected fun showFragment(activity: BaseActivity, fragment: BaseFragment) {
        try {
            activity.intent.putExtra("isChildActivity", true)
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                val currentFragment = activity.supportFragmentManager.findFragmentById(R.id.contentbox1)
                // Hide the current content from accessibility services while the new fragment is shown
                currentFragment?.view?.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                if (transaction != null && activity.findViewById<View>(R.id.contentbox1) != null) {
                    transaction.replace(R.id.contentbox1, fragment)
                    transaction.addToBackStack(System.currentTimeMillis().toString())
                    transaction.commit()
                }
            }
        } catch (e: Exception) {
            Logger.Log.error("Networking", "Error while showing the fragment : " + e.message)
        }
    }


    /**
     * Calls the matching granted hook only if no entry of grantResults is denied. Other request
     * codes do nothing after the super call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == contactsPermissionRequest) {
            for (result in grantResults) {
                if (PackageManager.PERMISSION_DENIED == result) return
            }
            onContactsPermissionGranted()
        } else if (requestCode == storagePermissionRequest) {
            for (result in grantResults) {
                if (PackageManager.PERMISSION_DENIED == result) return
            }
            onStoragePermissionGranted()
        }
    }

    /**
     * Subclass follow-ups, called once the needed permissions are held, either at once or after
     * the user grants them.
     */
    abstract fun onContactsPermissionGranted()
    abstract fun onStoragePermissionGranted()

    /**
     * Only afterTextChanged is used; the other two TextWatcher callbacks are required by the
     * interface and left empty.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onTaskStarted(key: String?) {}

    /**
     * Applies a finished search. A result that arrives after the box went blank is dropped and the
     * contact cache emptied. Otherwise the first item is the counts header built by
     * addCountsHeader; it is removed, and its three counts go to updateSections with the remaining
     * items. Example: a header of 3, 1 and 0 followed by five items gives updateSections(3, 1, 0,
     * those five items).
     */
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

        // filterContacts returns an empty list when it had no adapter or no query; such a result
        // has no header to read and is ignored.
        if (filtered.isEmpty()) return

        val header = filtered[0] as TCObject
        filtered.removeAt(0)

        // A missing count reads as "0".
        val contactCount = Integer.parseInt(
            header.get(contactCountKey, "0"))
        val sentCount = Integer.parseInt(
            header.get(sentRequestCountKey, "0"))
        val nearbyCount = Integer.parseInt(
            header.get(discoverContactCountKey, "0"))

        adapter.updateSections(contactCount, sentCount, nearbyCount, filtered)
    }

    /**
     * A failed search changes nothing, so the list keeps its last state.
     */
    override fun onTaskFailed(key: String?, errorCode: Any?) {}

    /**
     * loadContacts supplies the full list that filterContacts searches. The click hooks receive
     * the TCObject stored in a view's tag. onEmptyStateChanged is called by toggleExpanded with
     * the edit mode held before the flip.
     */
    abstract fun loadContacts(): ArrayList<Any>
    abstract fun onRemoveClicked(contact: TCObject)
    abstract fun onContactConnected(contact: TCObject)
    abstract fun onContactClicked(contact: TCObject)
    abstract fun onConnectClicked(contact: TCObject)
    abstract fun onEmptyStateChanged(show: Boolean)
    abstract fun showLoading()
    abstract fun showError()
    abstract fun showContacts()
    abstract fun hideContacts()
    abstract fun showEmptyState()
    abstract fun hideEmptyState()
    abstract fun reloadData()

    override fun reload() {
        super.reload()
        // Data is reloaded only after the base class has run its own reload().
        reloadData()
    }

    /**
     * The adapter belongs to the list of this view; a view made again (back from a screen shown over
     * this one) gets a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
    }

    /**
     * Runs the search. Returns an empty list without an adapter or with a null query; otherwise it
     * returns the matching cached items with a counts header at index 0. String items, the section
     * markers, are always kept. A TCObject matches if any of six fields contains the lowercased
     * query, or, for a query with a space, if its joined first and last name does.
     */
    override fun filterContacts(s: String?, data: Any?): Any {

        val myAdapter = adapter ?: return listOf<Any>()

        if (data == null) return listOf<Any>()

        // A positive listSize is taken as the discovered list, so every match there counts toward
        // the nearby figure whatever its status.
        val isDiscoveredList = myAdapter.getListSize() > 0

        val queryString = (data as String).lowercase()
        val result = java.util.ArrayList<Any>()
        var myContactCount = 0
        var sentRequestCount = 0
        var nearbyContactCount = 0

        // An empty lowercased query gives only a header of zero counts.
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
                // The cache is filled lazily on the first search after it was cleared; later
                // keystrokes reuse it.
                if (contacts.isEmpty()) {
                    contacts = loadContacts()
                }

                for (item in contacts) {
                    if (item is String) {
                        result.add(item)
                        continue
                    }

                    val contact = item as? TCObject ?: continue

                    // Check if query matches full "firstname name" combination
                    var fullNameMatch = ""
                    // The joined name is built only for queries with a space, so a query that
                    // spans both names, such as "ann lee", can match through
                    // StringUtil.concatenate's value, which neither name field would give alone.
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
                    // The full-name test sits inside the key loop, so it runs even when the
                    // contact has none of the six keys; a hit on either test ends the loop.
                    for (key in searchKeys) {
                        if (contact.has(key) &&
                            contact.get(key, "")
                                .lowercase().contains(queryString)
                        ) {
                            matched = true
                            break
                        }
                        if (fullNameMatch.lowercase().contains(queryString)) {
                            matched = true
                            break
                        }
                    }

                    // Matches outside the discovered list count as my contacts when connected and
                    // as sent requests when sent. Matches with any other status, or none, are kept
                    // in the result but add to no count.
                    if (matched) {
                        result.add(item)
                        if (isDiscoveredList) {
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
            // Reached only when no exception occurred; the header was already inserted under the
            // lock.
            return result
        } catch (e: Exception) {
        }

        // After an exception the partial result still gets a zero header, so onTaskResult finds a
        // header at index 0.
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
        // Inserting at index 0 shifts the matches down by one; onTaskResult removes it again
        // before the list reaches the adapter.
        val headerInfo = TCObject().apply {
            put(contactCountKey, myCount)
            put(sentRequestCountKey, sentCount)
            put(discoverContactCountKey, nearbyCount)
        }
        list.add(0, headerInfo)
    }

    /**
     * Adapter over the list handed to its constructor, which it holds by reference and changes in
     * place; the list holds String section markers and TCObject contacts. itemCount marks where
     * the my-contacts section ends, contactCount is the size of the last batch given to
     * setContacts, and listSize is the size of the last list given to replaceContacts.
     * moreRequested, showNote and canEdit switch interests, notes and the remove button on the
     * cards.
     */
    inner class ContactAdapter(
        private var moreRequested: Boolean,
        private var contacts: ArrayList<Any>,
        private var maxInterestsPerRow: Int,
        private var showNote: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

        /**
         * End of the my-contacts section, header row included. It is set by mergeContacts,
         * updateSections, addContact and the remove methods, and getFilteredCount returns it. The
         * bind code treats zero as a list without that section.
         */
        private var itemCount = 0
        private var contactCount = 0
        private var listSize = 0

        /**
         * Search counts from updateSections, shown in the headers while filtering is true;
         * fourthGroupCount feeds both the discovered and the nearby header.
         */
        private var firstGroupCount = 0
        private var secondGroupCount = 0
        private var fourthGroupCount = 0

        /**
         * Picks where header counts come from: the search counts when true, the list sizes when
         * false.
         */
        private var filtering = false
        /**
         * Scratch list that setContacts and mergeContacts build the new contents in, guarded by
         * its own lock.
         */
        private val contactBuffer = java.util.ArrayList<Any>()

        private var alwaysExpand = false

        private var sortOrder = "SORT_DEFAULT"
        private var searchQuery = ""

        /**
         * Button colors from the app's appearance strings; primaryColor fills the interest tags,
         * and textColor colors tag text and tints the progress bars.
         */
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

        /**
         * Localized texts read once, when the adapter is built; the aliases below give them their
         * roles in onBindViewHolder.
         */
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

        private val tagBackgroundColor = primaryColor
        private val profileDescription = imageLabel
        private val removeDescription = removeLabel
        private val noteText = noteLabel
        private val firstGroupTitle = myContactsLabel
        private val secondGroupTitle = sentRequestsLabel
        private val thirdGroupTitle = discoveredContactsLabel
        private val fourthGroupTitle = contactsNearbyLabel
        private val interestsSuffix = interestsLabel
        private val connectedStatusText = alreadyConnectedLabel
        private val sentStatusText = requestSentLabel
        private val pendingStatusText = acceptRequestLabel
        private val connectText = connectLabel

        /**
         * Edit mode, flipped by toggleExpanded. It shows the remove button on cards and the done
         * action in place of edit on the my-contacts header.
         */
        private var canEdit = false

        /**
         * Rebuilds the flow layout from scratch with one tag view per label; clearing it first
         * keeps a recycled holder from holding on to old tags.
         */
        private fun showInterestsInLayout(layout: LoopdFlowLayout, tags: List<String>, maxRows: Int) {
            layout.removeAllViews()
            layout.setMaxRows(maxRows)
            for (label in tags) {
                layout.addView(createTagView(layout.context, label))
            }
        }


        /**
         * Treats a list of only one or two leading section markers as empty. Example:
         * [MY_CONTACT_HEADER] shows the empty state, while [MY_CONTACT_HEADER, contact] hides it.
         */
        private fun updateEmptyState() {
            if (contacts.isEmpty()
                || (contacts.size == 1 && contacts[0] is String)
                || (contacts.size == 2 && contacts[0] is String && contacts[1] is String)
            ) showEmptyState()
            else hideEmptyState()
        }

        /**
         * Clears moreRequested and rebinds the first itemCount rows, so those cards bind without
         * interests; does nothing while itemCount is zero.
         */
        fun expandSort() {
            if (itemCount > 0) {
                moreRequested = false
                notifyItemRangeChanged(0, itemCount)
            }
        }

        fun isSortExpanded() = moreRequested

        /**
         * Rebinds every row, because the note icon's visibility depends on showNote.
         */
        fun setShowNote(show: Boolean) {
            showNote = show
            notifyDataSetChanged()
        }

        /**
         * Parks the current sort order in searchQuery. While a search runs, that field holds the
         * saved order, and resetFilter moves it back.
         */
        fun commitSortOrder() {
            searchQuery = sortOrder
        }

        /**
         * Header rows use the header layout, everything else the contact grid layout.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // All four header types inflate the same header layout; onBindViewHolder sets their
            // title and actions by itemViewType.
            if (viewType == headerTypeMine) {
                val v = parent.context
                    .inflate(R.layout.layout_contact_header_item, parent)
                return ActionViewHolder(
                    v
                )
            } else if (viewType == headerTypeSent) {
                val v = parent.context
                    .inflate(R.layout.layout_contact_header_item, parent)
                return ActionViewHolder(
                    v
                )
            } else if (viewType == headerTypeDiscovered) {
                return ActionViewHolder(
                    parent.context.inflate(
                        R.layout.layout_contact_header_item,
                        parent
                    )
                )
            } else if (viewType == headerTypeNearby) {
                return ActionViewHolder(
                    parent.context.inflate(
                        R.layout.layout_contact_header_item,
                        parent
                    )
                )
            } else if (viewType == headerTypeSearch) {

                val v = parent.context
                    .inflate(R.layout.layout_contact_grid_item, parent)

                return ContactViewHolder(v)

            } else {

                val v = parent.context
                    .inflate(R.layout.layout_contact_grid_item, parent)

                return ContactViewHolder(v)
            }
        }

        /**
         * String markers map to their header type. A String that is not one of the four markers
         * gets headerTypeSearch like a TCObject, but binding skips it because it is not a
         * TCObject.
         */
        override fun getItemViewType(position: Int): Int {
            val obj = contacts[position]
            if (obj is String) {
                when (obj) {
                    myContactHeader -> {
                        return headerTypeMine
                    }
                    sentRequestContactHeader -> {
                        return headerTypeSent
                    }
                    discoveredContactHeader -> {
                        return headerTypeDiscovered
                    }
                    nearbyContactHeader -> {
                        return headerTypeNearby
                    }
                }
            } else if (obj is TCObject) {
                return headerTypeSearch
            }
            return headerTypeSearch
        }

        /**
         * Restores the sort order kept in searchQuery at the start of a search, if one was kept,
         * and clears it.
         */
        fun resetFilter() {
            if (searchQuery.isNotEmpty()) sortOrder = searchQuery
            searchQuery = ""
        }

        fun getFilteredCount(): Int {
            return itemCount
        }

        /**
         * Sets the status to sent and drops operationStatus, so on rebind the card shows the sent
         * label instead of the progress view; every row is rebound.
         */
        fun markContactSent(contact: TCObject) {
            contact.properties["status"] = "sent"
            contact.properties.remove("operationStatus")
            notifyDataSetChanged()
        }

        fun getSearchQuery(): String {
            return searchQuery
        }

        /**
         * Reports the edit mode held before the flip to onEmptyStateChanged, flips canEdit, then
         * rebinds the first itemCount rows.
         */
        fun toggleExpanded() {
            onEmptyStateChanged(canEdit)

            canEdit = !canEdit
            notifyItemRangeChanged(0, itemCount)
        }

        /**
         * Marks that more items were requested and refreshes the leading items.
         */
        fun showMore() {
            // Setting moreRequested lets those cards show interests and separators when they are
            // rebound.
            if (itemCount > 0) {
                moreRequested = true
                notifyItemRangeChanged(0, itemCount)
            }
        }

        val isExpanded: Boolean
            get() = canEdit

        /**
         * Removes the progress marker, so on rebind the card goes back to showing its status.
         */
        fun clearOperationStatus(contact: TCObject) {
            contact.properties.remove("operationStatus")
            notifyDataSetChanged()
        }

        /**
         * Appends a new batch after the my-contacts section. If the list is empty the batch
         * becomes the whole list; otherwise the first itemCount items are kept and everything
         * after them is replaced by the batch. contactCount becomes the batch size, and the
         * sent-requests header shows it minus one. Example: itemCount 4 and a batch of 3 give 7
         * items and a header count of 2.
         */
        fun setContacts(
            sort: String,
            contactList: ArrayList<Any>
        ) {
            filtering = false
            synchronized(contactBuffer) {
                contactBuffer.clear()
                // The current list is copied first because contacts is cleared and refilled from
                // the buffer below.
                contactBuffer.addAll(contacts)

                if (contactBuffer.isEmpty()) {
                    contactBuffer.addAll(contactList)
                    contactCount = contactList.size
                } else {
                    // Copied into a new list because subList is a view of contactBuffer, which is
                    // cleared on the next line.
                    val buffer = ArrayList(contactBuffer.subList(0, itemCount))
                    contactBuffer.clear()
                    contactBuffer.addAll(buffer)
                    contactBuffer.addAll(contactList)
                    contactCount = contactList.size
                }

                contacts.clear()
                contacts.addAll(contactBuffer)

                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        fun getSortOrder(): String? {
            return sortOrder
        }

        /**
         * Called by refreshAdapter when a search starts, so search results bind with the last name
         * in bold.
         */
        fun resetSortOrder() {
            sortOrder = "SORT_LAST_NAME"
        }

        /**
         * Builds a single-line tag with 8 dp side and 4 dp top and bottom padding; its background
         * is recolored to primaryColor only when it is a GradientDrawable.
         */
        private fun createTagView(context: Context, tagValue: String): TextView {
            val tag =
                LoopdTextView(context)
            tag.setBackgroundResource(R.drawable.background_interests)
            val background = tag.background
            if (background is GradientDrawable) {
                background.setColor(tagBackgroundColor)
            }
            tag.setTextColor(textColor)
            tag.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
            tag.text = tagValue
            tag.gravity = Gravity.CENTER_VERTICAL
            tag.setLines(1)
            tag.maxLines = 1
            return tag
        }

        /**
         * Uses the list size, not the itemCount field, which only marks where the my-contacts
         * section ends.
         */
        override fun getItemCount(): Int {
            return contacts.size
        }

        /**
         * One listener serves every clickable part, told apart by view id. Edit and done both flip
         * edit mode. The connect button hides itself, shows the card's progress view and marks the
         * contact's operationStatus as progress, so a rebind keeps the spinner, then calls
         * onConnectClicked. Any other view with a tag opens its contact.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.ivEdit -> toggleExpanded()
                R.id.tvDone -> toggleExpanded()
                R.id.tvStatus -> onContactConnected(view.tag as TCObject)
                R.id.tvConnect -> {
                    view.hide()
                    (view.parent as ViewGroup).apply {
                        findViewById<LoopdLinearLayout>(R.id.viewProgress).show()
                    }
                    val progressBar =
                        (view.parent as ViewGroup).findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.indeterminateDrawable.setColorFilter(
                        textColor, PorterDuff.Mode.MULTIPLY
                    )

                    (view.tag as TCObject).properties["operationStatus"] = "progress"

                    onConnectClicked(view.tag as TCObject)
                }
                R.id.ivRemove -> {
                    onRemoveClicked(view.tag as TCObject)
                }
                else -> {
                    if (view.tag != null) {
                        onContactClicked(view.tag as TCObject)
                    }
                }
            }
        }

        fun getListSize(): Int
        {
            return listSize
        }

        /**
         * Replaces the whole list and records its size in listSize. A positive listSize gives
         * every card the interest, remove and note handling, shows the connected label on
         * connected contacts, turns off the tap to open, and makes filterContacts count matches as
         * nearby.
         */
        fun replaceContacts(sort: String, contactList: ArrayList<Any>)
        {
            filtering = false;
            synchronized(contacts)
            {
                contacts.clear()
                contacts.addAll(contactList)
                listSize = contactList.size
                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        /**
         * Marks the contact connected in its attributes and clears operationStatus, then rebinds
         * all rows.
         */
        fun markConnected(contact: Contact)
        {
            contact.attributes.put("status", "connected")
            contact.attributes.remove("operationStatus")
            notifyDataSetChanged()
        }

        /**
         * Lowers contactCount with the removal, so the sent-requests header drops by one when not
         * filtering.
         */
        fun removeContact(contact: Contact)
        {
            contacts.remove(contact)
            contactCount--
            notifyDataSetChanged()
        }

        /**
         * Takes a search result. It stores the three counts for the headers, replaces the list,
         * rebinds everything and then each header row. When the list has a my-contacts section, 3
         * matching contacts make itemCount 4.
         */
        fun updateSections(countFirst: Int, countSecond: Int, countThird: Int, contacts: ArrayList<Any>)
        {
            firstGroupCount = countFirst
            secondGroupCount = countSecond
            fourthGroupCount = countThird
            // Where the list has a my-contacts section, its header and rows end at itemCount.
            if (itemCount > 0) itemCount = countFirst + 1
            // Any count above -1 turns filtering on; the counts from addCountsHeader are never
            // negative, so every search result switches the headers to these counts.
            filtering = (-1 < countFirst || -1 < countThird || -1 < countSecond)
            // The parameter shadows the field, hence this.contacts for the adapter's own list.
            this.contacts.clear()
            this.contacts.addAll(contacts)
            notifyDataSetChanged()
            updateSectionHeaders()
        }

        /**
         * Puts a new my-contacts batch at the front and keeps what followed the old section. On an
         * empty list the batch becomes the list; when items follow the old section they are
         * appended to the batch; otherwise the batch replaces everything. itemCount becomes the
         * batch size in every case. Example: itemCount 3 over 7 items and a batch of 5 give the 5
         * new items, then old items 3 to 6, with itemCount 5.
         */
        fun mergeContacts(sort: String, contactList: ArrayList<Any>)
        {
            filtering = false

            synchronized(contactBuffer)
            {
                contactBuffer.clear()
                contactBuffer.addAll(contacts)

                if(contactBuffer.isEmpty())
                {
                    contactBuffer.addAll(contactList)
                    itemCount = contactList.size
                }
                else if(itemCount < contactBuffer.size)
                {
                    val incomingCount = contactList.size
                    // The caller's contactList is extended in place here, and it becomes the new
                    // list.
                    contactList.addAll(ArrayList(contactBuffer.subList(itemCount, contactBuffer.size)))
                    itemCount = incomingCount
                    contactBuffer.clear()
                    contactBuffer.addAll(contactList)
                }
                else
                {
                    contactBuffer.clear()
                    contactBuffer.addAll(contactList)
                    itemCount = contactList.size
                }
                contacts.clear()
                contacts.addAll(contactBuffer)
                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        /**
         * Removes a my-contacts entry from the adapter list and from the fragment's search cache,
         * then lowers itemCount and firstGroupCount. If only one String item is left, that lone
         * header goes too. Example: [MY_CONTACT_HEADER, contact] with itemCount 2 ends empty with
         * itemCount 0.
         */
        fun removeContactWithHeader(contact: Contact)
        {
            contacts.remove(contact)
            // Takes the same lock filterContacts holds while reading the cache.
            synchronized(this@BaseContactListFragment.contacts) { this@BaseContactListFragment.contacts.remove(contact) }
            itemCount--
            firstGroupCount--
            if((1 == contacts.size) && contacts[0] is String)
            {
                contacts.removeAt(0)
                itemCount--
            }
            notifyDataSetChanged()
        }

        fun setFiltering(value: Boolean)
        {
            filtering = value
        }

        /**
         * Rebinds the header rows, so their counts follow the group counters.
         */
        private fun updateSectionHeaders() {
            contacts.forEachIndexed { position, item -> if (item is String) notifyItemChanged(position) }
        }

        /**
         * Adds a newly connected contact at the end of the my-contacts section.
         */
        fun addContact(contact: TCObject) {
            // Inserts at index itemCount, just after the current section, then grows the section.
            // Example: itemCount 4 (a header and 3 contacts) puts the new contact at index 4 and
            // makes itemCount 5.
            contacts.add(itemCount, contact)
            itemCount++
            notifyDataSetChanged()
        }

        /**
         * Binds header rows by type and cards from their TCObject. Each part of a view is shown or
         * hidden on every bind because holders are reused for other contacts. The card's content
         * description is built alongside, from the shown names, function, company, interest count
         * and note label.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (holder is ActionViewHolder) {
                // Both header actions are hidden first because holders are recycled; only the
                // header whose itemViewType matches headerTypeMine turns one of them back on.
                holder.itemView.findViewById<View>(R.id.tvDone).hide()
                holder.itemView.findViewById<View>(R.id.ivEdit).hide()

                // Only the my-contacts header offers edit or done, and canEdit picks which.
                if (holder.itemViewType == headerTypeMine) {
                    if (canEdit) {
                        holder.itemView.findViewById<View>(R.id.tvDone).show()
                        holder.itemView.findViewById<View>(R.id.tvDone)
                            .setOnClickListener(this)
                    } else {
                        holder.itemView.findViewById<View>(R.id.ivEdit).show()
                        holder.itemView.findViewById<View>(R.id.ivEdit)
                            .setOnClickListener(this)
                        holder.itemView.findViewById<View>(R.id.ivEdit).contentDescription =
                            LocalizationUtils.get("general_action_edit")
                    }
                    // Without a search, the count is itemCount minus the header row, so itemCount
                    // 4 shows (3).
                    if (filtering) {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = firstGroupTitle + " (" +
                                firstGroupCount + ")"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = firstGroupTitle + " (" +
                                (itemCount - 1) + ")"
                    }
                } else if (holder.itemViewType == headerTypeSent) {
                    // Without a search, the sent-requests header shows contactCount minus one.
                    if (filtering) {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = secondGroupTitle +
                                " (" + secondGroupCount + ")"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = secondGroupTitle +
                                " (" + (contactCount - 1) + ")"
                    }
                } else if (holder.itemViewType == headerTypeDiscovered) {
                    // The discovered and nearby headers both show fourthGroupCount during a search
                    // and listSize minus one otherwise.
                    if (filtering) {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = thirdGroupTitle + " (" +
                                fourthGroupCount + ")"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = thirdGroupTitle + " (" +
                                (listSize - 1) + ")"
                    }
                } else if (holder.itemViewType == headerTypeNearby) {
                    if (filtering) {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = fourthGroupTitle + " (" +
                                fourthGroupCount + ")"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = fourthGroupTitle +
                                " (" + (listSize - 1) + ")"
                    }
                }
            } else if (holder is ContactViewHolder && contacts.get(i) is TCObject) {
                // Collects the shown card texts for the content description.
                val builder = StringBuilder()

                // Hide progress bar
                holder.itemView.findViewById<View>(R.id.viewProgress).hide()

                val contact = contacts.get(i) as TCObject

                // Set image
                if (contact.has("imageurl")) {
                    holder.itemView.findViewById<View>(R.id.tvInitial).hide()
                    holder.itemView.findViewById<View>(R.id.ivProfile).show()
                    ImageLoader.load(
                        holder.itemView.findViewById<RoundedImageView>(R.id.ivProfile),
                        contact.getString("imageurl", false),
                        R.drawable.ic_no_profile_picture
                    )
                    holder.itemView.findViewById<View>(R.id.ivProfile).contentDescription =
                        this.profileDescription
                } else {
                    holder.itemView.findViewById<View>(R.id.ivProfile).hide()
                    holder.itemView.findViewById<View>(R.id.tvInitial).show()
                    holder.itemView.findViewById<TextView>(R.id.tvInitial).text =
                        StringUtils.initials(
                            contact.getString("firstname", false),
                            contact.getString("name", false)
                        )
                }

                // Set name
                if (contact.has("firstname")) {
                    val firstname = contact.getString("firstname", false)
                    holder.itemView.findViewById<View>(R.id.tvFirstName).show()
                    holder.itemView.findViewById<TextView>(R.id.tvFirstName).text =
                        firstname
                    // The name field that matches the sort order is bold and the other normal;
                    // under other orders both are bold. Example: with SORT_LAST_NAME the last name
                    // is bold and the first name normal.
                    if ("SORT_FIRST_NAME" == sortOrder) {
                        holder.itemView.findViewById<TextView>(R.id.tvFirstName).setTypeface(
                            null,
                            Typeface.BOLD
                        )
                        holder.itemView.findViewById<TextView>(R.id.tvLastName).setTypeface(
                            null,
                            Typeface.NORMAL
                        )
                    } else if ("SORT_LAST_NAME" != sortOrder) {
                        holder.itemView.findViewById<TextView>(R.id.tvFirstName).setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    builder.append(firstname + " ")
                } else {
                    holder.itemView.findViewById<View>(R.id.tvFirstName).gone()
                }

                if (contact.has("name")) {
                    val lastname = contact.getString("name", false)
                    holder.itemView.findViewById<View>(R.id.tvLastName).show()
                    holder.itemView.findViewById<TextView>(R.id.tvLastName).text =
                        lastname
                    if ("SORT_LAST_NAME" == sortOrder) {
                        holder.itemView.findViewById<TextView>(R.id.tvLastName).setTypeface(
                            null,
                            Typeface.BOLD
                        )
                        holder.itemView.findViewById<TextView>(R.id.tvFirstName).setTypeface(
                            null,
                            Typeface.NORMAL
                        )
                    } else if ("SORT_FIRST_NAME" != sortOrder) {
                        holder.itemView.findViewById<TextView>(R.id.tvLastName).setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    builder.append(lastname + " ")
                } else {
                    holder.itemView.findViewById<View>(R.id.tvLastName).gone()
                }

                // Set function
                if (contact.has("function")) {
                    val function = contact.getString("function", false)
                    holder.itemView.findViewById<View>(R.id.tvFunction).show()
                    holder.itemView.findViewById<TextView>(R.id.tvFunction).text =
                        function
                    builder.append(function + " ")
                } else {
                    holder.itemView.findViewById<View>(R.id.tvFunction).gone()
                }

                // Set company
                if (contact.has("company")) {
                    val company = contact.getString("company", false)
                    holder.itemView.findViewById<View>(R.id.tvCompany).show()
                    holder.itemView.findViewById<TextView>(R.id.tvCompany).text =
                        company
                    builder.append(company + " ")
                } else {
                    holder.itemView.findViewById<View>(R.id.tvCompany).gone()
                }

                // Handle interests, notes, and remove button
                if (itemCount > 0 || listSize > 0) {
                    // Without listSize, cards at or past index itemCount, outside the my-contacts
                    // section, get no remove button, interests or note. Example: itemCount 4 hides
                    // them from index 4 on.
                    if (itemCount < i + 1 && listSize <= 0) {
                        holder.itemView.findViewById<View>(R.id.ivRemove).hide()
                        holder.itemView.findViewById<View>(R.id.viewInterest).hide()
                        holder.itemView.findViewById<View>(R.id.ivNote).hide()
                    } else {
                        // Interests are built only while moreRequested is set; otherwise the whole
                        // interest area is hidden.
                        if (moreRequested) {
                            holder.itemView.findViewById<View>(R.id.tempInterest).hide()

                            if (contact.has("interests")) {
                                val interests = contact.getString("interests", false)
                                // The interests string is split at commas, one tag per part.
                                val normalInterests = interests?.split(",")

                                if (normalInterests != null && normalInterests.isNotEmpty()) {
                                    if (2 <= maxInterestsPerRow && 4 > normalInterests.size) {
                                        holder.itemView.findViewById<View>(R.id.tempInterest)
                                            .gone()
                                        showInterestsInLayout(
                                            holder.itemView.findViewById<LoopdFlowLayout>(
                                                R.id.tempInterest
                                            ), interestNames, maxInterestsPerRow
                                        )
                                    } else {
                                        holder.itemView.findViewById<View>(R.id.tempInterest)
                                            .hide()
                                    }
                                    holder.itemView.findViewById<View>(R.id.viewInterest)
                                        .show()
                                    holder.itemView.findViewById<View>(R.id.interest).show()
                                    holder.itemView.findViewById<View>(R.id.labelNoInterests)
                                        .hide()
                                    showInterestsInLayout(
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                        normalInterests, maxInterestsPerRow
                                    )
                                    // Adds the interest count to the description; for example,
                                    // three interests add "3" and the interests label.
                                    builder.append(normalInterests.size.toString() + " " + interestsSuffix)
                                } else {
                                    holder.itemView.findViewById<View>(R.id.viewInterest)
                                        .show()
                                    holder.itemView.findViewById<View>(R.id.interest).gone()
                                    holder.itemView.findViewById<View>(R.id.labelNoInterests)
                                        .show()

                                    if (2 > maxInterestsPerRow) {
                                        showInterestsInLayout(
                                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                            otherInterestNames, maxInterestsPerRow
                                        )
                                    } else {
                                        showInterestsInLayout(
                                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                            interestNames, maxInterestsPerRow
                                        )
                                    }
                                }
                            } else {
                                holder.itemView.findViewById<View>(R.id.viewInterest).show()
                                holder.itemView.findViewById<View>(R.id.interest).gone()
                                holder.itemView.findViewById<View>(R.id.labelNoInterests)
                                    .show()

                                if (2 > maxInterestsPerRow) {
                                    showInterestsInLayout(
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                        otherInterestNames, maxInterestsPerRow
                                    )
                                } else {
                                    showInterestsInLayout(
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                        interestNames, maxInterestsPerRow
                                    )
                                }
                            }

                            // In a list with a my-contacts section the separators and the
                            // no-interests label are hidden; otherwise both separators show.
                            if (itemCount > 0) {
                                holder.itemView.findViewById<View>(R.id.bottomSeparator)
                                    .hide()
                                holder.itemView.findViewById<View>(R.id.topSeparator).hide()
                                holder.itemView.findViewById<View>(R.id.labelNoInterests)
                                    .hide()
                            } else {
                                holder.itemView.findViewById<View>(R.id.bottomSeparator)
                                    .show()
                                holder.itemView.findViewById<View>(R.id.topSeparator).show()
                            }
                        } else {
                            holder.itemView.findViewById<View>(R.id.viewInterest).hide()
                        }

                        // Handle remove button
                        if (canEdit) {
                            holder.itemView.findViewById<View>(R.id.ivRemove).show()
                            // The remove button carries the contact as its tag, so onClick can
                            // pass it to onRemoveClicked.
                            holder.itemView.findViewById<ImageView>(R.id.ivRemove).setTag(
                                contact
                            )
                            holder.itemView.findViewById<View>(R.id.ivRemove)
                                .setOnClickListener(this)
                            holder.itemView.findViewById<View>(R.id.ivRemove).contentDescription =
                                this.removeDescription
                        } else {
                            holder.itemView.findViewById<View>(R.id.ivRemove).hide()
                        }

                        // Handle notes
                        if (itemCount > 0 && showNote && !StringUtils.isEmpty(
                                contact.getString(
                                    "note", false
                                )
                            )
                        ) {
                            // The note shows only in a list with a my-contacts section, with
                            // showNote on and a non-empty note, and its label is added to the
                            // description.
                            holder.itemView.findViewById<View>(R.id.ivNote).show()
                            holder.itemView.findViewById<View>(R.id.ivNote).contentDescription =
                                this.noteText
                            builder.append(this.noteText)
                        } else {
                            holder.itemView.findViewById<View>(R.id.ivNote).hide()
                        }
                    }
                } else {
                    // With no my-contacts section and no listSize, cards get no remove button,
                    // interests or note.
                    holder.itemView.findViewById<View>(R.id.ivRemove).hide()
                    holder.itemView.findViewById<View>(R.id.viewInterest).hide()
                    holder.itemView.findViewById<View>(R.id.ivNote).hide()
                }

                // Show progress while an operation runs, otherwise the connection status
                if (contact.has("operationStatus") && ("progress" == contact.getString(
                        "operationStatus", false
                    ))
                ) {
                    holder.itemView.findViewById<View>(R.id.tvStatus).hide()
                    holder.itemView.findViewById<View>(R.id.tvConnect).hide()
                    holder.itemView.findViewById<View>(R.id.viewProgress).show()
                    holder.itemView.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
                        textColor,
                        PorterDuff.Mode.MULTIPLY
                    )
                } else {
                    if (contact.has("status")) {
                        val status = contact.getString("status", false)
                        holder.itemView.findViewById<View>(R.id.viewProgress).hide()
                        holder.itemView.findViewById<View>(R.id.tvConnect).hide()
                        // A connected contact shows no status inside the my-contacts section;
                        // outside it, the connected label shows only in a list with a positive
                        // listSize.
                        if ("connected" == status) {
                            if ((itemCount > 0) and (itemCount > i)) {
                                holder.itemView.findViewById<View>(R.id.tvStatus).hide()
                            } else {
                                if (listSize > 0) {
                                    holder.itemView.findViewById<View>(R.id.tvStatus).show()
                                    holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                                        this.connectedStatusText
                                }
                            }
                        } else if ("sent" == status) {
                            holder.itemView.findViewById<View>(R.id.tvStatus).show()
                            holder.itemView.findViewById<TextView>(R.id.tvStatus).text =
                                this.sentStatusText
                        } else if ("pending" == status) {
                            // Pending contacts get the connect button with the accept label,
                            // tagged with the contact so onClick can start the connection.
                            holder.itemView.findViewById<View>(R.id.tvStatus).hide()
                            holder.itemView.findViewById<View>(R.id.tvConnect).show()
                            holder.itemView.findViewById<TextView>(R.id.tvConnect).text =
                                this.pendingStatusText
                            holder.itemView.findViewById<TextView>(R.id.tvConnect).setTag(
                                contact
                            )
                            holder.itemView.findViewById<View>(R.id.tvConnect)
                                .setOnClickListener(this)
                        } else {
                            // Any other status hides the status label.
                            holder.itemView.findViewById<View>(R.id.tvStatus).gone()
                        }
                    } else {
                        // A contact with no status gets the plain connect button.
                        holder.itemView.findViewById<View>(R.id.viewProgress).hide()
                        holder.itemView.findViewById<View>(R.id.tvStatus).hide()
                        holder.itemView.findViewById<View>(R.id.tvConnect).show()
                        holder.itemView.findViewById<TextView>(R.id.tvConnect).text =
                            this.connectText
                        holder.itemView.findViewById<TextView>(R.id.tvConnect).setTag(
                            contact
                        )
                        holder.itemView.findViewById<View>(R.id.tvConnect)
                            .setOnClickListener(this)
                    }
                }

                // Handle item click
                if (listSize <= 0 && "connected" == contact.getString("status", "", false)) {
                    // Only connected contacts in a list without listSize open on tap; every other
                    // card has its tag and listener cleared, so a reused holder cannot open a
                    // contact it showed before.
                    holder.itemView.tag = contact
                    holder.itemView.setOnClickListener(this)
                } else {
                    holder.itemView.tag = null
                    holder.itemView.setOnClickListener(null)
                }

                // Set content description for accessibility
                holder.itemView.contentDescription = builder.toString()
            }

            // Apply fonts
            ViewUtils.applyFonts(holder.itemView as ViewGroup)
        }
    }

    inner class ActionViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView)
}
