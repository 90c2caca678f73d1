/*
 * Shows one list of contacts from a DiscoverViewModel in one of two modes, chosen by sortMode: a
 * nearby list, or the discovered list with a tappable nearby count. onCreate reads the mode, gets
 * the view model, registers this fragment as its callbacks and subscribes to the LiveData for that
 * mode. Each observer takes the first list from the emitted map and hands it to populateContacts,
 * which puts a header first, creates the adapter once, and switches between the list and an empty
 * view. onCreate must run before any other method that touches viewModel, because that field is
 * only assigned there.
 */
package com.melvovio.app.modules.networking.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseActivity
import com.melvovio.app.TCActivity
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.modules.launcher.LauncherDrawer
import com.melvovio.app.modules.networking.helper.ContactActionCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel
import com.melvovio.app.utils.ActivityLauncher
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.StringFormatter
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewVisibility
import com.melvovio.app.views.AlertDialogView
import com.melvovio.app.views.AlertDialogs
import kotlinx.android.synthetic.main.layout_discovered_fragment.view.*

class DiscoveredContactsFragment : BaseContactListFragment(), ContactActionCallbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    // Assigned in onCreate only, so onStart, onResume, onViewCreated and every callback that uses
    // it depend on onCreate having run first.
    private lateinit var viewModel: DiscoverViewModel
    // Only newInstance sets this, and it is not in the arguments bundle. A fragment the system
    // makes again starts with this empty list, and so with the empty state, until the view model
    // sends data.
    private var discoveredContacts: List<Contact> = ArrayList()
    // 2 selects the nearby list; any other value shows discovered contacts plus a tappable nearby
    // count. Read by onCreate, from the arguments when they hold it.
    private var sortMode = 1

    companion object {

        /**
         * The title and sortMode go into the arguments bundle, which a fragment made again by the
         * system keeps; the contacts are set directly on the instance.
         */
        fun newInstance(contacts: List<Contact>, title: String, sortMode: Int): DiscoveredContactsFragment {
            val discoveredContactsFragment = DiscoveredContactsFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putInt("sortMode", sortMode)
            discoveredContactsFragment.discoveredContacts = contacts
            // Setting the field here only matters before onCreate, which reads the value again
            // from the bundle.
            discoveredContactsFragment.sortMode = sortMode
            discoveredContactsFragment.arguments = bundle
            return discoveredContactsFragment
        }
    }


    override fun onStart() {
        super.onStart()
        viewModel.observeLifecycle(this.lifecycle)
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs after onViewCreated, which has already called
        // refreshDiscovered.
        viewModel.refreshOnResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        // The drawer is refreshed only when the host activity is a LauncherDrawer; other hosts are
        // left alone.
        if (activity is LauncherDrawer) {
            activity.refreshDrawer()
        }
    }

    override  fun showErrorDialog(msgLocalization:String, requiresRetry:Boolean){
        // With no view this does nothing, so a late error shows no dialog. Inside the block, the
        // layout's views are looked up on the fragment's root view.
        view?.run{
            val alertListener = object : AlertDialogView.ConfirmDialogListener {
                override fun onConfirm(alertView: View, dialog: AlertDialogView) {
                    dialog.dismiss()
                    if (requiresRetry)
                        // For retryable errors, pressing OK asks again for storage permission
                        // through ActivityLauncher.
                        requestStoragePermission()
                }
            }
            AlertDialogs.show(context, false, "", LocalizationUtils.Localizer.getLocalized(msgLocalization), LocalizationUtils.Localizer.getLocalized("general_alert_button_ok"), alertListener)
            // The message key picks which spinners stop. A connection error stops all three. The
            // three location and bluetooth keys stop the list and nearby-empty spinners but leave
            // the empty-search spinner. Any other key stops the list and empty-search spinners.
            if (msgLocalization == "general_alert_message_please_check_your_connection"){
                if(emptyNearByViewRefreshLayout.isRefreshing) emptyNearByViewRefreshLayout.isRefreshing = false
                if(swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
                if(emptySearchRefreshLayout.isRefreshing) emptySearchRefreshLayout.isRefreshing = false
            }
            else if (msgLocalization == "networking_error_enable_location" || msgLocalization == "networking_error_enable_bluetooth" || msgLocalization == "networking_error_bluetooth_not_supported"){
                if(swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
                if(emptyNearByViewRefreshLayout.isRefreshing) emptyNearByViewRefreshLayout.isRefreshing = false
            }else {
                if(swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
                if(emptySearchRefreshLayout.isRefreshing) emptySearchRefreshLayout.isRefreshing = false
            }

        }
    }

    override fun onRefresh() {
        clearSearchText()
        // Mode 2 has no nearby count to refresh, so only discovered data is requested. The other
        // mode refreshes both the count and the discovered list.
        if (sortMode == 2) {
            viewModel.refreshDiscovered()
        } else {
            viewModel.refreshNearby()
            viewModel.refreshDiscovered()
        }
    }

    private fun requestStoragePermission() {
        ActivityLauncher.requestStoragePermission(this)
    }

    private fun updateNearbyCount(numberOfNearbyContacts: Int?) {
        view?.run {
            // A null count leaves the nearby view as it was, and zero or less hides it. For 3, the
            // view shows "3", and its content description becomes "3 " followed by the localized
            // nearby label.
            if(numberOfNearbyContacts != null){
                if (numberOfNearbyContacts > 0) {
                    ViewVisibility.show(viewNearByContact)

                    tvNearByContactCount.text = numberOfNearbyContacts.toString()
                    // Taps are routed to onClick, which opens the nearby list in a new fragment.
                    viewNearByContact.setOnClickListener(this@DiscoveredContactsFragment)
                    viewNearByContact.contentDescription = numberOfNearbyContacts.toString() + " " + LocalizationUtils.Localizer.getLocalized("networking_label_contacts_nearby")
                } else {
                    ViewVisibility.hide(viewNearByContact)
                }
            }
        }
    }

    // Puts the header at index 0 of the caller's list itself, so a list of 2 contacts becomes 3
    // entries. The size is checked before the header goes in, so a list holding only a header is
    // never shown. A null list is ignored entirely, and spinners and views stay as they are.
    private fun populateContacts(name: String, contactList: ArrayList<Any>?) {
        view?.run{
            activity?.run {
                if (contactList != null) {
                    if (contactList.size > 0) {
                        if (sortMode == 2) {
                            contactList.add(0, nearbyContactHeader)
                        }else{
                            contactList.add(0, discoveredContactHeader)
                        }
                        ViewVisibility.show(swipeRefreshLayout)
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        if (emptySearchRefreshLayout.isRefreshing) {
                            emptySearchRefreshLayout.isRefreshing = false
                        }

                        if (emptyNearByViewRefreshLayout.isRefreshing) {
                            emptyNearByViewRefreshLayout.isRefreshing = false
                        }

                        // The adapter and layout manager are created on the first non-empty list
                        // only. Later calls just replace the adapter's contents.
                        if (adapter == null){
                            adapter = ContactAdapter(viewModel.canExpressInterest(),
                                    ArrayList(), 2, viewModel.isNoteShown())
                            recyclerViewDiscoveredContact.layoutManager = createLayoutManager(context.applicationContext)
                            recyclerViewDiscoveredContact.adapter = adapter
                        }
                        adapter?.replaceContacts(name, contactList)
                        showContacts()
                    } else {
                        if (swipeRefreshLayout.isRefreshing) {
                            swipeRefreshLayout.isRefreshing = false
                        }
                        if (emptySearchRefreshLayout.isRefreshing) {
                            emptySearchRefreshLayout.isRefreshing = false
                        }
                        if (emptyNearByViewRefreshLayout.isRefreshing) {
                            emptyNearByViewRefreshLayout.isRefreshing = false
                        }
                        // Before any adapter exists, an empty result just hides the list. Once one
                        // exists, the empty list is passed to it so that earlier rows are
                        // replaced.
                        if(adapter == null){
                            ViewVisibility.hide(swipeRefreshLayout)
                        }else{
                            adapter?.replaceContacts(name, contactList)
                        }
                        showEmptyState()
                    }
                }
            }
        }
    }

    override fun onContactsPermissionGranted() {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value in the arguments wins. Without one, the key's default keeps the field as it was,
        // which is 1 unless newInstance set it.
        arguments?.let { sortMode = it.getInt("sortMode", sortMode) }
        viewModel = ViewModelProviders.of(this).get(DiscoverViewModel::class.java)
        // The mode is given to the view model before the observers below are registered.
        viewModel.setSortMode(sortMode)
        viewModel.setCallbacks(this,this)

        // The observers use the fragment, not its view, as lifecycle owner. populateContacts and
        // updateNearbyCount do nothing if data arrives while there is no view.
        observeViewModel()
        setSearchEnabled(true)
        // Every creation saves first-name ordering as the discover panel's sort order.
        DiscoverPanel.saveSortOrder("SORT_FIRST_NAME")
    }

    private fun observeViewModel() {
        // Mode 2 observes only the nearby map. The other mode observes the nearby count and the
        // discovered map.
        if (sortMode == 2) {
            viewModel.nearbyContactsData.observe(this, Observer { nearbyContactsList ->
                nearbyContactsList?.keys?.run {
                    if(isNotEmpty()) {
                        // Only the key at position 0 of the key set is used, as the list name. The
                        // cast expects that key's value to be a java.util.ArrayList.
                        val nearbyListName = elementAt(0)
                        populateContacts(nearbyListName, nearbyContactsList?.get(nearbyListName) as java.util.ArrayList<Any>)
                    }
                }
            })
        }else {
            viewModel.nearbyCountData.observe(this, Observer { nearbyCount ->
               updateNearbyCount(nearbyCount)
            })

            viewModel.discoveredContactsData.observe(this, Observer { nearbyContactsList ->
                nearbyContactsList?.keys?.run {
                    if (isNotEmpty()) {
                        val discoverListName = elementAt(0)
                        populateContacts(discoverListName, nearbyContactsList?.get(discoverListName) as java.util.ArrayList<Any>)
                    }
                }
            })
        }
    }

    override fun onBackPressed(): Boolean {
        getActivity()?.run {
            val tcActivity = getActivity()
            // Used as the title source in the non-nearby branch.
            var title = Event.getInstance().eventId
            if (tcActivity is TCActivity) {
                // With no action bar, the title is left untouched and the superclass result is
                // returned.
                val supportActionBar = tcActivity.supportActionBar ?: return super.onBackPressed()
                if (sortMode == 2){
                    supportActionBar.title = LocalizationUtils.Localizer.getLocalized("networking_title_discovered_contacts")
                }else {
                    // The event id is passed to StringFormatter.format with the template "100",
                    // and the result becomes the action bar title.
                    title = StringFormatter.format("100", title)
                    supportActionBar.title = title
                }
            }
            return super.onBackPressed()
        }
        return super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each mode reacts to the item id that onCreateOptionsMenu adds for it. Either way, the
        // superclass result is returned.
        if (sortMode == 2){
            if (item.itemId == typeEmptyState) {
                showSortOptions()
            }
        }else {
            if (item.itemId == typeContactsHeader) {
                showSortOptions()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openNearbyContacts() {
        val activity = activity
        if (activity != null && activity is BaseActivity) {
            // Nothing opens until nearby data has arrived. The first list is copied, so the new
            // fragment does not share the map's list.
            val originalMap = viewModel.nearbyContactsData.value ?: return

            val listNames = originalMap.keys
            if (listNames.isNotEmpty()) {
                val nearbyContactsFragment = DiscoveredContactsFragment.newInstance(
                        ArrayList(originalMap[listNames.elementAt(0)]), LocalizationUtils.Localizer.getLocalized("networking_label_contacts_nearby"), 2)
                // The new fragment uses mode 2, so it shows the nearby list with its own header
                // and empty view.
                showFragment(activity, nearbyContactsFragment)
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.viewNearByContact) {
                openNearbyContacts()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val context = context
        // Without a context, an activity or a view, the menu is left unchanged and super is not
        // called. onViewCreated invalidates the menu so that this runs again once a view exists.
        if (context != null && context.applicationContext != null) {
            val activity = activity ?: return
            val view = this.view ?: return
            // These three items, if present, are hidden in both modes.
            val typeScanRequestItem = menu.findItem(requestCode)
            if (typeScanRequestItem != null)
                typeScanRequestItem.isVisible = false
            val typeSearchResultsItem = menu.findItem(typeSearchResults)
            if (typeSearchResultsItem != null)
                typeSearchResultsItem.isVisible = false
            val sectionTitleItem = menu.findItem(typeSectionTitle)
            if (sectionTitleItem != null)
                sectionTitleItem.isVisible = false

            var menuContactHeader = menu.findItem(typeContactsHeader)
            var menuEmptyHeader = menu.findItem(typeEmptyState)
            // Each mode owns one "order by" item, under a different id, and hides the other mode's
            // item. The item is added only once; later calls just set whether it is enabled, from
            // whether the search text passes isSearchValid.
            if (sortMode == 2){
                if (menuContactHeader != null)
                    menuContactHeader.isVisible = false
                if(menuEmptyHeader == null) {
                    menuEmptyHeader = menu.add(Menu.NONE, typeEmptyState, Menu.NONE, LocalizationUtils.Localizer.getLocalized("networking_label_order_by"))
                    menuEmptyHeader?.icon = ViewUtils.getTintedDrawable(activity, R.drawable.icon_sessionfilter, LocalizationUtils.Localizer.getValue("navigationColor"))
                    menuEmptyHeader?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menuEmptyHeader?.isEnabled = StringUtils.isSearchValid(view.searchView.text.toString())
                }else {
                    menuEmptyHeader.isEnabled = StringUtils.isSearchValid(view.searchView.text.toString())
                }
            }else {
                if (menuEmptyHeader != null)
                    menuEmptyHeader.isVisible = false
                if(menuContactHeader == null) {
                    menuContactHeader = menu.add(Menu.NONE, typeContactsHeader, Menu.NONE, LocalizationUtils.Localizer.getLocalized("networking_label_order_by"))
                    menuContactHeader?.icon = ViewUtils.getTintedDrawable(activity, R.drawable.icon_sessionfilter, LocalizationUtils.Localizer.getValue("navigationColor"))
                    menuContactHeader?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menuContactHeader?.isEnabled = StringUtils.isSearchValid(view.searchView.text.toString())
                }else {
                    menuContactHeader.isEnabled = StringUtils.isSearchValid(view.searchView.text.toString());
                }
            }
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun showToast(msgLocalization: String) {
        view?.run{
            // The toast is shown only while the fragment has a view.
            Toast.makeText(this@DiscoveredContactsFragment.context, LocalizationUtils.Localizer.getLocalized(msgLocalization), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_discovered_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes that the inflated layout's root is a ViewGroup.
        ViewUtils.applyStyle(view as ViewGroup)

        // All three refresh layouts, including the two empty-state ones, lead to the same
        // onRefresh.
        view.swipeRefreshLayout.setOnRefreshListener(this)
        view.emptySearchRefreshLayout.setOnRefreshListener(this)
        view.emptyNearByViewRefreshLayout.setOnRefreshListener(this)

        view.searchView.addTextChangedListener(this)


        activity?.run{
            // The menu is invalidated here because onCreateOptionsMenu exits early while the view
            // is missing.
            invalidateOptionsMenu()
        }
        // The contacts from newInstance are shown at once in a copy, so the header that
        // populateContacts inserts does not change the field.
        populateContacts("SORT_DEFAULT", java.util.ArrayList<Any>(discoveredContacts))

        // Fresh data is requested after that. When it arrives, the observer replaces the list
        // shown above.
        viewModel.refreshDiscovered()
    }

    override fun showContacts() {
        view?.run{
            ViewVisibility.hide(emptySearchView)
            ViewVisibility.hide(emptyNearByView)
            ViewVisibility.show(swipeRefreshLayout)
        }
    }

    override fun showEmptyState() {
        view?.run{
            // Mode 2 uses the nearby empty view; the other mode uses the empty-search view. The
            // list container is hidden in both cases.
            if(sortMode == 2){
                ViewVisibility.show(emptyNearByView)
                ViewVisibility.hide(emptySearchView)
            }else {
                ViewVisibility.show(emptySearchView)
                ViewVisibility.hide(emptyNearByView)
            }
            ViewVisibility.hide(swipeRefreshLayout)
        }
    }

    // This callback and the three below it each clear the search text and then ask the view model
    // for an order: company here, then first name, last name and most recent.
    override fun showLoading() {
        clearSearchText()
        viewModel.sortByCompany()
    }

    override fun showError() {
        clearSearchText()
        viewModel.sortByFirstName()
    }

    override fun hideContacts() {
        clearSearchText()
        viewModel.sortByLastName()
    }

    override fun hideEmptyState() {
        clearSearchText()
        viewModel.sortByMostRecent()
    }

    // The header always comes first, followed by the view model's current contacts.
    override fun loadContacts(): java.util.ArrayList<Any> {
        val contactList = java.util.ArrayList<Any>()

        // The header depends on the mode, as in populateContacts.
        if (sortMode == 2) {
            contactList.add(0, nearbyContactHeader)
        } else {
            contactList.add(0, discoveredContactHeader)
        }

        contactList.addAll(viewModel.currentContacts())
        return contactList
    }

    override fun onRemoveClicked(contact: Contact) {

    }

    override fun onContactClicked(contact: Contact) {

    }

    override fun onContactAccepted(contact: Contact) {

    }

    override fun onContactSent(contact: Contact) {
        // If the adapter has not been created yet, these status updates are dropped.
        adapter?.markContactSent(contact)
    }

    override fun onContactConnected(contact: Contact) {
        adapter?.markConnected(contact)
    }

    override fun onConnectClicked(contact: Contact) {

        // Connecting goes through the view model rather than the adapter, so the list updates when
        // the view model's data changes.
        viewModel.connectContact(contact)

    }

    override fun onContactCleared(contact: Contact) {
        adapter?.clearOperationStatus(contact)
    }

    override fun onEmptyStateChanged(showEmptyCardView: Boolean) {

    }

    override fun onStoragePermissionGranted() {

    }

    override fun reloadData() {
        // The discovered list is reloaded whatever the mode; the nearby data is not refreshed
        // here.
        viewModel.refreshDiscovered()
    }
}
