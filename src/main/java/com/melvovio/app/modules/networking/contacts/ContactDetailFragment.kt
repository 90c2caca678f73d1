/*
 * Shows one contact's profile for the current event and lets the user keep a private note about
 * that contact. onCreateView reads the contact id from the arguments, gets the view model and the
 * stored note guid, binds the views, and then loadContactDetails observes the contact and note
 * LiveData. Typing in the notes field updates draftText through the TextWatcher callbacks and sets
 * menuStale, which makes onCreateOptionsMenu add a save item. Selecting that item runs saveNote
 * and clears the flag. ChatManager callbacks arrive in onRefresh, which reloads the note; the
 * registration made in onCreateView is removed in onDestroyView.
 */
package com.melvovio.app.modules.networking.contacts

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.chat.ChatManager
import com.melvovio.app.modules.messaging.MessagingLauncher
import com.melvovio.app.modules.networking.view.viewmodel.ContactDetailViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.EmailLauncher
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.FragmentUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.StringFormatter
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewVisibility
import com.melvovio.app.utils.localization.Localizer
import com.melvovio.app.utils.user.UserHelper
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdTextView

import java.util.UUID

/**
 * Serves as its own TextWatcher for the notes field and as its own ChatManager listener, so edits
 * and chat refreshes both land in this class.
 */
class ContactDetailFragment : BaseFragment(), ChatManager.Listener, TextWatcher {

    private lateinit var imageViewContact: ImageView
    private lateinit var textViewContactName: TextView
    private lateinit var textViewContactFunction: TextView
    private lateinit var editTextNotes: EditText
    private lateinit var contactDetailViewModel: ContactDetailViewModel
    /**
     * Set from the "id" argument in onCreateView before bindViews and loadContactDetails run,
     * because both read it.
     */
    private lateinit var contactId: String
    private lateinit var relativeLayoutOvalChat: RelativeLayout
    private lateinit var relativeLayoutOvalEmail: RelativeLayout
    private lateinit var textViewContactMood: TextView

    /**
     * Makes sure setResultRefresh runs only on the first non-empty edit for this fragment
     * instance.
     */
    private var resultSent: Boolean = false

    private lateinit var imageViewEmail: ImageView
    private lateinit var imageViewChat: ImageView

    /**
     * True while there is an edit that has not been saved; onCreateOptionsMenu shows the save item
     * only while it is set.
     */
    private var menuStale = false

    /**
     * Text last loaded or saved, after trimming; saveNote compares it with draftText so unchanged
     * text is not saved again.
     */
    private var noteText: String? = ""
    /**
     * Identifies the note for delete and update; it comes from the view model, from a loaded note,
     * or from a new UUID when a note is created.
     */
    private var noteGuid: String? = ""
    /**
     * Current content of the notes field, or "" when the field is empty.
     */
    private var draftText = ""
    /**
     * Null or empty means no note is stored yet, so saveNote creates one instead of updating.
     */
    private var noteId: String? = ""
    /**
     * The same id is used to add the save item and to recognise it in onOptionsItemSelected.
     */
    private val menuSaveItemId = 777

