/*
 * Loads the stored user profile into a form of edit fields, hides or disables parts of it
 * according to the app configuration, and shows a save button only while the form differs from the
 * stored profile or the avatar has changed. Every view lookup goes through findViewCached, and all
 * the text fields share one TextWatcher that calls updateSaveButton after any edit. Clicks go to
 * UserActivityClickListener, which picks its action from an integer type code and reads the fields
 * and the avatarFilePath and avatarDeleted state that the photo picker callbacks set. Tags come
 * from the database and are matched against the tag ids in the current user JSON. The user edits
 * them through a SelectionDialog.
 */
package pl.elnobex.mkonferencja.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textfield.TextInputEditText
import app.base.BaseActivity
import app.ui.callbacks.HotelLoadCoroutine
import app.ui.callbacks.AvatarSaveTask
import app.ui.callbacks.NoOpCallback
import app.ui.callbacks.PasswordChangeHandler
import app.ui.callbacks.UserTagsDialogListener
import app.dialog.ChangePasswordDialog
import app.dialog.SelectionDialog
import app.photo.PhotoPicker
import app.sync.ImageLoader
import app.sync.DatabaseHelper
import app.auth.UserService
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R
import helpers.android.ui.ext.AppUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * Lets the user view and edit profile details and social links, change the avatar,
 * choose tags, change the password, log out or hide the profile.
 */
class UserActivity : BaseActivity() {

    /**
     * Set when the user clears the avatar. The save click passes it to UserService.updateProfile
     * along with the avatar file.
     */
    var avatarDeleted: Boolean = false
    /**
     * Once true, it keeps the save button visible in updateSaveButton whatever the text fields
     * hold. Nothing shown here sets it back to false.
     */
    var avatarChanged: Boolean = false
    /**
     * Holds the tag ids from the user JSON. loadUserTags leaves it as an empty array rather than
     * null when the JSON has no tags or cannot be parsed.
     */
    var userTags: JSONArray? = null
    /**
     * Read from the intent extra, with a default of true. finish applies its slide transition only
     * when this is false.
     */
    var showAnimation = false
    /**
     * Path of the avatar file to upload. The save handler turns it into a File, and null means no
     * file is sent.
     */
    var avatarFilePath: String? = null
    /**
     * Created on first use by findViewCached and keyed by view id.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Built as a property initializer, so the picker exists from construction onward, before
     * onCreate runs. Its callbacks change the avatar view and the avatar state fields above. The
     * progress, start, complete and dismiss callbacks do nothing.
     */
    val avatarPicker = PhotoPicker.createForActivity(
        activity = this,
        imagePath = "avatar_temp.jpeg",
        maxWidth = 1,
        maxHeight = 1,
        callback = object : PhotoPicker.PickerCallback {
            // lifecycleScope ties the save task to this activity, so the coroutine is cancelled
            // when the activity is destroyed.
            override fun onImageReady(bitmap: Bitmap?, imagePath: String) {
                // Handle the picked avatar in a coroutine
                lifecycleScope.launch { AvatarSaveTask(this@UserActivity, imagePath)() }
            }

            override fun onVideoReady(bitmap: Bitmap?, imagePath: String, videoPath: String) {
                // Hands both paths to AppUtils.prepareVideo. No avatar state field changes on this
                // path.
                AppUtils.prepareVideo(imagePath, videoPath)
            }

            // Clears the avatar instead of recording anything. The placeholder image is shown, and
            // the flags make the next save send avatarDeleted true with no file.
            override fun onRecordVideo() {
                // Mark avatar as deleted
                avatarDeleted = true
                avatarFilePath = null

                // Reset avatar image view
                val avatarView = findViewCached(R.id.imageViewUserAvatar) as? ShapeableImageView
                avatarView?.setImageResource(R.drawable.ic_no_avatar)

                // Mark as changed and update save button
                avatarChanged = true
                updateSaveButton()
            }

            override fun onProgress(percentage: Double) {
            }

            override fun onComplete() {
            }

            override fun onStart() {
            }

            override fun onDismiss() {
            }
        }
    )

