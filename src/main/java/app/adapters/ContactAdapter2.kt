/*
 * Shows a list of Speaker2 contacts as business-card rows in a RecyclerView and passes taps back
 * to the hosting screen. onCreateViewHolder inflates a card, and ContactViewHolder looks up its
 * views, tints the phone and email icons with the adapter's color, and attaches one
 * ContactClickListener per tappable view, each carrying a fixed code. onBindViewHolder fills the
 * card from items at the given position. Each tap becomes a call on ContactActionListener with the
 * holder's current adapter position, so the caller reads the contact from the same items list.
 */
package app.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Speaker2
import app.sync.AppUtils
import app.sync.ImageLoader
import com.google.android.material.button.MaterialButton
import common.util.CommonUtils
import pl.mkonferencja.kikeevents.R

class ContactAdapter2(
            private val color: Int,
            var items: ArrayList<Speaker2>?,
            private val onItemClickListener: ContactActionListener
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            override fun getItemCount(): Int {
                return CommonUtils.size(items)
            }


            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val holder = viewHolder as ContactViewHolder
                val item = items!![position]

                // Both buttons are reset to visible first because holders are recycled: a row
                // bound earlier to a contact without a phone or email would otherwise keep that
                // button hidden.
                holder.phoneButton.visibility = View.VISIBLE
                holder.emailButton.visibility = View.VISIBLE

                holder.titleText.text = item.title

                // Uses first and last name joined by a space when a first name is present,
                // otherwise falls back to the nick.
                holder.nameText.text =
                    (if (!AppUtils.isEmpty(item.firstName)) item.firstName + " " + item.lastName else item.nick)

                if (CommonUtils.isNotEmpty(item.phoneNumber)) {
                    holder.phoneButton.text = item.phoneNumber
                } else {
                    holder.phoneButton.visibility = View.GONE
                }

                if (!AppUtils.isEmpty(item.socialEmail)) {
                    holder.emailButton.text = item.socialEmail
                } else {
                    holder.emailButton.visibility = View.GONE
                }

                // Loads the contact photo into the avatar view, with ic_no_avatar as the fallback
                // drawable.
                ImageLoader.load(holder.photoImage, item.photo, R.drawable.ic_no_avatar)
            }

            override fun onCreateViewHolder(
                parent: ViewGroup, viewType: Int
            ): RecyclerView.ViewHolder {

                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_buisness_card, parent, false
                )

                return ContactViewHolder(
                    view
                )
            }

            /**
             * Callbacks receive only the adapter position, plus the tapped view for the whole
             * card, so the implementer resolves the contact from items.
             */
            interface ContactActionListener {
                fun onContactClick(v: View, position: Int)
                fun onPhoneClick(position: Int)
                fun onEmailClick(position: Int)
                fun onDeleteClick(position: Int)
                fun onSaveClick(position: Int)
            }

            inner class ContactViewHolder(v: View) : RecyclerView.ViewHolder(v) {

                val titleText: TextView = v.findViewById(R.id.textViewContactTitle)
                val nameText: TextView = v.findViewById(R.id.textViewContactName)
                val photoImage: ImageView = v.findViewById(R.id.imageViewContactPhoto)
                val deleteButton: ImageButton = v.findViewById(R.id.imageButtonDelete)
                val saveButton: MaterialButton = v.findViewById(R.id.buttonSave)
                val phoneButton: MaterialButton = v.findViewById(R.id.buttonPhone)
                val emailButton: MaterialButton = v.findViewById(R.id.buttonEmail)

                /**
                 * Each tappable view gets its own listener with a code: 0 whole card, 1 phone, 2
                 * email, 3 delete, 4 save. ContactClickListener switches only on this code, so a
                 * new button needs both a new code here and a matching branch there.
                 */
                init {
                    v.setOnClickListener(
                        ContactClickListener(
                            it = 0, holder = this
                        )
                    )
                    phoneButton.setOnClickListener(
                        ContactClickListener(
                            it = 1, holder = this
                        )
                    )
                    emailButton.setOnClickListener(
                        ContactClickListener(
                            it = 2, holder = this
                        )
                    )
                    deleteButton.setOnClickListener(
                        ContactClickListener(
                            it = 3, holder = this
                        )
                    )
                    saveButton.setOnClickListener(
                        ContactClickListener(
                            it = 4, holder = this
                        )
                    )

                    // Tinted once at creation rather than on every bind, since color is fixed for
                    // the adapter's lifetime.
                    phoneButton.setIconTint(ColorStateList.valueOf(color))
                    emailButton.setIconTint(ColorStateList.valueOf(color))

                }

                inner class ContactClickListener(
                    private val it: Int,
                    private val holder: ContactViewHolder
                ) : View.OnClickListener {

                    override fun onClick(v: View) {
                        // Every branch skips the callback when adapterPosition is NO_POSITION,
                        // which happens when the holder's item was removed or the layout has not
                        // yet been recomputed after a change.
                        when (it) {
                            0 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onContactClick(v, holder.adapterPosition)
                            }
                            1 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onPhoneClick(holder.adapterPosition)
                            }
                            2 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onEmailClick(holder.adapterPosition)
                            }
                            3 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onDeleteClick(holder.adapterPosition)
                            }
                            4 -> if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                                onItemClickListener.onSaveClick(holder.adapterPosition)
                            }
                            else -> throw NullPointerException()
                        }
                    }
                }
            }
        }
