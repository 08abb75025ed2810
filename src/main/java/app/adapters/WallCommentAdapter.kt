/*
 * Shows the comments on a wall message, each with its author's name, avatar, formatted date and a
 * delete or menu button. Every holder created reloads the current user profile and the admin flag
 * into adapter fields. onBindViewHolder uses those fields to decide, row by row, whether the
 * button is shown, and the admin flag also picks the button's icon. Avatar and button taps are
 * resolved to the row's current position and sent to the optional WallCommentListener, so with a
 * null listener taps do nothing. The adapter never removes rows itself; onDeleteClick only reports
 * the position.
 */
package app.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserService
import app.model.Participant
import app.model.UserProfile
import app.model.WallMessageComment
import app.sync.AppUtils
import app.sync.ImageLoader
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WallCommentAdapter(private val listener: WallCommentListener?):
		RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * The list is public and mutable, and this class never calls notify methods after it changes.
	 */
	var comments: ArrayList<WallMessageComment> = ArrayList()
	/**
	 * It is set in each holder's init rather than in the constructor, so it stays null until the
	 * first holder is created.
	 */
	private var currentUser: UserProfile? = null
	/**
	 * The format is day, full month name, year and 24-hour time in the device's default locale.
	 */
	private val dateFormat = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault())
	private var canDelete = false

	override fun getItemCount(): Int {
		return comments.size
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val commentHolder = holder as WallCommentHolder
		val comment: WallMessageComment? = comments[position]
		val participant = comment?.author
		val isOwn = comment?.createdBy == currentUser?.id
		// The button is hidden only on the current user's own comments when that user is not an
		// admin; it shows on everyone else's comments, and on all comments for admins.
		if (isOwn && !canDelete)
			commentHolder.deleteButton?.visibility = View.GONE
		else
			commentHolder.deleteButton?.visibility = View.VISIBLE
		// A null or empty text marks a removed comment. It shows a placeholder string in italics
		// and always hides the button, overriding the choice made above.
		if (comment?.text.isNullOrEmpty()) {
			commentHolder.deleteButton?.visibility = View.GONE
			commentHolder.commentText?.let { it.setTypeface(it.typeface, Typeface.ITALIC) }
			commentHolder.commentText?.let {
				val res = it.resources
				it.text = res?.getString(R.string.alert_comment_removed)
			}
		} else {
			// The style is reset to normal because a recycled holder may still carry italics from
			// a removed comment.
			commentHolder.commentText?.let { it.setTypeface(it.typeface, Typeface.NORMAL) }
			commentHolder.commentText?.text = comment?.text
		}
		// updatedAt is in seconds and Date takes milliseconds, so 1700 becomes 1,700,000 ms; a
		// null value formats as time zero.
		commentHolder.dateText?.text = dateFormat.format(Date((comment?.updatedAt ?: 0) * 1000L))

		participant?.let {
			// A non-empty first name gives "first last", and otherwise displayName() is used. If
			// the author is null, the name and avatar keep whatever the recycled holder last
			// showed.
			commentHolder.userName?.text = if (!AppUtils.isEmpty(it.firstName))
				it.firstName + " " + it.lastName else it.displayName()
			commentHolder.avatarView?.let { avatar ->
				Glide.with(avatar).load(it.photo).placeholder(R.drawable.ic_no_avatar).circleCrop().into(avatar)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.item_wall_comment, parent, false)
		return WallCommentHolder(view)
	}

	inner class WallCommentHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		val commentText: TextView? = itemView.findViewById(R.id.textViewCommentText)
		val userName: TextView? = itemView.findViewById(R.id.textViewCommentUser)
		val dateText: TextView? = itemView.findViewById(R.id.textViewCommentDate)
		val avatarView: ShapeableImageView? = itemView.findViewById(R.id.imageViewCommentAvatar)
		val deleteButton: ImageButton? = itemView.findViewById(R.id.imageButtonDeleteWall)

		init {
			val application = MKApp.instance!!.applicationContext
			currentUser = UserService(application).getUserProfile()
			// Both fields belong to the adapter, so the most recently created holder sets the
			// values that all rows use.
			canDelete = UserService.isAdmin()

			// Otwórz profil użytkownika lub daj możliwość skasowania komentarza
			avatarView?.setOnClickListener(WallCommentClickListener(0, this))

			// Admins see a delete icon and other users see a more icon; both send kind 1, and only
			// the position reaches the listener.
			if (canDelete)
				deleteButton?.setImageResource(R.drawable.ic_delete_small)
			else
				deleteButton?.setImageResource(R.drawable.ic_more)
			deleteButton?.setOnClickListener(WallCommentClickListener(1, this))
		}

		internal inner class WallCommentClickListener(private val kind: Int,
																				 private val holder: WallCommentHolder)
			: View.OnClickListener {
			override fun onClick(view: View?) {
				if (kind == 0) {
					if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
						// view is cast to ImageView because this listener is attached only to the
						// avatar, which is a ShapeableImageView.
						listener?.onAvatarClick(comments[holder.bindingAdapterPosition].author, view as ImageView)
					}
				} else if (kind == 1) {
					if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION)
						listener?.onDeleteClick(holder.bindingAdapterPosition)
				}
			}
		}
	}

	interface WallCommentListener {
		fun onAvatarClick(participant: Participant?, avatar: ImageView)

		fun onDeleteClick(position: Int)
	}
}
