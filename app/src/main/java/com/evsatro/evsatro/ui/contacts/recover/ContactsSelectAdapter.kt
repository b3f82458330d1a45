/*
 * Shows a checkable list of contacts and tracks the selection in a map keyed by contact id.
 * updateContacts diffs the old and new lists, keeps only selections whose ids are still present,
 * and then dispatches the changes. selectAll and clearSelection rewrite that map and redraw every
 * row. Each row toggles its own entry in the same map on click and reports through the callback
 * whether every item is now selected.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telkomsel.cloudmax.R as ViewIds
import com.evsatro.evsatro.ui.contacts.common.ContactsDisplayUtils
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikecontacts.core.dto.ContactItem
import com.telkomsel.cloudmax.R

class ContactsSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set before rows are created, because onCreateViewHolder hands the current value to
     * each holder and holders made earlier keep the old one.
     */
    var onSelectionChanged: ((allSelected: Boolean) -> Unit)? = null

    private var contacts: List<ContactItem> = listOf()
    /**
     * The same map instance is passed to every bound holder, so a row click changes it in place
     * without going through the adapter.
     */
    val selectedItems = HashMap<String, ContactItem>()

    fun updateContacts(newList: List<ContactItem>) {
        // The diff is computed against the old list before contacts is replaced.
        val diff = ContactDiffCallback(contacts, newList)
        val diffResult = DiffUtil.calculateDiff(diff)
        contacts = newList
        // Pruning happens before dispatch so rebinds triggered by the diff see only surviving ids;
        // for example old ids {a,b}, new ids {b,c} and a selection of {a,b} leave {b}.
        selectedItems.keys.retainAll(newList.mapNotNull { it.id }.toSet())
        diffResult.dispatchUpdatesTo(this)
    }

    fun selectAll() {
        contacts.forEach {
            // Requires every contact to have a non-null id.
            selectedItems.put(it.id!!, it)
        }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact_selectable, parent, false)
        return ContactViewHolder(view, onSelectionChanged)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContactViewHolder).bind(contacts, position, selectedItems)
    }

    override fun getItemCount() = contacts.size

    class ContactViewHolder(
        view: View,
        private val onCheckedChange: ((allSelected: Boolean) -> Unit)?,
    ) : RecyclerView.ViewHolder(view) {

        val rootView: View = view

        fun bind(items: List<ContactItem>, i: Int, selectedItems: HashMap<String, ContactItem>) {
            val contact = items[i]
            // When no display name can be built, the first website value is shown instead.
            rootView.findViewById<FontTextView>(ViewIds.id.contact_name).text =
                ContactsDisplayUtils.displayName(contact) ?: contact.websites?.firstOrNull()?.value

            val checkBox = rootView.findViewById<AppCompatCheckBox>(ViewIds.id.checkBox)
            // The state is read from the map on every bind, so a recycled holder does not keep the
            // previous contact's check.
            checkBox.isChecked = selectedItems[contact.id] != null
            val contactContentView = rootView.findViewById<RelativeLayout>(ViewIds.id.contentView)
            contactContentView.setOnClickListener {
                val checkBox = rootView.findViewById<AppCompatCheckBox>(ViewIds.id.checkBox)
                val checked = if (selectedItems[contact.id] != null) {
                    selectedItems.remove(contact.id)
                    false
                } else {
                    selectedItems[contact.id!!] = contact
                    true
                }
                checkBox.isChecked = checked
                // The total comes from the attached RecyclerView's adapter, or else from the list
                // passed to bind; with 3 items and 3 selected the callback receives true.
                val total = (rootView.parent as? RecyclerView)?.adapter?.itemCount ?: items.size
                onCheckedChange?.invoke(selectedItems.size == total)
            }
        }

    }
}
