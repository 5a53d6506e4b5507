/*
 * RecyclerView adapter that shows each emergency contact as one text row of name and full phone
 * number, in the platform's simple_list_item_1 layout.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Emergency contacts as rows of name and phone; a tap calls [onCall] when [callable]. */
class EmergencyContactAdapter(private val callable: Boolean, private val onCall: (EmergencyContact) -> Unit) :
    RecyclerView.Adapter<EmergencyContactAdapter.Holder>() {
    private val items = ArrayList<EmergencyContact>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Replaces the rows but sends no change notification, so the caller must notify the adapter
     * before new rows appear.
     */
    fun setItems(contacts: List<EmergencyContact>) {
        items.clear()
        items.addAll(contacts)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contact = items[position]
        holder.text.text = "${contact.name.orEmpty()} ${contact.phone?.full.orEmpty()}"
        // Rows stay clickable when not callable, and the tap is then ignored.
        holder.text.setOnClickListener { if (callable) onCall(contact) }
    }

    override fun getItemCount() = items.size
}
