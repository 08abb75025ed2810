/*
 * Binds a nullable list of survey questions to RecyclerView rows. Each row shows only the question
 * text, and the description line is always hidden. Taps are reported by position through an
 * optional listener. The list is fixed at construction.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.QuestionsItem
import pl.mkonferencja.kikeevents.R

/**
 * One row per question of a survey (SurveyResultQuestionsActivity). A tap reports the row's
 * position.
 */
class SurveyQuestionsAdapter(private val items: List<QuestionsItem>?, private val listener: OnItemClickListener?) :
        RecyclerView.Adapter<SurveyQuestionsAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textViewSurveyName)
        val description: TextView = view.findViewById(R.id.textViewSurveyDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_survey, parent, false))

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because a bind happens only when getItemCount is nonzero, and that requires
        // a non-null list.
        holder.name.text = items!![position].question
        holder.description.visibility = View.GONE
        // The position is read when the tap happens, so it stays current after rows move. If the
        // row is being removed, the listener receives RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}
