/*
 * Displays wall posts in a RecyclerView, filling each row with text, photo, author, date, counts
 * and the names of users who liked it, and routes taps to a WallActionListener. setItems attaches
 * each post's author from the database, diffs the new list against the current one and replaces
 * items in place, so only changed rows animate. updateItem triggers a partial rebind through a
 * payload, which the three-argument onBindViewHolder handles by refreshing only likes.
 * WallViewHolder wires fixed click codes to its views once, and WallClickListener maps each code
 * to one listener method with the current position.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.meeting.list.diff.AttendanceDiffCallback
import app.meeting.list.diff.ItemDiffCallback
import app.model.UserProfile
import app.model.WallMessage
import app.sync.AppUtils
import app.sync.DatabaseHelper
import app.sync.ImageLoader
import com.bumptech.glide.Glide
import app.auth.UserService
import com.google.android.material.button.MaterialButton
import common.util.CommonUtils
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.text.SimpleDateFormat
import java.util.Date

class WallAdapter(val listener: WallActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept as one final list object that setItems mutates in place, so any code holding a
     * reference to it sees the replacement.
     */
    val items = ArrayList<WallMessage>()

    /**
     * Uses the device's default locale, giving a two-digit day, the full month name, the year,
     * then 24-hour time.
     */
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("dd MMMM yyyy HH:mm")

    /**
     * Read once when the adapter is created and passed to every bind to decide which posts count
     * as the user's own; a later change of profile is not picked up by this adapter.
     */
    private val user: UserProfile = UserService(MKApp.instance!!.applicationContext).getUserProfile()

    override fun getItemCount(): Int = CommonUtils.size(items)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as WallViewHolder
        val wallMessage = items[position]
        viewHolder.bind(wallMessage, dateFormat, user)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>
    ) {
        val viewHolder = holder as WallViewHolder
        val wallMessage = items[position]

        // Update only payload items
        if (payloads.isNullOrEmpty()) {
            viewHolder.bind(wallMessage, dateFormat, user)
        } else {
            // With any payload, such as the one updateItem sends, only the like count and the like
            // icon tint are refreshed; text, images and the likers line stay as last bound. An
            // empty payload list falls back to a full bind.
            viewHolder.likeText.text = String.format("%d", wallMessage.likesCount)
            // Green marks a post the current user has liked and accent one they have not, the same
            // rule bind applies.
            if (wallMessage.liked) {
                viewHolder.likesButton.setIconTint(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            viewHolder.itemView.context, R.color.green
                        )
                    )
                )
            } else {
                viewHolder.likesButton.setIconTint(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            viewHolder.itemView.context, R.color.accent
                        )
                    )
                )
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wall, parent, false)

        return WallViewHolder(view, listener)
    }

    /**
     * Finds the post in items by equality and rebinds just that one row with a payload, so only
     * the partial branch of onBindViewHolder runs.
     */
    fun updateItem(item: WallMessage) {
        val index = items.indexOf(item)
        notifyItemRangeChanged(index, 1, ItemDiffCallback.Payload.VALUE)
    }

    /**
     * Author lookups happen before the diff so the new WallMessage objects already carry author
     * when bound. A null list is treated as empty, which clears the wall.
     */
    fun setItems(newItems: ArrayList<WallMessage>?) {

        val length = newItems?.size ?: 0
        for (i in 0 until length) {
            val wallMessage = newItems!![i]
            wallMessage.author = DatabaseHelper.getParticipant(
                MKApp.instance!!.applicationContext, wallMessage.createdBy
            )
        }

        // The diff has to be calculated before clear, because the callback is handed the same
        // items object that clear empties; computing it afterwards would compare against an empty
        // old list and report every row as inserted.
        val diffResult = DiffUtil.calculateDiff(
            AttendanceDiffCallback(
                this.items, newItems ?: emptyList()
            )
        )

        this.items.clear()

        newItems?.let {
            this.items.addAll(newItems)
        }

        // Dispatching after the swap means the adapter's count and positions already match the new
        // data when RecyclerView applies the updates.
        diffResult.dispatchUpdatesTo(this)
    }

    interface WallActionListener {
        fun onSaveClick(view: View?, position: Int)
        fun onVideoClick(view: View?, position: Int)
        fun onItemClick(image: View?, position: Int)
        fun onFullscreenClick(view: View?, position: Int)
        fun onCommentsClick(position: Int)
        fun onLikesListClick(position: Int)
        fun onLikeClick(view: View?, position: Int)
        fun onMoreClick(view: View?, position: Int)
        fun onUserClick(view: View?, position: Int)
    }

    /**
     * variant picks what a plain tap opens: 0 makes the whole row clickable, 1 makes only the
     * photo clickable. onCreateViewHolder passes no variant, so the holders it creates use 0.
     */
    class WallViewHolder(
        v: View,
        onItemClickListener: WallActionListener,
        variant: Int = 0
    ) : RecyclerView.ViewHolder(v) {

        val messageText: TextView = v.findViewById(R.id.textViewWallMessage)
        val commentText: TextView = v.findViewById(R.id.textViewWallComment)
        val likeText: TextView = v.findViewById(R.id.textViewWallLike)
        val dateText: TextView = v.findViewById(R.id.textViewWallDate)
        val userName: TextView = v.findViewById(R.id.textViewWallUser)
        val wallImage: ImageView = v.findViewById(R.id.imageViewWall)
        val userAvatar: ImageView = v.findViewById(R.id.imageViewWallUser)
        val videoButton: AppCompatImageButton = v.findViewById(R.id.imageButtonVideo)
        val fullscreenButton: AppCompatImageButton = v.findViewById(R.id.imageButtonFullscreen)
        val saveButton: AppCompatImageButton = v.findViewById(R.id.imageButtonWallSave)
        val moreButton: AppCompatImageButton = v.findViewById(R.id.imageButtonDeleteWall)
        val commentsButton: MaterialButton = v.findViewById(R.id.buttonCommentsWall)
        val likesButton: MaterialButton = v.findViewById(R.id.buttonLikesWall)
        val likesLayout: LinearLayout = v.findViewById(R.id.layoutLikes)
        val usersLikedText: TextView = v.findViewById(R.id.textViewWallUsersLiked)

        /**
         * Codes given to WallClickListener: 1 more/delete, 2 video, 3 fullscreen, 4 save, 5 like,
         * 6 comments, 7 likers list, 8 avatar, 9 photo, 0 whole row. Listeners are set here once
         * per holder rather than in bind, so recycling does not stack them.
         */
        init {
            moreButton.setOnClickListener(
                WallClickListener(
                    it = 1, holder = this, listener = onItemClickListener
                )
            )
            videoButton.setOnClickListener(
                WallClickListener(
                    it = 2, holder = this, listener = onItemClickListener
                )
            )
            fullscreenButton.setOnClickListener(
                WallClickListener(
                    it = 3, holder = this, listener = onItemClickListener
                )
            )
            saveButton.setOnClickListener(
                WallClickListener(
                    it = 4, holder = this, listener = onItemClickListener
                )
            )
            likesButton.setOnClickListener(
                WallClickListener(
                    it = 5, holder = this, listener = onItemClickListener
                )
            )
            commentsButton.setOnClickListener(
                WallClickListener(
                    it = 6, holder = this, listener = onItemClickListener
                )
            )
            likesLayout.setOnClickListener(
                WallClickListener(
                    it = 7, holder = this, listener = onItemClickListener
                )
            )
            userAvatar.setOnClickListener(
                WallClickListener(
                    it = 8, holder = this, listener = onItemClickListener
                )
            )
            if (variant == 1) {
                wallImage.setOnClickListener(
                    WallClickListener(
                        it = 9, holder = this, listener = onItemClickListener
                    )
                )
            }
            if (variant == 0) {
                itemView.setOnClickListener(
                    WallClickListener(
                        it = 0, holder = this, listener = onItemClickListener
                    )
                )
            }

            // To tint any icon or button --- can be:
            // save/photo/video/buttons
            var primary = MKApp.instance!!.appConfig?.primaryColor
                    ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
            // Alpha 153 of 255 gives the save and fullscreen backgrounds about 60 percent opacity,
            // while the video button below uses 255, fully opaque; the icons of all three are
            // forced to white.
            ColorUtils.setAlphaComponent(primary, 153).also { primary = it }
            saveButton.setBackgroundTintList(ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(primary)))
            saveButton.setColorFilter(Color.WHITE);

            // To tint any icon or button --- can be:
            // save/photo/video/buttons
            primary = MKApp.instance!!.appConfig?.primaryColor
                ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
            ColorUtils.setAlphaComponent(primary, 153).also { primary = it }
            fullscreenButton.setBackgroundTintList(ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(primary)))
            fullscreenButton.setColorFilter(Color.WHITE);

            // To tint any icon or button --- can be:
            // save/photo/video/buttons
            primary = MKApp.instance!!.appConfig?.primaryColor
                ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
            ColorUtils.setAlphaComponent(primary, 255).also { primary = it }
            videoButton.setBackgroundTintList(ColorStateList(arrayOf(intArrayOf(0)), intArrayOf(primary)))
            videoButton.setColorFilter(Color.WHITE);


            // Sets the initial save visibility from whether module 108 is enabled; bind recomputes
            // it for each post and additionally requires a photo.
            if (MKApp.instance!!.appConfig != null && MKApp.instance!!.appConfig!!.isModuleEnabled(
                    108
                )
            ) {
                saveButton.visibility = LinearLayout.VISIBLE
            } else {
                saveButton.visibility = LinearLayout.GONE
            }

            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
            // message into tappable links.
            messageText.autoLinkMask = Linkify.ALL
        }

        /**
         * Must set every view's visibility and content in both branches, since the holder may
         * still show the previous post it was bound to.
         */
        fun bind(
            wallMessage: WallMessage, simpleDateFormat: SimpleDateFormat, user: UserProfile
        ) {
            // Show/hide users who liked this wall message
            if (wallMessage.hasLikes) {

                val liked = wallMessage.usersLiked
                // Treats a null, empty or "[]" likers string as no likers; otherwise the string is
                // parsed as a JSON array and passed to listParticipantsIncluding to get the
                // participants to name.
                if (!TextUtils.isEmpty(liked) && !TextUtils.equals("[]", liked)) {
                    likesLayout.visibility = (View.VISIBLE)
                    val allNames = StringBuilder()
                    var showMore = false
                    val participants = MKApp.instance!!.dataStorage.listParticipantsIncluding(
                        JSONArray(liked), 0
                    )

                    // Stops after appending the name at index 5, so at most 6 names are shown.
                    // With 7 or more participants the suffix is added. With 6 or fewer it is not.
                    var i = 0
                    val size = participants.size
                    while (i < size) {
                        val user = participants[i]
                        allNames.append(user.displayName())
                        allNames.append(", ")
                        if (i > 4) {
                            showMore = i < size - 1
                            break
                        }
                        ++i
                    }
                    // Each name is followed by ", ", so the last two characters are dropped: "A,
                    // B, " becomes "A, B". When showMore is set, a bold show-more label follows an
                    // ellipsis, which is why the string goes through HtmlCompat.
                    if (allNames.length > 2) {
                        val text = allNames.substring(0, allNames.length - 2) + if (showMore) "... <b>" + itemView.context.getString(
                            R.string.show_more
                        ) + "</b>" else ""
                        usersLikedText.text = HtmlCompat.fromHtml(
                            text, HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    } else {
                        // Reached when no participant was found or only one blank display name was
                        // appended.
                        usersLikedText.text = ""
                    }
                } else {
                    likesLayout.visibility = (View.GONE)
                }
            } else {
                likesLayout.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(wallMessage.text)) {
                // The trim removes leading and trailing characters with codes up to the space
                // character, covering whitespace and control characters.
                this.messageText.text = wallMessage.text.trim { it <= ' ' }
                messageText.visibility = View.VISIBLE
            } else {
                messageText.visibility = View.GONE
            }

            commentText.text = String.format("%d", wallMessage.commentsCount)
            likeText.text = String.format("%d", wallMessage.likesCount)

            if (wallMessage.liked) {
                likesButton.setIconTint(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context, R.color.green
                        )
                    )
                )
            } else {
                likesButton.setIconTint(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context, R.color.accent
                        )
                    )
                )
            }

            // createdAt is in seconds while Date expects milliseconds, hence the multiplication by
            // 1000L, which also keeps the product a Long.
            dateText.text = simpleDateFormat.format(Date(wallMessage.createdAt * 1000L))

            // Unlike the save button, a missing app config still shows the video button; with a
            // config present it also needs module 109 enabled.
            if (!TextUtils.isEmpty(wallMessage.video) && (MKApp.instance!!.appConfig == null || MKApp.instance!!.appConfig!!.isModuleEnabled(
                    109
                ))
            ) {
                videoButton.visibility = View.VISIBLE
            } else {
                videoButton.visibility = View.GONE
            }

            val author = wallMessage.author
            // A null author loads a null model, so Glide shows the ic_no_avatar placeholder; the
            // avatar is cropped to a circle.
            Glide.with(userAvatar).load(if (author != null) author.photo else null)
                .placeholder(R.drawable.ic_no_avatar).circleCrop().into(userAvatar)
            // Uses first and last name when the author has a first name, otherwise the nick; a
            // post with no author clears the name.
            userName.text = if (author != null) if (AppUtils.isEmpty(author.firstName)) author.nick else author.firstName + " " + author.lastName else null

            if (!TextUtils.isEmpty(wallMessage.photo)) {
                wallImage.visibility = View.VISIBLE
                fullscreenButton.visibility = View.VISIBLE
                ImageLoader.load(wallImage, wallMessage.photo, R.drawable.rect_dash)
            } else {
                // Clearing the drawable stops a recycled holder from keeping the previous post's
                // photo while hidden.
                wallImage.setImageDrawable(null)
                wallImage.visibility = View.GONE
                fullscreenButton.visibility = View.GONE
            }
            // Show delete button on own wall posts or for admins
            if (wallMessage.createdBy != user.id && !UserService.isAdmin()
            ) {
                // The button always reports code 1 to onMoreClick; only its icon changes here, and
                // the listener decides what the tap does.
                moreButton.setImageResource(R.drawable.ic_more)
            } else {
                moreButton.setImageResource(R.drawable.ic_delete_small)
            }

            // Save is offered only for posts with a photo, and only when the config exists with
            // module 108 enabled.
            if (MKApp.instance!!.appConfig != null && MKApp.instance!!.appConfig!!.isModuleEnabled(
                    108
                ) && !TextUtils.isEmpty(wallMessage.photo)
            ) {
                saveButton.visibility = View.VISIBLE
            } else {
                saveButton.visibility = View.GONE
            }
        }

        /**
         * Nested inside a non-inner holder, so it takes the listener explicitly instead of
         * reaching the adapter.
         */
        internal class WallClickListener(
            private val it: Int, private val holder: WallViewHolder, private val listener: WallActionListener
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                // Every branch drops the tap when adapterPosition is NO_POSITION. Fullscreen and
                // both item-click codes pass wallImage instead of the tapped view, so the listener
                // gets the photo view whatever was tapped.
                when (it) {
                    1 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onMoreClick(v, holder.adapterPosition)
                    }
                    2 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onVideoClick(v, holder.adapterPosition)
                    }
                    3 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onFullscreenClick(holder.wallImage, holder.adapterPosition)
                    }
                    4 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onSaveClick(v, holder.adapterPosition)
                    }
                    5 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onLikeClick(v, holder.adapterPosition)
                    }
                    6 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onCommentsClick(holder.adapterPosition)
                    }
                    7 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onLikesListClick(holder.adapterPosition)
                    }
                    8 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onUserClick(v, holder.adapterPosition)
                    }
                    9 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onItemClick(holder.wallImage, holder.adapterPosition)
                    }
                    0 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onItemClick(holder.wallImage, holder.adapterPosition)
                    }
                    else -> throw NullPointerException()
                }
            }
        }
    }

}
