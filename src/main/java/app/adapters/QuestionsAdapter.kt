/*
 * Binds a list of Score records to question rows in a BaseAdapter, reusing inflated rows through a
 * ViewHolder kept in each row's tag. Each getView call fills the texts, tags every button with the
 * current Score, and sets button visibility and row background from the two flags and the Score's
 * maxValue. Clicks go through QuestionClickListener, which reads the Score back from the clicked
 * button's tag and forwards it to the optional QuestionActionListener, so the tags must be
 * refreshed on every bind.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.model.Score
import com.google.android.material.button.MaterialButton
import pl.mkonferencja.kikeevents.R

class QuestionsAdapter(
    var dataset: ArrayList<Score>?,
    val showVoteButton: Boolean,
    val accentColor: Int,
    val showActions: Boolean,
    val listener: QuestionActionListener?
) : BaseAdapter() {

    override fun getCount(): Int {
        // A null dataset counts as zero rows.
        return dataset?.count() ?: 0
    }

    override fun getItem(position: Int): Any {
        return dataset!![position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id, 0.
        return 0
    }

    @SuppressLint("DefaultLocale")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tmp: View
        val holder: ViewHolder
        val row: View
        if (convertView == null) {
            row = LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
            holder = ViewHolder()
            holder.root = row
            holder.dateText = row.findViewById(R.id.textViewQuestionDate)
            holder.questionText = row.findViewById(R.id.textViewQuestionText)
            holder.voteButton = row.findViewById(R.id.buttonVote)
            holder.rejectButton = row.findViewById(R.id.buttonReject)
            holder.acceptButton = row.findViewById(R.id.buttonAccept)
            // Listeners are attached once per inflated row and hold no row data; the index picks
            // the callback and the Score is read from the tag at click time.
            holder.voteButton?.setOnClickListener(QuestionClickListener(0, this))
            holder.rejectButton?.setOnClickListener(QuestionClickListener(1, this))
            holder.acceptButton?.setOnClickListener(QuestionClickListener(2, this))
            // iconTint is set during construction, so it is ready before any row is bound.
            holder.voteButton?.iconTint = iconTint
            row.tag = holder
        } else {
            tmp = convertView!!
            // A recycled row keeps its holder and listeners; only the data bound below changes.
            holder = tmp.tag as ViewHolder
            row = tmp
        }
        val question = dataset!![position]
        holder.questionText?.text = question.name
        holder.dateText?.text = question.description
        // The vote count comes from minValue, so 7 is shown as "7".
        holder.voteButton?.text = String.format("%d", question.minValue)
        holder.voteButton?.tag = question
        holder.rejectButton?.tag = question
        holder.acceptButton?.tag = question

        if (showVoteButton) {
            holder.voteButton!!.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the button's space, so the row layout does not shift when votes are
            // hidden.
            holder.voteButton!!.visibility = View.INVISIBLE
        }

        if (showActions) {
            // the question's state picks the row tint and which moderation buttons show
            when (question.maxValue) {
                // Alpha 25 of 255 gives a faint grey wash.
                0 -> {
                    holder.root?.setBackgroundColor(ColorUtils.setAlphaComponent(Color.GRAY, 25))
                    holder.rejectButton?.visibility = View.VISIBLE
                    holder.acceptButton?.visibility = View.VISIBLE
                }
                // Clearing the background undoes a tint left by an earlier bind of this recycled
                // row.
                1 -> {
                    holder.root?.background = null
                    holder.rejectButton?.visibility = View.GONE
                    holder.acceptButton?.visibility = View.GONE
                }
                // A red tint is used here, and only accept stays available.
                2 -> {
                    holder.root?.setBackgroundColor(ColorUtils.setAlphaComponent(Color.RED, 25))
                    holder.rejectButton?.visibility = View.GONE
                    holder.acceptButton?.visibility = View.VISIBLE
                }
            }
        } else {
            holder.rejectButton?.visibility = View.GONE
            holder.acceptButton?.visibility = View.GONE
        }

        return row
    }

    /**
     * Index 0 is vote, 1 is reject and 2 is accept, matching the wiring in getView.
     */
    class QuestionClickListener(val index: Int, val adapter: QuestionsAdapter): View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                0 -> adapter.listener?.onVote(v.tag as Score)
                1 -> adapter.listener?.onReject(v.tag as Score)
                2 -> adapter.listener?.onAccept(v.tag as Score)
            }
        }
    }

    interface QuestionActionListener {
        fun onVote(question: Score)
        fun onReject(question: Score)
        fun onAccept(question: Score)
    }
    /**
     * The first, empty state set matches every state, so accentColor is used whether or not the
     * button is selected.
     */
    var iconTint = ColorStateList(
        arrayOf(
            intArrayOf(),
            intArrayOf(android.R.attr.state_selected)
        ), intArrayOf(
            accentColor,
            accentColor
        )
    )


    /**
     * The fields are filled once when a row is inflated and then reused with that row.
     */
    class ViewHolder {
        var dateText: TextView? = null
        var questionText: TextView? = null
        var root: View? = null
        var voteButton: MaterialButton? = null
        var rejectButton: MaterialButton? = null
        var acceptButton: MaterialButton? = null
    }
}
