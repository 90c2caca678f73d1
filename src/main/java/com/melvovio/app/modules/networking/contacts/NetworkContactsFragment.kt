/*
 * Shows the logged-in user's contacts and discovered contacts in one list, with a sliding discover
 * panel below it and a pending contact request row above it. onCreate attaches ContactViewModel
 * and subscribes to its LiveData. Those observers feed showMyContacts, showDiscoveredContacts,
 * setContactRequestCount and renderContacts, which create or update the shared adapter and switch
 * between the list, the discover info and the download view. Panel state changes add the
 * DiscoverPanelFragment when the panel opens and remove it when it collapses. A non-empty discover
 * result opens DiscoveredContactsFragment after a delay. The options menu is rebuilt through
 * invalidateOptionsMenu whenever the visible state changes, and the data is refreshed each time
 * the activity's back stack becomes empty.
 */
package com.melvovio.app.modules.networking.contacts

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.climateworks300001428.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.melvovio.app.BaseActivity
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.modules.networking.helper.ContactActionCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.ActivityLauncher
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.DebouncedClickListener
import com.melvovio.app.utils.KeyboardUtils
import com.melvovio.app.utils.Logger
import com.melvovio.app.utils.ScreenTracker
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.Tracker
import com.melvovio.app.utils.applyInsets
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.localization.Localizer
import com.melvovio.app.utils.show
import com.melvovio.app.utils.user.UserHelper
import com.melvovio.app.views.AlertDialogView
import com.melvovio.app.views.AlertDialogs
import kotlinx.android.synthetic.main.layout_contact_fragment.view.*
import java.io.File

/**
 * The view model gets this fragment as its contact-action callbacks in onCreate, and this fragment
 * is also the refresh listener of both swipe layouts; adapter, headers and createLayoutManager are
 * inherited rather than declared here.
 */