    /**
     * Does nothing once the fragment's view is gone; otherwise it closes the keyboard using the
     * window token of the root view.
     */
    private fun hideKeyboard() {
        val view = view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Contact details are requested only when there is an event id, but the note is always
     * requested. Both observers are tied to the fragment's lifecycle, and the text watcher is
     * attached last.
     */
    private fun loadContactDetails() {
        val eventId = Event.getInstance().eventId
        if (eventId != null) {
            val liveData = contactDetailViewModel.getContactDetails(eventId, contactId)
            liveData.observe(this) { onContactLoaded(it) }
        }

        val noteLiveData = contactDetailViewModel.getNote(contactId, noteGuid)
        noteLiveData.observe(this) { onNoteLoaded(it) }

        editTextNotes.addTextChangedListener(this)
    }

    /**
     * Save rules: a blank draft deletes the note by its guid. A draft equal to the loaded or last
     * saved text does nothing. Otherwise a note with no id is created and one with an id is updated.
     */
    private fun saveNote() {
        // Example: with the field cleared and noteGuid "g1", deleteNote("g1") runs and noteId
        // becomes null; with a loaded note "Met at lunch", id "12", and draft "Met at lunch, call
        // back", the texts differ and the id is set, so updateNote runs with id "12" and the
        // existing guid.
        if (StringUtils.isEmpty(draftText)) {
            noteGuid?.let { contactDetailViewModel.deleteNote(it) }
            noteId = null
        } else if (noteText != draftText) {
            if (noteId == null || noteId!!.isEmpty()) {
                // The guid is created before the note, and kept in noteGuid, so later updates and
                // deletes can refer to this note.
                noteGuid = UUID.randomUUID().toString()
                noteId = contactDetailViewModel.createNote(contactId, draftText, noteGuid!!)
            } else {
                noteId?.let { noteId ->
                    noteGuid?.let { noteGuid ->
                        contactDetailViewModel.updateNote(contactId, noteId, draftText, noteGuid)
                    }
                }
            }
        }
        // Storing the draft as the saved text makes a second save of the same draft do nothing.
        noteText = draftText
    }

    /**
     * Returns early when the fragment is detached, its view is gone, or no contact came back.
     */
    private fun onContactLoaded(contact: Contact?) {
        val activity = activity ?: return
        val view = view ?: return
        if (contact == null) return

        // With an image URL, the photo replaces the placeholder, and the keyboard listener is
        // attached only in this branch. As a result, only a real photo is hidden while the
        // keyboard is open.
        if (contact.has("imageurl")) {
            val defaultProfile = view.findViewById<ImageView>(R.id.ivDefaultProfile)
            ViewVisibility.hide(defaultProfile)

            val contactImage = view.findViewById<ImageView>(R.id.contactImageView)
            ViewVisibility.show(contactImage)
            ImageLoader.load(imageViewContact, contact.getString("imageurl"), R.drawable.ic_no_profile_picture)
            imageViewContact.contentDescription = Localizer.getString("general_label_image")
            watchKeyboardLayout(view)
        } else {
            val contactImageView = view.findViewById<ImageView>(R.id.contactImageView)
            ViewVisibility.hide(contactImageView)

            val ivDefaultProfile = view.findViewById<ImageView>(R.id.ivDefaultProfile)
            ViewVisibility.show(ivDefaultProfile)

        }

        view.findViewById<View>(R.id.viewBackground).setBackgroundColor(Localizer.getColor("buttonBackgroundColor"))

        // First name and last name are joined with a single space.
        textViewContactName.text = StringUtils.join(" ", contact.getString("firstname"), contact.getString("name"))

        // For example, function "Engineer" and company "Acme" give "Engineer at Acme"; when the
        // result is empty, the line is made invisible instead of being filled.
        val function = StringUtils.join(" at ", arrayOf(contact.getString("function"), contact.getString("company")))
        if (StringUtils.isEmpty(function)) {
            ViewVisibility.makeInvisible(textViewContactFunction)
        } else {
            ViewVisibility.show(textViewContactFunction)
            textViewContactFunction.text = function
        }
        // Removes the email button for contacts without an email; bindViews may already have
        // removed it when canEmail is false.
        if (!contact.has("email")) {
            relativeLayoutOvalEmail.visibility = RelativeLayout.GONE
        }
    }

    /**
     * The parameter holds the note record. When it is null, id, text and guid all become null, and
     * the text branch below then shows the hint and resets noteText to "".
     */
    private fun onNoteLoaded(contact: Contact?) {
        val activity = activity ?: return

        noteId = contact?.getString("id")
        noteText = contact?.getString("text")
        noteGuid = contact?.getString("guid")
        val hint = Localizer.getString("note_label_my_note")

        if (noteText != null) {
            // The trim drops leading and trailing characters up to and including the space, so a
            // note made only of whitespace counts as empty and is not shown.
            noteText = noteText!!.trim { it <= ' ' }

            if (!noteText!!.isEmpty()) {
                // The watcher is detached around setText so that loading a note does not count as
                // an edit, which would mark the menu stale and send the refresh result.
                editTextNotes.removeTextChangedListener(this)
                editTextNotes.setText(noteText)
                editTextNotes.addTextChangedListener(this)
            }
        } else {
            editTextNotes.hint = hint
            noteText = ""
        }
    }

    /**
     * Passes RESULT_OK to setResult together with an intent whose KEY_RESULT extra is
     * "RESULT_REFRESH".
     */
    fun setResultRefresh() {
        val result = Intent()
        result.putExtra("KEY_RESULT", "RESULT_REFRESH")
        setResult(Activity.RESULT_OK, result)
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * For example, typing "a" sets draftText to "a" and sends the refresh result once; clearing
     * the field sets draftText to "", which saveNote treats as a delete. The menu is rebuilt only
     * on the first edit after a save, because menuStale stays true until then.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.length > 0) {
            draftText = s.toString()
            if(!resultSent) {
                setResultRefresh()
                resultSent = true
            }
        } else {
            draftText = ""
        }

        if (!menuStale) {
            menuStale = true
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Each call adds another global layout listener; onContactLoaded calls it every time a contact
     * with an image arrives.
     */
    private fun watchKeyboardLayout(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(view))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false)

        // The "id" argument must be present, because the non-null assertion throws if it is
        // missing.
        val id = arguments?.get("id")?.toString()!!
        contactId = id

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes.
        contactDetailViewModel = ViewModelProviders.of(this).get(ContactDetailViewModel::class.java)
        // Read before loadContactDetails, because getNote takes the guid.
        noteGuid = contactDetailViewModel.getNoteGuid(contactId)

        // Must run before loadContactDetails, which attaches the text watcher to editTextNotes and
        // relies on the other views being bound.
        bindViews(rootView)

        loadContactDetails()

        // Registers under the current user's id so that chat events call onRefresh.
        ChatManager.register(context, UserHelper.getUserId(context), this)

        Analytics.log("registrant", id)

        return rootView
    }

