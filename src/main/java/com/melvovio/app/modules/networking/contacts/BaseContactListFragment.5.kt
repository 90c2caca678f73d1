package com.melvovio.app.modules.networking.contacts

import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.Contact

// Abstract base list fragment for contacts. The contact adapter keeps the visible list,
// its section counts, the sort order and the filtering state.
abstract class BaseContactListFragment : BaseFragment(), TextWatcher, BackgroundTaskUtil.TaskCallback
{
    private val groupKey: String = "";

    inner class ContactViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView)

    /** the adapter **/
    inner class ContactAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>(), View.OnClickListener
    {
        private val maxItems: Int = 0
        private val firstGroupTitle: String = ""
        private var listSize: Int = 0;
        private var contacts: ArrayList<Any> = ArrayList()
        private val contactBuffer: ArrayList<Any> = ArrayList()
        private var sortOrder: String? = null;
        private var contactCount: Int = 0
        private var itemCount: Int = 0
        private var filtering: Boolean = false
        private var firstGroupCount: Int = 0
        private var secondGroupCount: Int = 0
        private var fourthGroupCount: Int = 0
        fun getListSize(): Int
        {
            return listSize
        }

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

        fun markConnected(contact: Contact)
        {
            contact.attributes.put("status", "connected")
            contact.attributes.remove("operationStatus")
            notifyDataSetChanged()
        }

        fun removeContact(contact: Contact)
        {
            contacts.remove(contact)
            contactCount--
            notifyDataSetChanged()
        }

        fun updateSections(countFirst: Int, countSecond: Int, countThird: Int, contacts: ArrayList<Any>)
        {
            firstGroupCount = countFirst
            secondGroupCount = countSecond
            fourthGroupCount = countThird
            // Filtering turns on when any of the three counts is 0 or more, so passing -1 for all
            // three turns it off.
            filtering = (-1 < countFirst || -1 < countThird || -1 < countSecond)
            this.contacts.clear()
            this.contacts.addAll(contacts)
            notifyDataSetChanged()
            updateSectionHeaders()
        }

        fun mergeContacts(sort: String, contactList: ArrayList<Any>)
        {
            filtering = false

            synchronized(contactBuffer)
            {
                contactBuffer.clear()
                // The merge works on a copy of the shown list, which is then cleared and refilled
                // from the buffer.
                contactBuffer.addAll(contacts)

                // With no current entries, the incoming list is used as is.
                if(contactBuffer.isEmpty())
                {
                    contactBuffer.addAll(contactList)
                    itemCount = contactList.size
                }
                else if(itemCount < contactBuffer.size)
                {
                    // The incoming size is read before addAll grows contactList. itemCount then
                    // marks where the new items end and the kept tail begins.
                    val tmpMerge = contactList.size
                    // Entries past itemCount in the current list are appended after the incoming
                    // ones. contactList is the caller's list, so the caller sees it grow.
                    contactList.addAll(ArrayList(contactBuffer.subList(itemCount, contactBuffer.size - 1)))
                    itemCount = tmpMerge
                    contactBuffer.clear()
                    contactBuffer.addAll(contactList)
                }
                else
                {
                    // Nothing sits past itemCount, so the incoming list replaces the buffer.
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

        fun removeContactWithHeader(contact: Contact)
        {
            contacts.remove(contact)
            itemCount--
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
    }
}
