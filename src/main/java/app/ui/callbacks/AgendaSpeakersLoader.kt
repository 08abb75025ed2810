/*
 * Fills the speaker section of the agenda detail screen. On the IO dispatcher it loads the item's
 * speakers into choices if they are missing, reads every speaker role, and parses the item's video
 * text as a JSON array of speaker links. The view work after withContext runs on the caller's
 * dispatcher, so the caller must be on the main thread. That work shows or hides the container,
 * sorts the links, and adds role headers and clickable speaker rows.
 */
package app.ui.callbacks

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import app.model.AgendaItemSpeaker
import app.model.Speaker
import app.model.SpeakerRole
import app.sync.ImageLoader
import app.util.AppUtils
import app.util.LogMessage
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity
import pl.elnobex.mkonferencja.activities.SpeakerActivity

class AgendaSpeakersLoader(private val activity: AgendaDetailActivity) {

    suspend fun loadSpeakers() {
        var allSpeakers: List<AgendaItemSpeaker>? = null
        var allRoles: List<SpeakerRole>? = null

        withContext(Dispatchers.IO) {
            val app = MKApp.instance!!
            val dataStorage = app.dataStorage

            // Speakers are loaded only when choices is null, so later calls reuse the list already
            // stored on the item.
            if (activity.agendaItem?.choices == null) {
                activity.agendaItem?.let { item ->
                    val speakers = dataStorage.loadSpeakersForAgendaItem(item.id)
                    item.choices = speakers
                }
            }

            // The loop reads from the cursor's current position until isAfterLast. The third
            // SpeakerRole argument is left empty because only id and name are selected.
            val cursor = LogMessage.query(dataStorage, "SELECT id, name FROM SpeakerRole", null)
            val roles = ArrayList<SpeakerRole>()
            while (!cursor.isAfterLast) {
                val role = SpeakerRole(
                    cursor.getInt(0),
                    cursor.getString(1),
                    ""
                )
                roles.add(role)
                cursor.moveToNext()
            }
            cursor.close()
            allRoles = roles

            // Only a non-blank video field yields speaker links. Otherwise allSpeakers stays null,
            // the container is hidden and no rows are added.
            if (AppUtils.hasText(activity.agendaItem?.video)) {
                val gson = Gson()
                val speakersArray = gson.fromJson(activity.agendaItem!!.video, Array<AgendaItemSpeaker>::class.java)
                allSpeakers = AppUtils.toList(speakersArray)
            }
        }

        allSpeakers?.forEach { it.speakerId.toString() }

        val speakerClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clicks on views without a Speaker tag are ignored.
                val s = v.tag as? Speaker ?: return

                MKApp.instance!!.logManager.logEvent(6, 3, 2, s.id)

                // The clicked row's avatar is the shared element for the transition named gallery.
                val imageViewSpeaker = v.findViewById<ImageView>(R.id.imageViewSpeaker)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    imageViewSpeaker,
                    "gallery"
                )
                val host: Activity = activity
                val optionsBundle = options.toBundle()
                host.let { context ->
                    val intent = Intent(context, SpeakerActivity::class.java)
                    // The whole Speaker object is passed as the tag_speaker extra.
                    intent.putExtra("tag_speaker", s)
                    context.startActivity(intent, optionsBundle)
                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
        }

        val speakerContainer = activity.findViewById<LinearLayout>(R.id.linearSpeakers)
        // A null or empty link list hides the whole speaker container.
        if (allSpeakers?.isNotEmpty() == true) {
            speakerContainer?.setVisibility(View.VISIBLE)
        } else {
            speakerContainer?.setVisibility(View.GONE)
        }

        // Sorting is by position only, so a header is added each time the role changes between
        // neighbours. For example, roles A, B, A in that order give three headers.
        val sortedSpeakers = allSpeakers?.sortedWith(SpeakerComparator())

        var currentRole = ""
        sortedSpeakers?.forEach { speakerRole ->
            val foundSpeaker = activity.agendaItem?.choices?.firstOrNull { it.id == speakerRole.speakerId }
            // An unknown role id gives an empty name. A leading link with an empty role name adds
            // no header, because currentRole starts empty.
            val roleName = allRoles?.firstOrNull { it.id == speakerRole.speakerRoleId }?.name ?: ""

            if (currentRole != roleName) {
                val categoryHeader = View.inflate(activity, R.layout.item_category_header, null) as TextView
                categoryHeader.text = roleName
                activity.findViewById<LinearLayout>(R.id.linearSpeakersDetails)?.addView(categoryHeader)
                currentRole = roleName
            }

            // A link whose speakerId is not in choices can still add a header but adds no row.
            if (foundSpeaker != null) {
                val speakerView = View.inflate(activity, R.layout.item_speaker, null) as LinearLayout
                val textViewSpeakerText = speakerView.findViewById<TextView>(R.id.textViewSpeakerText)
                val textViewSpeakerTitle = speakerView.findViewById<TextView>(R.id.textViewSpeakerTitle)
                val imageViewSpeaker = speakerView.findViewById<ImageView>(R.id.imageViewSpeaker)

                // A blank name or title is shown as empty text.
                val name = if (AppUtils.hasText(foundSpeaker!!.name)) foundSpeaker!!.name else ""
                textViewSpeakerText.text = name
                val title = if (AppUtils.hasText(foundSpeaker!!.title)) foundSpeaker!!.title else ""
                textViewSpeakerTitle.text = title
                ImageLoader.loadWithoutSizeMultiplier(imageViewSpeaker, foundSpeaker!!.photo, R.drawable.ic_no_avatar, false, false)

                // The tag carries the Speaker to the shared click listener.
                speakerView.tag = foundSpeaker
                speakerView.setOnClickListener(speakerClickListener)
                activity.findViewById<LinearLayout>(R.id.linearSpeakersDetails)?.addView(speakerView)
            }
        }
    }
}
