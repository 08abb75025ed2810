/*
 * Shows Event items as hotel rows in a RecyclerView, each with a name, a formatted place address,
 * an optional promo block and an optional group label. onBindViewHolder fills a reused ViewHolder
 * from the item at a position and stores that item as the row's tag. The click listener, set once
 * per holder, reads that tag back, so it reports the item last bound to that row. The group
 * label's icon is tinted once per holder with tintColor.
 */
package app.adapters

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserService
import app.util.count
import app.util.formatText
import pl.mkonferencja.kikeevents.R
import app.model.Event

class HotelAdapter(
    val tintColor: Int,
    var hotels: ArrayList<Event>?,
    val onClick: (Event) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hotel, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return hotels.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as HotelAdapter.ViewHolder
        val item = hotels!![position]
        // Stored for the click listener in ViewHolder.init, which casts it back to Event.
        vh.root.tag = item
        vh.nameView?.text = item.name
        vh.addressView?.text = item.place?.formatAddress()
        val promo = item.video
        // Visibility is set in both branches, not only hidden, because holders are reused: a row
        // that last showed a promo or group would otherwise keep showing it.
        if (promo.isNullOrEmpty()) {
            vh.promoLayout?.visibility = View.GONE
        } else {
            vh.promoLayout?.visibility = View.VISIBLE
            vh.promoView?.text = formatText(promo)
        }
        val gr = item.endDate
        if (gr.isNullOrEmpty()) {
            vh.groupView?.visibility = View.GONE
        } else {
            vh.groupView?.visibility = View.VISIBLE
            vh.groupView?.text = UserService.groupNames(gr)
        }
    }

    inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView? = root.findViewById(R.id.txtHotelName)
        val groupView: TextView? = root.findViewById(R.id.textViewHotelGroup)
        val addressView: TextView? = root.findViewById(R.id.txtHotelAddress)
        val promoLayout: LinearLayout? = root.findViewById(R.id.llHotelPromo)
        val promoView: TextView? = root.findViewById(R.id.txtHotelPromo)
        val arrowView: ImageView? = root.findViewById(R.id.imgArrow)

        init {
            root.setOnClickListener { v ->
                onClick(v.tag as Event)
            }
            arrowView?.setColorFilter(
                ContextCompat.getColor(
                    arrowView.context,
                    R.color.text_color_primary
                )
            )
            // The drawable must be attached before the tint below, which reads it back from slot 2
            // of compoundDrawables (left, top, right, bottom), the right slot filled here.
            groupView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group, 0)
            // tint the end drawable of the group label
            groupView?.compoundDrawables?.getOrNull(2)
                ?.setColorFilter(PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP))
        }
    }
}
