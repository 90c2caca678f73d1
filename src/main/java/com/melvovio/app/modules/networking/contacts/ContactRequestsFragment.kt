/*
 * Shows pending contact requests as a stack of swipeable cards and passes accept or decline
 * decisions to ContactRequestViewModel. In onCreate the fragment registers itself as the view
 * model's callbacks and observes its contactRequests LiveData. It asks the view model to load in
 * onViewCreated and disposes it in onDestroyView. Each list that arrives is copied into
 * ContactRequestAdapter, which builds one card per contact. A right fling calls acceptContact on
 * the view model and a left fling calls declineContact, while the card's own buttons only start
 * swipes on the top card. When no cards remain, the list is replaced by the viewYouAreSet panel,
 * and each decision sets a refresh result for the host.
 */
package com.melvovio.app.modules.networking.contacts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactRequestViewModel
import com.melvovio.app.utils.ActivityLauncher
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.FragmentUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewVisibility
import com.melvovio.app.views.AlertDialogView
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdImageView
import com.melvovio.app.views.LoopdSwipeAdapterView
import com.melvovio.app.views.LoopdTextView

class ContactRequestsFragment : BaseFragment(), ContactRequestCallbacks {
    private lateinit var contactRequestViewModel: ContactRequestViewModel
    /**
     * Null until showContacts first receives a non-empty list, then kept for the fragment
     * instance. Later lists reuse it, and the fling listener is attached only once. While it is
     * null, every card action returns early.
     */
    private var adapter: ContactRequestAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contactRequestViewModel = ViewModelProviders.of(this).get(ContactRequestViewModel::class.java)

        // The fragment is passed in both argument slots; it implements ContactRequestCallbacks,
        // whose showMessage and showMessageDialog are overridden below.
        contactRequestViewModel.setCallbacks(this, this)

