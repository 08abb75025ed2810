/*
 * Fills the two people lists on a partner's detail screen. The contact list holds the participant
 * whose id is partner.user; the related list holds what storage returns for the partner's
 * relatedUsers JSON array. Both lookups run together on Dispatchers.IO. The view work after
 * withContext runs on the caller's dispatcher, so load must be called from a coroutine on the main
 * thread. Each non-empty list gets an unsorted SpeakerListAdapter, a visible header, and a click
 * handler that opens ProfileActivity for the tapped participant.
 */
package app.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import app.adapters.SpeakerListAdapter
import app.model.Partner
import app.sync.DatabaseHelper
import common.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.ProfileActivity
import pl.elnobex.mkonferencja.view.CustomListView

internal class PartnerUsersLoader(
    private val fragment: PartnerDetailFragment,
    private val partner: Partner
) {

    suspend fun load() {
        try {
            val storage = MKApp.instance!!.dataStorage
            // A blank or missing relatedUsers becomes an empty array, so the related list
            // stays hidden and no parse is tried.
            val partnerParticipantsJson = if (AppUtils.hasText(partner.relatedUsers))
                // Malformed relatedUsers text makes the JSONArray constructor throw JSONException.
                // That exception reaches the catch at the end before any view is changed, so
                // neither list is shown.
                JSONArray(partner.relatedUsers) else JSONArray()

            val cacheParticipants = java.util.ArrayList<app.model.Participant>()
            // Both results come back as a pair: the related participants first, the contact list
            // second.
            val (tmpMainParticipants, tmpPartnerParticipants) = withContext(Dispatchers.IO) {
                val main = if (partnerParticipantsJson.length() > 0) {
                    storage.listParticipantsIncluding(partnerParticipantsJson, 0)
                } else {
                    java.util.ArrayList<app.model.Participant>()
                }
                // A user id of zero or below means there is no contact person. A missing
                // database row also leaves the contact list empty.
                if (partner.user > 0) {
                    // requireContext needs the fragment to stay attached while this block runs on
                    // the IO thread.
                    val contact = DatabaseHelper.getParticipant(fragment.requireContext(), partner.user)
                    if (contact != null) {
                        cacheParticipants.add(contact)
                    }
                }
                main to cacheParticipants
            }
            val mainParticipants = tmpMainParticipants
            val partnerParticipants = tmpPartnerParticipants

            // The contact header and list are only made visible here; for a partner without a
            // contact, this loader leaves them as the layout set them.
            if (partnerParticipants.size > 0) {
                val adapter = SpeakerListAdapter(fragment.requireContext(), partnerParticipants)
                adapter.sortEnabled = false
                fragment.view?.findViewById<TextView>(R.id.textViewContactUsers)?.setVisibility(
                    View.VISIBLE
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerContacts)?.setVisibility(
                    View.VISIBLE
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerContacts)?.setAdapter(
                    adapter
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerContacts)?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        // The tapped row's participant is taken from the adapter's speakers at the
                        // clicked position.
                        val clickedParticipant = adapter.speakers.get(position)
                        // The row's speaker image is the shared element under the transition name
                        // "gallery", which the opened screen must use for the animation to link
                        // up.
                        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            fragment.requireActivity(),
                            view.findViewById<View>(R.id.imageViewSpeaker),
                            "gallery"
                        )
                        val extras: Bundle? = options.toBundle()
                        // The click can come after the fragment is detached, so the activity is
                        // checked before the intent is built.
                        if (fragment.activity != null) {
                            val activity = fragment.activity!!
                            val intent = Intent(
                                activity,
                                ProfileActivity::class.java
                            )
                            // The participant object travels to ProfileActivity in the "object"
                            // extra.
                            intent.putExtra("object", clickedParticipant)
                            fragment.startActivity(intent, extras)
                            if (fragment.activity != null) {
                                // The slide animations replace the default activity transition for
                                // this start.
                                fragment.activity?.overridePendingTransition(
                                    R.anim.slide_in_right,
                                    R.anim.slide_from_center_to_left
                                )
                            }
                        }
                    }
                })
            }
            // Follows the same flow as the contact list, driven by the related participants and
            // their own header and list views.
            if ((mainParticipants?.size ?: 0) > 0) {
                val adapter2 = SpeakerListAdapter(fragment.requireContext(), mainParticipants)
                adapter2.sortEnabled = false
                fragment.view?.findViewById<TextView>(R.id.textViewRelatedUsers)?.setVisibility(
                    View.VISIBLE
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerParticipants)?.setVisibility(
                    View.VISIBLE
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerParticipants)?.setAdapter(
                    adapter2
                )
                fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerParticipants)?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        // Reads from adapter2, so positions refer to the related list.
                        val selectedParticipant = adapter2.speakers.get(position)
                        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            fragment.requireActivity(),
                            view.findViewById<View>(R.id.imageViewSpeaker),
                            "gallery"
                        )
                        val extras: Bundle? = options.toBundle()
                        if (fragment.activity != null) {
                            val activity2 = fragment.activity!!
                            val intent2 = Intent(
                                activity2,
                                ProfileActivity::class.java
                            )
                            intent2.putExtra("object", selectedParticipant)
                            fragment.startActivity(intent2, extras)
                            if (fragment.activity != null) {
                                fragment.activity?.overridePendingTransition(
                                    R.anim.slide_in_right,
                                    R.anim.slide_from_center_to_left
                                )
                            }
                        }
                    }
                })
            }
        } catch (jsonEx: JSONException) {
            // Only JSON errors are caught; they are printed, and the screen keeps its current
            // state.
            jsonEx.printStackTrace()
        }
    }
}
