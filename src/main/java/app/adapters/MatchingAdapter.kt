/*
 * Lists meeting requests as RichText items, mixing header rows with request rows, and turns taps
 * on the row buttons into numeric action codes for a MatchingActionListener. getItemViewType marks
 * an item with index -1 as a header, and onCreateViewHolder picks the layout from that type.
 * onBindViewHolder then either writes the header text or sets the status label, its background
 * colour and the buttons from item.start. The action code each button reports travels in its tag:
 * confirm keeps "1", while binding switches cancel between "2" and "4". Tapping the card hands its
 * tagged Participant and avatar view to onAvatarClick.
 */
package app.adapters

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.sync.ImageLoader
import app.util.count
import com.google.android.material.card.MaterialCardView
import pl.mkonferencja.kikeevents.R
import app.model.Participant
import app.model.RichText
import app.model.UserProfile

class MatchingAdapter(
    val user: UserProfile,
    val roomNumber: String?,
    var matchings: ArrayList<RichText>?,
    val listener: MatchingActionListener,
    val onAvatarClick: (View, Participant) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return matchings.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = if (viewType == 0) LayoutInflater.from(parent.context)
            .inflate(R.layout.item_matching, parent, false) else LayoutInflater.from(parent.context)
            .inflate(R.layout.item_matching_header, parent, false)
        // Both layouts use the same holder class; views a layout lacks come back null from
        // findViewById, which is why every holder field is nullable and used with ?.
        return MatchingViewHolder(v, listener, onAvatarClick)
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is a header (index -1) and any other index is a regular row with type 0;
        // onCreateViewHolder inflates item_matching for 0 and item_matching_header otherwise.
        return if (matchings!![position].index == -1) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var vh = holder as MatchingViewHolder
        var item = matchings!![position]

        vh.avatarView?.run {
            ImageLoader.load(this, item.member?.photo, R.drawable.ic_no_avatar);
        }
        // The card is tagged with the member on every row, headers included; a null member leaves
        // a null tag, and the card click then does nothing.
        vh.cardView?.run {
            this.tag = item.member
        }

        // Headers stop here after their text, so none of the status, button or detail code below
        // runs on them.
        if (item.index == -1) {
            vh.nameView?.run {
                this.text = item.text
            }
            return
        }

        vh.nameView?.run {
            val member = item.member
            this.text = if (member != null) member.displayName() else "-"
        }
        // Detail text and the cancel button's text and tag are reset before the when because
        // holders are reused; only start 1 writes a room number, so other states must clear one
        // left by an earlier bind.
        vh.detailView?.run {
            this.text = null
        }
        vh.cancelButton?.setText(R.string.reject)
        vh.cancelButton?.tag = "2"
        // Any start value outside 0 to 4 matches no branch, leaving the status text, its colour
        // and the buttons' visibility as the reused view had them, apart from the resets above.
        when (item.start) {
            0 -> {
                // When item.end equals the current user's id, the request is shown as awaiting and
                // only cancel is offered, reporting 4; otherwise the user can confirm (1) or
                // reject (2).
                if (item.end == user.id) {
                    vh.cancelButton?.tag = "4"
                    vh.confirmButton?.visibility = View.GONE
                    vh.cancelButton?.setText(R.string.cancel)
                    vh.statusView?.setText(R.string.meeting_awaiting)
                    vh.statusView?.background?.setColorFilter(
                        PorterDuffColorFilter(
                            ContextCompat.getColor(
                                vh.confirmButton!!.context,
                                R.color.blue
                            ), PorterDuff.Mode.SRC_ATOP
                        )
                    )
                } else {
                    vh.cancelButton?.tag = "2"
                    vh.cancelButton?.setText(R.string.reject)
                    vh.confirmButton?.visibility = View.VISIBLE
                    vh.statusView?.setText(R.string.meeting_to_accept)
                    vh.statusView?.background?.setColorFilter(
                        PorterDuffColorFilter(
                            ContextCompat.getColor(
                                vh.confirmButton!!.context,
                                R.color.yellow
                            ), PorterDuff.Mode.SRC_ATOP
                        )
                    )
                }
                vh.cancelButton!!.visibility = View.VISIBLE
            }
            1 -> {
                vh.statusView?.setText(R.string.meeting_accept)
                vh.statusView?.background?.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            vh.confirmButton!!.context,
                            R.color.green
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                )
                vh.confirmButton?.visibility = View.GONE
                vh.cancelButton?.visibility = View.VISIBLE
                vh.cancelButton?.setText(R.string.cancel)
                vh.cancelButton?.tag = "4"
                // The room number is shown only for accepted meetings and only when the adapter
                // was given one.
                roomNumber?.run {
                    vh.detailView?.run {
                        this.text = this.context?.getString(R.string.room_number, roomNumber)
                    }
                }
            }
            2 -> {
                vh.statusView?.setText(R.string.meeting_reject)
                vh.statusView?.background?.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            vh.confirmButton!!.context,
                            R.color.red
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                )
                vh.confirmButton?.visibility = View.GONE
                vh.cancelButton?.visibility = View.GONE
            }
            3, 4 -> {
                vh.statusView?.setText(R.string.meeting_canceled)
                vh.statusView?.background?.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            vh.confirmButton!!.context,
                            R.color.DarkGray
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                )
                vh.confirmButton?.visibility = View.GONE
                vh.cancelButton?.visibility = View.GONE
            }
        }
    }

    fun interface MatchingActionListener {
        fun onAction(position: Int, action: Int)
    }

    class MatchingViewHolder(
        view: View,
        val listener: MatchingActionListener?,
        onAvatarClick: (View, Participant) -> Unit
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var nameView: TextView? = view.findViewById(R.id.textViewMatchingName)
        var statusView: TextView? = view.findViewById(R.id.textViewMatchingStatus)
        var detailView: TextView? = view.findViewById(R.id.textViewMatchingDetail)
        var confirmButton: Button? = view.findViewById(R.id.buttonMatchingConfirm)
        var cancelButton: Button? = view.findViewById(R.id.buttonMatchingCancel)
        var avatarView: ImageView? = view.findViewById(R.id.imageViewMatchingAvatar)
        var cardView: MaterialCardView? = view.findViewById(R.id.cardViewMeeting)

        init {
            // button tags hold the action code reported to the listener
            confirmButton?.tag = "1"
            confirmButton?.setOnClickListener(this)
            cancelButton?.tag = "2"
            cancelButton?.setOnClickListener(this)
            cardView?.setOnClickListener { v: View ->
                val m = v.tag as? Participant
                m?.run {
                    val avatarView =
                        v.findViewById<View>(R.id.imageViewMatchingAvatar)
                    onAvatarClick(avatarView, this)
                }
            }
        }

        override fun onClick(v: View) {
            // adapterPosition is -1 (RecyclerView.NO_POSITION) while the holder has no bound
            // position, for example during a removal, so the tap is dropped instead of being
            // reported for an invalid index.
            if (this.adapterPosition == -1) {
                return
            }
            // The tag string becomes the action code: "1" confirm, or "2" reject or "4" cancel as
            // set in init and onBindViewHolder. For example, a cancel tap on an accepted meeting
            // at position 3 calls onAction(3, 4).
            listener?.onAction(this.adapterPosition, (v.tag as String).toInt())
        }
    }
}
