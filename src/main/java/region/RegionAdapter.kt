/*
 * Shows each region's name in the platform's one-line list row and reports taps only by position,
 * so the listener looks the region up in its own list.
 */
package region

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvenor.model.Region

/**
 * Lists the regions by name; a tap passes the row's position to the listener.
 */
class RegionAdapter(
    context: Context,
    private val regions: ArrayList<Region>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class RegionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        return RegionViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false))
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        holder.name.text = regions[position].name
        // The position is read when the tap happens, not captured at bind, so it stays right after
        // rows move; it can be RecyclerView.NO_POSITION if the row was removed before the tap was
        // handled.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = regions.size
}
