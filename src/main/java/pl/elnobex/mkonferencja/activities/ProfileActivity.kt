/*
 * Shows a profile screen for one Participant passed in the launching Intent under "object", with a
 * Speaker2 handled as a special case. onCreate reads that object and the signed-in user's profile
 * from UserService, then fills and shows or hides each section in turn: points, photo, name and
 * details, bio and VAT line, social and contact buttons, action buttons and tags.
 * ActionClickListener handles the three action buttons: it checks the login state, then starts an
 * asynchronous fetch or sync with a callback that is given this activity. The companion's
 * openMeeting and openChat start MeetingActivity or ChatActivity with extras filled by setter
 * objects. The social and action-button checks only ever hide views, so a view hidden by an
 * earlier check stays hidden.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat

import com.google.android.flexbox.FlexboxLayout

import common.util.view.extensions.dpToPx
import common.util.view.extensions.hasText
import common.util.view.extensions.showAlertDialog
import common.util.view.extensions.showToast
import common.util.view.extensions.tintButton
import common.util.view.extensions.tintFab
import common.util.view.extensions.toSpanned

import app.sync.ImageLoader
import app.auth.UserService
import app.model.Banner
import app.model.Speaker2
import app.model.Content
import app.model.Participant
import app.ui.callbacks.ProfileCallback
import app.ui.callbacks.ProfileIntentExtras
import app.ui.callbacks.ProfileIntentExtrasSetter
import app.ui.callbacks.ProfileResponseHandler
import app.base.TransitionActivity

import kotlin.math.max

import android.widget.LinearLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.imageview.ShapeableImageView

import org.json.JSONArray
import org.json.JSONObject

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

import unnamed.ProfileBusinessCardAction
import unnamed.ProfileLinkClickListener

class ProfileActivity : TransitionActivity() {
    /**
     * Each of these getters calls findViewById on every read rather than caching the view, so they
     * only work after setContentView in onCreate.
     */
    private val toolbarProfile get() = findViewById<MaterialToolbar>(R.id.toolbarProfile)
    private val linearProfileTop get() = findViewById<LinearLayout>(R.id.linearProfileTop)
    private val cardViewProfileInfo get() = findViewById<MaterialCardView>(R.id.cardViewProfileInfo)
    private val linearPoints get() = findViewById<LinearLayout>(R.id.linearPoints)
    private val textViewPoints get() = findViewById<TextView>(R.id.textViewPoints)
    private val imageViewProfileImage get() = findViewById<ShapeableImageView>(R.id.imageViewProfileImage)
    private val textViewProfileName get() = findViewById<TextView>(R.id.textViewProfileName)
    private val textViewProfileDetail get() = findViewById<TextView>(R.id.textViewProfileDetail)
    private val textViewProfileBio get() = findViewById<TextView>(R.id.textViewProfileBio)
    private val imageButtonXing get() = findViewById<FloatingActionButton>(R.id.imageButtonXing)
    private val imageButtonEndomondo get() = findViewById<FloatingActionButton>(R.id.imageButtonEndomondo)
    private val viewActions get() = findViewById<LinearLayout>(R.id.viewActions)
    private val imageButtonFacebook get() = findViewById<FloatingActionButton>(R.id.imageButtonFacebook)
    private val imageButtonTwitter get() = findViewById<FloatingActionButton>(R.id.imageButtonTwitter)
    private val imageButtonLinkedIn get() = findViewById<FloatingActionButton>(R.id.imageButtonLinkedIn)
    private val imageButtonYoutube get() = findViewById<FloatingActionButton>(R.id.imageButtonYoutube)
    private val imageButtonInstagram get() = findViewById<FloatingActionButton>(R.id.imageButtonInstagram)
    private val imageButtonLink get() = findViewById<FloatingActionButton>(R.id.imageButtonLink)
    private val imageButtonEmail get() = findViewById<MaterialButton>(R.id.imageButtonEmail)
    private val imageButtonPhoneNumber get() = findViewById<MaterialButton>(R.id.imageButtonPhoneNumber)
    private val linearSocial get() = findViewById<LinearLayout>(R.id.linearSocial)
    private val fabNewChat get() = findViewById<FloatingActionButton>(R.id.fabNewChat)
    private val fabNewMeeting get() = findViewById<FloatingActionButton>(R.id.fabNewMeeting)
    private val fabNewCard get() = findViewById<FloatingActionButton>(R.id.fabNewCard)
    private val textViewProfileChat get() = findViewById<TextView>(R.id.textViewProfileChat)
    private val textViewProfileMeeting get() = findViewById<TextView>(R.id.textViewProfileMeeting)
    private val textViewProfileCard get() = findViewById<TextView>(R.id.textViewProfileCard)

    /**
     * Stays null only if the Intent lacked a Participant, in which case onCreate finishes early;
     * every later step in onCreate relies on it with !!.
     */
    internal var participant: Participant? = null
    /**
     * This is the id of the profile being shown, not of the signed-in user. Comparing it with
     * profile.id is how the code detects the user's own profile.
     */
    var currentUserId = DEFAULT_VALUE
    /**
     * Created in onCreate and read by ActionClickListener; while it is null the listener skips its
     * login check.
     */
    private var session: UserService? = null

    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        toolbarProfile.setBackgroundColor(primaryColor)
        setSupportActionBar(toolbarProfile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f

        // An empty title keeps the toolbar free of title text over the profile header.
        title = ""

        session = UserService(this)
        // The signed-in user's profile, possibly null; several visibility checks below compare its
        // id with currentUserId to detect the user's own profile.
        val profile = session!!.userProfile

        linearProfileTop.setBackgroundColor(primaryColor)

        // The safe cast gives null both for a missing extra and for an object of another type;
        // both cases end in finish() below.
        val bundle = intent.getSerializableExtra("object") as? Participant

        val isCard = intent.getBooleanExtra("isCard", false)

        participant = bundle
        if (participant == null) {
            // The return is needed because finish() does not stop onCreate, and every line below
            // dereferences participant with !!.
            finish()
            return
        }

        // The class check is exact, so only an instance whose class is exactly Speaker2 uses rank
        // as the id; a subclass of Speaker2 takes the id branch.
        currentUserId = if (participant!!.javaClass == Speaker2::class.java) {
            (participant as Speaker2).rank
        } else {
            participant!!.id
        }

        // The info card is hidden only when all four fields are empty; TextUtils.isEmpty treats
        // both null and "" as empty.
        if (TextUtils.isEmpty(participant!!.phoneNumber) && TextUtils.isEmpty(participant!!.socialEmail) && TextUtils.isEmpty(participant!!.bio) && TextUtils.isEmpty(participant!!.vatId)) {
            cardViewProfileInfo.visibility = View.GONE
        }

        // Points are shown when module 106 is enabled, or with module 115 on the user's own profile
        if (appConfig?.isModuleEnabled(106) == true ||
            (appConfig?.isModuleEnabled(115) == true && profile != null && profile.id == currentUserId)) {

            linearPoints.visibility = View.VISIBLE
            // On the user's own profile, the larger of the stored points and the live gamification
            // value is shown; for example stored 40 and "gamification_points" 55 display "55".
            if (profile != null && profile.id == currentUserId) {
                val participantPoints = participant?.points ?: 0
                val currentUserPoints = try {
                    // A missing "user" object gives 0 through the elvis operator, a missing key
                    // gives 0 as optInt's default, and a parse failure is caught below and also
                    // gives 0.
                    JSONObject(UserService.currentUserJson()).optJSONObject("user")?.optInt("gamification_points") ?: 0
                } catch (e: Exception) {
                    0
                }
                textViewPoints.text = max(participantPoints, currentUserPoints).toString()
            } else {
                textViewPoints.text = participant!!.points.toString()
            }
        } else {
            linearPoints.visibility = View.GONE
        }

        val hasImage = hasText(participant?.photo)

        // Only a profile with a photo gets a tap action that opens it full screen; without a photo
        // the placeholder avatar is tinted white instead.
        if (hasImage) {
            imageViewProfileImage.setOnClickListener {
                // "gallery" is the shared-element transition name, which GalleryDetailActivity's
                // layout needs to match for the image to animate across.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, imageViewProfileImage, "gallery")
                val intent = Intent(this, GalleryDetailActivity::class.java)

                // A Banner is used only as a Content carrier for the photo URL, passed under the
                // "photo" extra.
                val content: Content = Banner()
                content.photo = participant!!.photo
                intent.putExtra("photo", content)
                this.startActivity(intent, options.toBundle())
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
            }
        } else {
            imageViewProfileImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        imageViewProfileImage.setBackgroundColor(appConfig?.accentColor ?: Color.WHITE)

        // ic_no_avatar is passed to ImageLoader as the fallback drawable for this profile image.
        ImageLoader.load(imageViewProfileImage, participant!!.photo, R.drawable.ic_no_avatar)

        // With a first name, the first and last names are joined by a single space; without one,
        // the nick is shown instead.
        textViewProfileName.text = if (hasText(participant?.firstName)) {
            participant!!.firstName + " " + participant!!.lastName
        } else {
            participant!!.nick
        }
        textViewProfileDetail.text = participant?.details()
        // details() is called a second time here; the detail line is hidden when it returns null
        // or an empty string.
        if (participant?.details().isNullOrEmpty()) {
            textViewProfileDetail.visibility = View.GONE
        }
        // LinkMovementMethod makes links inside the spanned bio text respond to taps.
        textViewProfileBio.movementMethod = LinkMovementMethod.getInstance()
        textViewProfileBio.isClickable = true
        textViewProfileBio.setTextColor(primaryColor)
        // Becomes 1 once the VAT line is written, which decides whether a blank-line separator is
        // needed and whether the bio view may be hidden.
        var prefix = 0
        if (!TextUtils.isEmpty(participant!!.vatId)) {
            // Setting text replaces any layout text; the later calls append to it. For example
            // vatId "123" with bio "Hi" yields "NIP: 123", a blank line, then "Hi".
            textViewProfileBio.text = "NIP: " + participant!!.vatId
            prefix = 1
        }
        if (prefix == 1 && hasText(participant?.bio)) {
            textViewProfileBio.append("\n\n")
        }
        textViewProfileBio.append(if (hasText(participant?.bio)) participant?.bio?.toSpanned() else "")
        // The bio view is hidden only when there is neither a bio nor a VAT line.
        if (participant?.bio.isNullOrEmpty() && prefix == 0) {
            textViewProfileBio.visibility = View.GONE
        }

        imageButtonFacebook.tintFab(primaryColor)
        imageButtonTwitter.tintFab(primaryColor)
        imageButtonLinkedIn.tintFab(primaryColor)
        imageButtonYoutube.tintFab(primaryColor)
        imageButtonInstagram.tintFab(primaryColor)
        imageButtonLink.tintFab(primaryColor)
        imageButtonXing.tintFab(primaryColor)
        imageButtonEndomondo.tintFab(primaryColor)

        imageButtonEmail.tintButton(primaryColor)
        imageButtonPhoneNumber.tintButton(primaryColor)
        imageButtonEmail.setTextColor(primaryColor)
        imageButtonPhoneNumber.setTextColor(primaryColor)

        imageButtonEmail.text = participant!!.socialEmail
        imageButtonPhoneNumber.text = participant!!.phoneNumber

        // compoundDrawables[0] is the left drawable of each button, so the icon is tinted to match
        // the text; the safe call skips a button without one.
        imageButtonPhoneNumber.compoundDrawables[0]?.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
        imageButtonEmail.compoundDrawables[0]?.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)

        // Counts the hidden social buttons out of eight; the email and phone buttons are hidden
        // below too, but not counted.
        var socialHidden = 0
        if (participant!!.socialFacebook.isNullOrEmpty()) {
            imageButtonFacebook.hide()
            socialHidden++
        }
        if (participant!!.socialTwitter.isNullOrEmpty()) {
            imageButtonTwitter.hide()
            socialHidden++
        }
        if (participant!!.socialEmail.isNullOrEmpty()) {
            imageButtonEmail.visibility = View.GONE
        }
        if (participant!!.phoneNumber.isNullOrEmpty()) {
            imageButtonPhoneNumber.visibility = View.GONE
        }
        if (participant!!.socialLinkedIn.isNullOrEmpty()) {
            imageButtonLinkedIn.hide()
            socialHidden++
        }
        if (participant!!.socialYoutube.isNullOrEmpty()) {
            imageButtonYoutube.hide()
            socialHidden++
        }
        if (participant!!.socialInstagram.isNullOrEmpty()) {
            imageButtonInstagram.hide()
            socialHidden++
        }
        if (participant!!.socialLink.isNullOrEmpty()) {
            imageButtonLink.hide()
            socialHidden++
        }
        if (participant!!.socialXing.isNullOrEmpty()) {
            imageButtonXing.hide()
            socialHidden++
        }
        if (participant!!.socialEndomondo.isNullOrEmpty()) {
            imageButtonEndomondo.hide()
            socialHidden++
        }

        // All eight social buttons are hidden
        if (socialHidden == 8) {
            linearSocial.visibility = View.GONE
        }

        // Each listener gets its own kind code, 0 to 9, together with this activity and the
        // participant.
        imageButtonFacebook.setOnClickListener(ProfileLinkClickListener(1, this, participant!!))
        imageButtonTwitter.setOnClickListener(ProfileLinkClickListener(2, this, participant!!))
        imageButtonEmail.setOnClickListener(ProfileLinkClickListener(3, this, participant!!))
        imageButtonPhoneNumber.setOnClickListener(ProfileLinkClickListener(4, this, participant!!))
        imageButtonLinkedIn.setOnClickListener(ProfileLinkClickListener(5, this, participant!!))
        imageButtonYoutube.setOnClickListener(ProfileLinkClickListener(6, this, participant!!))
        imageButtonInstagram.setOnClickListener(ProfileLinkClickListener(7, this, participant!!))

        imageButtonLink.setOnClickListener(ProfileLinkClickListener(8, this, participant!!))
        imageButtonXing.setOnClickListener(ProfileLinkClickListener(9, this, participant!!))
        imageButtonEndomondo.setOnClickListener(ProfileLinkClickListener(0, this, participant!!))

        // Each action button is tinted and wired first, then hidden together with its label when
        // appConfig.findMenuItem returns null for its id, which also happens when appConfig is
        // null.
        fabNewChat.tintFab(accentColor)
        fabNewChat.setOnClickListener(ActionClickListener(0, this))
        if (appConfig?.findMenuItem(14) == null) {
            fabNewChat.hide()
            textViewProfileChat.visibility = View.GONE
        }

        fabNewMeeting.tintFab(accentColor)
        fabNewMeeting.setOnClickListener(ActionClickListener(1, this))
        if (appConfig?.findMenuItem(23) == null) {
            fabNewMeeting.hide()
            textViewProfileMeeting.visibility = View.GONE
        }

        fabNewCard.tintFab(accentColor)
        fabNewCard.setOnClickListener(ActionClickListener(2, this))
        if (appConfig?.findMenuItem(26) == null) {
            fabNewCard.hide()
            textViewProfileCard.visibility = View.GONE
        }
        // The chat button is also hidden on the user's own profile or when the caller passed the
        // "hideMessage" extra.
        if ((profile != null && profile.id == currentUserId) || intent.getBooleanExtra("hideMessage", false)) {
            fabNewChat.hide()
            textViewProfileChat.visibility = View.GONE
        }
        if (profile != null && profile.id == currentUserId) {
            fabNewCard.hide()
            fabNewMeeting.hide()
            textViewProfileCard.visibility = View.GONE
            textViewProfileMeeting.visibility = View.GONE
        }
        // Group checks run only for a signed-in profile; a null group list becomes an empty
        // JSONArray before it is passed to hasAnyGroup.
        if (profile != null) {
            if (appConfig?.hasChatGroups() == true) {
                if (!UserService.hasAnyGroup(appConfig?.chatGroups ?: JSONArray())) {
                    fabNewChat.hide()
                    textViewProfileChat.visibility = View.GONE
                }
            }
            // Meetings are hidden when meetingDateFrom is 0 or absent, or when meeting groups
            // exist and the user belongs to none of them.
            if ((appConfig?.meetingDateFrom ?: 0L) == 0L ||
                (appConfig?.hasMeetingGroups() == true && !UserService.hasAnyGroup(appConfig?.meetingGroups ?: JSONArray()))) {

                fabNewMeeting.hide()
                textViewProfileMeeting.visibility = View.GONE
            }
        }

        val tagsLayout = findViewById<FlexboxLayout>(R.id.gridTags)
        if (!TextUtils.isEmpty(participant!!.tags)) {
            // Tags are split on commas without trimming, so "a, b" makes the tags "a" and " b",
            // and "a,,b" adds an empty tag view.
            val arr = participant!!.tags.split(",").toTypedArray()
            for (txt in arr) {
                val tagView = TextView(this)
                tagView.setTextColor(primaryColor)
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_normal2).toFloat())
                tagView.text = txt
                tagView.setBackgroundResource(R.drawable.shape_rect_rounded_line)
                (tagView.background as GradientDrawable).setStroke(dpToPx(1), primaryColor)
                tagsLayout.addView(tagView)
            }
        }
        // Runs last, so for a card view it overrides the points visibility set earlier and hides
        // the whole action row.
        if (isCard) {
            linearPoints.visibility = View.GONE
            viewActions.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // finishAfterTransition plays the reverse of the shared-element transition instead
                // of closing at once.
                finishAfterTransition()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * kind selects the action: 0 starts a chat, 1 a meeting and 2 a business card exchange. The
     * activity is passed as Any and cast back to ProfileActivity inside each branch.
     */
    class ActionClickListener(private val kind: Int, private val activity: Any) : View.OnClickListener {
        override fun onClick(v: View) {
            when (kind) {
                0 -> {
                    val profileActivity: ProfileActivity = activity as ProfileActivity
                    // A toast is shown and the action stopped only when a session exists and is
                    // not logged in.
                    if (profileActivity.session != null && !profileActivity.session!!.isLoggedIn) {
                        profileActivity.showToast(profileActivity.getString(R.string.alert_chat_must_be_login))
                        return
                    }
                    // The progress indicator is shown before the asynchronous room fetch, whose
                    // result goes to ProfileResponseHandler.
                    profileActivity.showProgress(profileActivity.getString(R.string.loading))
                    MKApp.instance!!.eventDatabase.fetchRooms(UserService.getGroupsArray(), ProfileResponseHandler(profileActivity))
                }
                1 -> {
                    val profileActivity = activity as ProfileActivity
                    if (profileActivity.session != null && !profileActivity.session!!.isLoggedIn) {
                        profileActivity.showToast(profileActivity.getString(R.string.alert_chat_must_be_login))
                    } else {
                        profileActivity.showProgress(profileActivity.getString(R.string.loading))
                        // The meeting sync reports to ProfileCallback, which is given this
                        // activity.
                        MKApp.instance!!.logStore.syncMeetings(ProfileCallback(profileActivity))
                    }
                }
                2 -> {
                    val profileActivity: ProfileActivity = activity as ProfileActivity
                    if (profileActivity.session != null && !profileActivity.session!!.isLoggedIn) {
                        profileActivity.showToast(profileActivity.getString(R.string.alert_chat_must_be_login))
                    } else if (!UserService.hasFullProfile()) {
                        profileActivity.showAlertDialog(message = profileActivity.getString(R.string.alert_fill_your_business_card),
                                negativeText = profileActivity.getString(R.string.cancel), positiveText = profileActivity.getString(R.string.ok),
                                positiveAction = ProfileBusinessCardAction(0, profileActivity))
                    } else {
                        profileActivity.showAlertDialog(message = profileActivity.getString(R.string.alert_send_business_card),
                                negativeText = profileActivity.getString(R.string.no), positiveText = profileActivity.getString(R.string.yes),
                                positiveAction = ProfileBusinessCardAction(1, profileActivity))
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {

        /**
         * currentUserId keeps this value until onCreate sets it from the participant.
         */
        private val DEFAULT_VALUE = 0

        /**
         * The Intent extras are filled by ProfileIntentExtrasSetter from this activity before
         * MeetingActivity is started.
         */
        fun openMeeting(activity: ProfileActivity) {
            val setter = ProfileIntentExtrasSetter(activity)
            val intent = Intent(activity, MeetingActivity::class.java)
            setter.invoke(intent)
            activity.startActivity(intent, null)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }

        fun openChat(activity: ProfileActivity) {
            // The event is logged with currentUserId, which holds the id of the viewed profile.
            MKApp.instance!!.logManager.logEvent(14, 3, 2, activity.currentUserId)

            // ChatActivity's extras are filled by ProfileIntentExtras, a different setter from the
            // one used by openMeeting.
            val setter = ProfileIntentExtras(activity)
            val intent = Intent(activity, ChatActivity::class.java)
            setter.invoke(intent)
            activity.startActivity(intent, null)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }
}