        observeContactRequests()
    }

    private fun observeContactRequests() {
        // The fragment itself is the lifecycle owner here, not its view. showContacts returns when
        // no view exists, so a list that arrives without a view is dropped.
        contactRequestViewModel.contactRequests.observe(this, Observer { contacts -> showContacts(contacts) })
    }

    override fun trackScreenView(savedInstanceState: Bundle?) {
        super.trackScreenView(savedInstanceState)

        FragmentUtils.trackScreen(this, FragmentUtils.screenName("19", "list", null))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_contact_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.prepareLayout(view as ViewGroup)

        // Runs on every view creation and is paired with dispose in onDestroyView, so a recreated
        // view triggers a fresh load.
        contactRequestViewModel.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        contactRequestViewModel.dispose()
    }

    private fun initHelper() {
        ActivityLauncher.openHelper(this)
    }

    /**
     * Sets a result on each accept, decline or skip, with KEY_RESULT set to RESULT_REFRESH,
     * through BaseFragment's setResult.
     */
    private fun sendRefreshResult() {
        val returnIntent = Intent()
        returnIntent.putExtra("KEY_RESULT", "RESULT_REFRESH")
        setResult(Activity.RESULT_OK, returnIntent)
    }

    private fun showEmptyState() {
        val view = view ?: return

        ViewVisibility.hide(view.findViewById(R.id.contactRequestsView))
        ViewVisibility.show(view.findViewById(R.id.viewYouAreSet))
    }

    private fun postAccessibilityUpdate() {
        val view = view ?: return
        // Posted so it runs after the swipe view has laid out its cards, when selectedView
        // reflects the new top card.
        view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).post(SelectedViewRunnable(view))
    }

    private fun checkEmptyState() {
        // A missing adapter counts as zero items, so it also leads to the empty panel.
        if ((adapter?.count ?: 0) <= 0) {
            showEmptyState()
        }
    }

    /**
     * Skip logic driven by the tapped card's position. With count 3 and position 0, 3 <= 1 is
     * false, so the top card is swiped away. With count 1 and position 0, 1 <= 1 is true, so the
     * empty panel is shown without a swipe. A skip never calls the view model, but it still sets
     * the refresh result.
     */
    private fun swipeCardAt(position: Int) {
        val view = view ?: return

        adapter ?: return
        if (adapter!!.count <= 0 || adapter!!.count < position) {
            showEmptyState()
        } else if (adapter!!.count <= position + 1) {
            showEmptyState()
        } else {
            view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).topCardListener.swipeTopCard()
        }
        sendRefreshResult()
    }

    private fun declineWithPosition(position: Int, contact: Contact) {
        // The position is written into the same Contact object held in the adapter's items, so the
        // key stays on that contact after this call.
        contact.fields["KEY_POSITION"] = position.toString()
        declineContact(contact)
    }

    /**
     * Reads back the position stored by declineWithPosition and returns if it is absent. It does
     * not call the view model itself. In this file the view model is reached only from onCardLeft,
     * and the decision here is only to swipe the top card left.
     */
    fun declineContact(contact: Contact) {
        val view = view ?: return

        adapter ?: return
        if (!contact.has("KEY_POSITION")) {
            return
        }
        val position = contact["KEY_POSITION"]?.toInt() ?: return
        // With 3 items, a position of 4 shows the empty panel, while 3 or less goes on to the
        // swipe.
        if (adapter!!.count <= 0 || adapter!!.count < position) {
            showEmptyState()
            return
        }

        view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).topCardListener.swipeLeft()
    }

    private fun acceptWithPosition(position: Int, contact: Contact) {
        contact.fields["KEY_POSITION"] = position.toString()
        acceptContact(contact)
    }

    /**
     * Mirror of declineContact for the right swipe. In this file the view model's acceptContact is
     * called only from onCardRight.
     */
    fun acceptContact(contact: Contact) {
        val view = view ?: return

        adapter ?: return
        if (!contact.has("KEY_POSITION")) {
            return
        }
        val position = contact["KEY_POSITION"]?.toInt() ?: return
        if (adapter!!.count <= 0 || adapter!!.count < position) {
            showEmptyState()
            return
        }

        view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).topCardListener.swipeRight()
    }

    override fun showMessage(msgLocalization: String) {
        val view = view ?: return

        // Needs a view to be present, so messages that arrive after onDestroyView are not shown.
        Toast.makeText(context, LocalizationUtils.Localizer.localize(msgLocalization), Toast.LENGTH_SHORT).show()
    }

    override fun showMessageDialog(msgLocalization: String, openHelper: Boolean) {
        val view = view ?: return
        // The OK button always dismisses the dialog. Only when openHelper is true does it then
        // open the helper screen through ActivityLauncher.
        AlertDialogs.show(view.context, false, "", LocalizationUtils.Localizer.localize(msgLocalization), LocalizationUtils.Localizer.localize("general_alert_button_ok"),
                object : AlertDialogView.ConfirmDialogListener {
                    override fun onConfirm(view: View?, dialog: AlertDialogView) {
                        dialog.dismiss()
                        if (openHelper) {
                            initHelper()
                        }
                    }
                })
    }

    private fun showContacts(contacts: ArrayList<Contact>?) {
        val view = view ?: return

        // A null list leaves the current cards and panels untouched. An empty list switches to the
        // viewYouAreSet panel.
        if (contacts == null) {
            return
        }

        if (contacts.size > 0) {
            ViewVisibility.hide(view.findViewById(R.id.viewYouAreSet))
            ViewVisibility.show(view.findViewById(R.id.contactRequestsView))

            if (adapter == null) {
                adapter = ContactRequestAdapter()

                val contactRequestsView = view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView)
                contactRequestsView.adapter = adapter
                // The only place in this file where accept or decline reaches the view model. The
                // buttons and skip just drive swipes that this listener receives.
                contactRequestsView.setFlingListener(object : LoopdSwipeAdapterView.FlingListener {
                    override fun onCardRemoved() {
                        // The removed card is always the top one, index 0. Shifting the list this
                        // way keeps item 0 as the card now on top.
                        adapter?.removeItem(0)
                        checkEmptyState()
                        postAccessibilityUpdate()
                    }

                    override fun onCardLeft(data: Any) {
                        contactRequestViewModel.declineContact(data as Contact)
                        postAccessibilityUpdate()
                        sendRefreshResult()
                    }

                    override fun onCardRight(data: Any) {
                        contactRequestViewModel.acceptContact(data as Contact)
                        postAccessibilityUpdate()
                        sendRefreshResult()
                    }

                    override fun onScroll(scrollProgressPercent: Float) {

                    }

                    override fun onPositionChanged(i: Int) {

                    }
                })
            }

            // Replaces the whole list on every emission, even when the adapter was just created.
            adapter?.setContacts(contacts)

            // Raises the accessibility importance of the selected card, which getView marked as
            // hiding its descendants.
            view.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).post(SelectedViewRunnable(view))
        } else {
            ViewVisibility.show(view.findViewById(R.id.viewYouAreSet))
            ViewVisibility.hide(view.findViewById(R.id.contactRequestsView))
        }
    }

    /**
     * Inner class, so it reads the fragment's context and strings, and its click handler calls the
     * fragment's accept, decline and skip methods directly.
     */
    inner class ContactRequestAdapter : BaseAdapter(), View.OnClickListener {
        private var items = ArrayList<Contact>()
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * One colour, parsed once, fills the image area and every interest chip.
         */
        private val backgroundColor: Int = LocalizationUtils.Localizer.parseColor(getString(R.string.appearance_button_background_color))
        /**
         * Fills the chip row when a contact has no interest list. The row is then set invisible
         * through ViewVisibility.invisible instead of hide.
         */
        private val placeholderInterests: ArrayList<String> = arrayListOf("Test", "Test", "Test", "Test", "Test", "Test", "Test", "Test")

        init {
            AlertDialogs.createRoundedBackground(0, backgroundColor, 50, 0, 0)
        }

        // The device's screen height and width
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        /**
         * Used only as AT_MOST bounds when the profile image is measured before layout.
         */
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels


        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a new card on each call without using convertView. The card is filled from
         * items[position], and the position is stored in the button tags for onClick.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = inflater.inflate(R.layout.layout_contact_request_item, parent, false)

            val contact = items[position]

            view.findViewById<LoopdTextView>(R.id.tvName).text = StringUtils.join(" ", contact.get("firstname", ""), contact.get("name", ""))

            // The profile line is set invisible only when both function and company are missing.
            // With one of them present it is still joined with " at ".
            if (!contact.has("function") && !contact.has("company")) {
                ViewVisibility.invisible(view.findViewById(R.id.tvProfile))
            } else {
                ViewVisibility.show(view.findViewById(R.id.tvProfile))
                view.findViewById<LoopdTextView>(R.id.tvProfile).text = StringUtils.join(" at ", contact.get("function", ""), contact.get("company", ""))
            }

            val viewImage = view.findViewById<LinearLayout>(R.id.viewImage)
            viewImage.setBackgroundColor(backgroundColor)

            if (contact.has("imageurl")) {
                ViewVisibility.hide(view.findViewById(R.id.ivDefaultProfile))
                ViewVisibility.show(view.findViewById(R.id.ivProfileImage))
                // Posted so the image view has a chance to be measured before ImageLoader gets a
                // target size. Height is passed before width, and ic_no_profile_picture is the
                // fallback drawable.
                view.post {
                    val width: Int
                    val height: Int
                    // If view is not drawn, get results from measurements instead
                    if (view.findViewById<ImageView>(R.id.ivProfileImage).measuredWidth == 0 || view.findViewById<ImageView>(R.id.ivProfileImage).measuredHeight == 0) {
                        // Force lay out the view
                        view.findViewById<ImageView>(R.id.ivProfileImage).measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST))
                    }
                    width = view.findViewById<ImageView>(R.id.ivProfileImage).measuredWidth
                    height = view.findViewById<ImageView>(R.id.ivProfileImage).measuredHeight
                    ImageLoader.load(view.findViewById(R.id.ivProfileImage), contact["imageurl"], height, width, R.drawable.ic_no_profile_picture)
                    view.findViewById<ImageView>(R.id.ivProfileImage).contentDescription = LocalizationUtils.Localizer.localize("general_label_image")
                }
            } else {
                ViewVisibility.hide(view.findViewById(R.id.ivProfileImage))
                ViewVisibility.show(view.findViewById(R.id.ivDefaultProfile))
            }

            if (contact.has("interests")) {
                // Kotlin's split always returns at least one element. "music,art" gives two chips,
                // and an empty string gives one empty chip. The placeholder branch below therefore
                // runs only when the value itself is null.
                val contactInterests = contact["interests"]?.split(",")

                if (contactInterests != null && contactInterests.isNotEmpty()) {
                    ViewVisibility.show(view.findViewById(R.id.flInterests))
                    addInterestChips(view.findViewById(R.id.flInterests), contactInterests)
                } else {
                    ViewVisibility.invisible(view.findViewById(R.id.flInterests))
                    addInterestChips(view.findViewById(R.id.flInterests), placeholderInterests)
                }
            } else {
                ViewVisibility.invisible(view.findViewById(R.id.flInterests))
                addInterestChips(view.findViewById(R.id.flInterests), placeholderInterests)
            }

            // Tags record the index at render time. Because removal always takes index 0, the top
            // card's buttons carry 0.
            view.findViewById<LoopdImageView>(R.id.ivConnect).tag = position
            view.findViewById<LoopdImageView>(R.id.ivDecline).tag = position

            view.findViewById<LoopdTextView>(R.id.tvSkip).tag = position

            view.findViewById<LoopdImageView>(R.id.ivConnect).setOnClickListener(this)
            view.findViewById<LoopdImageView>(R.id.ivDecline).setOnClickListener(this)
            view.findViewById<LoopdTextView>(R.id.tvSkip).setOnClickListener(this)

            ViewUtils.prepareLayout(view as ViewGroup)

            view.findViewById<LoopdImageView>(R.id.ivConnect).contentDescription = LocalizationUtils.Localizer.localize("networking_action_accept")
            view.findViewById<LoopdImageView>(R.id.ivDecline).contentDescription = LocalizationUtils.Localizer.localize("networking_action_decline")

            // Hides each card's contents from accessibility services. SelectedViewRunnable then
            // raises only the selected card back to IMPORTANT_FOR_ACCESSIBILITY_YES.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)

            return view
        }

        // Generates a list for a user interests
        private fun addInterestChips(flowLayout: LoopdFlowLayout, interests: List<String>) {
            // Clearing first stops chips from piling up if the same flow layout is filled again.
            flowLayout.removeAllViews()

            val interestSubString = LocalizationUtils.Localizer.localize("general_label_interest")

            for (interest in interests) {
                flowLayout.addView(createInterestChip(flowLayout.context, interest, interestSubString))
            }
        }

        // Generates a chip view
        private fun createInterestChip(context: Context, interest: String, interestSubString: String): TextView {
            val interestView = LoopdTextView(context)
            val background: Drawable

            interestView.setBackgroundResource(R.drawable.background_interests)
            background = interestView.background
            // The tint is applied only when the resource inflates to a GradientDrawable. Any other
            // drawable keeps its own colour.
            if (background is GradientDrawable) {
                background.setColor(backgroundColor)
            }
            interestView.setTextColor(Color.WHITE)
            interestView.setPadding(ViewUtils.dp(8), ViewUtils.dp(4), ViewUtils.dp(8), ViewUtils.dp(4))
            interestView.text = interest
            interestView.gravity = Gravity.CENTER_VERTICAL
            interestView.setLines(1)

            // Reads as the localized interest label followed by the interest, for example "<label>
            // hiking".
            interestView.contentDescription = interestSubString + " " + interest

            return interestView
        }

        override fun onClick(view: View) {
            // Each branch relies on the Int tag set in getView. A view without such a tag would
            // fail the cast.
            when (view.id) {
                R.id.ivConnect -> {
                    val connectPosition = view.tag as Int
                    val connectContact = items[connectPosition]
                    acceptWithPosition(connectPosition, connectContact)
                }
                R.id.ivDecline -> {
                    val declinePosition = view.tag as Int
                    val declineContact = items[declinePosition]
                    declineWithPosition(declinePosition, declineContact)
                }
                R.id.tvSkip -> {
                    swipeCardAt(view.tag as Int)
                }
            }
        }

        /**
         * Copies the elements into the adapter's own list, so later changes to the passed list do
         * not affect the cards.
         */
        fun setContacts(contacts: ArrayList<Contact>) {
            items.clear()
            items.addAll(contacts)

            notifyDataSetChanged()
        }

        fun removeItem(position: Int) {
            // Called with 0 from onCardRemoved. An empty list would throw here.
            items.removeAt(position)
            notifyDataSetChanged()
        }
    }

    /**
     * A static nested class that holds only the root view, so a queued post keeps that view but
     * not the fragment or adapter. selectedView may be null, in which case nothing changes.
     */
    private class SelectedViewRunnable constructor(private val rootView: View) : Runnable {
        override fun run() {
            rootView.findViewById<LoopdSwipeAdapterView>(R.id.contactRequestsView).selectedView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }
    }
}
