/*
 * Displays a list of Contact2 entries in a RecyclerView. Each entry is rendered either as a full
 * card with photo, name, title, phone and email, or as a description-only entry, depending on its
 * type. onCreateViewHolder inflates the item layout, and the holder sets up tinting and click
 * listeners once. onBindViewHolder then fills the views for each position and shows or hides them.
 * Phone and email taps go to onContactClick with code 0 or 1, while photo taps wrap the photo in a
 * Banner for onImageClick. The public contacts list is read again at click time, so it must still
 * match the rows on screen.
 */
package app.adapters

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserService
import app.model.Banner
import app.model.Contact2
import app.model.Content
import app.sync.AppUtils
import app.sync.ImageLoader
import com.google.android.material.button.MaterialButton
import pl.mkonferencja.kikeevents.R

/**
 * accentColor tints the group icon and both button icons in every holder, and the two callbacks
 * receive clicks already resolved to a contact.
 */
class ContactAdapter(private val accentColor: Int,
					  var contacts: ArrayList<Contact2>?,
					  private val onImageClick: (Content)-> Unit,
					  private val onContactClick: (Contact2, Int)-> Unit) :
		RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	override fun getItemCount(): Int {
		// A null list is treated as empty, so no rows are shown.
		return if (contacts != null) contacts!!.size else 0
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val contactHolder = holder as ContactHolder
		val contact = contacts!![position]

		// Holders are recycled, so every view is made visible first; otherwise a view hidden for
		// an earlier contact would stay hidden for this one.
		contactHolder.phoneButton.visibility = View.VISIBLE
		contactHolder.emailButton.visibility = View.VISIBLE
		contactHolder.descriptionView.visibility = View.VISIBLE
		contactHolder.photoView.visibility = View.VISIBLE
		contactHolder.nameView.visibility = View.VISIBLE
		contactHolder.titleView.visibility = View.VISIBLE
		// Type 1 gets the full card; any other type value shows only the description and the group
		// line.
		if (contact.type == 1) {
			if (TextUtils.isEmpty(contact.description))
				contactHolder.descriptionView.visibility = View.GONE
			else
				contactHolder.descriptionView.text = AppUtils.htmlToSpannable(contact.description)
			contactHolder.titleView.text = contact.title
			contactHolder.nameView.text = contact.name
			if (!AppUtils.isEmpty(contact.phone))
				contactHolder.phoneButton.text = contact.phone
			else
				contactHolder.phoneButton.visibility = View.GONE
			if (!AppUtils.isEmpty(contact.email))
				contactHolder.emailButton.text = contact.email
			else
				contactHolder.emailButton.visibility = View.GONE
			// R.drawable.ic_no_avatar is passed as the fallback image for the photo.
			ImageLoader.load(contactHolder.photoView, contact.photo, R.drawable.ic_no_avatar)
		}
		else {
			contactHolder.photoView.visibility = View.GONE
			contactHolder.nameView.visibility = View.GONE
			contactHolder.titleView.visibility = View.GONE
			contactHolder.phoneButton.visibility = View.GONE
			contactHolder.emailButton.visibility = View.GONE
			contactHolder.descriptionView.text = AppUtils.htmlToSpannable(contact.description)
		}
		// The group line is handled for both layouts, and a null or empty groupIds hides it.
		if (TextUtils.isEmpty(contact.groupIds))
			contactHolder.groupView.visibility = View.GONE
		else {
			contactHolder.groupView.visibility = View.VISIBLE
			contactHolder.groupView.text = UserService.groupNames(contact.groupIds)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.item_contact, parent, false)
		return ContactHolder(view)
	}

	inner class ContactHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		val titleView: TextView = itemView.findViewById(R.id.textViewContactTitle)
		val nameView: TextView = itemView.findViewById(R.id.textViewContactName)
		val groupView: TextView = itemView.findViewById(R.id.textViewContactGroup)
		val phoneButton: MaterialButton = itemView.findViewById(R.id.buttonPhone)
		val emailButton: MaterialButton = itemView.findViewById(R.id.buttonEmail)
		val descriptionView: TextView = itemView.findViewById(R.id.textViewContactDescription)
		val photoView: ImageView = itemView.findViewById(R.id.imageViewContactPhoto)

		init {
			descriptionView.movementMethod = LinkMovementMethod.getInstance()
			descriptionView.isClickable = true
			// The group icon is set as the right compound drawable, which is index 2 in the order
			// left, top, right, bottom, so it can be read back and tinted with the accent color.
			groupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group, 0)
			val groupDrawable = groupView.compoundDrawables[2]
			groupDrawable.colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)

			phoneButton.iconTint = ColorStateList.valueOf(accentColor)
			emailButton.iconTint = ColorStateList.valueOf(accentColor)
			// Codes 0 and 1 are passed to onContactClick as its second argument so the caller can
			// tell a phone tap from an email tap; code 2 is handled locally as a photo tap.
			phoneButton.setOnClickListener(ContactClickListener(0, this))
			emailButton.setOnClickListener(ContactClickListener(1, this))
			photoView.setOnClickListener(ContactClickListener(2, this))
		}

		private inner class ContactClickListener(private val id: Int,
																							private val holder: ContactHolder)
			: View.OnClickListener {
			override fun onClick(view: View?) {
				if (id == 2) {	// Wyświetl powiekszone zdjęcie
					// bindingAdapterPosition is NO_POSITION while the item is being removed or the
					// adapter has pending changes, and the tap is then ignored instead of indexing
					// the list with -1.
					if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
						val contact = contacts!![holder.bindingAdapterPosition]
						// Only the photo field of the new Banner is set before it is handed to
						// onImageClick.
						val content = Banner()
						content.photo = contact.photo
						onImageClick(content)
					}
				} else if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
					val contact = contacts!![holder.bindingAdapterPosition]
					onContactClick(contact, id)
				}
			}
		}
	}
}
