/*
 * Shows Feature entries as drawer menu rows with a single selection. setItems replaces the list,
 * shows the first type-11 entry only while logged out, and drops disabled entries. Binding colours
 * each row from the app config, falls back to colour resources, and picks the icon by the
 * feature's title. A row tap clears every selected flag, marks the tapped entry, reports it
 * through onItemClick and rebinds all rows.
 */
package app.adapters

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserService
import app.model.Feature
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

/**
 * onItemClick gets the tapped Feature, or null if the position no longer maps to an entry.
 */
class MenuAdapter(private val onItemClick: (Feature?) -> Unit) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
    /**
     * Holds only the enabled features that setItems copied in.
     */
    private val items = mutableListOf<Feature>()
    /**
     * Created once from the application context, so MKApp.instance must exist before the adapter.
     * The login check runs again on each bind and each setItems call.
     */
    private val preferences = UserService(MKApp.instance!!.applicationContext)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        // getOrNull with nullable access keeps binding from throwing when position is out of
        // range. The row then gets empty text.
        val item = items.getOrNull(position)
        holder.titleView.text = item?.description
        // The drawable is looked up by using the feature's title as a resource name in the app
        // package. getIdentifier returns 0 when no such drawable exists.
        holder.iconView.setImageResource(holder.rowView.resources.getIdentifier(item?.title, "drawable", holder.rowView.context.packageName))

        // The secured icon appears only for pinned features while the user is logged out.
        if (item?.pinned == true) {
            if (preferences.isLoggedIn()) {
                holder.securedIcon.visibility = View.GONE
            } else {
                holder.securedIcon.visibility = View.VISIBLE
            }
        } else {
            holder.securedIcon.visibility = View.GONE
        }

        // Each colour below uses the config value when one is available and otherwise the matching
        // colour resource.
        holder.bottomLineView.setBackgroundColor(MKApp.instance!!.appConfig?.drawerDividerColor
                ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_divider))

        if (item?.selected == true) {
            holder.titleView.setTextColor(MKApp.instance!!.appConfig?.drawerTextSelectedColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_text_selected))

            holder.rowView.setBackgroundColor(MKApp.instance!!.appConfig?.drawerItemSelectedColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_item_selected))

            holder.bgLineView.setBackgroundColor(MKApp.instance!!.appConfig?.drawerLineColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_line))

            holder.iconView.setColorFilter(PorterDuffColorFilter(MKApp.instance!!.appConfig?.drawerIconSelectedColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_icon_selected), PorterDuff.Mode.SRC_ATOP))
        } else {
            holder.titleView.setTextColor(MKApp.instance!!.appConfig?.drawerTextColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_text))

            holder.rowView.setBackgroundColor(MKApp.instance!!.appConfig?.drawerBgColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_background))

            // Clearing the background hides the highlight line on unselected rows, since a
            // recycled row may still have it set.
            holder.bgLineView.background = null

            holder.iconView.setColorFilter(PorterDuffColorFilter(MKApp.instance!!.appConfig?.drawerIconColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.drawer_icon), PorterDuff.Mode.SRC_ATOP))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false)
        return MenuViewHolder(view, onItemClick)
    }

    inner class MenuViewHolder(v: View, onClick: (Feature?) -> Unit) : RecyclerView.ViewHolder(v) {
        val rowView = v
        val titleView = itemView.findViewById<TextView>(R.id.textViewMenuTitle)
        val iconView = itemView.findViewById<ImageView>(R.id.imageViewIcon)
        val securedIcon = itemView.findViewById<ImageView>(R.id.imageViewSecured)
        val bgLineView = itemView.findViewById<FrameLayout>(R.id.frameBgLine)
        val bottomLineView = itemView.findViewById<FrameLayout>(R.id.frameBottomLine)

        init {
            rowView.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                // Clearing every flag before setting one keeps at most one entry selected.
                // notifyDataSetChanged then rebinds all rows, so both the old and the new
                // selection repaint.
                val feature = items.getOrNull(bindingAdapterPosition)
                items.forEach { it.selected = false }
                feature?.selected = true
                onClick(feature)
                notifyDataSetChanged()
            }
        }
    }

    fun setItems(items: List<Feature>?) {
        this.items.clear()

        // The first entry of type 11 is shown only while the user is not logged in
        val organizer = items?.firstOrNull { it.type == 11 }
        // This sets the flag on the caller's object before filtering, so the entry is kept or
        // dropped in the same pass. A null list leaves the adapter empty.
        organizer?.enabled = !preferences.isLoggedIn()

        items?.filter { it.enabled }?.let { this.items.addAll(it) }
        notifyDataSetChanged()
    }
}