    private fun bindViews(rootView: View) {
        // The chat and email launchers below need the activity, so binding stops when the fragment
        // is not attached.
        val activity = activity ?: return

        imageViewContact = rootView.findViewById(R.id.contactImageView)
        textViewContactName = rootView.findViewById(R.id.tv_contact_name)
        textViewContactFunction = rootView.findViewById(R.id.tv_contact_function)
        editTextNotes = rootView.findViewById(R.id.editText_note)

        editTextNotes.setMaxLines(Integer.MAX_VALUE)
        // The scroll is posted so it runs after the current touch. Returning false lets the
        // EditText still handle the touch for focus and cursor placement.
        editTextNotes.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                val scrollView = rootView.findViewById<ScrollView>(R.id.scrollView)
                scrollView.post { scrollView.scrollTo(0, editTextNotes.top) }
                return false
            }
        })
        val textViewNote = rootView.findViewById<TextView>(R.id.tv_note)
        // The notes section appears only when the view model reports an event; otherwise the whole
        // notes layout is removed.
        if (contactDetailViewModel.hasEvent()) {
            textViewNote.text = StringFormatter.format("35", Event.getInstance().eventId)
        }
        else {
            val constraintLayoutNotes = rootView.findViewById<ConstraintLayout>(R.id.constraint_layout_notes)
            constraintLayoutNotes.visibility = ConstraintLayout.GONE
        }

        relativeLayoutOvalChat = rootView.findViewById(R.id.rel_oval_chat)
        relativeLayoutOvalEmail = rootView.findViewById(R.id.rel_oval_email)

        imageViewEmail = rootView.findViewById(R.id.image_view_email)
        imageViewChat = rootView.findViewById(R.id.image_view_chat)
        textViewContactMood = rootView.findViewById(R.id.tv_contact_mood)

        val lblTextColor = getString(R.string.appearance_button_text_color)
        val textColor = Localizer.getColor(lblTextColor)

        imageViewEmail.setImageDrawable(ViewUtils.getTintedDrawable(rootView.context.applicationContext, R.drawable.icon_email_contact_detail, textColor))
        imageViewChat.setImageDrawable(ViewUtils.getTintedDrawable(rootView.context.applicationContext, R.drawable.icon_chat_contact_detail, textColor))

        val lblButtonBackgroundColor = getString(R.string.appearance_button_background_color)
        val backgroundColor = Localizer.getColor(lblButtonBackgroundColor)

        // The two layouts share one oval, and the two icons share a second oval, all in the button
        // background color.
        val oval = ShapeDrawable(OvalShape())
        oval.paint.color = backgroundColor

        relativeLayoutOvalChat.background = oval
        relativeLayoutOvalEmail.background =  oval

        val oval2 = ShapeDrawable(OvalShape())
        oval2.paint.color = backgroundColor
        imageViewEmail.background = oval2
        imageViewChat.background = oval2


        // The click listeners are set even when the buttons are removed.
        if (!contactDetailViewModel.canChat()) {
            relativeLayoutOvalChat.visibility = RelativeLayout.GONE
        }
        imageViewChat.setOnClickListener {
            Analytics.log("sendmessage", "registrant", contactId)
            MessagingLauncher.start(activity, contactId, moduleData, null)
        }

        if (!contactDetailViewModel.canEmail()) {
            relativeLayoutOvalEmail.visibility = RelativeLayout.GONE
        }
        // The sender's email is logged, or "" when there is none, and then passed to
        // EmailLauncher.
        imageViewEmail.setOnClickListener {
            val from = UserHelper.getUserEmail(context)
            Analytics.log("mail", "registrant", contactId, from ?: "")
            EmailLauncher.send(activity, from)
        }

        val contact = contactDetailViewModel.getContact(contactId)

        // The interests string is split on commas; for example "AI,Energy" gives two chips.
        // Contacts without the key hide the whole interests layout.
        if (contact.has("interests")) {
            val interests = contact.getString("interests")?.split(",")
            if (interests != null && interests.isNotEmpty()) {
                val linearLayoutAddInterest = rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest)
                ViewVisibility.show(linearLayoutAddInterest)
                showInterests(linearLayoutAddInterest, interests)
            }else{
                val linearLayoutAddInterest = rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest)
                ViewVisibility.hide(linearLayoutAddInterest)
            }
        }else {
            val linearLayoutAddInterest = rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest)
            ViewVisibility.hide(linearLayoutAddInterest)
        }

        val contactMood = contactDetailViewModel.getContactMood(contactId)

        // The mood is shown in double quotes, so "Curious" is displayed as "Curious" with the
        // quotes.
        if (contactMood.has("moods")) {
            val moodtext = contactMood.getString("moods")
            if (moodtext != null && moodtext.isNotEmpty()) {
                ViewVisibility.show(textViewContactMood)
                textViewContactMood.text = "\"" + moodtext + "\""
            }else {
                ViewVisibility.hide(textViewContactMood)
            }
        } else {
            ViewVisibility.hide(textViewContactMood)
        }

        relativeLayoutOvalEmail.contentDescription = Localizer.getString("general_action_mail")
        relativeLayoutOvalChat.contentDescription = Localizer.getString("general_label_message")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The save path hides the keyboard, clears focus, saves, and then resets menuStale and
        // rebuilds the menu so the save item disappears; super still runs for every item.
        if (item.itemId == menuSaveItemId) {
            hideKeyboard()
            editTextNotes.clearFocus()
            saveNote()
            menuStale = false
            activity?.invalidateOptionsMenu()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning result, whatever its request or result code, starts the fragment that
        // FragmentUtils builds.
        FragmentUtils.start(this, FragmentUtils.build("19", "list", null))
    }

    /**
     * The listener may call this off the main thread. LiveData.observe must run on the main
     * thread and saveNote reads noteGuid there, so both are posted with runOnUiThread.
     */
    override fun onRefresh() {
        // The guid is read again on each refresh, and each refresh adds a new lifecycle-bound
        // observer for the note.
        activity?.runOnUiThread {
            noteGuid = contactDetailViewModel.getNoteGuid(contactId)
            contactDetailViewModel.getNote(contactId, noteGuid).observe(this) {
                onNoteLoaded(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keep the notes field out of accessibility focus until the screen has settled
        editTextNotes.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        // Accessibility focus is allowed again 1000 ms after the view is created.
        editTextNotes.postDelayed({
            editTextNotes.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }, 1000)
        // Removes focus so the notes field does not start out focused.
        editTextNotes.clearFocus()

    }

    /**
     * Old chips are removed first, so calling this again replaces the list instead of adding to
     * it; a null list leaves the container empty.
     */
    private fun showInterests(container: LoopdFlowLayout, interests: List<String>?) {
        container.removeAllViews()

        val bgColor = Localizer.getColor(getString(R.string.appearance_button_background_color))
        val interestLabel = Localizer.getString("general_label_interest")
        interests?.forEach { interest ->
            val textView = createInterestView(container.context, interest, bgColor, interestLabel)
            container.addView(textView)
        }
    }

    /**
     * The background is tinted only when it is a GradientDrawable. The content description is the
     * localized interest label followed by the interest.
     */
    private fun createInterestView(context: Context, interest: String, bgColor: Int, interestLabel:String): TextView {
        val textView = LoopdTextView(context)

        textView.setBackgroundResource(R.drawable.background_interests)

        val gradientDrawable = textView.background as? GradientDrawable
        gradientDrawable?.setColor(bgColor)
        textView.setTextColor(Color.WHITE)

        val horizontalPadding = ViewUtils.dpToPx(8)
        val verticalPadding = ViewUtils.dpToPx(4)
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        textView.text = interest
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setLines(1)
        textView.contentDescription = "$interestLabel $interest"
        return textView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // While there are no unsaved edits, the menu is left as super built it.
        if (!menuStale) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        val item = menu.add(Menu.NONE, menuSaveItemId, Menu.NONE, Localizer.getString("note_action_save"))
        // SHOW_AS_ACTION_ALWAYS puts the save item directly in the action bar instead of the
        // overflow menu.
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView registers this fragment again when the view is made again.
        ChatManager.unregister(this)
    }

}
