/*
 * Binds chat messages to RecyclerView rows and styles each row by whether the message's createdBy
 * matches the current user's id. onBindViewHolder resets every optional view before filling it, so
 * recycled rows carry nothing over. The view holder wires avatar, photo and delete clicks once,
 * when it is created. Each click looks up the row's current bindingAdapterPosition and reads from
 * items, so items must still match what is on screen. Avatar taps go through openPhoto in the
 * companion object, which opens either the current user's screen or the sender's profile.
 */
package app.adapters

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import app.auth.UserService
import app.model.Banner
import app.model.UserProfile
import app.sync.AppConfig
import app.sync.ImageLoader
import e.a.a.f.chat.Option
import app.sync.DateFormats.formatTimestampInZone
import app.sync.DatabaseHelper.getParticipant
import app.sync.AppUtils.htmlToSpannable
import app.sync.AppUtils.isEmpty
import app.sync.DateFormats.longDateTimeSeconds
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity
import pl.elnobex.mkonferencja.activities.ProfileActivity
import pl.elnobex.mkonferencja.activities.UserActivity

/**
 * onDelete receives the tapped row's position and its message. The adapter never removes the item
 * itself, so the caller has to update items and notify.
 */
class ChatAdapter(
        private val context: AppCompatActivity,
        private val user: UserProfile,
        private val onDelete: (Int, Option) -> Unit
) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * Read on every access. It uses the application's config, or builds a new AppConfig from the
     * activity when that is null. MKApp.instance must be set, or this throws.
     */
    private val appConfig: AppConfig
        get() = MKApp.instance!!.appConfig ?: AppConfig(context, null)

    /**
     * Callers can replace or change this list. Nothing in this class calls notify after a change,
     * so whoever changes it must notify.
     */
    var items = arrayListOf<Option>()
    /**
     * Evaluated once, when the adapter is created, so a later change in admin status is not seen
     * unless the field is reassigned.
     */
    var isOrganizer = UserService.isAdmin()
    /**
     * Only read while binding, so a change here shows or hides the delete buttons only after the
     * rows are rebound.
     */
    var showDeleteButtons = false

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val messageObject = items[position]

        // Every view that a branch below may hide or restyle is reset first, because the holder
        // may have shown a different message before.
        holder.messageView.visibility = View.VISIBLE
        holder.messageView.text = htmlToSpannable(messageObject.message)
        holder.dateView.text = formatTimestampInZone(appConfig.timezone, messageObject.timestamp, longDateTimeSeconds, false)

        holder.nameView.visibility = View.GONE
        holder.avatarLeftView.visibility = View.GONE
        holder.avatarRightView.visibility = View.GONE
        // Clearing the drawable first means a recycled row does not keep the previous message's
        // photo.
        holder.photoView.setImageDrawable(null)
        holder.photoView.visibility = View.GONE

        ImageLoader.load(holder.photoView, messageObject.photo, -1)
        // load is called for every message, but the view is shown only when the message has a
        // photo.
        holder.photoView.visibility = if (!isEmpty(messageObject.photo)) View.VISIBLE else View.GONE

        if (messageObject.createdBy == user.id) {
            // User's message
            holder.avatarRightView.visibility = View.VISIBLE
            // SRC_ATOP tints the row's shared background drawable with the config colour and keeps
            // the drawable's shape.
            holder.containerLayout.background.setColorFilter(PorterDuffColorFilter(appConfig.chatUserBgColor, PorterDuff.Mode.SRC_ATOP))
            holder.messageView.setTextColor(appConfig.chatUserTextColor)
            holder.messageView.setLinkTextColor(appConfig.chatUserDateColor)
            holder.dateView.setTextColor(appConfig.chatUserDateColor)
            ImageLoader.load(holder.avatarRightView, user.photo, R.drawable.ic_no_avatar)
        } else {
            // Interlocutor's message
            holder.avatarLeftView.visibility = View.VISIBLE
            holder.containerLayout.background.setColorFilter(PorterDuffColorFilter(appConfig.chatInterlocutorBgColor, PorterDuff.Mode.SRC_ATOP))
            holder.messageView.setTextColor(appConfig.chatInterlocutorTextColor)
            holder.messageView.setLinkTextColor(appConfig.chatInterlocutorTextColor)
            holder.dateView.setTextColor(appConfig.chatInterlocutorDateColor)

            // getParticipant may return null. In that case the avatar falls back to ic_no_avatar
            // and the name line stays hidden.
            val interlocutor = getParticipant(context, messageObject.createdBy)
            ImageLoader.load(holder.avatarLeftView, interlocutor?.photo, R.drawable.ic_no_avatar)

            interlocutor?.let {
                holder.nameView.visibility = View.VISIBLE

                // Uses nick when firstName is empty, otherwise first and last name. The company
                // goes on a second line and is empty when null.
                val nickname = if (isEmpty(it.firstName)) it.nick else it.firstName + " " + it.lastName
                val companyName = it.company ?: ""
                val fullName = "$nickname\n$companyName"

                val span = SpannableString(fullName)
                // Both spans cover only the trailing company part. For example, a 5-character
                // nickname and a 3-character company give a 9-character string, and the spans run
                // from 6 to 9. With no company the range is empty, so the name stays unstyled.
                span.setSpan(RelativeSizeSpan(0.9f), span.length - companyName.length, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_color_primary)), span.length - companyName.length, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.nameView.text = span
            }
        }

        if (isOrganizer && showDeleteButtons) {
            holder.deleteButton.visibility = View.VISIBLE
        } else {
            holder.deleteButton.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        // appConfig is evaluated here, so each holder keeps the config that existed when it was
        // created.
        return ChatViewHolder(appConfig, view, onDelete)
    }

    companion object {
        /**
         * Own messages open UserActivity. Other messages open ProfileActivity with the participant
         * as the "object" extra, and nothing happens when the participant is not found. Both use
         * the tapped avatar as the shared element named gallery.
         */
        private fun openPhoto(adapter: ChatAdapter, view: ImageView, position: Int) {
            val messageObject = adapter.items[position]
            val userId = messageObject.createdBy

            if (userId == adapter.user.id) {
                // User's photo
                val intent = Intent(adapter.context, UserActivity::class.java)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(adapter.context, view, "gallery")
                adapter.context.startActivity(intent, options.toBundle())
            } else {
                // Interlocutor's photo
                val interlocutor = getParticipant(adapter.context, userId)
                interlocutor?.let {
                    val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(adapter.context, view, "gallery")
                    val bundle = activityOptions.toBundle()
                    val intent = Intent(adapter.context, ProfileActivity::class.java)
                    intent.putExtra("object", it)
                    adapter.context.startActivity(intent, bundle)
                    // Adds a slide animation on top of the shared-element transition for the
                    // profile screen.
                    adapter.context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
        }
    }

    /**
     * Declared inner so the click handlers can read the adapter's items and context. configManager
     * only sets the name colour here, once, and binding never reapplies it.
     */
    inner class ChatViewHolder(configManager: AppConfig, v: View, onDelete: (Int, Option) -> Unit) : RecyclerView.ViewHolder(v) {
        val containerLayout = itemView.findViewById<LinearLayout>(R.id.linearLayoutItemChat)
        val dateView = itemView.findViewById<TextView>(R.id.textViewChatDate)
        val messageView = itemView.findViewById<TextView>(R.id.textViewChatMessage)
        val nameView = itemView.findViewById<TextView>(R.id.textViewChatName)
        val avatarLeftView = itemView.findViewById<ImageView>(R.id.imageViewAvatarLeft)
        val avatarRightView = itemView.findViewById<ImageView>(R.id.imageViewAvatarRight)
        val photoView = itemView.findViewById<ImageView>(R.id.imageViewChatPhoto)
        val deleteButton = itemView.findViewById<MaterialButton>(R.id.buttonDelete)

        init {
            // LinkMovementMethod makes links in the HTML-derived text tappable.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            messageView.isClickable = true

            nameView.setTextColor(configManager.chatNameTextColor)

            deleteButton.setOnClickListener {
                // NO_POSITION occurs while the row is being removed or before a pending adapter
                // change is laid out. The click is ignored then.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                val position = bindingAdapterPosition
                val message = items[bindingAdapterPosition]
                onDelete(position, message)
            }

            // Both avatars share one action. The kind numbers only tell the listeners apart.
            val onAvatarClickListener = { position: Int, view: ImageView -> openPhoto(this@ChatAdapter, view, position) }
            avatarLeftView.setOnClickListener(ImageClickListener(0, onAvatarClickListener, this))
            avatarRightView.setOnClickListener(ImageClickListener(1, onAvatarClickListener, this))
            photoView.setOnClickListener(ImageClickListener(2, { position, imageView ->
                val messageObject = this@ChatAdapter.items[position]
                val intent = Intent(this@ChatAdapter.context, GalleryDetailActivity::class.java)

                // GalleryDetailActivity receives the photo wrapped in a Banner under the "photo"
                // extra.
                val photo = Banner()
                photo.photo = messageObject.photo

                intent.putExtra("photo", photo)
                val adapterOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ChatAdapter.context, imageView, "gallery")
                this@ChatAdapter.context.startActivity(intent, adapterOptions.toBundle())
            }, this))
        }
    }
}
