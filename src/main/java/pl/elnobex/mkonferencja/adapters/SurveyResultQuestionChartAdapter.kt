package pl.elnobex.mkonferencja.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.AnswerItem
import pl.mkonferencja.kikeevents.R

/**
 * One row per answer of a survey question's live results (SurveyResultChartActivity): the answer
 * label, a bar in the answer's colour scaled to the most chosen answer, and the vote count.
 */
class SurveyResultQuestionChartAdapter(var items: List<AnswerItem?>) :
        RecyclerView.Adapter<SurveyResultQuestionChartAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.textViewAnswerLabel)
        val bar: ProgressBar = view.findViewById(R.id.progressBarAnswer)
        val value: TextView = view.findViewById(R.id.textViewAnswerValue)
        val defaultTint: ColorStateList? = bar.progressTintList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_survey_result_answer, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position] ?: AnswerItem()
        val highest = items.maxOfOrNull { it?.value ?: 0 } ?: 0
        holder.label.text = if (item.label.isNotEmpty()) item.label else item.answer
        holder.value.text = item.value.toString()
        holder.bar.max = if (highest > 0) highest else 1
        holder.bar.progress = item.value
        // A missing or malformed colour leaves the bar's theme colour.
        holder.bar.progressTintList = holder.defaultTint
        try {
            if (item.color.isNotEmpty()) holder.bar.progressTintList = ColorStateList.valueOf(Color.parseColor(item.color))
        } catch (e: IllegalArgumentException) {
        }
    }
}