class NetworkContactsFragment : BaseContactListFragment(),
    ContactActionCallbacks,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Obtained through ViewModelProviders for this fragment, so the same instance outlives view
     * recreation; lateinit, so nothing may read it before onCreate.
     */
    private lateinit var viewModel: ContactViewModel

    /**
     * Created on the first non-empty discover result in renderContacts and reused after that;
     * onDestroyView drops whatever it still has queued.
     */
    private var handler: Handler? = null

    /**
     * Kept so that onDestroyView unregisters exactly the instance that onActivityCreated
     * registered; a new lambda would not match.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    companion object {
        /**
         * Ids for the items added in onCreateOptionsMenu and matched in onOptionsItemSelected;
         * they only need to differ from each other and from android.R.id.home.
         */
        private const val settingsMenuId = 790
        private const val sortMenuId = 791
        private const val exportMenuId = 792
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model must exist before observeViewModel subscribes to it. Observers are bound to
        // the fragment lifecycle, not the view lifecycle, so they can fire while there is no view.
        // That is why every handler starts with a view null check.
        viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        viewModel.attach(this, this)
        observeViewModel()
        setHasOptionsMenu(true)

        // The launcher id goes into the tracker's properties, and a missing key gives an empty
        // string; without arguments nothing is tracked.
        val extra = arguments
        if (extra != null) {
            Tracker.setProperty("launcher", extra.getString("launcherid", ""))

            DiscoverPanel.sortOrder = DiscoverPanel.sortOrder
        }
    }

    /**
     * Each group map is read only through its first key, which is taken as the sort and whose list
     * is shown; a null or empty map leaves the screen unchanged.
     */
    private fun observeViewModel() {
        viewModel.myContactGroups.observe(this, Observer { contactGroups ->
            if (contactGroups != null && contactGroups.isNotEmpty()) {
                val sort = contactGroups.keys.first()
                // The cast lets showMyContacts insert a header object at the front of the same
                // list that holds the contacts.
                showMyContacts(sort, contactGroups.get(sort) as ArrayList<Any>)
            }
        })

        viewModel.discoveredContactGroups.observe(this, Observer { discoveredContactGroups ->
            if (discoveredContactGroups != null && discoveredContactGroups.isNotEmpty()) {
                val sort = discoveredContactGroups.keys.first()
                showDiscoveredContacts(sort, discoveredContactGroups.get(sort) as ArrayList<Any>)
            }
        })

        // A positive count shows the request row, zero or less hides it, and null is ignored by
        // setContactRequestCount.
        viewModel.contactRequestCount.observe(this, Observer { this.setContactRequestCount(it) })

        // contactList carries the result of a discover search, and renderContacts decides whether
        // to open the discovered-contacts screen or only collapse the panel.
        viewModel.contactList.observe(this, Observer { renderContacts(it) })
    }

    /**
     * Removes the panel that addDiscoverPanel put in the activity's fragment manager, found by
     * tag; it does nothing when detached or when no panel is present, and the commit runs
     * asynchronously.
     */
    private fun removeDiscoverPanel() {
        val activity = activity
        if (activity != null) {
            val fm = activity.supportFragmentManager ?: return

            val fragment = fm.findFragmentByTag("DiscoverPanelFragment")
            if (fragment != null) {
                val ft = fm.beginTransaction()
                ft.remove(fragment)
                ft.commit()
            }
        }
    }

    /**
     * Reloads through ActivityLauncher; showDialogMessage calls it after confirmation when finish
     * is true.
     */
    private fun refreshAdapter() {
        ActivityLauncher.reload(this)
    }

    /**
     * Looked up in the activity's fragment manager because addDiscoverPanel adds the panel there;
     * returns null when detached or not added.
     */
    private fun findDiscoverPanel(): Fragment? {
        val activity = activity
        if (activity != null) {
            val fm = activity.supportFragmentManager ?: return null
            return fm.findFragmentByTag("DiscoverPanelFragment")
        }

        return null
    }

    /**
     * With any back stack entry the home press returns false, leaving it unconsumed for the
     * activity. With no entries, an expanded adapter is collapsed and false is returned. Only with
     * no adapter or a collapsed one does the press go to the default handling.
     */
    private fun handleHomeSelected(item: MenuItem): Boolean {
        val activity = activity ?: return super.onOptionsItemSelected(item)

        val fm = activity.supportFragmentManager

        val backStackCount = fm.backStackEntryCount
        if (backStackCount > 0) {
            if (1 <= backStackCount) {
                return false
            } else {
                return super.onOptionsItemSelected(item)
            }
        }

        val adapter = adapter ?: return super.onOptionsItemSelected(item)

        if (adapter.isExpanded) {
            adapter.toggleExpanded()
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * EXPANDED and ANCHORED count as open; COLLAPSED, HIDDEN, DRAGGING and a missing view all
     * count as closed.
     */
    private fun isPanelOpen(): Boolean {
        var isOpen = false
        val layout =
            view ?: return false

        if (layout.slidingLayout.panelState == PanelState.EXPANDED
            || layout.slidingLayout.panelState == PanelState.ANCHORED
        ) {
            isOpen = true
        }

        return isOpen
    }

    /**
     * Reads the last values of both group maps; true when either map has at least one key, even if
     * that key's list is empty.
     */
    private fun hasContacts(): Boolean {
        var hasContacts = false
        val myContactGroups = viewModel.myContactGroups.value
        val discoveredContactGroups = viewModel.discoveredContactGroups.value

        if (myContactGroups != null && !myContactGroups.isEmpty()) {
            hasContacts = true
        } else if (discoveredContactGroups != null && !discoveredContactGroups.isEmpty()) {
            hasContacts = true
        }

        return hasContacts
    }

    /**
     * Opens ContactRequestsFragment through ActivityLauncher with an empty Intent and a localized
     * title; returns when detached.
     */
    private fun openContactRequests() {
        val activity = activity ?: return

        ActivityLauncher.launch(
            activity,
            Intent(),
            ContactRequestsFragment::class.java,
            Localizer.localize("networking_title_contact_requests")
        )
    }

    private fun openSettings() {
        val activity = activity ?: return

        val title = Localizer.localize("networking_label_settings")

        ActivityLauncher.launch(
            activity,
            Intent(),
            SettingsFragment::class.java,
            title
        )
    }

    /**
     * Expands only when not already open, so an anchored panel stays anchored; touch is turned off
     * in both cases, as onPanelStateChanged also does for an open panel.
     */
    private fun expandPanel() {
        val view =
            view ?: return

        if (!isPanelOpen()) {
            view.slidingLayout?.run {
                panelState = PanelState.EXPANDED
            }
        }
        disableSlidingTouch(view)
    }

    /**
     * Runs after a delete. With no adapter or no rows left, the top bar is hidden unless the
     * request row is still visible, and the discover info screen replaces the list.
     */
    private fun checkEmptyList() {
        val view =
            view ?: return

        val count = adapter?.itemCount ?: 0

        if (count <= 0) {
            val isVisible =
                view.viewContactRequest.visibility == View.VISIBLE

            if (!isVisible) {
                view.topView.hide()
            }

            showDiscoverInfo(viewModel.isDiscoverable())
        }
    }

    /**
     * Called by either swipe layout and by the back stack listener; the list stays hidden until
     * the observers deliver the reloaded groups.
     */
    override fun onRefresh() {
        hideContacts()
        viewModel.refresh()
    }

    override fun onResume() {
        super.onResume()

        // The lifecycle is handed to the view model on every resume, while onDestroyView pauses
        // it.
        viewModel.observeLifecycle(lifecycle)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewModel.onPause()

        // Cancels a collapse-and-open still queued by renderContacts, which would otherwise open
        // the discovered list after this view is gone.
        handler?.removeCallbacksAndMessages(null)

        // onActivityCreated adds the listener again when the view is made again.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
    }

    /**
     * Connect clicks do nothing here; connecting goes through onContactConnected, which forwards
     * to the view model.
     */
    override fun onConnectClicked(contact: Contact) {}

    /**
     * Hides the keyboard and collapses the panel first, so the contact options appear over a
     * settled screen.
     */
    fun showExportOptions() {
        KeyboardUtils.hide(view)

        collapsePanel()

        showContactOptions()
    }

    /**
     * isAdded stops a late panel callback from using the activity after this fragment is removed.
     * The panel goes into discoverContainer of the activity's fragment manager, not the child one,
     * which is why the lookups go through the activity.
     */
    fun addDiscoverPanel() {
        if (!isAdded) {
            return
        }

        val activity = activity ?: return

        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        val panel = DiscoverPanelFragment.createInstance()

        // This tag must match the one used by removeDiscoverPanel and findDiscoverPanel, or the panel
        // cannot be found or removed.
        val fragmentTag = "DiscoverPanelFragment"
        ft.add(R.id.discoverContainer, panel, fragmentTag)
        ft.commit()
    }

    /**
     * A positive count shows the top bar and the clickable request row; for 3, the badge reads "3"
     * and the accessibility text is "3 " plus the localized pending label. Zero or less hides the
     * row and lets updateTopView decide about the bar, while null leaves everything as it was.
     */
    private fun setContactRequestCount(count: Int?) {
        val view =
            view ?: return

        if (count != null) {
            if (count > 0) {
                view.topView.show()
                view.viewContactRequest.show()
                view.viewContactRequest.setOnClickListener { openContactRequests() }
                view.tvContactRequestCount.text = count.toString()
                setTopViewBackground(view)
                view.viewContactRequest.contentDescription =
                    count.toString() + " " + Localizer.localize("networking_label_pending_requests")
            } else {
                view.viewContactRequest.hide()
                updateTopView(view)
            }
        }
    }

    /**
     * Called from onActivityResult when no refresh result came back. Without an adapter, only the
     * discover info text follows the discoverable flag. With an adapter: if interest is allowed
     * and isSortExpanded is false, showMore is called; if interest is not allowed and
     * isSortExpanded is true, expandSort is called. The note flag and the discover button then
     * follow the settings.
     */
    private fun applySettings() {
        if (adapter == null) {
            val view =
                view ?: return

            if (viewModel.isDiscoverable()) {
                view.tvDiscoverInfo.text =
                    Localizer.localize("networking_label_settings_discoverable")
            } else {
                view.tvDiscoverInfo.text =
                    Localizer.localize("networking_label_settings_not_discoverable")
            }
        } else {
            if (viewModel.canExpressInterest()) {
                val adapter = adapter ?: return
                val isShowingInterest = adapter.isSortExpanded()
                if (isShowingInterest) {
                    Logger.d("Discover", "Already showing interest")
                } else {
                    Logger.d("Discover", "Showing interest")
                    this.adapter?.showMore()
                }
            } else {
                val adapter = adapter

                if (adapter != null) {
                    val isShowingInterest = adapter.isSortExpanded()

                    if (isShowingInterest) {
                        Logger.d("Discover", "Hiding interest")
                        this.adapter?.expandSort()
                    } else {
                        Logger.d("Discover", "Already hide the interest")
                    }
                }
            }
            adapter?.setShowNote(viewModel.isNoteShown())
            setDiscoverButtonVisible(viewModel.isDiscoverable())
        }
    }

    /**
     * Acts only when no list was ever built: the panel layout gives way to the discover info, and
     * the menu is rebuilt, which then offers only settings.
     */
    private fun showDiscoverInfoIfEmpty(view: View) {
        if (adapter == null) {
            view.slidingLayout.hide()

            view.contactsDiscoverInfo.show()

            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * The delete comes back through onContactDeleted, which updates the adapter.
     */
    override fun onRemoveClicked(contact: Contact) {
        viewModel.disconnectContact(contact)
    }

    override fun onContactClicked(contact: Contact) {
        val activity = activity ?: return

        val profileIntent = Intent()
        profileIntent.putExtra("id", contact.get("id"))
        ActivityLauncher.launch(
            activity,
            profileIntent,
            ContactDetailFragment::class.java,
            Localizer.localize("networking_title_detail")
        )
    }

    /**
     * With no adapter yet, the contact is not added to any list.
     */
    override fun onContactAdded(contact: Contact) {
        adapter?.addContact(contact)
    }

    /**
     * The contact is removed together with its header, and checkEmptyList then swaps in the
     * discover info if nothing is left.
     */
    override fun onContactDeleted(contact: Contact) {
        adapter?.removeContactWithHeader(contact)
        checkEmptyList()
    }

    /**
     * Builds the flat list: my-contact header, my contacts, sent-request header, then discovered
     * contacts. With 2 and 3 contacts this gives 7 entries, with the headers at index 0 and 3.
     */
    override fun loadContacts(): ArrayList<Any> {
        val allContacts = ArrayList<Any>()
        allContacts.add(0, myContactHeader)
        allContacts.addAll(viewModel.myContactList)
        allContacts.add(sentRequestContactHeader)
        allContacts.addAll(viewModel.discoveredContactList)
        return allContacts
    }

    override fun showContacts() {
        val view =
            view ?: return

        view.emptySearchView.hide()

        view.contactLayout.show()
    }

    /**
     * The list is hidden before the view model is told that the error was shown.
     */
    override fun showError() {
        hideContacts()

        viewModel.onErrorShown()
    }

    /**
     * The list is hidden first, so the old order is not visible until the observers show the
     * sorted groups.
     */
    override fun onSortByName() {
        hideContacts()

        viewModel.sortByName()
    }

    override fun onSortByCompany() {
        hideContacts()

        viewModel.sortByCompany()
    }

    /**
     * The message is localized from the given key. Confirming dismisses the dialog and, when
     * finish is true, reloads through refreshAdapter; without a view no dialog appears.
     */
    override fun showDialogMessage(msgLocalization: String, finish: Boolean) {
        val view =
            view ?: return

        val confirmListener = object : AlertDialogView.ConfirmDialogListener {
            override fun onConfirm(clicked: View?, dialog: AlertDialogView) {
                dialog.dismiss()

                if (finish) {
                    refreshAdapter()
                }
            }
        }

        AlertDialogs.show(
            view.context, false, "",
            Localizer.localize(msgLocalization),
            Localizer.localize("general_alert_button_ok"),
            confirmListener
        )
    }

    override fun showToast(msgLocalization: String) {
        val view =
            view ?: return

        Toast.makeText(
            context,
            Localizer.localize(msgLocalization),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Starts the export, then logs it with the launcher id and the user id; an unknown user id is
     * logged as an empty string, and tracking is skipped without arguments or context.
     */
    override fun onStoragePermissionGranted() {
        viewModel.exportContacts()

        val bundle = arguments
        if (bundle != null) {
            val context = context
            if (context != null) {
                val launcherId = bundle.getString("launcherid", "")
                Tracker.logEvent(
                    "exporttoemail", "launcher", launcherId,
                    UserHelper.getUserId(context.applicationContext) ?: ""
                )
            }
        }
    }

    /**
     * Same tracking as onStoragePermissionGranted, under the address book event name.
     */
    override fun onContactsPermissionGranted() {
        viewModel.onContactsPermissionGranted()

        val bundle = arguments
        if (bundle != null) {
            val context = context
            if (context != null) {
                val launcherId = bundle.getString("launcherid", "")
                Tracker.logEvent(
                    "exporttoaddressbook", "launcher", launcherId,
                    UserHelper.getUserId(context.applicationContext) ?: ""
                )
            }
        }
    }

    /**
     * When the user is not logged in, the login prompt replaces all setup, so no listeners are
     * attached and no data is requested.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!UserHelper.isLoggedIn()) {
            showLoginRequired()
            return
        }

        (view as ViewGroup).applyInsets()

        setupDiscoverButton(view)

        view.swipeRefreshLayout.setOnRefreshListener(this)
        view.emptyRefreshLayout.setOnRefreshListener(this)

        // search
        view.searchView.addTextChangedListener(this)

        // Loads with false, while reloadData passes true.
        viewModel.refreshData(false)
    }

    /**
     * The bar is hidden only when there are no pending requests (null counts as 0) and neither
     * group map has a key; otherwise it is shown with the background chosen by
     * setTopViewBackground.
     */
    private fun updateTopView(view: View) {
        val contactSize = viewModel.contactRequestCount.value
        if ((contactSize ?: 0) <= 0 && !hasContacts()) {
            view.topView.hide()
        } else {
            setTopViewBackground(view)
            view.topView.show()
        }
    }

    /**
     * White while the adapter is missing or has no rows, light grey once it has rows.
     */
    private fun setTopViewBackground(view: View) {
        val count = adapter?.itemCount ?: 0

        if (count <= 0) {
            view.topView.setBackgroundColor(Color.WHITE)
        } else {
            view.topView.setBackgroundColor(Color.parseColor("#f4f6f8"))
        }
    }

    override fun onContactConnected(contact: Contact) {
        viewModel.connectContact(contact)
    }

    /**
     * Both discover buttons share one rounded drawable. The slide listener cross-fades them and
     * reacts to settled panel states.
     */
    private fun setupDiscoverButton(view: View) {
        val btnDrawable = AlertDialogs.createRoundedDrawable(
            1,
            Localizer.color("buttonBackgroundColor"),
            0,
            0,
            Color.WHITE
        )

        view.dragedDiscoverButton.background = btnDrawable

        view.discoverButton.background = btnDrawable

        view.slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                // Over the first 15% of the slide the discover layout fades in along
                // (offset/0.15)^0.3, which rises fast. At offset 0.0375 the ratio is 0.25, giving
                // an alpha of about 0.66; at 0 it is 0, and from 0.15 up it is fully opaque.
                val scrimVisibilityThreshold = 0.15
                val offset = slideOffset.toDouble()

                if (offset <= scrimVisibilityThreshold) {
                    panel.discoverLayout?.run {
                        alpha = Math.pow(offset / scrimVisibilityThreshold, 0.3).toFloat()
                    }
                } else {
                    panel.discoverLayout?.run {
                        alpha = 1f
                    }
                }

                // The two buttons cross-fade: at offset 0.4 the dragged button has alpha 0.4 and
                // the collapsed one 0.6.
                panel.dragedDiscoverButton?.run {
                    alpha = slideOffset
                }

                panel.discoverButton?.run {
                    alpha = 1 - slideOffset
                }
            }

            override fun onPanelStateChanged(
                panel: View,
                previousState: PanelState,
                newState: PanelState
            ) {
                // Only settled states act, while DRAGGING and HIDDEN fall into the empty branch.
                // Opening adds the panel fragment and tells the view model. Collapsing removes the
                // panel if this fragment is still added, re-enables dragging and falls back to the
                // discover info when no list exists.
                when (newState) {
                    PanelState.EXPANDED, PanelState.ANCHORED -> {
                        KeyboardUtils.hide(view)

                        disableSlidingTouch(view)

                        addDiscoverPanel()

                        viewModel.onDiscoverPanelExpanded()
                    }

                    PanelState.COLLAPSED -> {
                        if (isAdded) {
                            removeDiscoverPanel()
                        }

                        enableSlidingTouch(view)

                        showDiscoverInfoIfEmpty(view)
                    }

                    else -> {
                    }
                }
            }
        })

        view.discoverButton.contentDescription = Localizer.localize("networking_action_discover")
    }

    /**
     * Showing makes the discover button the panel's drag handle; hiding leaves the drag view as it
     * was.
     */
    override fun setDiscoverButtonVisible(visible: Boolean) {
        val view =
            view ?: return

        if (visible) {
            view.discoverButton.show()
            view.dragedDiscoverButton.show()
            view.slidingLayout.setDragView(view.discoverButton)
        } else {
            view.discoverButton.hide()
            view.dragedDiscoverButton.hide()
        }
    }

    /**
     * While disabled, the panel ignores drags and moves only when code sets panelState.
     */
    fun disableSlidingTouch(view: View) {
        view.slidingLayout.isTouchEnabled = false
    }

    fun enableSlidingTouch(view: View) {
        view.slidingLayout.isTouchEnabled = true
    }

    /**
     * Touch is re-enabled even when the panel was already collapsed.
     */
    override fun collapsePanel() {
        val view =
            view ?: return

        if (isPanelOpen()) {
            view.slidingLayout.panelState = PanelState.COLLAPSED
        }
        enableSlidingTouch(view)
    }

    /**
     * The download view replaces both the info and the panel, and the menu is rebuilt to match.
     */
    override fun showDownloadView() {
        val view =
            view ?: return

        view.contactsDiscoverInfo.hide()

        view.slidingLayout.hide()

        view.downloadView.show()

        activity?.invalidateOptionsMenu()
    }

    /**
     * Only the not-discoverable text is set here; when discoverable, the text the view already
     * holds stays.
     */
    override fun showDiscoverInfo(isDiscoverable: Boolean) {
        val view =
            view ?: return

        view.downloadView.hide()

        view.slidingLayout.hide()

        view.contactsDiscoverInfo.show()

        val btnDrawable = AlertDialogs.createRoundedDrawable(
            1,
            Localizer.color("buttonBackgroundColor"),
            0,
            0,
            Color.WHITE
        )
        view.discoverInfoButton.background = btnDrawable

        if (!isDiscoverable) {
            view.tvDiscoverInfo.text =
                Localizer.localize("networking_label_settings_not_discoverable")
        }

        // The click swaps the info for the panel and expands it. discoverLayout is made opaque at
        // once because the last slide, at offset 0, set its alpha to 0.
        view.discoverInfoButton.setOnClickListener(object : DebouncedClickListener(300L) {
            override fun onSingleClick(clicked: View?) {
                view.contactsDiscoverInfo.hide()

                view.slidingLayout.show()

                view.discoverLayout?.run {
                    alpha = 1f
                }

                expandPanel()
            }
        })

        activity?.invalidateOptionsMenu()

        view.discoverInfoButton.contentDescription = Localizer.localize("networking_action_discover")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_contact_fragment, container, false)
    }

    /**
     * Only the search result area changes; the panel and the top bar stay as they are.
     */
    override fun showEmptyState() {
        val view =
            view ?: return

        view.contactLayout.hide()

        view.emptySearchView.show()
    }

    /**
     * Hides the list, then tells the view model that loading is shown.
     */
    override fun showLoading() {
        hideContacts()

        viewModel.onLoadingShown()
    }

    override fun hideContacts() {
        view?.contactLayout?.hide()

        viewModel.onErrorShown()
    }

    override fun hideEmptyState() {
        view?.emptySearchView?.hide()

        viewModel.onLoadingShown()
    }

    /**
     * Only rebuilds the menu, whose sort and export items depend on the filtered count.
     */
    override fun onEmptyStateChanged(show: Boolean) {
        activity?.invalidateOptionsMenu()
    }

    override fun reloadData() {
        viewModel.refreshData(true)
    }

    /**
     * Makes the list visible again and passes the sorted contacts to showMyContacts, which puts
     * the header at the front.
     */
    override fun onContactsSorted(sort: String, allContacts: List<Contact>) {
        val view =
            view ?: return

        view.contactsDiscoverInfo.hide()

        view.downloadView.hide()

        view.slidingLayout.show()

        showMyContacts(sort, allContacts as ArrayList<Any>)

        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns true, consuming the press, only when an expanded adapter is collapsed; every other
     * case is left to the base class.
     */
    override fun handleBackPress(): Boolean {
        val adapter = adapter

        if (adapter != null) {
            if (adapter.isExpanded) {
                adapter.toggleExpanded()
                return true
            } else {
                return super.handleBackPress()
            }
        } else {
            return super.handleBackPress()
        }
    }

    /**
     * A null list only collapses the panel. An empty list collapses it and shows a toast. A
     * non-empty list needs the DiscoverPanelFragment to be present; without it the panel just
     * collapses and the results are not opened.
     */
    private fun renderContacts(contacts: List<Contact>?) {
        val view =
            view ?: return

        if (contacts != null) {
            if (contacts.size > 0) {
                val fragment = findDiscoverPanel()
                if (fragment == null || fragment !is DiscoverPanelFragment) {
                    collapsePanel()
                    return
                }

                // scheduleAvatarLoads returns the delay in milliseconds. The panel collapses and the
                // discovered list opens only after that delay. The handler is kept in a field so
                // that onDestroyView can drop the pending post.
                val delay = fragment.scheduleAvatarLoads(contacts)
                handler = handler ?: Handler()
                handler?.postDelayed({
                    collapsePanel()
                    openDiscoveredContacts(contacts)
                }, delay)
            } else {
                collapsePanel()

                val applicationContext = view.context.applicationContext
                val message = getString(R.string.networking_msg_no_contact_discover)
                Toast.makeText(
                    applicationContext,
                    Localizer.localize(message),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        collapsePanel()
    }

    /**
     * Opens the results only when the host is a BaseActivity; with any other activity, nothing
     * happens.
     */
    private fun openDiscoveredContacts(contacts: List<Contact>) {
        val activity = activity ?: return

        if (activity is BaseActivity) {
            val fragment = DiscoveredContactsFragment.newInstance(
                contacts,
                Localizer.localize("networking_title_discovered_contacts"),
                1
            )
            showFragment(activity, fragment)
        }
    }

    /**
     * Both show methods lock on this fragment, so their adapter creation and updates run one at a
     * time. A null sort returns before the panel is set up. Whichever method first gets a
     * non-empty list creates the adapter, and the other reuses it.
     */
    private fun showMyContacts(sort: String?, allContacts: ArrayList<Any>?) {
        synchronized(this) {
            val view = view ?: return

            val activity = activity ?: return

            if (sort == null) return

            setupDiscoverPanel(view)

            if (allContacts == null) return

            if (allContacts.size > 0) {
                // The header becomes the first row; 2 contacts give 3 entries.
                allContacts.add(0, myContactHeader)

                view.contactsDiscoverInfo.hide()

                view.downloadView.hide()

                view.topView.show()

                view.searchView.show()

                view.slidingLayout.show()

                view.contactLayout.show()

                // The list has arrived, so the refresh spinners of both layouts are stopped.
                if (view.swipeRefreshLayout.isRefreshing) {
                    view.swipeRefreshLayout.isRefreshing = false
                }

                if (view.emptyRefreshLayout.isRefreshing) {
                    view.emptyRefreshLayout.isRefreshing = false
                }

                if (adapter == null) {
                    adapter = ContactAdapter(
                        viewModel.canExpressInterest(),
                        ArrayList(),
                        1, viewModel.isNoteShown()
                    )

                    view.recyclerViewMyContact.layoutManager =
                        createLayoutManager(view.context.applicationContext)

                    view.recyclerViewMyContact.adapter = adapter
                }

                // My contacts lead the list through mergeContacts, which keeps the sent requests
                // after them; the sent requests follow them through setContacts.
                adapter?.mergeContacts(sort, allContacts)

                activity.invalidateOptionsMenu()

                setTopViewBackground(view)
            } else {
                // An empty list hides the layout only when no adapter exists; otherwise the rows
                // already shown stay.
                if (adapter == null) {
                    view.contactLayout.hide()
                }

                updateTopView(view)
            }
        }
    }

    private fun showDiscoveredContacts(sort: String, allContacts: ArrayList<Any>?) {
        synchronized(this) {
            val view = view ?: return

            val activity = activity ?: return

            setupDiscoverPanel(view)

            if (allContacts == null) return

            // Same view switching as showMyContacts, but the list goes to setContacts with the
            // sent-request header in front.
            if (allContacts.size > 0) {
                allContacts.add(0, sentRequestContactHeader)

                view.contactsDiscoverInfo.hide()

                view.downloadView.hide()

                view.topView.show()

                view.searchView.show()

                view.slidingLayout.show()

                view.contactLayout.show()

                if (view.swipeRefreshLayout.isRefreshing) {
                    view.swipeRefreshLayout.isRefreshing = false
                }

                if (view.emptyRefreshLayout.isRefreshing) {
                    view.emptyRefreshLayout.isRefreshing = false
                }

                if (adapter == null) {
                    adapter = ContactAdapter(
                        viewModel.canExpressInterest(),
                        ArrayList(),
                        1, viewModel.isNoteShown()
                    )

                    view.recyclerViewMyContact.layoutManager =
                        createLayoutManager(view.context.applicationContext)

                    view.recyclerViewMyContact.adapter = adapter
                }

                adapter?.setContacts(sort, allContacts)

                activity.invalidateOptionsMenu()

                setTopViewBackground(view)
            } else {
                if (adapter == null) {
                    view.contactLayout.hide()
                } else {
                    // No sent requests: what followed my contacts (a search list's sent-request
                    // header) is dropped.
                    adapter?.setContacts(sort, allContacts)
                }

                updateTopView(view)
            }
        }
    }

    /**
     * Re-enables dragging and shows the panel each time either group list arrives.
     */
    private fun setupDiscoverPanel(view: View) {
        enableSlidingTouch(view)

        view.discoverPanel.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return

        // The host intent gets the isChildActivity extra.
        activity.intent.putExtra("isChildActivity", true)

        // When the back stack becomes empty, the view is marked important for accessibility again
        // and the data is reloaded through onRefresh.
        backStackListener = FragmentManager.OnBackStackChangedListener {
            val fm = activity.supportFragmentManager

            val backStackCount = fm.backStackEntryCount
            if (backStackCount == 0) {
                val view = view
                view?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

                onRefresh()
            }
        }
        activity.supportFragmentManager.addOnBackStackChangedListener(backStackListener!!)

        // Reports this screen to ScreenTracker with the values passed here, once the activity
        // exists.
        ScreenTracker.track(
            this,
            ScreenTracker.screen("19", "list", null)
        )
    }

    /**
     * Builds one of three menus. When the discover info is visible or no adapter exists, only a
     * settings icon is shown. When the filter has matches, sort (only while the search text is
     * empty), export and settings are shown as text items. Otherwise only the settings icon is
     * shown. For example, 5 matches with the search text "an" give export and settings but no
     * sort.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val context = context ?: return
        context.applicationContext ?: return

        val view = view ?: return

        val discoverInfo = view.contactsDiscoverInfo
        if (discoverInfo.visibility == View.VISIBLE || adapter == null) {
            val item =
                menu.add(
                    0, settingsMenuId, 0,
                    Localizer.localize("networking_label_settings")
                )
            item?.setIcon(R.drawable.ic_more)
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        val count = adapter?.getFilteredCount() ?: 0
        if (count > 0) {
            val text = view.searchView.text.toString()

            if (StringUtils.isEmpty(text)) {
                val item =
                    menu.add(
                        0, sortMenuId, 0,
                        Localizer.localize("networking_label_order_by")
                    )
                item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }

            val export =
                menu.add(
                    0, exportMenuId, 0,
                    Localizer.localize("networking_label_export")
                )
            export?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)

            val item =
                menu.add(
                    0, settingsMenuId, 0,
                    Localizer.localize("networking_action_settings")
                )
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)

            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        val item =
            menu.add(
                0, settingsMenuId, 0,
                Localizer.localize("networking_label_settings")
            )
        item?.setIcon(R.drawable.ic_more)
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Settings, sort and export act and then still pass the item to super; only the home item
     * returns its own result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId
        if (menuId == settingsMenuId) {
            openSettings()
        } else if (menuId == sortMenuId) {
            showSortOptions()
        } else if (menuId == exportMenuId) {
            // The export item runs showExportOptions, which hides the keyboard, collapses
            // the panel and shows the contact options.
            showExportOptions()
        } else if (menuId == android.R.id.home) {
            return handleHomeSelected(item)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * For request code 0 with RESULT_OK and KEY_RESULT equal to "RESULT_REFRESH", the request
     * count is read back and the list refreshed. Other OK results, or missing data, do nothing. A
     * non-OK result, or any other request code, reapplies the settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                data ?: return

                // get back result from previous activity
                val result = data.getStringExtra("KEY_RESULT")
                if (StringUtils.isEmpty(result)) return

                when (result) {
                    "RESULT_REFRESH" -> {
                        val pendingContactRequestCount = viewModel.getRequestCount()
                        setContactRequestCount(pendingContactRequestCount)
                        onRefresh()
                    }
                }
            } else {
                applySettings()
            }
        } else {
            applySettings()
        }
    }

    override fun shareExportedFile(file: File) {
        val context =
            context ?: return

        val uri = if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".fileprovider",
                file
            )
        } else {
            Uri.fromFile(file)
        }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Mobile app contacts export")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "text/csv"
        // The read grant lets the receiving app open the content Uri; the share is sent as CSV
        // with a fixed subject.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(shareIntent)
    }
}
