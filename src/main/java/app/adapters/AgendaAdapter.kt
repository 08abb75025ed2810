/*
 * Shows a list of Session rows in a RecyclerView, all inflated from one row layout.
 * onCreateViewHolder hands the adapter's constructor settings and the current listener to each
 * AgendaViewHolder, which looks up its views once and wires the click handlers in init. bind then
 * refills every view each time the row is reused, and onBindViewHolder passes the previous item so
 * bind can decide whether this row opens a new group. The click handlers read the Session from
 * view tags that bind sets, so a row must be bound before it can be clicked.
 */
package app.adapters

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.model.Session
import app.sync.AppUtils
import app.sync.ImageLoader
import app.sync.TransferListener
import core.utils.common.ext.Extensions
import pl.mkonferencja.kikeevents.R

/**
 * roomColor is the default header and date background and the base for paid-row tints, while
 * tintColor colors the favorite and register controls. groupMode 0 shows a header when typeId
 * changes, groupMode 2 when note changes, and layoutMode 1 removes line limits.
 */
class AgendaAdapter(
        val roomColor: Int,
        val tintColor: Int,
        val groupMode: Int,
        val layoutMode: Int,
        val onItemClick: (Session?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read only in onCreateViewHolder, so holders created before this is assigned keep a null
     * listener and their clicks report nothing.
     */
    var listener: TransferListener? = null

    /**
     * The adapter never calls notify itself, so a caller that changes this list must notify the
     * adapter.
     */
    var items = ArrayList<Session>()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns 0 for a position outside the list or a null id. RecyclerView consults this only when
     * stable ids are enabled, and this class does not enable them.
     */
    override fun getItemId(position: Int): Long {
        return (items.getOrNull(position)?.id ?: 0).toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // At position 0 getOrNull(-1) yields null, so the first row has no previous item.
        val model = items[position]
        (holder as AgendaViewHolder).bind(model, items.getOrNull(position - 1))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_agenda_child, parent, false)
        // Every holder is an AgendaViewHolder, which is why onBindViewHolder can cast without
        // checking the view type.
        return AgendaViewHolder(view, roomColor, tintColor, groupMode, listener, layoutMode, onItemClick)
    }

    @SuppressLint("SetTextI18n")
    class AgendaViewHolder(view: View, val backgroundColor: Int, tintColor: Int, val groupMode: Int, val listener: TransferListener?, val layoutMode: Int, onItemClick: (Session?) -> Unit)
        : RecyclerView.ViewHolder(view) {

        /**
         * Fields are nullable because findViewById returns null when an id is absent from the
         * layout, and every later access goes through ?.
         */
        var rootView: View? = null
        var roomNameView: TextView? = null
        var hourView: TextView? = null
        var dateView: TextView? = null
        var titleView: TextView? = null
        var roomView: TextView? = null
        var speakersView: TextView? = null
        var logoView: ImageView? = null
        var favoriteView: CheckBox? = null
        var registerButton: AppCompatImageButton? = null
        var registerCountView: TextView? = null

        init {
            rootView = view
            roomNameView = view.findViewById(R.id.textViewRoomNameMain)
            hourView = view.findViewById(R.id.textViewAgendaHour)
            dateView = view.findViewById(R.id.textViewAgendaDate)
            titleView = view.findViewById(R.id.textViewAgendaText)
            roomView = view.findViewById(R.id.txtAgendaRoom)
            speakersView = view.findViewById(R.id.txtAgendaSpeakers)
            logoView = view.findViewById(R.id.imageViewLogo)
            favoriteView = view.findViewById(R.id.chbFavorite)
            registerButton = view.findViewById(R.id.imageButtonRegister)
            registerCountView = view.findViewById(R.id.textViewRegisterCount)

            val ctx = view.context

            roomNameView?.setBackgroundColor(backgroundColor)

            registerButton?.setColorFilter(tintColor)
            favoriteView?.buttonTintList = ColorStateList.valueOf(tintColor)

            // Toggles archived on the same Session object held in items, so the new state survives
            // a rebind. The handler reports the id and new state to the listener and swaps the
            // drawable directly instead of rebinding. The cast requires bind to have set the tag
            // first.
            favoriteView?.setOnClickListener {
                val model = favoriteView?.tag as Session
                model.archived = !model.archived

                listener?.onProgress(model, model.id.toLong(), model.archived)

                if (model.archived) {
                    favoriteView?.setButtonDrawable(R.drawable.ic_favourited)
                } else {
                    favoriteView?.setButtonDrawable(R.drawable.ic_favourite)
                }
            }

            // A live session disables this button in bind, so it only fires for rows that are not
            // yet registered.
            registerButton?.setOnClickListener {
                val model = registerButton?.tag as Session
                listener?.onComplete(model)
            }

            rootView?.setOnClickListener {
                // The safe cast passes null to onItemClick when the root has no Session tag.
                onItemClick.invoke(it.tag as? Session)
            }
        }

        @SuppressLint("ObjectAnimatorBinding", "SetTextI18n")
        fun bind(model: Session, previousModel: Session?) {

            rootView?.tag = model

            // layoutMode is fixed for the adapter, so every holder shares it and the limits never
            // need restoring.
            if (layoutMode == 1) {
                titleView?.maxLines = Integer.MAX_VALUE
                speakersView?.maxLines = Integer.MAX_VALUE
                roomNameView?.maxLines = Integer.MAX_VALUE
            }

            if (model.archived) {
                favoriteView?.setButtonDrawable(R.drawable.ic_favourited)
            } else {
                favoriteView?.setButtonDrawable(R.drawable.ic_favourite)
            }

            // The header is hidden by default and shown further down only at a group boundary.
            roomNameView?.visibility = View.GONE
            roomNameView?.setBackgroundColor(backgroundColor)
            roomNameView?.setTextColor(Color.WHITE)

            // Clears any color a previous blink animation left on the hour.
            hourView?.background = null

            // A recycled view may still carry the blinking animation of a previous item
            if (hourView?.tag != null) {
                val anim = hourView?.tag as ObjectAnimator
                anim.cancel()
            }

            titleView?.text = model.title?.let { Extensions.htmlToSpannable(it) }
            hourView?.text = model.slug

            if (model.startDate != null && model.endDate != null) {
                // Blink the hour while the item is in progress
                if (System.currentTimeMillis() >= model.startDate!!.time && System.currentTimeMillis() <= model.endDate!!.time) {
                    var anim: ObjectAnimator? = null

                    if (hourView != null) {
                        // ArgbEvaluator blends each color channel instead of interpolating the raw
                        // int. Over 1000 ms the background goes white, then red, then white,
                        // reversing forever until the animator is cancelled.
                        anim = ObjectAnimator.ofInt(hourView, "backgroundColor", Color.WHITE, ContextCompat.getColor(hourView!!.context, R.color.red), Color.WHITE)
                        anim.duration = 1000
                        anim.setEvaluator(ArgbEvaluator())
                        anim.repeatMode = ValueAnimator.REVERSE
                        anim.repeatCount = ValueAnimator.INFINITE
                        anim.start()
                    }

                    hourView?.tag = anim
                }
            }

            favoriteView?.tag = model
            registerButton?.tag = model

            // The image is requested for every row, and rows that end up hidden get their drawable
            // cleared.
            logoView?.let { ImageLoader.load(it, model.speakerName, -1) }

            if (model.recorded && model.speakerName != null && !model.speakerName!!.isEmpty()) {
                logoView?.visibility = View.VISIBLE
            } else {
                logoView?.setImageDrawable(null)
                logoView?.visibility = View.GONE
            }

            if (model.paid) {
                if (model.speakerId == 0) {
                    // 255 * 0.1 is 25.5, truncated to 25, giving about 10% alpha. A speakerId of 0
                    // falls back to roomColor; otherwise speakerId itself is used as the color
                    // int.
                    rootView?.setBackgroundColor(ColorUtils.setAlphaComponent(backgroundColor, (255 * 0.1).toInt()))
                } else {
                    rootView?.setBackgroundColor(ColorUtils.setAlphaComponent((model.speakerId as Int), (255 * 0.1).toInt()))
                }
            } else {
                rootView?.setBackgroundColor(Color.TRANSPARENT)
            }

            // Headers appear on the first row and wherever typeId differs from the row above. For
            // typeIds 3, 3, 5, headers show on rows 0 and 2.
            if (groupMode == 0 && (model.typeId != previousModel?.typeId || adapterPosition == 0)) {
                if (model.venue != null && !AppUtils.isEmpty(model.venue!!.name)) {
                    roomNameView?.visibility = View.VISIBLE
                    roomNameView?.text = model.venue!!.name
                    if (!TextUtils.isEmpty(model.venue!!.address)) {
                        // The venue address and phone strings are parsed as colors for the header
                        // background and text. Color.parseColor throws if a string is not a color
                        // it accepts.
                        roomNameView?.setBackgroundColor(Color.parseColor(model.venue!!.address))
                    }
                    if (!TextUtils.isEmpty(model.venue!!.phone)) {
                        roomNameView?.setTextColor(Color.parseColor(model.venue!!.phone))
                    }
                }
            }

            // Shows the note as header text with no venue check, so an empty note still shows an
            // empty header.
            if (groupMode == 2 && (model.note != previousModel?.note || adapterPosition == 0)) {
                roomNameView?.visibility = View.VISIBLE
                roomNameView?.text = model.note
            }

            if (model.active) {
                // INVISIBLE rather than GONE keeps the space, so row alignment stays the same.
                hourView?.visibility = View.INVISIBLE
                dateView?.visibility = View.INVISIBLE
            } else {
                hourView?.visibility = View.VISIBLE
                dateView?.visibility = View.VISIBLE
            }

            dateView?.text = ""

            // Stripping '#' rejects a value that is only '#' before it reaches Color.parseColor.
            if (model.authorName != null && !AppUtils.isEmpty(model.authorName!!.replace("#", ""))) {
                dateView?.setTextColor(Color.parseColor(model.authorName))
            } else {
                dateView?.setTextColor(Color.WHITE)
            }

            if (model.endDate != null) {
                // lastSyncedAt is divided by 60 and truncated. For example, 150 becomes 2 and
                // shows "2 min.", while 0 or any negative result leaves the date blank.
                val timer = (model.lastSyncedAt / 60).toInt()

                dateView?.text = String.format("%d min.", timer)

                // A code such as "#FF0000" passes both checks and colors the date background. A
                // code that is empty or shorter than 6 characters falls back to roomColor.
                if (!AppUtils.isEmpty(model.code.replace("#", "")) && model.code.length >= 6) {
                    dateView?.setBackgroundColor(Color.parseColor(model.code))
                } else if (AppUtils.isEmpty(model.code) || model.code.length < 6) {
                    dateView?.setBackgroundColor(backgroundColor)
                }

                if (timer == 0) {
                    dateView?.text = ""
                }

                if (timer < 0) {
                    dateView?.text = ""
                }
            } else {
                // Without an end date, an empty code hides the date entirely, and a short code
                // falls back to roomColor.
                if (!AppUtils.isEmpty(model.code?.replace("#", ""))) {
                    if ((model.code?.length ?: 0) >= 6) {
                        dateView?.setBackgroundColor(Color.parseColor(model.code))
                    }
                } else {
                    dateView?.visibility = View.INVISIBLE
                }

                if (AppUtils.isEmpty(model.code) || (model.code?.length ?: 0) < 6) {
                    dateView?.setBackgroundColor(backgroundColor)
                }
            }

            // The text comes from track, but whether it shows depends only on choices being
            // non-null.
            speakersView?.text = model.track
            speakersView?.visibility = if (model.choices != null) View.VISIBLE else View.GONE

            if (model.venue != null && !AppUtils.isEmpty(model.venue!!.name)) {
                roomView?.text = model.venue!!.name
                roomView?.visibility = View.VISIBLE
            } else {
                roomView?.visibility = View.GONE
            }

            // Defaults are reset here because a recycled row may carry the register state of
            // another session.
            favoriteView?.visibility = View.VISIBLE
            registerButton?.isClickable = true
            registerCountView?.text = ""

            // Favorite becomes INVISIBLE so the register controls take its place without shifting
            // the layout. The count text is taken from imageUrl.
            if (model.registrationOpen) {
                favoriteView?.visibility = View.INVISIBLE
                registerButton?.visibility = View.VISIBLE
                registerCountView?.visibility = View.VISIBLE
                registerCountView?.text = model.imageUrl

                // A live session shows the registered icon and ignores taps.
                if (model.live) {
                    registerButton?.setImageResource(R.drawable.ic_registered)
                    registerButton?.isClickable = false
                } else {
                    registerButton?.setImageResource(R.drawable.ic_register)

                    registerCountView?.visibility = View.VISIBLE

                    // A count that reaches the maximum means the event is full: the full icon
                    // replaces the register icon and the count is hidden.
                    if (model.maxParticipants <= model.participantsCount) {
                        registerButton?.setImageResource(R.drawable.ic_event_full)
                        registerCountView?.visibility = View.GONE
                    }
                }

                registerButton?.visibility = View.VISIBLE
            } else {
                // Closed registration shows only the favorite control.
                favoriteView?.visibility = View.VISIBLE
                registerButton?.visibility = View.GONE
                registerCountView?.visibility = View.GONE
            }
        }
    }
}