    /**
     * The parent finish runs first. The slide-out transition then replaces the default exit
     * animation, but only when the caller passed showAnimation as false.
     */
    override fun finish() {
        super.finish()
        if (!showAnimation) {
            overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
        }
    }

    /**
     * The profile values are written into the fields before the change watchers are attached
     * further down, so those setText calls do not trigger updateSaveButton.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set content view from layout file
        setContentView(R.layout.activity_user)
        
        // Get intent extras
        showAnimation = intent.getBooleanExtra("showAnimation", true)
        
        // Configure action bar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Set initial avatar placeholder
        val avatarView = findViewCached(R.id.imageViewUserAvatar) as? ShapeableImageView
        avatarView?.setImageResource(R.drawable.ic_no_avatar)

        // Set input filter for nickname
        val nickEditText = findViewCached(R.id.editTextUserNick) as TextInputEditText
        // The filter is a property declared further down, but property initializers run at
        // construction, so it is already set here. It strips whitespace from anything typed or
        // pasted into the nickname.
        nickEditText.filters = arrayOf(whitespaceFilter)

        // Set click listeners
        (findViewCached(R.id.imageViewUserAvatar) as ShapeableImageView).setOnClickListener(UserActivityClickListener(4, this))
        
        // Style change button
        val changeButton = findViewCached(R.id.buttonChangeUser) as MaterialButton
        AppUtils.styleMaterialButton(changeButton, accentColor)
        // Type 5 runs validation and the profile save. The button stays hidden until
        // updateSaveButton finds a difference.
        changeButton.setOnClickListener(UserActivityClickListener(5, this))
        changeButton.visibility = View.GONE

        /* ==================== INFO PROFILE ==================== */
        val userService = UserService(this)
        // With no stored profile, the fields stay empty and updateSaveButton returns before it can
        // show the save button, so no save can start from this screen.
        val profile = userService.userProfile
        if (profile != null) {
            // Loads the stored photo into the avatar view, with the placeholder as the fallback.
            ImageLoader.load(
                findViewCached(R.id.imageViewUserAvatar) as ShapeableImageView,
                profile.photo,
                R.drawable.ic_no_avatar
            )
            
            // Sprawdź czy wymagamy avatara
            val config = appConfig
            // TextUtils.isEmpty is true for both null and an empty string, so the prompt appears
            // whenever no photo is stored and the config requires one.
            if (config != null && config.forceAvatar && TextUtils.isEmpty(profile.photo)) {
                AppUtils.showDialog(
                    this,
                    getString(R.string.info),
                    getString(R.string.alert_avatar_set),
                    null,
                    getString(R.string.ok)
                )
            }
        }

