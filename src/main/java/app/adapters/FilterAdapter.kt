package app.adapters

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import app.model.Schedule
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

/**
 * Agenda category filters as checkbox rows: a checked row is a shown category. Tapping a row flips
 * Schedule.visible, stores it in the category's "filter" column and calls onSelectAll, the same way
 * FilterDialog's select-all button does for all rows.
 */
class FilterAdapter(context: Context?, var items: ArrayList<Schedule>?, val onSelectAll: () -> Unit) :
    BaseItemAdapter(context) {

    override fun getCount(): Int = items?.size ?: 0

    override fun getItem(position: Int): Any? = items?.get(position)

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false)
        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.checkBoxName)
        val indicator = view.findViewById<FrameLayout>(R.id.frameIndicator)
        // The row takes the taps, so the checkbox only shows the state.
        checkBox.isClickable = false
        checkBox.isFocusable = false
        val item = items!![position]
        checkBox.text = item.name
        checkBox.isChecked = item.visible
        indicator.setBackgroundColor(
            try {
                Color.parseColor(item.color)
            } catch (e: Exception) {
                Color.TRANSPARENT
            }
        )
        view.setOnClickListener {
            item.visible = !item.visible
            checkBox.isChecked = item.visible
            MKApp.instance!!.dataStorage.writableDatabase.update(
                "AgendaCategories",
                ContentValues().apply { put("filter", if (item.visible) 1 else 0) },
                "id = ?",
                arrayOf(item.id.toString())
            )
            onSelectAll()
        }
        return view
    }
}
