/*
 * Shows the schedule categories in a multi-choice list through `FilterAdapter`, with an OK button
 * that only closes the dialog. A select-all button flips every item's `visible` flag together and
 * writes the matching `filter` value to every `AgendaCategories` row. `title` and `items` must be
 * set before creation, and `onSelectAll` is passed to the adapter and also run after each
 * select-all toggle.
 */
package app.dialog

import android.app.Dialog
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.adapters.FilterAdapter
import app.model.Schedule
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class FilterDialog : DialogFragment() {
    var title: String? = null
    /**
     * This list is handed to the adapter, and the select-all handler works through the adapter's
     * `items`.
     */
    var items: ArrayList<Schedule>? = null

    var onSelectAll: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        val dialogView = View.inflate(activity, R.layout.dialog_filters, null)

        builder.setView(dialogView)
        builder.setTitle(title)
        // AlertDialog closes on any button click by default, so this empty listener just closes
        // it.
        builder.setPositiveButton(R.string.ok, CloseClickListener)

        val alert = builder.create()
        val filterAdapter = FilterAdapter(activity, items, onSelectAll)

        (dialogView.findViewById(R.id.listViewFilters) as ListView?)?.adapter = filterAdapter
        (dialogView.findViewById(R.id.listViewFilters) as ListView?)?.choiceMode =
            ListView.CHOICE_MODE_MULTIPLE
        // The button is looked up as nullable, so a layout without it simply has no select-all.
        dialogView.findViewById<MaterialButton?>(R.id.buttonSelectAll)
            ?.setOnClickListener(SelectAllClickListener(filterAdapter))

        return alert
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private object CloseClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    // Clears every filter if any is set, otherwise sets them all
    class SelectAllClickListener(private val filterAdapter: FilterAdapter) : View.OnClickListener {
        override fun onClick(button: View?) {
            var existsOne = false
            with(filterAdapter) {
                // If any item is visible, all are hidden and 0 is stored; if none is visible, all
                // are shown and 1 is stored.
                items?.forEach { existsOne = existsOne || it.visible }
                items?.forEach { it.visible = !existsOne }
                // A null where clause updates every row of the table, not only the rows shown
                // here.
                MKApp.instance!!.dataStorage.writableDatabase.update(
                    "AgendaCategories",
                    ContentValues().apply {
                        put("filter", if (existsOne) 0 else 1)
                    },
                    null,
                    null
                )
                onSelectAll()
                // Redraws the rows so that they show the new flags.
                notifyDataSetChanged()
            }
        }
    }
}