        // Set profile data
        if (profile != null) {
            (findViewCached(R.id.editTextUserNick) as TextInputEditText).setText(profile.nick)
            (findViewCached(R.id.editTextUserEmail) as TextInputEditText).setText(profile.contactEmail)
            (findViewCached(R.id.editTextUserName) as TextInputEditText).setText(profile.firstName)
            (findViewCached(R.id.editTextUserSurname) as TextInputEditText).setText(profile.lastName)
            (findViewCached(R.id.editTextUserTitle) as TextInputEditText).setText(profile.title)
            (findViewCached(R.id.editTextUserCompany) as TextInputEditText).setText(profile.company)
            (findViewCached(R.id.editTextUserBio) as TextInputEditText).setText(profile.bio)
            (findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText).setText(profile.contactPhone)
            (findViewCached(R.id.editTextUserNip) as TextInputEditText).setText(profile.nip)

            // Show table number if available
            val tableNumber = UserService.getUserField("tableNumber")
            // When the field is null, the table row keeps the visibility set in the layout file.
            if (tableNumber != null) {
                (findViewCached(R.id.linearLayoutTable) as LinearLayout).visibility = View.VISIBLE
                (findViewCached(R.id.textViewTable) as TextView).text =
                    getString(R.string.table_number, tableNumber)
            }

            // Show room/hotel info if available
            val sit = UserService.getHotelRoom()
            // The hotel value matters only when a room is present, where it makes the room row
            // open the hotel.
            val hotel = UserService.getUserField("hotel")
            
            if (sit != null) {
                (findViewCached(R.id.linearLayoutSit) as LinearLayout).visibility = View.VISIBLE
                // With a hotel set, the room row gets an arrow as its end drawable, which is index
                // 2 of compoundDrawables (left, top, right, bottom) and is tinted black. The row
                // also gets a click handler that loads the hotel.
                if (hotel != null) {
                    (findViewCached(R.id.linearLayoutSit) as LinearLayout).isClickable = false
                    (findViewCached(R.id.textViewSit) as TextView).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_arrow_cell,
                        0
                    )
                    (findViewCached(R.id.textViewSit) as TextView).compoundDrawables[2].colorFilter =
                        PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                    (findViewCached(R.id.linearLayoutSit) as LinearLayout).setOnClickListener {
                        // Launched in lifecycleScope, so the hotel load is cancelled if the
                        // activity is destroyed first.
                        lifecycleScope.launch { HotelLoadCoroutine(this@UserActivity, hotel)() }
                    }
                }
                (findViewCached(R.id.textViewSit) as TextView).text =
                    getString(R.string.room_number, sit)
            } else {
                (findViewCached(R.id.linearLayoutSit) as LinearLayout).visibility = View.GONE
            }
        }

        // Handle module visibility based on configuration
        val config = appConfig
        // With module 1001 off, the nickname field is hidden and the other edit fields are
        // disabled through their TextInputLayout. Each lookup result is null-checked, so a field
        // without a layout is skipped.
        if (config != null && !config.isModuleEnabled(1001)) {
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserNick) as TextInputEditText)?.visibility = View.GONE
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserName) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserSurname) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserTitle) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserCompany) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserBio) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserEmail) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserFacebook) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserTwitter) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserLinkedin) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserYoutube) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserInstagram) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserXing) as TextInputEditText)?.isEnabled = false
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserEndomondo) as TextInputEditText)?.isEnabled = false
        }

        // With module 1003 off, the social links block is hidden. The showUserSocial check below
        // can also hide the same block.
        if (config != null && !config.isModuleEnabled(1003)) {
            findViewById<View>(R.id.linearSocial).visibility = View.GONE
        }

        // With module 1002 off, the email and phone fields and the user info block are hidden.
        // Their change watchers are still attached below.
        if (config != null && !config.isModuleEnabled(1002)) {
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserEmail) as TextInputEditText)?.visibility = View.GONE
            AppUtils.getTextInputLayout(findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText)?.visibility = View.GONE
            findViewById<View>(R.id.linearUserInfo).visibility = View.GONE
        }

        // Set social media data
        if (profile != null) {
            (findViewCached(R.id.editTextUserFacebook) as TextInputEditText).setText(profile.socialFacebook)
            (findViewCached(R.id.editTextUserTwitter) as TextInputEditText).setText(profile.socialTwitter)
            (findViewCached(R.id.editTextUserLinkedin) as TextInputEditText).setText(profile.socialLinkedin)
            (findViewCached(R.id.editTextUserYoutube) as TextInputEditText).setText(profile.socialYouTube)
            (findViewCached(R.id.editTextUserInstagram) as TextInputEditText).setText(profile.socialInstagram)
            (findViewCached(R.id.editTextUserXing) as TextInputEditText).setText(profile.socialXing)
            (findViewCached(R.id.editTextUserEndomondo) as TextInputEditText).setText(profile.socialEndomondo)
        }

        // Add change watchers
        (findViewCached(R.id.editTextUserNick) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserEmail) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserName) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserSurname) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserTitle) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserCompany) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserBio) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserNip) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserFacebook) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserTwitter) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserLinkedin) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserYoutube) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserInstagram) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserXing) as TextInputEditText).addTextChangedListener(changeWatcher)
        (findViewCached(R.id.editTextUserEndomondo) as TextInputEditText).addTextChangedListener(changeWatcher)

        // Set click listeners for buttons
        (findViewCached(R.id.buttonLogout) as MaterialButton).setOnClickListener(UserActivityClickListener(6, this))
        (findViewCached(R.id.buttonHideProfile) as MaterialButton).setOnClickListener(UserActivityClickListener(7, this))

        // Style buttons
        val logoutButton = findViewCached(R.id.buttonLogout) as MaterialButton
        AppUtils.styleMaterialButton(logoutButton, accentColor)
        
        val hideProfileButton = findViewCached(R.id.buttonHideProfile) as MaterialButton
        AppUtils.styleMaterialButton(hideProfileButton, accentColor)
        // Hidden by default. It is shown only when the config asks about public profiles and the
        // profile is public right now.
        hideProfileButton.visibility = View.GONE

        // Show hide profile button if required
        if (config != null && config.askForPublicProfile && UserService.isPublicProfile()) {
            hideProfileButton.visibility = View.VISIBLE
        }

        // Handle social module visibility
        if (config != null && !config.showUserSocial) {
            // This runs after the module 1003 check, so the social block ends up hidden if either
            // condition holds.
            findViewById<View>(R.id.linearSocial).visibility = View.GONE
        }

        // Set RODO button listener
        (findViewCached(R.id.buttonRodo) as MaterialButton).setOnClickListener(UserActivityClickListener(8, this))

        // Style social test buttons
        val buttonTestFb = findViewCached(R.id.buttonTestFb) as ImageButton
        AppUtils.styleImageButton(buttonTestFb, accentColor)
        // Codes 9, 10, 11 and 0 to 3 each open the link in one social field. The listener adds the
        // site's address in front of a bare name.
        buttonTestFb.setOnClickListener(UserActivityClickListener(9, this))

        val buttonTestTw = findViewCached(R.id.buttonTestTw) as ImageButton
        AppUtils.styleImageButton(buttonTestTw, accentColor)
        buttonTestTw.setOnClickListener(UserActivityClickListener(10, this))

        val buttonTestLi = findViewCached(R.id.buttonTestLi) as ImageButton
        AppUtils.styleImageButton(buttonTestLi, accentColor)
        buttonTestLi.setOnClickListener(UserActivityClickListener(11, this))

        val buttonTestYT = findViewCached(R.id.buttonTestYT) as ImageButton
        AppUtils.styleImageButton(buttonTestYT, accentColor)
        buttonTestYT.setOnClickListener(UserActivityClickListener(0, this))

        val buttonTestI = findViewCached(R.id.buttonTestI) as ImageButton
        AppUtils.styleImageButton(buttonTestI, accentColor)
        buttonTestI.setOnClickListener(UserActivityClickListener(1, this))

        val buttonTestX = findViewCached(R.id.buttonTestX) as ImageButton
        AppUtils.styleImageButton(buttonTestX, accentColor)
        buttonTestX.setOnClickListener(UserActivityClickListener(2, this))

        val buttonTestE = findViewCached(R.id.buttonTestE) as ImageButton
        AppUtils.styleImageButton(buttonTestE, accentColor)
        buttonTestE.setOnClickListener(UserActivityClickListener(3, this))

        // Setup tags panel
        setupTagsPanel()
        
        // Rebuild the tags panel when the user data callback fires
        userService.refreshIfStale(
            UserService.BooleanCallback {
                // Rebuilds the panel after the refresh so the tag count and dialog use the
                // refreshed data. The new click listener replaces the one set by the first call.
                setupTagsPanel()
            },
            true
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu that holds the change password action handled below.
        menuInflater.inflate(R.menu.menu_password, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // finishAfterTransition ends in finish, so the finish override above still decides
                // the exit animation.
                finishAfterTransition()
                return true
            }
            R.id.action_change_password -> {
                // The handler gets this activity, and the dialog is shown under the tag
                // DialogPassword in the fragment manager.
                val listener = PasswordChangeHandler(this@UserActivity)
                val dialog = ChangePasswordDialog()
                dialog.listener = listener
                dialog.show(supportFragmentManager, "DialogPassword")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Whitespace filter for input validation
    var whitespaceFilter: InputFilter = UserActivityWhitespaceFilter

    /**
     * Compares each stored profile field with the current text of its edit field and shows the
     * save button if any of them differs or the avatar was changed. For example, a stored nick of
     * anna with anna1 typed makes nickMatch false, so the button appears. Typing back to anna
     * hides it again unless avatarChanged is true.
     */
    fun updateSaveButton() {
        val userService = UserService(this)
        // A new UserService is made on each call, so the comparison uses whatever profile it
        // returns at that moment. With no profile, the button keeps its current visibility.
        val profile = userService.userProfile ?: return
        
        // TextUtils.equals treats two nulls as equal, but a null against any string as different.
        val nickMatch = TextUtils.equals(profile.nick, AppUtils.textString(findViewCached(R.id.editTextUserNick) as TextInputEditText))
        val emailMatch = TextUtils.equals(profile.contactEmail, AppUtils.textString(findViewCached(R.id.editTextUserEmail) as TextInputEditText))
        val nameMatch = TextUtils.equals(profile.firstName, AppUtils.textString(findViewCached(R.id.editTextUserName) as TextInputEditText))
        val surnameMatch = TextUtils.equals(profile.lastName, AppUtils.textString(findViewCached(R.id.editTextUserSurname) as TextInputEditText))
        val titleMatch = TextUtils.equals(profile.title, AppUtils.textString(findViewCached(R.id.editTextUserTitle) as TextInputEditText))
        val companyMatch = TextUtils.equals(profile.company, AppUtils.textString(findViewCached(R.id.editTextUserCompany) as TextInputEditText))
        val bioMatch = TextUtils.equals(profile.bio, AppUtils.textString(findViewCached(R.id.editTextUserBio) as TextInputEditText))
        val phoneMatch = TextUtils.equals(profile.contactPhone, AppUtils.textString(findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText))
        val facebookMatch = TextUtils.equals(profile.socialFacebook, AppUtils.textString(findViewCached(R.id.editTextUserFacebook) as TextInputEditText))
        val twitterMatch = TextUtils.equals(profile.socialTwitter, AppUtils.textString(findViewCached(R.id.editTextUserTwitter) as TextInputEditText))
        val linkedinMatch = TextUtils.equals(profile.socialLinkedin, AppUtils.textString(findViewCached(R.id.editTextUserLinkedin) as TextInputEditText))
        val youtubeMatch = TextUtils.equals(profile.socialYouTube, AppUtils.textString(findViewCached(R.id.editTextUserYoutube) as TextInputEditText))
        val instagramMatch = TextUtils.equals(profile.socialInstagram, AppUtils.textString(findViewCached(R.id.editTextUserInstagram) as TextInputEditText))
        val xingMatch = TextUtils.equals(profile.socialXing, AppUtils.textString(findViewCached(R.id.editTextUserXing) as TextInputEditText))
        val endomondoMatch = TextUtils.equals(profile.socialEndomondo, AppUtils.textString(findViewCached(R.id.editTextUserEndomondo) as TextInputEditText))
        
        // One mismatch among the compared fields is enough to show the button.
        val shouldShowSave = !nickMatch || !emailMatch || !nameMatch || !surnameMatch || !titleMatch || 
                !bioMatch || !facebookMatch || !twitterMatch || !linkedinMatch || !youtubeMatch || 
                !instagramMatch || !phoneMatch || !companyMatch || !xingMatch || !endomondoMatch || 
                avatarChanged
        
        (findViewCached(R.id.buttonChangeUser) as MaterialButton?)?.visibility = if (shouldShowSave) View.VISIBLE else View.GONE
    }

    /**
     * A single watcher instance serves every edit field, so any edit reruns the full comparison in
     * updateSaveButton.
     */
    val changeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateSaveButton()
        }
    }

    /**
     * Parses the current user JSON and reads the tags array under the user object. The field is
     * cleared first, so a failed parse cannot leave an older array behind.
     */
    fun loadUserTags() {
        val userJson = UserService.currentUserJson()
        userTags = null
        try {
            // optJSONArray returns null when tags is missing or is not an array, and the check
            // below turns that into an empty array. A missing user object throws JSONException
            // instead.
            userTags = JSONObject(userJson).getJSONObject("user").optJSONArray("tags")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // From here on, userTags is never null.
        if (userTags == null) userTags = JSONArray()
    }

    /**
     * Hides the tags block when the database holds no tags. Otherwise it reloads the user's tag
     * ids, shows their count and wires the button that opens the selection dialog.
     */
    fun setupTagsPanel() {
        val t = DatabaseHelper.getTags()
        if (t.isEmpty()) {
            (findViewCached(R.id.linearLayoutTags) as LinearLayout?)?.visibility = View.GONE
        } else {
            (findViewCached(R.id.linearLayoutTags) as LinearLayout?)?.visibility = View.VISIBLE
            loadUserTags()
            val buttonSetTags = findViewCached(R.id.buttonSetTags) as Button
            AppUtils.styleButton(buttonSetTags, accentColor)
            
            // The count is the number of entries in the user's tag array, not the number that
            // match database tags.
            val tagsCount = userTags?.length() ?: 0
            (findViewCached(R.id.textViewActiveTags) as TextView?)?.text =
                getString(R.string.active_tags, tagsCount)
            
            (findViewCached(R.id.buttonSetTags) as Button?)?.setOnClickListener {
                // Marks each database tag as selected when its id appears in userTags, which is
                // read at click time. For example, userTags [3, 7] and tags with ids 3 and 5 leave
                // tag 3 with read true and tag 5 with read false. optInt gives 0 for an entry that
                // is not a number.
                for (feedback in t) {
                    feedback.read = false
                    val tagsArrayLength = userTags?.length() ?: 0
                    for (i in 0 until tagsArrayLength) {
                        val tagId = feedback.id
                        if (userTags?.let { tagId == it.optInt(i) } == true) {
                            feedback.read = true
                            break
                        }
                    }
                }
                val onSelectionListener = NoOpCallback
                // The confirm listener gets the same tag list instance that the dialog shows as
                // its items.
                val onConfirmListener = UserTagsDialogListener(this@UserActivity, t)
                val title = getString(R.string.choose_tags)
                val dialog = SelectionDialog()
                dialog.selectionListener = onSelectionListener
                dialog.confirmListener = onConfirmListener
                dialog.items = t
                dialog.title = title
                // Shown under the tag Dialog in the fragment manager.
                dialog.show(supportFragmentManager, "Dialog")
            }
        }
    }

    companion object {
        @JvmStatic
        fun showSaveSuccess(activity: UserActivity) {
            // Closes the progress dialog opened by the save click, hides the save button and shows
            // the data-changed message.
            activity.dismissProgressDialog()
            (activity.findViewCached(R.id.buttonChangeUser) as MaterialButton?)?.visibility = View.GONE
            val alertMessage = activity.getString(R.string.alert_user_data_changed)
            AppUtils.showMessage(activity, alertMessage)
        }
    }

    /**
     * Returns a view by id and caches it. A null result is stored too, but only non-null cache
     * entries are returned, so a missing view is searched for again on every call.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        val cached = viewCache!![id]
        if (cached != null) return cached
        val view = findViewById<View>(id)
        viewCache!![id] = view
        return view
    }

}
