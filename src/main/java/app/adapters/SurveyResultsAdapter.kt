/*
 * Binds a replaceable, non-null list of surveys to RecyclerView rows. Each row shows the survey
 * name and, when there is one, the title of the agenda item it belongs to. Taps are reported by
 * position through an optional listener. setSurveyItems only swaps the list reference and does not
 * notify the RecyclerView.
 */
package app.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.SurveysItem
import pl.mkonferencja.kikeevents.R

/**
 * One row per survey that has results (SurveyResultsActivity): the survey's name and the agenda
 * item it belongs to. A tap reports the row's position.
 */
class SurveyResultsAdapter(private var items: List<SurveysItem>, private val listener: OnItemClickListener?) :
        RecyclerView.Adapter<SurveyResultsAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(i: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textViewSurveyName)
        val description: TextView = view.findViewById(R.id.textViewSurveyDescription)
    }

    /** Replaces the whole list; the caller redraws it. */
    fun setSurveyItems(surveys: List<SurveysItem>) {
        items = surveys
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_survey, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // Visibility is set in both branches because a recycled holder may come from a row that
        // showed or hid the description.
        if (!TextUtils.isEmpty(item.agendaTitle)) {
            holder.description.visibility = View.VISIBLE
            holder.description.text = item.agendaTitle
        } else {
            holder.description.visibility = View.GONE
        }
        // The position is read when the tap happens rather than taken from the bind, which could
        // be out of date after rows are inserted or removed.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}
