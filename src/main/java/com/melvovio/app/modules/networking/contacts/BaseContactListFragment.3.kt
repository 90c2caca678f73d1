package com.melvovio.app.modules.networking.contacts

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.dpToPx
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.inflate
import com.melvovio.app.utils.show
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView

abstract class BaseContactListFragment : BaseFragment(), TextWatcher, BackgroundTaskUtil.TaskCallback {
    private lateinit var contacts: ArrayList<Any>
    private val groupKey = ""

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ActionViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class ContactAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

        private var sortOrder: String? = null
        private var searchQuery: String = ""
        private val contactBuffer = ArrayList<Any>()
        private var itemCount = 0
        private val firstGroupTitle: String = ""
        private val maxItems: Int = 0
        private var maxInterestsPerRow: Int = 0
        private var moreRequested = false
        private var canEdit = false
        private var showNote: Boolean = false
        /**
         * This list shadows the fragment's own contacts field; everything inside the adapter reads
         * and writes this one.
         */
        private var contacts = ArrayList<Any>()
        private var contactCount = 0
        private var filtering = false
        private val tagBackgroundColor: Int = 0

        /**
         * Header rows use the header layout, everything else the contact grid layout.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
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
         * Header strings are matched by equality. Any other string, any TCObject and any other
         * type all map to headerTypeSearch, which gets the grid layout.
         */
        override fun getItemViewType(position: Int): Int {
            val obj = contacts[position]
            if (obj is String) {
                when (obj) {
                    getMyContactHeader() -> {
                        return headerTypeMine
                    }
                    getSentRequestContactHeader() -> {
                        return headerTypeSent
                    }
                    getDiscoveredContactHeader() -> {
                        return headerTypeDiscovered
                    }
                    getNearbyContactHeader() -> {
                        return headerTypeNearby
                    }
                }
            } else if (obj is TCObject) {
                return headerTypeSearch
            }
            return headerTypeSearch
        }

        /**
         * Keeps the current search query as the sort order and clears the query.
         */
        fun resetFilter() {
            sortOrder = searchQuery
            searchQuery = ""
        }

        fun getFilteredCount(): Int {
            return itemCount
        }

        /**
         * Dropping operationStatus clears the "progress" mark set when connect was tapped.
         */
        fun markContactSent(contact: TCObject) {
            contact.properties["status"] = "sent"
            contact.properties.remove("operationStatus")
            notifyDataSetChanged()
        }

        fun getSearchQuery(): String {
            return searchQuery
        }

        fun toggleExpanded() {
            // The callback receives the state from before the toggle.
            onEmptyStateChanged(canEdit)

            canEdit = !canEdit
            // Only the first itemCount rows are rebound, not the whole list.
            notifyItemRangeChanged(0, itemCount)
        }

        /**
         * Marks that more items were requested and refreshes the leading items.
         */
        fun showMore() {
            // With no counted items, nothing is flagged and no rows are rebound.
            if (itemCount > 0) {
                moreRequested = true
                notifyItemRangeChanged(0, itemCount)
            }
        }

        val isExpanded: Boolean
            get() = canEdit

        fun clearOperationStatus(contact: TCObject) {
            contact.properties.remove("operationStatus")
            notifyDataSetChanged()
        }

        fun setContacts(
            sort: String,
            contactList: ArrayList<Any>
        ) {
            filtering = false
            // Calls that also lock contactBuffer cannot interleave their clear and add steps.
            synchronized(contactBuffer) {
                contactBuffer.clear()
                contactBuffer.addAll(contacts)

                // An empty current list takes the incoming list as it is.
                if (contactBuffer.isEmpty()) {
                    contactBuffer.addAll(contactList)
                    contactCount = contactList.size
                } else {
                    // When rows already exist, only the first itemCount of them are kept and the
                    // new list is appended. With itemCount 3 and 5 incoming contacts, the list
                    // ends with 8 rows.
                    val buffer = ArrayList(contactBuffer.subList(0, itemCount))
                    contactBuffer.clear()
                    contactBuffer.addAll(buffer)
                    contactBuffer.addAll(contactList)
                    // contactCount counts only the incoming contacts, never the rows kept from
                    // before.
                    contactCount = contactList.size
                }

                // The adapter's list is rebuilt from the buffer before notifyDataSetChanged, so
                // the new size is reported when views refresh.
                contacts.clear()
                contacts.addAll(contactBuffer)

                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        fun getSortOrder(): String? {
            return sortOrder
        }

        fun resetSortOrder() {
            sortOrder = "SORT_LAST_NAME"
        }

        private fun createTagView(context: Context, tagValue: String): TextView {
            val tag =
                LoopdTextView(context)
            tag.setBackgroundResource(R.drawable.background_interests)
            val background = tag.background
            // The color is applied only when the background resource inflates to a
            // GradientDrawable.
            if (background is GradientDrawable) {
                background.setColor(tagBackgroundColor)
            }
            tag.setTextColor(maxItems)
            // This gives 8dp horizontal and 4dp vertical padding, converted to pixels.
            tag.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
            tag.text = tagValue
            tag.gravity = Gravity.CENTER_VERTICAL
            // Tags stay on one line.
            tag.setLines(1)
            tag.maxLines = 1
            return tag
        }

        /**
         * Reports the whole list size; getFilteredCount returns the separate itemCount field
         * instead.
         */
        override fun getItemCount(): Int {
            return contacts.size
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.ivEdit -> toggleExpanded()
                R.id.tvDone -> toggleExpanded()
                // The tag must be a TCObject; any other tag type makes the cast throw.
                R.id.tvStatus -> onContactConnected(view.tag as TCObject)
                // The button is swapped for the progress view in the same parent, and the contact
                // is marked "progress" before the callback runs.
                R.id.tvConnect -> {
                    view.hide()
                    (view.parent as ViewGroup).apply {
                        findViewById<LoopdLinearLayout>(R.id.viewProgress).show()
                    }
                    val progressBar =
                        (view.parent as ViewGroup).findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.indeterminateDrawable.setColorFilter(
                        maxItems, PorterDuff.Mode.MULTIPLY
                    )

                    (view.tag as TCObject).properties["operationStatus"] = "progress"

                    onContactRemoved(view.tag as TCObject)
                }
                R.id.ivRemove -> {
                    onContactSelected(view.tag as TCObject)
                }
                else -> {
                    // Views without a tag are ignored; tagged ones must carry a TCObject.
                    if (view.tag != null) {
                        onContactInvited(view.tag as TCObject)
                    }
                }
            }
        }

    }

}
