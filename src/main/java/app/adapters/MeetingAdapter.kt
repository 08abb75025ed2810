/*
 * Shows one card per meeting in a RecyclerView, seen from the signed-in user's side. At
 * construction, and on each loadAvatars call, every Meeting gets its participant filled in from
 * DatabaseHelper, so binding only reads that cached field. onBindViewHolder fills the card from
 * the meeting and its participant, formats times in the AppConfig timezone, and picks the status
 * label and colour from meetingStatus and from who created the meeting. MeetingViewHolder looks
 * its views up once and reports card taps to the listener by adapter position.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.Meeting
import app.sync.AppConfig
import app.sync.DatabaseHelper
import app.sync.DateFormats
import app.sync.ImageLoader
import app.auth.UserService
import common.util.core.helpers.AppUtils
import pl.mkonferencja.kikeevents.R

@SuppressLint("PrivateResource", "UseCompatLoadingForDrawables")
class MeetingAdapter(context: Context,
                     private val userManager: UserService,
                     private val configManager: AppConfig,
                     meetings: ArrayList<Meeting>, private val listener: OnItemClickListener): RecyclerView.Adapter<MeetingAdapter.MeetingViewHolder>() {
    /**
     * The list being shown; loadAvatars replaces it, and the Meeting objects in it are changed in
     * place when their participant is set.
     */
    private var items: ArrayList<Meeting>
    /**
     * Extra bottom margin in pixels, given only to the last row: twice the button_height
     * dimension.
     */
    private val lastItemBottomMargin: Int

    init{
        items = meetings
        // items is assigned just above because the compiler cannot see that loadAvatars sets it;
        // the lookups here use the application context.
        loadAvatars(context.applicationContext, meetings)
        lastItemBottomMargin = context.resources.getDimensionPixelSize(R.dimen.button_height) * 2
    }

    /**
     * Replaces items with the given list, or an empty one when it is null, and stores each
     * meeting's other party from DatabaseHelper. A null context leaves everything unchanged. It
     * does not notify the adapter, so a caller that passes fresh data must do that itself.
     */
    fun loadAvatars(context: Context?, items: ArrayList<Meeting>?) {
        context?.let {
            val currentUser = userManager.getUserProfile()
            this.items = items ?: ArrayList()
            for (i in 0 until this.items.size) {
                // Show the other side of the meeting: the delegate when the current user is the meeting's user
                this.items[i].participant = DatabaseHelper.getParticipant(
                    context,
                    if((currentUser != null && currentUser.id == items!![i].createdBy )) items[i].invited else items!![i].createdBy)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(@NonNull holder: MeetingViewHolder, position: Int) {
        val meeting = items[position]

        val participant = meeting.participant
        ImageLoader.load(holder.speakerImage, participant?.photo, R.drawable.ic_no_avatar)
        // Both branches set the name, description and tint, because a recycled holder still shows
        // the previous meeting's values.
        if(participant != null) {
            holder.nameText.text =
                if (AppUtils.isNotEmpty(participant.firstName)) {
                    participant.firstName.toString() + ' ' + participant.lastName
                } else {
                    participant.nick
                }
            holder.descriptionText.text = participant.description()
            // With no photo, ImageLoader.load shows the ic_no_avatar fallback, which gets a fixed
            // tint; a real photo has any tint left from an earlier bind cleared.
            if (TextUtils.isEmpty(participant.photo)) {
                holder.speakerImage.setColorFilter(-0x333334)
            } else {
                holder.speakerImage.clearColorFilter()
            }
        }else{
            holder.nameText.text = "-"
            holder.descriptionText.text = null
            holder.speakerImage.setColorFilter(-0x333334)
        }
        holder.placeText.text = meeting.place?.title ?: ""
        // start and end are treated as seconds: 36000 to 39600 gives 3600 / 60 = "60 min.".
        holder.minutesText.text = "${(meeting.end - meeting.start)/60} min."
        holder.hoursText.text = DateFormats.formatTimestamp(configManager.timezone, meeting.start, DateFormats.timeOnly)+
                " - "+
                DateFormats.formatTimestamp(configManager.timezone, meeting.end, DateFormats.timeOnly)

        // Status codes: 1 accepted, 3 rejected, 4 canceled, anything else pending
        when(meeting.meetingStatus) {
            1 -> {
                holder.statusText.setText(R.string.meeting_accept)
                // The badge's own background drawable is tinted with SRC_ATOP, so its shape keeps
                // its outline but takes the colour; the side line gets the same colour as a plain
                // fill.
                holder.statusText.background.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(holder.container.context, R.color.green), PorterDuff.Mode.SRC_ATOP)
                holder.lineFrame.setBackgroundColor(ContextCompat.getColor(holder.container.context, R.color.green))
            }
            3 -> {
                holder.statusText.setText(R.string.meeting_reject)
                holder.statusText.background.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(holder.container.context, R.color.red), PorterDuff.Mode.SRC_ATOP)
                holder.lineFrame.setBackgroundColor(ContextCompat.getColor(holder.container.context, R.color.red))
            }
            4 -> {
                holder.statusText.setText(R.string.meeting_canceled)
                holder.statusText.background.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(holder.container.context, R.color.DarkGray), PorterDuff.Mode.SRC_ATOP)
                holder.lineFrame.setBackgroundColor(ContextCompat.getColor(holder.container.context, R.color.DarkGray))
            }
            else -> {
                // In this branch the label depends on who created the meeting: if someone else
                // did, it shows meeting_awaiting in blue; if the current user did, it shows
                // meeting_to_accept in yellow.
                if(meeting.createdBy != userManager.getUserProfile()!!.id) {
                    holder.statusText.setText(R.string.meeting_awaiting)
                    holder.statusText.background.colorFilter =
                        PorterDuffColorFilter(
                            ContextCompat.getColor(holder.container.context, R.color.blue),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    holder.lineFrame.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.container.context, R.color.blue
                        )
                    )
                }else{
                    holder.statusText.setText(R.string.meeting_to_accept)
                    holder.statusText.background.colorFilter =
                        PorterDuffColorFilter(
                            ContextCompat.getColor(holder.container.context, R.color.yellow),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    holder.lineFrame.setBackgroundColor(
                        ContextCompat.getColor(
                            holder.container.context, R.color.yellow
                        )
                    )
                }
            }
        }

        // The margin is reset on every bind; otherwise a recycled holder that once showed the last
        // row would keep the large margin in the middle of the list.
        val params = holder.container.layoutParams as RecyclerView.LayoutParams
        if (position == items.size - 1) {
            params.bottomMargin = lastItemBottomMargin
        } else {
            params.bottomMargin = 0
        }
        holder.container.layoutParams = params
    }

    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): MeetingViewHolder {
        val vh: MeetingViewHolder
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_meeting, parent, false)
        vh = MeetingViewHolder(configManager, itemView, listener)
        return vh
    }

    class MeetingViewHolder(configManager: AppConfig,
                            val container: View,
                            private val clickListener: OnItemClickListener
    ) : RecyclerView.ViewHolder(container) {
        val speakerImage: ImageView = container.findViewById(R.id.imageViewSpeaker)
        val nameText: TextView = container.findViewById(R.id.textViewName)
        val descriptionText: TextView = container.findViewById(R.id.textViewDescription)
        val placeText: TextView = container.findViewById(R.id.textViewPlace)
        val statusText: TextView = container.findViewById(R.id.textViewMeetingStatus)
        val hoursText: TextView = container.findViewById(R.id.textViewHours)
        val minutesText: TextView = container.findViewById(R.id.textViewMinutes)
        val lineFrame: FrameLayout = container.findViewById(R.id.frameLine)

        init {
            // adapterPosition is NO_POSITION while the holder is being removed or is not yet laid
            // out, and taps at that moment are dropped.
            container.findViewById<View>(R.id.cardViewMeeting)
                .setOnClickListener { if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener else clickListener.onItemClick(
                    adapterPosition
                ) }

            // placeText keeps the accent colour, but on every bind a status colour replaces the
            // line's accent, because each status branch sets lineFrame.
            placeText.setTextColor(configManager.accentColor)
            lineFrame.setBackgroundColor(configManager.accentColor)
        }

    }
}
