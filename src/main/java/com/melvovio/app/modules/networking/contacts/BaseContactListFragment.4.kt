package com.melvovio.app.modules.networking.contacts

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.BackgroundTaskUtil.TaskCallback
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.LocalizationUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.show
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.RoundedImageView
import resources.layout.ids.ViewIds

abstract class BaseContactListFragment(
    val groupKey: String,
    private val maxVisibleItems: Int,
    private val actionSortFirstName: Int,
) : BaseFragment(), TextWatcher, TaskCallback {

    /**
     * Holders keep no view references; every bind looks views up through findViewById.
     */
    inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * All display strings come in through the constructor, so binding does no localization lookups
     * except for the edit button.
     */
    inner class ContactAdapter(
        private val maxItems: Int,
        private val interestNames: ArrayList<String>,
        private val otherInterestNames: ArrayList<String>,
        private val profileDescription: String,
        private val removeDescription: String,
        private val noteText: String,
        private val firstGroupTitle: String,
        private val secondGroupTitle: String,
        private val thirdGroupTitle: String,
        private val fourthGroupTitle: String,
        private val interestsSuffix: String,
        private val connectedStatusText: String,
        private val sentStatusText: String,
        private val pendingStatusText: String,
        private val connectText: String,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
        private var searchQuery: String? = null
        private var sortOrder: String? = null
        private var maxInterestsPerRow = 0
        private var showNote = false
        private var moreRequested = false
        /**
         * contactCount, listSize and itemCount feed the unfiltered header counts and gate which
         * rows get extras and click handling.
         */
        private var contactCount = 0
        private var listSize = 0
        private var itemCount = 0
        private var filtering = false
        private var canEdit = false
        private var contacts = ArrayList<Any?>()
        /**
         * Group counters used only while filtering is true.
         */
        private var firstGroupCount = 0
        private var secondGroupCount = 0
        private var fourthGroupCount = 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (holder is ActionViewHolder) {
                // Both header actions are hidden first because holders are recycled; only the
                // header whose skjfnskeroirteq() matches headerTypeMine turns one of them back on.
                holder.itemView.findViewById<View>(ViewIds.tvDone).hide()
                holder.itemView.findViewById<View>(ViewIds.ivEdit).hide()

                if (holder.skjfnskeroirteq() == headerTypeMine) {
                    // canEdit picks exactly one control: tvDone while editing, ivEdit otherwise.
                    // Both use the adapter as click listener.
                    if (canEdit) {
                        holder.itemView.findViewById<View>(ViewIds.tvDone).show()
                        holder.itemView.findViewById<View>(ViewIds.tvDone)
                            .setOnClickListener(this)
                    } else {
                        holder.itemView.findViewById<View>(ViewIds.ivEdit).show()
                        holder.itemView.findViewById<View>(ViewIds.ivEdit)
                            .setOnClickListener(this)
                        holder.itemView.findViewById<View>(ViewIds.ivEdit).contentDescription =
                            LocalizationUtils.get("general_action_edit")
                    }
                    // Filtered headers show the group counter; unfiltered ones show itemCount
                    // minus one, so an itemCount of 6 is displayed as "(5)".
                    if (filtering) {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = firstGroupTitle + " (" +
                                firstGroupCount + ")"
                    } else {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = firstGroupTitle + " (" +
                                (itemCount - 1) + ")"
                    }
                } else if (holder.skjfnskeroirteq() == headerTypeSent) {
                    // The unfiltered sent count is contactCount minus one, e.g. 4 becomes "(3)".
                    if (filtering) {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = secondGroupTitle +
                                " (" + secondGroupCount + ")"
                    } else {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = secondGroupTitle +
                                " (" + (contactCount - 1) + ")"
                    }
                } else if (holder.skjfnskeroirteq() == headerTypeDiscovered) {
                    // This header reads fourthGroupCount when filtering and listSize - 1
                    // otherwise, the same values the nearby header uses.
                    if (filtering) {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = thirdGroupTitle + " (" +
                                fourthGroupCount + ")"
                    } else {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = thirdGroupTitle + " (" +
                                (listSize - 1) + ")"
                    }
                } else if (holder.skjfnskeroirteq() == headerTypeNearby) {
                    if (filtering) {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = fourthGroupTitle + " (" +
                                fourthGroupCount + ")"
                    } else {
                        (holder.itemView.findViewById<View>(ViewIds.tvHeader) as TextView?)!!.text = fourthGroupTitle +
                                " (" + (listSize - 1) + ")"
                    }
                }
            } else if (holder is ContactViewHolder && contacts.get(i) is TCObject) {
                // Collects every visible field, each followed by a space, into the row's
                // accessibility description.
                val builder = StringBuilder()

                // Hide progress bar
                holder.itemView.findViewById<View>(ViewIds.viewProgress).hide()

                val contact = contacts.get(i) as TCObject

                // Set image
                if (contact.has("imageurl")) {
                    holder.itemView.findViewById<View>(ViewIds.tvInitial).hide()
                    holder.itemView.findViewById<View>(ViewIds.ivProfile).show()
                    ImageLoader.load(
                        (holder.itemView.findViewById<View>(ViewIds.ivProfile) as RoundedImageView),
                        contact.getString("imageurl", false),
                        R.drawable.ic_no_profile_picture
                    )
                    holder.itemView.findViewById<View>(ViewIds.ivProfile).contentDescription =
                        this.profileDescription
                } else {
                    holder.itemView.findViewById<View>(ViewIds.ivProfile).hide()
                    holder.itemView.findViewById<View>(ViewIds.tvInitial).show()
                    (holder.itemView.findViewById<View>(ViewIds.tvInitial) as TextView?)!!.text =
                        StringUtils.initials(
                            contact.getString("firstname", false),
                            contact.getString("name", false)
                        )
                }

                // Set name
                if (contact.has("firstname")) {
                    val firstname = contact.getString("firstname", false)
                    holder.itemView.findViewById<View>(ViewIds.tvFirstName).show()
                    (holder.itemView.findViewById<View>(ViewIds.tvFirstName) as TextView?)!!.text =
                        firstname
                    // The name matching sortOrder is bold and the other normal; with no recognised
                    // sort order each present name is bold.
                    if ("SORT_FIRST_NAME" == sortOrder) {
                        (holder.itemView.findViewById<View>(ViewIds.tvFirstName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.BOLD
                        )
                        (holder.itemView.findViewById<View>(ViewIds.tvLastName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.NORMAL
                        )
                    } else if ("SORT_LAST_NAME" != sortOrder) {
                        (holder.itemView.findViewById<View>(ViewIds.tvFirstName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    builder.append(firstname + " ")
                } else {
                    holder.itemView.findViewById<View>(ViewIds.tvFirstName).gone()
                }

                if (contact.has("name")) {
                    val lastname = contact.getString("name", false)
                    holder.itemView.findViewById<View>(ViewIds.tvLastName).show()
                    (holder.itemView.findViewById<View>(ViewIds.tvLastName) as TextView?)!!.text =
                        lastname
                    // Mirrors the first-name rule, so for a contact with both names the later
                    // block decides the first name's typeface under SORT_LAST_NAME.
                    if ("SORT_LAST_NAME" == sortOrder) {
                        (holder.itemView.findViewById<View>(ViewIds.tvLastName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.BOLD
                        )
                        (holder.itemView.findViewById<View>(ViewIds.tvFirstName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.NORMAL
                        )
                    } else if ("SORT_FIRST_NAME" != sortOrder) {
                        (holder.itemView.findViewById<View>(ViewIds.tvLastName) as TextView?)!!.setTypeface(
                            null,
                            Typeface.BOLD
                        )
                    }
                    builder.append(lastname + " ")
                } else {
                    holder.itemView.findViewById<View>(ViewIds.tvLastName).gone()
                }

                // Set function
                if (contact.has("function")) {
                    val function = contact.getString("function", false)
                    holder.itemView.findViewById<View>(ViewIds.tvFunction).show()
                    (holder.itemView.findViewById<View>(ViewIds.tvFunction) as TextView?)!!.text =
                        function
                    builder.append(function + " ")
                } else {
                    holder.itemView.findViewById<View>(ViewIds.tvFunction).gone()
                }

                // Set company
                if (contact.has("company")) {
                    val company = contact.getString("company", false)
                    holder.itemView.findViewById<View>(ViewIds.tvCompany).show()
                    (holder.itemView.findViewById<View>(ViewIds.tvCompany) as TextView?)!!.text =
                        company
                    builder.append(company + " ")
                } else {
                    holder.itemView.findViewById<View>(ViewIds.tvCompany).gone()
                }

                // Handle interests, notes, and remove button
                if (itemCount > 0 || listSize > 0) {
                    // Rows past the first itemCount positions lose remove, interests and note when
                    // listSize is not positive; with itemCount 3, position 3 gives 3 < 4 and is
                    // stripped.
                    if (itemCount < i + 1 && listSize <= 0) {
                        holder.itemView.findViewById<View>(ViewIds.ivRemove).hide()
                        holder.itemView.findViewById<View>(ViewIds.viewInterest).hide()
                        holder.itemView.findViewById<View>(ViewIds.ivNote).hide()
                    } else {
                        // Interests are rendered only after moreRequested is set; otherwise the
                        // whole interest area is hidden.
                        if (moreRequested) {
                            holder.itemView.findViewById<View>(ViewIds.tempInterest).hide()

                            if (contact.has("interests")) {
                                val interests = contact.getString("interests", false)
                                // split always returns at least one element, so an empty interests
                                // string yields one blank entry and the else branch below runs
                                // only when getString gives null.
                                val normalInterests = interests?.split(",")

                                if (normalInterests != null && normalInterests.isNotEmpty()) {
                                    // tempInterest is filled with interestNames only when a row
                                    // fits at least two interests and the contact has at most
                                    // three; e.g. three interests with maxInterestsPerRow 2
                                    // qualifies, four do not.
                                    if (2 <= maxInterestsPerRow && 4 > normalInterests.size) {
                                        holder.itemView.findViewById<View>(ViewIds.tempInterest)
                                            .gone()
                                        showInterests(
                                            (holder.itemView.findViewById<View>(
                                                ViewIds.tempInterest
                                            ) as LoopdFlowLayout?)!!, interestNames, maxInterestsPerRow
                                        )
                                    } else {
                                        holder.itemView.findViewById<View>(ViewIds.tempInterest)
                                            .hide()
                                    }
                                    holder.itemView.findViewById<View>(ViewIds.viewInterest)
                                        .show()
                                    holder.itemView.findViewById<View>(ViewIds.interest).show()
                                    holder.itemView.findViewById<View>(ViewIds.labelNoInterests)
                                        .hide()
                                    showInterests(
                                        (holder.itemView.findViewById<View>(ViewIds.interest) as LoopdFlowLayout?)!!,
                                        normalInterests, maxInterestsPerRow
                                    )
                                    // Adds the interest count to the description, e.g. three
                                    // interests give "3 " followed by interestsSuffix.
                                    builder.append(normalInterests.size.toString() + " " + interestsSuffix)
                                } else {
                                    holder.itemView.findViewById<View>(ViewIds.viewInterest)
                                        .show()
                                    holder.itemView.findViewById<View>(ViewIds.interest).gone()
                                    holder.itemView.findViewById<View>(ViewIds.labelNoInterests)
                                        .show()

                                    // A row width of fewer than two interests switches the
                                    // placeholder list to otherInterestNames.
                                    if (2 > maxInterestsPerRow) {
                                        showInterests(
                                            (holder.itemView.findViewById<View>(ViewIds.interest) as LoopdFlowLayout?)!!,
                                            otherInterestNames, maxInterestsPerRow
                                        )
                                    } else {
                                        showInterests(
                                            (holder.itemView.findViewById<View>(ViewIds.interest) as LoopdFlowLayout?)!!,
                                            interestNames, maxInterestsPerRow
                                        )
                                    }
                                }
                            } else {
                                holder.itemView.findViewById<View>(ViewIds.viewInterest).show()
                                holder.itemView.findViewById<View>(ViewIds.interest).gone()
                                holder.itemView.findViewById<View>(ViewIds.labelNoInterests)
                                    .show()

                                if (2 > maxInterestsPerRow) {
                                    showInterests(
                                        (holder.itemView.findViewById<View>(ViewIds.interest) as LoopdFlowLayout?)!!,
                                        otherInterestNames, maxInterestsPerRow
                                    )
                                } else {
                                    showInterests(
                                        (holder.itemView.findViewById<View>(ViewIds.interest) as LoopdFlowLayout?)!!,
                                        interestNames, maxInterestsPerRow
                                    )
                                }
                            }

                            // This runs after the interest branches, so when itemCount is positive
                            // it overrides the labelNoInterests shown above and hides both
                            // separators.
                            if (itemCount > 0) {
                                holder.itemView.findViewById<View>(ViewIds.bottomSeparator)
                                    .hide()
                                holder.itemView.findViewById<View>(ViewIds.topSeparator).hide()
                                holder.itemView.findViewById<View>(ViewIds.labelNoInterests)
                                    .hide()
                            } else {
                                holder.itemView.findViewById<View>(ViewIds.bottomSeparator)
                                    .show()
                                holder.itemView.findViewById<View>(ViewIds.topSeparator).show()
                            }
                        } else {
                            holder.itemView.findViewById<View>(ViewIds.viewInterest).hide()
                        }

                        // Handle remove button
                        if (canEdit) {
                            holder.itemView.findViewById<View>(ViewIds.ivRemove).show()
                            (holder.itemView.findViewById<View>(ViewIds.ivRemove) as ImageView?)!!.setTag(
                                contact
                            )
                            holder.itemView.findViewById<View>(ViewIds.ivRemove)
                                .setOnClickListener(this)
                            holder.itemView.findViewById<View>(ViewIds.ivRemove).contentDescription =
                                this.removeDescription
                        } else {
                            holder.itemView.findViewById<View>(ViewIds.ivRemove).hide()
                        }

                        // Handle notes
                        if (itemCount > 0 && showNote && !StringUtils.isEmpty(
                                contact.getString(
                                    "note", false
                                )
                            )
                        ) {
                            holder.itemView.findViewById<View>(ViewIds.ivNote).show()
                            holder.itemView.findViewById<View>(ViewIds.ivNote).contentDescription =
                                this.noteText
                            builder.append(this.noteText)
                        } else {
                            holder.itemView.findViewById<View>(ViewIds.ivNote).hide()
                        }
                    }
                } else {
                    holder.itemView.findViewById<View>(ViewIds.ivRemove).hide()
                    holder.itemView.findViewById<View>(ViewIds.viewInterest).hide()
                    holder.itemView.findViewById<View>(ViewIds.ivNote).hide()
                }

                // Show progress while an operation runs, otherwise the connection status
                if (contact.has("operationStatus") && ("progress" == contact.getString(
                        "operationStatus", false
                    ))
                ) {
                    holder.itemView.findViewById<View>(ViewIds.tvStatus).hide()
                    holder.itemView.findViewById<View>(ViewIds.tvConnect).hide()
                    holder.itemView.findViewById<View>(ViewIds.viewProgress).show()
                    (holder.itemView.findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!.indeterminateDrawable.setColorFilter(
                        maxItems,
                        PorterDuff.Mode.MULTIPLY
                    )
                } else {
                    if (contact.has("status")) {
                        val status = contact.getString("status", false)
                        holder.itemView.findViewById<View>(ViewIds.viewProgress).hide()
                        holder.itemView.findViewById<View>(ViewIds.tvConnect).hide()
                        if ("connected" == status) {
                            // `and` is the non-short-circuit Boolean and, so both comparisons are
                            // always evaluated. Connected rows inside the first itemCount
                            // positions hide the status; past them it is shown only when listSize
                            // is positive, and otherwise tvStatus keeps whatever visibility it
                            // had.
                            if (itemCount > 0 and (itemCount > i)) {
                                holder.itemView.findViewById<View>(ViewIds.tvStatus).hide()
                            } else {
                                if (listSize > 0) {
                                    holder.itemView.findViewById<View>(ViewIds.tvStatus).show()
                                    (holder.itemView.findViewById<View>(ViewIds.tvStatus) as TextView?)!!.text =
                                        this.connectedStatusText
                                }
                            }
                        } else if ("sent" == status) {
                            holder.itemView.findViewById<View>(ViewIds.tvStatus).show()
                            (holder.itemView.findViewById<View>(ViewIds.tvStatus) as TextView?)!!.text =
                                this.sentStatusText
                        } else if ("pending" == status) {
                            holder.itemView.findViewById<View>(ViewIds.tvStatus).hide()
                            holder.itemView.findViewById<View>(ViewIds.tvConnect).show()
                            (holder.itemView.findViewById<View>(ViewIds.tvConnect) as TextView?)!!.text =
                                this.pendingStatusText
                            (holder.itemView.findViewById<View>(ViewIds.tvConnect) as TextView?)!!.setTag(
                                contact
                            )
                            holder.itemView.findViewById<View>(ViewIds.tvConnect)
                                .setOnClickListener(this)
                        } else {
                            holder.itemView.findViewById<View>(ViewIds.tvStatus).gone()
                        }
                    } else {
                        holder.itemView.findViewById<View>(ViewIds.viewProgress).hide()
                        holder.itemView.findViewById<View>(ViewIds.tvStatus).hide()
                        holder.itemView.findViewById<View>(ViewIds.tvConnect).show()
                        (holder.itemView.findViewById<View>(ViewIds.tvConnect) as TextView?)!!.text =
                            this.connectText
                        (holder.itemView.findViewById<View>(ViewIds.tvConnect) as TextView?)!!.setTag(
                            contact
                        )
                        holder.itemView.findViewById<View>(ViewIds.tvConnect)
                            .setOnClickListener(this)
                    }
                }

                // Handle item click
                if (listSize <= 0 && "connected" == contact.getString("status", "", false)) {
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
}
