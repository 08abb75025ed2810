/*
 * Handles every click on the profile screen in one View.OnClickListener, choosing the action from
 * the integer type given at construction and casting the owner to UserActivity in every branch.
 * Types 0 to 3 and 9 to 11 read a social field and open it as a URL, putting the site's profile
 * address in front unless the text already starts with http or an accepted prefix. Type 4 opens
 * the avatar picker. Type 5 validates the form, builds a UserProfile and sends it with the avatar
 * state through UserService. Types 6 and 7 show confirmation dialogs, and type 8 opens a web page
 * for the active group.
 */
package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import app.ui.callbacks.UserLogoutAction
import app.ui.callbacks.UserProgressAction
import app.ui.callbacks.UserSaveCallback
import app.auth.UserService
import app.model.UserProfile
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import helpers.android.ui.ext.AppUtils
import java.io.File

/**
 * owner is typed Any, so a listener built with anything other than a UserActivity throws
 * ClassCastException on its first click.
 */
internal class UserActivityClickListener(
    private val type: Int,
    private val owner: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A type value outside 0 to 11 matches no branch and does nothing.
        when (type) {
            0 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserYoutube) as TextInputEditText
                var l = result.text.toString()
                if (!l.startsWith("http") && !l.startsWith("youtube")) l =
                    "https://www.youtube.com/$l"
                AppUtils.openUrl(owner, l)
            }
            1 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserInstagram) as TextInputEditText
                var l = result.text.toString()
                // Same rule as the YouTube branch, with instagram as the accepted prefix.
                if (!l.startsWith("http") && !l.startsWith("instagram")) l =
                    "https://www.instagram.com/$l"
                AppUtils.openUrl(owner, l)
            }
            2 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserXing) as TextInputEditText
                var l = result.text.toString()
                // Only an http prefix counts as a full link here. Any other text is appended to
                // the Xing profile address.
                if (!l.startsWith("http")) l =
                    "https://www.xing.com/profile/$l"
                AppUtils.openUrl(owner, l)
            }
            3 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserEndomondo) as TextInputEditText
                var l = result.text.toString()
                // As with Xing, only http counts as a full link, and any other text goes after the
                // Endomondo profile address.
                if (!l.startsWith("http")) l =
                    "https://www.endomondo.com/profile/$l"
                AppUtils.openUrl(owner, l)
            }
            // Opens the picker whose callbacks in UserActivity update the avatar view and the
            // avatar state fields.
            4 -> (owner as UserActivity).avatarPicker.showOptionsDialog()
            5 -> {
                val activity = owner as UserActivity
                AppUtils.hideKeyboard(activity)

                // Reset errors
                val resultNick = activity.findViewCached(R.id.editTextUserNick) as TextInputEditText?
                if (resultNick != null) {
                    // The inner name shadows the edit text with its TextInputLayout. The outer
                    // resultNick, still the edit text, is what the nickname check below reads.
                    // Errors from an earlier attempt are cleared on all four layouts before the
                    // checks set at most one new error.
                    val resultNick = AppUtils.getTextInputLayout(resultNick)
                    resultNick?.error = null
                }
                val resultEmail = activity.findViewCached(R.id.editTextUserEmail) as TextInputEditText?
                if (resultEmail != null) {
                    val resultEmail = AppUtils.getTextInputLayout(resultEmail)
                    resultEmail?.error = null
                }
                val resultBio = activity.findViewCached(R.id.editTextUserBio) as TextInputEditText?
                if (resultBio != null) {
                    val resultBio = AppUtils.getTextInputLayout(resultBio)
                    resultBio?.error = null
                }
                val resultPhone = activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?
                if (resultPhone != null) {
                    val resultPhone = AppUtils.getTextInputLayout(resultPhone)
                    resultPhone?.error = null
                }

                // Validation checks
                if (TextUtils.isEmpty(resultNick?.text.toString())) {
                    // The checks run in order, and only the first failure sets an error and takes
                    // focus. Later fields are not checked in that pass, and nothing is sent.
                    val resultNick = (activity.findViewCached(R.id.editTextUserNick) as TextInputEditText?)
                        ?.let { AppUtils.getTextInputLayout(it) }
                    if (resultNick != null) resultNick.error =
                        activity.getString(R.string.error_field_required)
                    (activity.findViewCached(R.id.editTextUserNick) as TextInputEditText?)?.requestFocus()
                } else if (!TextUtils.isEmpty((activity.findViewCached(R.id.editTextUserEmail) as TextInputEditText?)?.text) && !AppUtils.isValidEmail(
                        (AppUtils.textString(
                            activity.findViewCached(R.id.editTextUserEmail) as TextInputEditText
                        ))
                    )) {
                    // The email is checked only when it is not empty, so a blank email passes.
                    val resultEmail = (activity.findViewCached(R.id.editTextUserEmail) as TextInputEditText?)
                        ?.let { AppUtils.getTextInputLayout(it) }
                    if (resultEmail != null) resultEmail.error =
                        activity.getString(R.string.error_invalid_email)
                    (activity.findViewCached(R.id.editTextUserEmail) as TextInputEditText?)?.requestFocus()
                } else if (!TextUtils.isEmpty((activity.findViewCached(R.id.editTextUserBio) as TextInputEditText?)?.text) && ((activity.findViewCached(R.id.editTextUserBio) as TextInputEditText?)?.text?.length ?: 0) < 20) {
                    // A non-empty bio shorter than 20 characters fails: 19 characters is rejected
                    // and 20 passes. An empty bio is allowed.
                    val resultBio = (activity.findViewCached(R.id.editTextUserBio) as TextInputEditText?)
                        ?.let { AppUtils.getTextInputLayout(it) }
                    if (resultBio != null) resultBio.error =
                        activity.getString(R.string.alert_bio)
                    (activity.findViewCached(R.id.editTextUserBio) as TextInputEditText?)?.requestFocus()
                } else if (((activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)?.text?.length ?: 0) > 0 && (activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)
                        ?.let { !AppUtils.textString(it).startsWith("+") } == true
                ) {
                    // A non-empty phone must start with +. This runs before the length check, so
                    // 12345 gets the country code error rather than the length error.
                    val resultPhone = (activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)
                        ?.let { AppUtils.getTextInputLayout(it) }
                    if (resultPhone != null) resultPhone.error =
                        activity.getString(R.string.alert_wrong_phone_code)
                    (activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)?.requestFocus()
                } else if (((activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)?.text?.length ?: 0) in 1..8) {
                    // Lengths 1 to 8 fail. For example, +4812345 (8 characters) is rejected and
                    // +48123456 (9) passes. An empty phone skips both phone checks.
                    val resultPhone = (activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)
                        ?.let { AppUtils.getTextInputLayout(it) }
                    if (resultPhone != null) resultPhone.error =
                        activity.getString(R.string.alert_wrong_phone)
                    (activity.findViewCached(R.id.editTextUserPhoneNumber) as TextInputEditText?)?.requestFocus()
                } else {
                    // Build user profile
                    val userProfile = UserProfile()
                    // The UserProfile is filled from the form only after all the field checks have
                    // passed.
                    userProfile.nick = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserNick
                        ) as TextInputEditText
                    )
                    userProfile.firstName = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserName
                        ) as TextInputEditText
                    )
                    userProfile.lastName = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserSurname
                        ) as TextInputEditText
                    )
                    userProfile.contactEmail = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserEmail
                        ) as TextInputEditText
                    )
                    userProfile.title = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserTitle
                        ) as TextInputEditText
                    )
                    userProfile.company = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserCompany
                        ) as TextInputEditText
                    )
                    userProfile.bio = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserBio
                        ) as TextInputEditText
                    )
                    userProfile.contactPhone = AppUtils.textString(
                        activity.findViewCached(
                            R.id.editTextUserPhoneNumber
                        ) as TextInputEditText
                    )
                    // First and last name must be either both filled or both empty. Because &&
                    // binds tighter than ||, this is true when exactly one of them is filled. For
                    // example, a first name with an empty surname shows the message and nothing is
                    // sent.
                    if (!TextUtils.isEmpty(
                            userProfile.firstName
                        ) && TextUtils.isEmpty(
                            userProfile.lastName
                        ) || !TextUtils.isEmpty(
                            userProfile.lastName
                        ) && TextUtils.isEmpty(
                            userProfile.firstName
                        )
                    ) {
                        val firstname = activity.getString(R.string.prompt_name)
                        val lastname = activity.getString(R.string.prompt_surname)
                        val error = activity.getString(R.string.error_firstname_lastname, firstname, lastname)
                        AppUtils.showMessage(activity, error)
                    } else {
                        // The social fields are read only when the name pair is valid.
                        userProfile.socialFacebook = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserFacebook
                            ) as TextInputEditText
                        )
                        userProfile.socialTwitter = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserTwitter
                            ) as TextInputEditText
                        )
                        userProfile.socialLinkedin = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserLinkedin
                            ) as TextInputEditText
                        )
                        userProfile.socialYouTube = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserYoutube
                            ) as TextInputEditText
                        )
                        userProfile.socialInstagram = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserInstagram
                            ) as TextInputEditText
                        )
                        userProfile.socialXing = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserXing
                            ) as TextInputEditText
                        )
                        userProfile.socialEndomondo = AppUtils.textString(
                            activity.findViewCached(
                                R.id.editTextUserEndomondo
                            ) as TextInputEditText
                        )
                        // The progress dialog stays open until something closes it.
                        // UserActivity.showSaveSuccess is one place that dismisses it.
                        activity.showProgress(R.string.sending)
                        val userService = UserService(activity)
                        val callback = UserSaveCallback(activity, userService)
                        // A null avatarFilePath sends no file. The avatarDeleted flag goes along
                        // with it, so clearing the avatar in the picker reaches the service.
                        val avatarFile = if (activity.avatarFilePath == null) null else File(activity.avatarFilePath)
                        userService.updateProfile(
                            callback,
                            userProfile,
                            avatarFile,
                            activity.avatarDeleted,
                            false
                        )
                    }
                }
            }
            6 -> {
                val activity = owner as UserActivity
                // Shows the logout question with cancel and logout labels, and hands
                // UserLogoutAction to the dialog.
                AppUtils.showDialog(activity,
                    null,
                    activity.getString(R.string.dialog_logout),
                    activity.getString(R.string.cancel),
                    activity.getString(R.string.logout),
                    null,
                    UserLogoutAction(activity)
                )
            }
            7 -> {
                val activity = owner as UserActivity
                // Shows the hide-profile question with cancel and hide labels, and hands
                // UserProgressAction to the dialog.
                AppUtils.showDialog(activity,
                    null,
                    activity.getString(R.string.dialog_hide_profile),
                    activity.getString(R.string.cancel),
                    activity.getString(R.string.hide),
                    null,
                    UserProgressAction(activity))
            }
            8 -> {
                val activity = owner as UserActivity
                val userService = UserService(activity)
                val userProfile: UserProfile? = userService.userProfile
                // instance!! throws NullPointerException if the application instance is not set.
                val app: MKApp = MKApp.instance!!
                val settings = app.settings
                val summit = settings.activeGroup
                // Without an active group, the click does nothing.
                if (summit != null) {
                    var url: String = summit.url
                    // A stored profile that is not public switches to the fallback URL. With no
                    // stored profile, the main URL is kept.
                    if (userProfile != null && !userProfile.isPublic) url = summit.fallbackUrl
                    val it = Intent(activity, WebActivity::class.java)
                    // The activity title and the chosen URL go into the title and detail extras,
                    // and the new screen slides in from the bottom.
                    it.putExtra("title", activity.title)
                    it.putExtra("detail", url)
                    activity.startActivity(it, null)
                    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.empty)
                }
            }
            9 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserFacebook) as TextInputEditText
                var l = result.text.toString()
                if (!l.startsWith("http") && !l.startsWith("facebook") && !l.startsWith("fb.me") && !l.startsWith(
                        "fb.com"
                    )
                ) l = "https://www.facebook.com/$l"
                AppUtils.openUrl(owner, l)
            }
            10 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserTwitter) as TextInputEditText
                var l = result.text.toString()
                if (!l.startsWith("http") && !l.startsWith("twitter")) l = "https://twitter.com/$l"
                AppUtils.openUrl(owner, l)
            }
            11 -> {
                val result = (owner as UserActivity).findViewCached(R.id.editTextUserLinkedin) as TextInputEditText
                var l = result.text.toString()
                if (!l.startsWith("http") && !l.startsWith("linkedin")) l =
                    "https://www.linkedin.com/in/" + l
                AppUtils.openUrl(owner, l)
            }
        }
    }
}
